/*
 * Runs the crop-season sync on a named background thread. run reads whether local org crops or
 * crop seasons are dirty, and if neither is, it skips the run until SyncScheduler's hourly
 * interval has passed. For each dirty kind, the local changes are started through a SyncTask and
 * then a server pull runs. Each pull checks and clears the per-session pending flag in AgDatabase.
 * Finally the run time is recorded, the next alarm is armed, and a status broadcast is sent.
 */
package com.welvavex.agmantra.sync.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Contact;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.sync.crop.CropIdList;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.SyncTask;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sync the crop seasons, organization crops and crops outstanding in local database
 */
public class CropSeasonSyncTask implements Runnable {
	private static final String TAG = CropSeasonSyncTask.class.getSimpleName();
	private transient AgDatabase stateStore = null;
    private transient Session apiClient = null;
    private transient SyncManager syncManager = null;
    private transient Context context = null;
    /**
     * Scopes every database and server call of this task to one session.
     */
    private final transient String sessionKey;
    /**
     * Used by start to detect a running instance, and by SyncScheduler to find this thread to
     * interrupt or join.
     */
    public static final String THREAD_NAME = "CropSeason sync thread";

	public CropSeasonSyncTask (final Context appContext, final String sessionKey) {
		stateStore = AgDatabase.getInstance(appContext);
		apiClient = Session.getInstance(appContext);
		syncManager = SyncManager.getInstance(appContext);
		context = appContext;
		this.sessionKey = sessionKey;
    }
	/**
	 * Starts a new thread only when DateFormatter.isThreadRunning reports none with THREAD_NAME;
	 * otherwise it logs and does nothing.
	 */
	public void start() {
		if(DateFormatter.isThreadRunning(THREAD_NAME)){
			Log.e(TAG,"startCropSeasonSync thread already runing");
		}else{
			final Thread thread = new Thread(this,THREAD_NAME);
			thread.start();
		}
	}

	/**
	 * True while the server-side sync for class cls is still pending for this session.
	 */
	private boolean hasPendingSync(final String cls) {
		return stateStore.isSyncPending(sessionKey, cls);
	}

	private void markSynced(final String cls) {
		// markSynced takes the class name before the session key, the reverse of isSyncPending.
		stateStore.markSynced(cls, sessionKey);
	}

	@Override
	public void run() {
		// Both flags are read once, so local changes made during this run are seen only on the
		// next run.
		boolean isOrgCropDirty = stateStore.hasDirtyOrgCrops(sessionKey);
		boolean isCropSeasonDirty = stateStore.hasDirtyCropSeasons(sessionKey);
		SyncScheduler scheduler = SyncScheduler.getInstance(context);
		
		// Local changes bypass the hourly throttle; only a run with nothing dirty waits for
		// canServiceRun.
		if(!isCropSeasonDirty && !isOrgCropDirty){
			if(!scheduler.canServiceRun(SyncScheduler.SERVICE_CROP_SEASON)){
				Log.i(TAG, "CropSeasonSync thread not need to run");
				return;
			}
		}else{
			Log.i(TAG, "CropSeasonSync thread need to run");
		}
		Log.i(TAG, "CropSeasonSync thread started");
		// isRest ends up holding the result of the last step that assigns it normally, and it is
		// what the final broadcast reports.
		boolean isRest = false;
		try{
			isRest = apiClient.validateSession(sessionKey);
		}catch (final IOException e) {
			e.printStackTrace();
		}
		
		if(isOrgCropDirty){// org crops
			String message = null;
			try{
				List<Contact> contactsList = stateStore.getOrgCrops(sessionKey, 1);
				// An empty list is only not logged; it still goes on to SyncTask with an empty id
				// list.
				if (contactsList.size()>0) {
					message = "OrgCrop Create count:"+contactsList.size();
					Log.i(TAG, message);
				}
				List<Long> listIds =new ArrayList<Long>(contactsList.size());
				for(Contact contact:contactsList){
					listIds.add(Long.valueOf(contact.getId()));
				}
				CropIdList cropIdListSync = null;
				if(cropIdListSync==null){
					cropIdListSync=new CropIdList(listIds, sessionKey, context);
				}

				SyncTask syncTask = null;
				if(syncTask ==null) {
					syncTask =new SyncTask(syncManager,cropIdListSync,sessionKey);
				}else{
					syncTask.setFarmListSync(cropIdListSync);
				}
				syncTask.start(false);

				// Any exception above is logged by the catch and skips this pull, leaving isRest
				// unchanged.
				isRest = syncOrgCrops();
			} catch(Exception e) {
				Log.e(TAG, "Exception ",e);
			}
		}else{
			// Pulls even with nothing dirty; syncOrgCrops returns true at once when no pull is
			// pending.
			isRest = syncOrgCrops();//always do a rest every hour
		}

		if(isCropSeasonDirty){// crop seasons
			String message = null;
			try{
				List<CropSeason> cropSeasonList = stateStore.getCropSeasons(sessionKey, 1);
				if (cropSeasonList.size()>0) {
					message = "CropSeason Create count:"+cropSeasonList.size();
					Log.i(TAG, message);
				}
				CropSeasonModel cropSeasonSync = null;
				SyncTask syncTask = null;
				// One CropSeasonModel and one SyncTask are reused: for seasons A then B, the first
				// pass builds both from A, and the second overwrites the model with B's values and
				// starts the task again.
				for(CropSeason cropSeason: cropSeasonList) {
					if(cropSeasonSync==null){
						// getTime gives epoch milliseconds; a season with a null start or end date
						// throws, ending the loop and skipping syncCropSeasons via the catch.
						cropSeasonSync = new CropSeasonModel(cropSeason.getCropId(), 
								cropSeason.getStartDate().getTime(), cropSeason.getEndDate().getTime(), cropSeason.getSeasonYear(),
								cropSeason.getId(), sessionKey);
					}else{
						// These setters mirror the constructor arguments: the season's crop id
						// becomes the master crop id, its own id the crop id, and the session key
						// the description.
						cropSeasonSync.setHarvestYear(cropSeason.getSeasonYear());
						cropSeasonSync.setStartUtc(cropSeason.getStartDate().getTime());
						cropSeasonSync.setEndUtc(cropSeason.getEndDate().getTime());
						cropSeasonSync.setMasterCropId(cropSeason.getCropId());
						cropSeasonSync.setCropId(cropSeason.getId());
						cropSeasonSync.setDescription(sessionKey);
					}
					if(syncTask==null){
						syncTask = new SyncTask(syncManager,cropSeasonSync,sessionKey);
					}else{
						syncTask.setCropSeasonSync(cropSeasonSync);
					}
					syncTask.start(false);
				}
				isRest = syncCropSeasons();
			} catch(Exception e) {
				Log.e(TAG, "Exception ",e);
			}
		}else{
			isRest = syncCropSeasons();//always do a rest every hour
		}
		
		// Recorded and rescheduled even after a failure, so with nothing dirty the next attempt
		// comes an hour later.
		scheduler.markRunAndSchedule(SyncScheduler.SERVICE_CROP_SEASON , false);
		sendStatusBroadcast(context, isRest? 1: 0);
	}
	
	/**
	 * Sends success_status 1 or 0 with the service type, so receivers of
	 * DataBackgroundReceiever.ACTION can tell which service finished.
	 */
	private static void sendStatusBroadcast(final Context context, final int isSuccess){
		final Intent intent = new Intent(DataBackgroundReceiever.ACTION);
		intent.putExtra("success_status", isSuccess);
		intent.putExtra(SyncScheduler.EXTRA_SERVICE_TYPE, SyncScheduler.SERVICE_CROP_SEASON);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(intent);
	}
	
	/**
	 * sync the crop seasons in local cache with server
	 */
	private boolean syncCropSeasons(){
		boolean isResultOk = false;
        try{
        	// Nothing pending counts as success. A false server result or a caught exception
        	// returns false and keeps the flag, so the pull is retried next run.
        	if(!hasPendingSync("cropSeasons")){
    			isResultOk = true;
    			return isResultOk;
    		}
    		isResultOk = apiClient.syncCropSeasons(this.sessionKey);
    		if(!isResultOk){
    			return isResultOk;
            }
    		markSynced("cropSeasons");
        }catch(final UnknownHostException e){
    		Log.e(TAG, "Exception ",e);
    	}catch(final IOException e){
    		Log.e(TAG, "Exception ",e);
    	}
		return isResultOk;
	}

	/**
	 * sync the organization crops in local cache with server
	 */
	private boolean syncOrgCrops(){
		boolean isResultOk = false;
        try{
        	// Same flow as syncCropSeasons, keyed on "orgCrops".
        	if(!hasPendingSync("orgCrops")){
    			isResultOk = true;
    			return isResultOk;
    		}
    		isResultOk = apiClient.syncOrgCrops(this.sessionKey);
    		if(!isResultOk){
    			return isResultOk;
            }
    		markSynced("orgCrops");
        }catch(final UnknownHostException e){
    		Log.e(TAG, "Exception ",e);
    	}catch(final IOException e){
    		Log.e(TAG, "Exception ",e);
    	}
		return isResultOk;
	}
}
