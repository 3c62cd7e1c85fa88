/*
 * Queries flag records from the local database on a background task and hands the list to a
 * caller's callback. getInstance lazily creates one shared instance that holds the context and the
 * database. fetchFlags wraps the query in a task and submits it to the shared BackgroundTaskRunner
 * through runReplacing, under the fixed name "Flag fetcher".
 */
package com.welvavex.agmantra.flags;

import android.content.Context;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.db.AgDatabase;

import java.util.List;

public final class FlagFetcher {
       
    /**
     * Results arrive as varargs; fetchFlags passes the flag list as the only argument.
     */
    public interface FlagCallback {
        public void onFlagsLoaded(Object ... args);
    }
    
    private static FlagFetcher instance = null;
    private transient Context context = null;
    private transient AgDatabase cache = null;
    
    final BackgroundTaskRunner taskRunner = BackgroundTaskRunner.getInstance();

    private FlagFetcher(Context context) {
        // getInstance checks instance before constructing, so this throws only if the constructor
        // is reached some other way after the singleton exists.
        if(instance != null) {
            throw new IllegalAccessError("use getInstance");
        }
        this.context = context;
        cache = AgDatabase.getInstance(context);
    }

    public static synchronized FlagFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new FlagFetcher(context);
        }
        return instance;
    }

    public final void fetchFlags(final FlagCallback callback, final long id, final long ... ids) {
        BackgroundTaskRunner.TaskCallback task = new BackgroundTaskRunner.TaskCallback() {
            @Override
            public void onPrepare() {
                
            }

            @Override
            public int onExecute() {
                // Interruption is checked before and after the query, so a run interrupted at
                // either point returns 0 without calling back.
                if(Thread.currentThread().isInterrupted()) {
                    return 0;
                }
                // The false flag and both id arguments are passed through unchanged from
                // fetchFlags.
                List<org.osmdroid.views.overlay.FlagRecord> flags = cache.getFlags(false, id, ids);
                if(Thread.currentThread().isInterrupted()) {
                    return 0;
                }                
                callback.onFlagsLoaded(flags);
                return 0;
            }
             
        };
        taskRunner.runReplacing("Flag fetcher", task, true);
    }
    

}
