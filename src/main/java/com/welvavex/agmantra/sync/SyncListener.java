package com.welvavex.agmantra.sync;

/**
 * Callbacks arrive on the notifying thread while SyncManager holds its listener lock, newest
 * listener first.
 */
public interface SyncListener {

    /**
     * Values for inState; -1 when the state is not known.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;

    /**
     * Callback notify interface listener of overall completion of sync.
     */
    void onSyncComplete();

    /**
     * Callback notify listeners of the status of the sync.
     * 
     * @param inSuccess
     *            : True incase success, False otherwise.
     * @param inState
     *            : State of the sync process.
     */
    void onStatus(boolean inSuccess, int inState);

    /**
     * Callback notify listeners of data results from sync.
     * 
     * @param inResult
     *            : Result of the sync.
     * @param inState
     *            : State of the sync process.
     */
    void onResult(Object inResult, int inState);

}
