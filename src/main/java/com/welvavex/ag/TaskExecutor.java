package com.welvavex.ag;

import com.welvavex.mobile.android.util.DateFormatter;

/**
 * Asynchronous callback executor.
 */
public class TaskExecutor implements Cloneable {

    private static TaskExecutor instance = null;

    /**
     * returns the singleton instance
     *
     * @return the singleton instance
     */
    public static synchronized TaskExecutor getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (null == instance) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * Private constructor
     */
    private TaskExecutor() {
        // Prevent use of reflection API
        if (instance != null) {
            // Blocks reflective construction only after the singleton exists; the first
            // construction cannot be refused.
            throw new java.lang.IllegalAccessError("Don't use reflection !");
        }
    }

    /**
     * Starts an asynchronous task unless a task with the same identifier
     * is already running.
     *
     * @param taskId   : task's identifier
     * @param callback : callback
     * @see TaskCallback
     */
    public void executeAsync(String taskId, final TaskCallback callback) {
        // If a task with this id is running, the call is dropped and compute() never runs. The
        // thread is named taskId. Only compute() is called; onFinished is never called here.
        if (!DateFormatter.isThreadRunning(taskId)) {
            new Thread(taskId) {
                @Override
                public void run() {
                    callback.compute();
                }
            }.start();
        }
    }

    /**
     * Starts an asynchronous task. If a task with the same identifier exists,
     * it is interrupted before the new one is started.
     *
     * @param taskId         : task's identifier
     * @param callback       : callback
     * @param waitForJoining : not used
     * @see TaskCallback
     */
    public void executeExclusive(String taskId, final TaskCallback callback,
                                 boolean waitForJoining) {
        // interrupt only requests a stop, so the old thread may still run alongside the new one
        // with the same name. waitForJoining has no effect.
        if (DateFormatter.isThreadRunning(taskId)) {
            Thread task = DateFormatter.getThread(taskId);
            if (null != task) {
                task.interrupt();
            }
        }

        new Thread(taskId) {
            @Override
            public void run() {
                callback.compute();
            }
        }.start();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning is refused so the singleton stays single.
        throw new CloneNotSupportedException();
    }

    /**
     * Callback that can be executed in a thread.
     */
    public interface TaskCallback {
        /**
         * the main method, run by the task's thread
         */
        int compute();

        void onFinished();
    }
}
