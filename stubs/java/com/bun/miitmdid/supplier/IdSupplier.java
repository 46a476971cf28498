/*
 * Stand-in for the MSA device identity SDK (a device identity service, not rebuilt here): what the
 * SDK hands its listener, giving the device's OAID.
 */
package com.bun.miitmdid.supplier;

public interface IdSupplier {

    String getOAID();
}
