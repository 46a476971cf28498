/*
 * Stand-in for the MSA device identity SDK (a device identity service, not rebuilt here): the
 * listener that InitSdk answers.
 */
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
