/*
 * Runs a task on a new thread and reports its result or exception back through a Handler bound to
 * the thread that created the worker. Call run() with a TaskHandler: backgroundTask() runs on the
 * new thread, then one of onComplete or onError is posted back, and abort() interrupts the worker.
 */
package com.lanmelin.util;

import android.os.Handler;

import org.jetbrains.annotations.NotNull;

public class BackgroundWorkerEx<Result> {

    /**
     * Created along with the worker, so it needs a Looper on the constructing thread and delivers
     * the callbacks there.
     */
    private Handler handler = new Handler();
    private TaskHandler<Result> taskHandler;
    private Thread thread;

    public void run(@NotNull TaskHandler<Result> task) {
        this.taskHandler = task;
        thread = new Thread(new Runnable() {
            private Result result;

            @Override
            public void run() {
                try {
                    result = taskHandler.backgroundTask();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            taskHandler.onComplete(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            taskHandler.onError(e);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    public void abort() {
        if(thread != null) {
            try {
                thread.interrupt();
            } catch (Exception e) { }
            try {
                // Waits with no time limit for the worker to end, except when called on the
                // handler's own thread.
                if (handler.getLooper().getThread() != Thread.currentThread()) {
                    thread.join(0);
                }
            } catch (Exception e) { }
        }
    }

    public static interface TaskHandler<Result> {
        public Result backgroundTask() throws Exception;
        public void onComplete(Result result);
        public void onError(Exception e);
    }

}
