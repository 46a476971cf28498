/*
 * Stand-in for the Turing device id SDK (a device identity service, not rebuilt here): an answer,
 * an error code (0 when the ticket is there) and the open id ticket.
 */
package com.tencent.turingfd.sdk.mta;

public interface ITuringDID {

    int getErrorCode();

    String getOpenIdTicket();
}
