/*
 * Runs a Looper on its own thread, which the constructor starts, and hands work to it through a
 * Handler created inside run. A one-count latch gates every method that touches handler, so
 * callers block until run has built the handler. An interrupt during that wait is logged and the
 * request is dropped. Posted runnables run on this thread in order, and plain messages go to
 * WorkerHandler.
 */
package im.potato.potato_sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import im.potato.potato_sdk.log.Logger;

import java.util.concurrent.CountDownLatch;

public final class WorkerThread extends Thread {
    /**
     * volatile, so the handler assigned in run is visible to the calling threads.
     */
    private volatile Handler handler = null;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    public WorkerThread(String name) {
        setName(name);
        start();
    }

    private void sendWithDelay(Message message, int delayMillis) {
        try {
            this.readyLatch.await();
            // A delay of 0 or less sends the message at once; otherwise delayMillis counts from
            // now.
            if (delayMillis <= 0) {
                this.handler.sendMessage(message);
            } else {
                this.handler.sendMessageDelayed(message, delayMillis);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void postDelayed(Runnable runnable, long delay) {
        try {
            this.readyLatch.await();
            this.handler.post(runnable);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void warmUp() {
    }

    public final void removeAllCallbacks() {
        try {
            this.readyLatch.await();
            // A null token removes every pending runnable and message.
            this.handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public final void removeCallback(Runnable callback) {
        try {
            this.readyLatch.await();
            this.handler.removeCallbacks(callback);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public final void post(Runnable callback) {
        try {
            this.readyLatch.await();
            this.handler.post(callback);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public final void run() {
        Looper.prepare();
        // The handler is created after Looper.prepare so that it binds to this thread's looper,
        // and the latch opens only after the assignment.
        this.handler = new WorkerHandler(this);
        this.readyLatch.countDown();
        Looper.loop();
    }
}
