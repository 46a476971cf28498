/*
 * Stand-in for the beacon SDK (a device identity service, not rebuilt here): the listener that
 * receives the QIMEI once it is made.
 */
package com.tencent.beacon.qimei;

public interface IAsyncQimeiListener {

    void onQimeiDispatch(String qimei);
}
