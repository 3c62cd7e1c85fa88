/*
 * Keeps one sync coordinator per process that sends field and crop models to the session client
 * and passes sync callbacks to registered listeners. getInstance builds it lazily from the first
 * Context passed. The session client and local database are fetched once in the constructor and
 * exposed through getters. Listeners live in a Vector, and adds, removes and notifications all
 * synchronize on that Vector, so a notification pass sees a fixed list.
 */
package com.welvavex.agmantra.sync;

import android.content.Context;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.sync.crop.CropIdList;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.agmantra.db.AgDatabase;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.json.JSONException;

public class SyncManager {

    private static SyncManager instance = null;

    private Context context = null;
    private Session remoteClient = null;
    private AgDatabase localStore = null;
    private Vector<SyncListener> listeners = new Vector<SyncListener>();

    private SyncManager(Context inContext) {

        // This guard trips only if the constructor runs after the instance is set, so getInstance
        // must stay the only caller.
        if (SyncManager.instance != null) {
            throw new IllegalAccessError("use getInstance for obtain Instance");
        }

        this.context = inContext;
        this.remoteClient = Session.getInstance(inContext);
        this.localStore = AgDatabase.getInstance(inContext);
    }

    /**
     * Synchronized so two first calls cannot both construct. Only the first call's context is
     * kept; later arguments are ignored.
     */
    public static synchronized SyncManager getInstance(Context inContext) {
        if (SyncManager.instance == null) {
            SyncManager.instance = new SyncManager(inContext);
        }
        return SyncManager.instance;
    }

    /**
     * Each submit overload returns the upload result from the session client, and its exceptions
     * propagate unchanged.
     */
    public boolean submit(FieldSummary inFieldSummary) throws UnknownHostException, IOException, JSONException {
        return remoteClient.upload(inFieldSummary);
    }

    public boolean submit(FieldDetails inFieldDetails) throws UnknownHostException, IOException, JSONException {
        return remoteClient.upload(inFieldDetails);
    }

    public boolean submit(FieldRecord inFieldRecord) throws UnknownHostException, IOException, JSONException {
        return remoteClient.upload(inFieldRecord);
    }
    
    public boolean submit(CropSeasonModel inCropSeason) throws UnknownHostException, IOException, JSONException{
    	return remoteClient.upload(inCropSeason);
    }
    
    public boolean submit(CropIdList inCropIdList) throws UnknownHostException, IOException, JSONException{
    	return remoteClient.upload(inCropIdList);    	
    }

    /**
     * Returns false for null or for a listener that contains already finds, so no listener is
     * registered twice.
     */
    public boolean addListener(SyncListener inListener) {
        boolean addDone = false;

        if (inListener != null) {
            synchronized (this.listeners) {
                if (this.listeners.contains(inListener) == false) {
                    addDone = this.listeners.add(inListener);
                }
            }
        }

        return addDone;
    }

    public boolean removeListener(SyncListener inListener) {
        boolean removeDone = false;

        if (inListener != null) {
            synchronized (this.listeners) {
                // Returns false when the listener was never registered.
                removeDone = this.listeners.remove(inListener);
            }
        }

        return removeDone;
    }

    public void notifyComplete() {
        synchronized (this.listeners) {
            // Walking from the last index down calls the newest listener first. A callback that
            // removes its own entry shifts only entries already visited, and the reentrant lock
            // lets it call removeListener.
            for (int index = this.listeners.size() - 1; index >= 0; index -= 1) {
                this.listeners.get(index).onSyncComplete();
            }
        }
    }

    /**
     * The arguments map to onStatus's success flag and state, in that order.
     */
    public void notifyStatus(boolean inOperationComplete, int inErrorCode) {
        synchronized (this.listeners) {
            for (int index = this.listeners.size() - 1; index >= 0; index -= 1) {
                this.listeners.get(index).onStatus(inOperationComplete, inErrorCode);
            }
        }
    }

    public void notifyResult(Object inResponse, int inErrorCode) {
        synchronized (this.listeners) {
            for (int index = this.listeners.size() - 1; index >= 0; index -= 1) {
                this.listeners.get(index).onResult(inResponse, inErrorCode);
            }
        }
    }

    public AgDatabase getLocalStore() {
        return localStore;
    }

    public Session getRemoteClient() {
        return remoteClient;
    }

    public Context getContext() {
        return this.context;
    }
}
