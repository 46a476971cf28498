/*
 * Subclasses Handler and ignores every message in handleMessage. Posted runnables still run,
 * because Handler runs a message's callback in place of handleMessage.
 */
package im.potato.potato_sdk.utils;

import android.os.Handler;
import android.os.Message;

final class WorkerHandler extends Handler {
    private WorkerThread worker;

    WorkerHandler(WorkerThread worker) {
        this.worker = worker;
    }

    @Override
    public final void handleMessage(Message msg) {
    }
}
