/*
 * Declares two no-argument callbacks, one for success and one for failure.
 */
package im.potato.potato_sdk.http;

interface Listener {
    void onSuccess();
    void onFailure();
}
