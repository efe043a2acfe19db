/*
 * Runs a Looper on its own thread and exposes that thread's Handler, so Runnables posted with
 * postTask run one after another on this thread. getHandler blocks on the thread's monitor until
 * run() has created the handler and called notifyAll, so tasks can be posted right after start().
 */
package com.quadavex.notebook.handwrite.draw;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LooperThread extends Thread {

    private static final String TAG = LooperThread.class.getSimpleName();
    private Handler handler;

    public LooperThread() {
        super.setName(TAG);
    }

    /**
     * 获取线程Handler
     */
    public final Handler getHandler() {
        if (!isAlive()) return null;
        synchronized (this) {
            while (isAlive() && handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return handler;
    }

    /**
     * 往线程发送任务
     */
    public final void postTask(Runnable runnable) {
        getHandler().post(runnable);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            // The no-argument Handler binds to the Looper that Looper.prepare just created on this
            // thread, which is why it is built after that call.
            handler = new Handler() {
                @Override
                public final void handleMessage(Message message) {
                    super.handleMessage(message);
                }
            };
            notifyAll();
        }
        Looper.loop();
    }
}
