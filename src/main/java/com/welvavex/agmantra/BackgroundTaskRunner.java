package com.welvavex.agmantra;

import com.welvavex.mobile.android.util.DateFormatter;

/**
 * Runs the small background UI tasks (e.g. template tree loads).
 * It is a singleton instance.
 */
public final class BackgroundTaskRunner implements Cloneable {

    /**
     * Instance variable for the BackgroundTaskRunner class.
     */
    private static BackgroundTaskRunner instance = null;

    /**
     * Private constructor used for avoiding external instantiation of singleton
     * class.
     */
    private BackgroundTaskRunner() {
        // A second construction fails once an instance exists, e.g. by reflection after
        // getInstance has run.
        if (instance != null) {
            throw new IllegalAccessError("Don't use reflection !");
        }
    }

    /**
     * Prevents cloning of the singleton.
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns an instance of the class.
     * 
     * @return instance.
     */
    public static synchronized BackgroundTaskRunner getInstance() {
        // Synchronized so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new BackgroundTaskRunner();
        }
        return instance;
    }

    /**
     * Runs a task in background unless a thread with the same key is running.
     * 
     * @param tag
     *            - key of thread.
     * @param callback
     *            - TaskCallback instance.
     */
    public void runInBackground(final String tag, final TaskCallback callback) {
        // When a thread for tag is reported running, the task is silently skipped. Otherwise only
        // onExecute is called, on a new thread named by tag, and its return value is dropped.
        if (!DateFormatter.isThreadRunning(tag)) {
            final Thread th = new Thread(tag) {
                public void run() {
                    callback.onExecute();
                }
            };
            th.start();
        }
    }

    /**
     * Runs a task in background and replaces the thread.
     * 
     * @param tag
     *            - key of thread.
     * @param callback
     *            - TaskCallback instance.
     * @param replace
     *            - replace the thread.
     */
    public void runReplacing(final String tag,
            final TaskCallback callback, final boolean replace) {
        if (DateFormatter.isThreadRunning(tag)) {
            if (!replace) {
                return;
            }
            final Thread th = DateFormatter.getThread(tag);
            if (th != null) {
                // interrupt only requests a stop. The old thread may keep running next to the new
                // one, which gets the same name.
                th.interrupt();
            }
        }

        final Thread th = new Thread(tag) {
            public void run() {
                callback.onExecute();
            }
        };
        th.start();

    }

    /**
     * TaskCallback interface.
     */
    public interface TaskCallback {
        /**
         * Prepares the task.
         */
        public void onPrepare();

        /**
         * Executes the task.
         * 
         * @return the result code.
         */
        public int onExecute();
    }
}
