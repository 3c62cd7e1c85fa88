package com.welvavex.agmantra.sync;

import android.util.Log;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Contact;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.sync.crop.CropIdList;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Runs the synchronization of a single client, farm, field, crop season or crop/farm list,
 * either on its own named thread (foreground) or inline in the caller (background).
 * 
 * Sync status values passed on to the sync manager: 0 synced, 1 network unavailable,
 * 2 sync failed, -1 otherwise.
 */
public class SyncTask implements Runnable {

	/**
	 * Only the holder that matches the current mode is set and read; the others stay null.
	 */
	private FieldSummary clientSync = null;
	private FieldDetails farmSync = null;
	private FieldRecord clientRecordSync = null;
	private SyncManager syncState = null;
	private CropSeasonModel cropSeasonSync = null;
	private CropIdList farmListSync = null;
	
	/**
	 * Foreground thread names are this prefix followed by the background name, so both can be
	 * looked up separately.
	 */
	public static final String FOREGROUND_PREFIX = "Foreground "; // Prefix denoting foreground sync thread
	public static final boolean ALWAYS_TRUE = true;

	/**
	 * Set by start() and read by every sync step, including those running on the new thread.
	 */
	private transient boolean foreground = false; // Indicates foreground sync
	private final transient String clientId; // Client Identifier

	// Sync mode definitions: what this task is set up to synchronize
	
	/**
	 * Client sync mode
	 */
	private static final int MODE_CLIENT_SYNC = 1;

	/**
	 * Farm sync mode
	 */
	private static final int MODE_FARM_SYNC = 2;
	
	/**
	 * Client record sync mode
	 */
	private static final int MODE_CLIENT_RECORD_SYNC = 3;
	
	/**
	 * CropSeason sync mode
	 */
	private static final int MODE_CROP_SEASON_SYNC = 4;

	/**
	 * Farm list sync mode
	 */
	private static final int MODE_FARM_LIST_SYNC = 5;

	private static final String LOG_TAG = SyncTask.class.getSimpleName();
	/**
	 * -1 matches no mode. Every constructor calls a setter, so a constructed task always has one.
	 */
	private transient int mode = -1; // no mode until one of the setters is called
	/**
	 * Creates an instance of this class in order to synchronize Client data
	 * 
	 * @param sync State manager
	 * @param clientSync Holder for Client data to synchronize
	 * @param clientID Client identifier
	 */
	public SyncTask(SyncManager sync, FieldSummary clientSync, String clientID) {
		syncState = sync;
		clientId = clientID;
		setClientSync(clientSync);
	}

	/**
	 * Creates an instance of this class in order to synchronize Farm data
	 * 
	 * @param sync State manager
	 * @param farm Farm data to synchronize
	 * @param clientID Client identifier
	 */
	public SyncTask(SyncManager sync, FieldDetails farm, String clientID) {
		syncState = sync;
		clientId = clientID;
		setFarmSync(farm);
	}
	
	/**
	 * Creates an instance of this class in order to synchronize Client record data 
	 * 
	 * @param sync Syncmanager 
	 * @param clientRecord ClientRecord Data to synchronize
	 * @param clientID Client identifier
	 */
	public SyncTask(SyncManager sync, FieldRecord clientRecord, String clientID) {
		syncState = sync;
		clientId = clientID;
		setClientRecordSync(clientRecord);
	}

	/**
	 * Creates an instance of this class in order to synchronize CropSeason data
	 * 
	 * @param sync The sync manager
	 * @param cropSeason CropSeason to synchronize
	 * @param clientID Client identifier
	 */
	public SyncTask(SyncManager sync, CropSeasonModel cropSeason, String clientID) {
		syncState = sync;
		clientId = clientID;
		setCropSeasonSync(cropSeason);
	}

	/**
	 * Creates an instance of this class in order to synchronize crop/farm pairs
	 * 
	 * @param sync The sync manager
	 * @param farmList CropIds/Farm to synchronize
	 * @param clientID Client identifier
	 */
	public SyncTask(SyncManager sync, CropIdList farmList, String clientID) {
		syncState = sync;
		clientId = clientID;
		setFarmListSync(farmList);
	}

	/**
	 * Get the thread name our thread is supposed to have
	 * 
	 * @return the name of the concrete thread corresponding to our mode, null if the mode has none
	 */
	private String threadName() {
		String name = null;
		switch (mode) {
		// Client, farm and client record share one thread name, so a running sync of any of them
		// counts as running for the others. Farm list mode has no case and gets null.
		case MODE_CLIENT_SYNC:
			name = "CFF sync thread";
			break;
		case MODE_FARM_SYNC:
			name = "CFF sync thread";
			break;
		case MODE_CLIENT_RECORD_SYNC:
			name = "CFF sync thread";
			break;
		case MODE_CROP_SEASON_SYNC:
			name = "CropSeason sync thread";
			break;
		default:
			break;
		}

		return name;
	}

	/**
	 * Checks if the background thread corresponding to this mode is running.
	 * 
	 * @return true if the background sync thread is currently running, false otherwise
	 * @throws InterruptedException 
	 */
	private boolean isBackgroundRunning() throws InterruptedException {
		String threadName = threadName();
		boolean retval = false;

		// The thread is found by name only, so any thread carrying this name counts.
		if (DateFormatter.isThreadRunning(threadName)) {
			Log.i(LOG_TAG, "Background thread is running");
			retval = true;
		}
		return retval;
	}

	/**
	 * Waits for a running background sync thread of this mode to finish
	 * 
	 * @throws InterruptedException 
	 */
	private void waitForBackground() throws InterruptedException {

		String threadName = threadName();
		if (DateFormatter.isThreadRunning(threadName)) {
			Log.i(LOG_TAG, "Background thread is running");
			// Blocks the calling thread until the named thread ends; an interrupt surfaces as
			// InterruptedException.
			DateFormatter.getThread(threadName).join();
		}
	}

	/**
	 * Builds the name of the foreground thread for the given background thread name
	 * 
	 * @return the name of the thread the foreground SyncTask will run inside of
	 */
	public static String foregroundThreadName(String threadName) {
		// For example "CropSeason sync thread" becomes "Foreground CropSeason sync thread".
		return FOREGROUND_PREFIX + threadName;
	}
	
	/**
	 * Waits for a running foreground sync thread of this mode to finish
	 *  
	 * @throws InterruptedException 
	 */
	private void waitForForeground() throws InterruptedException {
		String threadName = foregroundThreadName(threadName());
		if (DateFormatter.isThreadRunning(threadName)) {
			Log.i(LOG_TAG, "Foreground thread is running");
			DateFormatter.getThread(threadName).join();
		}
	}
	
	/**
	 * Starts the synchronization: on a new, properly named thread in foreground mode, inline otherwise
	 *
	 * @param foreground true if this should be a foreground sync, false otherwise
	 * @return true if sync completed successfully, false if it failed.
	 *         always false in foreground mode
	 * @throws Exception if something breaks
	 */
	public boolean start(boolean foreground) throws Exception {
		// Must be set before runSync or the thread starts, because every sync step branches on it.
		this.foreground = foreground;
		boolean ret = false;
		
		if(foreground) {
			// The thread runs this same object, so run() sees the foreground flag set above.
			Thread t = new Thread(this);

			// The name is the prefix plus the mode's thread name, for example "Foreground CFF sync
			// thread", which is the name waitForForeground looks up.
			t.setName(foregroundThreadName(threadName()));
			Log.i(LOG_TAG, "starting sync thread for foreground");
			t.start();
			
		} else {
			Log.i(LOG_TAG, "starting sync thread for background sync");
			
			ret = runSync();
		}
		
		return ret;
	}


	/**
	 * invoked by runnable 
	 */
	@Override
	public void run() {
		try {
			runSync();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Run the synchronization
	 * 
	 * @return true if succeeded, false otherwise.
	 * @throws Exception 
	 */
	private boolean runSync() throws Exception {
		boolean success = false;

		// The mode comes from the last setter called. A mode with no case syncs nothing and
		// returns false.
		switch (mode) {
		case MODE_CLIENT_SYNC:
			success = runClientSync();
			break;
		case MODE_FARM_SYNC:
			success = runFarmSync();
			break;
		case MODE_CLIENT_RECORD_SYNC:
			success = runClientRecordSync();
			break;
		case MODE_CROP_SEASON_SYNC:
			success = syncCropSeason();
			break;
		case MODE_FARM_LIST_SYNC:
			success = syncFarmList();
			break;
		default:
		}

		return success;
	}

	/**
	 * Set crop season to sync
	 * 
	 * @param cropSeason CropSeason to sync
	 */
	public void setCropSeasonSync(CropSeasonModel cropSeason) {
		cropSeasonSync = cropSeason;
		mode = MODE_CROP_SEASON_SYNC;
	}

	/**
	 * Set client to synchronize
	 * 
	 * @param client Client data to synchronize
	 */
	public void setClientSync(FieldSummary client) {
		// Each setter switches the mode. A holder set by an earlier setter stays in its field but
		// is no longer used.
		clientSync = client;
		mode = MODE_CLIENT_SYNC;
	}

	/**
	 * Set farm to synchronize.
	 * 
	 * @param farm Farm data to synchronize.
	 */
	public void setFarmSync(FieldDetails farm) {
		farmSync = farm;
		mode = MODE_FARM_SYNC;
	}
	
	/**
	 * Set client record to synchronize.  
	 * 
	 * @param clientRecord ClientRecord data to synchronize
	 */
	public void setClientRecordSync(FieldRecord clientRecord) {
		clientRecordSync = clientRecord;
		mode = MODE_CLIENT_RECORD_SYNC;
	}

	/**
	 * Set crop ids + farms to synchronize
	 * 
	 * @param farmList CropId/Farm to synchronize
	 */
	public void setFarmListSync(CropIdList farmList) {
		farmListSync = farmList;
		mode = MODE_FARM_LIST_SYNC;
	}
		
	/**
	 * Run Client synchronization.
	 * 
	 * @return true if successful, false otherwise
	 * @throws Exception 
	 */
	private boolean runClientSync() throws Exception {
		return syncClientData();
	}
	
	/**
	 * Run farm synchronization.
	 * 
	 * @return true if sync succeeded, false otherwise
	 * @throws Exception 
	 */
	private boolean runFarmSync() throws Exception {
		return syncFarmData();
	}
	
	/**
	 * Run client record synchronization
	 * 
	 * @return true if sync succeeded, false otherwise
	 * @throws Exception 
	 */
	private boolean runClientRecordSync() throws Exception {
		return syncClientRecord();
	}

	/**
	 * sync client data
	 * 
	 * @return true if succeeds, else false
	 * @throws Exception 
	 */
	private boolean syncClientData() throws Exception{
		boolean successful = false;
		AgDatabase localData = syncState.getLocalStore();

		clientSync.setDescription(clientId);
		Client client = clientSync.toModel();
		
		// in the foreground, a client already stored under this name is not synced
		if (foreground && localData.clientExists(client.getName(), clientId)) {
			// A duplicate is only reported: nothing is inserted or sent, and false is returned.
			syncState.notifyComplete();
		} else {
			int clientSyncStatus = -1;
			
			// Instruction 1 resets the client to inactive and pending with server id -1, so it
			// counts as not yet on the server.
			if (clientSync.getType() == 1) {
				client.setParentId(-1L);
				client.setActive(false);
				client.setStatus(1);
			}
			// In the background the local row already exists and its id comes from the holder. The
			// foreground inserts the row and writes the new id back, so holder and client refer to
			// the same row.
			long id = clientSync.getId();
			
			// insert it if it hasn't been done already
			if(foreground) {
				id = localData.insertClient(client);
				clientSync.setId(id);
			}
			client.setId(id);
				
			try {
				// foreground without network: keep it pending and report success
				if (foreground && !DateFormatter.isNetworkAvailable(syncState.getContext())) {
					successful = true;
					clientSyncStatus = 1;
					return true;
				}
				// In the background without network neither branch runs: nothing is sent, the
				// status stays -1 and false is returned.
				if (DateFormatter.isNetworkAvailable(syncState.getContext())) {
					if (foreground && isBackgroundRunning()) {
						// Holding the sync manager's monitor keeps the server id check and the
						// upload together against any other code that locks the same object.
						synchronized (syncState) {
							// the background sync may already have synced this client
							client = localData.getClient(id);
							if(client.getParentId() != -1L) {
								successful = true;
							}else {
								successful = syncState.submit(clientSync);
							}	
						}
					} else {
						successful = syncState.submit(clientSync);
					}
					
					if (successful) {
						// retrieve saved Client entity to pick up the changes
						client = localData.getClient(id);
						clientSyncStatus = 0;
					} else {
						clientSyncStatus = 2;
					}
				}
			} catch (final UnknownHostException uhx) {
				clientSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", uhx);
				handleSyncError(uhx);
			} catch (final IOException iox) {
				clientSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", iox);
				handleSyncError(iox);
			} catch (final JSONException jex) {
				clientSyncStatus = 2;
				Log.e(LOG_TAG, "JSONException", jex);
				handleSyncError(jex);
			} finally {
				// Runs on every exit from the try, including a rethrow from handleSyncError.
				syncState.notifyResult(client, clientSyncStatus);
			}
		}
		
		return successful;
	}

	/**
	 * handle the error occurred while sync operation
	 * @param trans the transport exception
	 * @throws Exception if it is a background sync
	 */
	private void handleSyncError(final Exception trans) throws Exception{
		if (!foreground) {
			// Background syncs rethrow so the caller of start(false) sees the failure, and the
			// enclosing finally still records the status first. In the foreground the error stops
			// here, since run() could only log it.
			throw trans;
		}
	}

	/**
	 * sync the farm fields
	 * @return return if sync was successfull or not
	 * @throws Exception 
	 */
	private boolean syncFarmData() throws Exception{
		boolean successful = false;
		AgDatabase localData = syncState.getLocalStore();

		farmSync.setDescription(clientId);
		Farm f = farmSync.toModel();
		long id = -1L;
		int farmSyncStatus = -1;
		
		// This long shadows the String field clientId for the rest of the method. The String
		// identifier is reached through this.clientId.
		long clientId = f.getClientId();		
					
		//If no clientId, create default one for UI use.

		if (clientId == -1L) {

			Log.i(LOG_TAG, "Farm not present - Creating Unknown for UI under client " + clientId);

			Client client = localData.createUnknownClient(this.clientId);
			clientId = client.getId();
			farmSync.setClientId(clientId);	
			f.setClient(client);

		}
					
		// in the foreground, a farm already stored under this name is not synced
		if (foreground && localData.farmExists(clientId, f.getName(), this.clientId)) {
			syncState.notifyComplete();
		} else {
			if (farmSync.getType() == 1) {
				f.setIrrigated(false);
				f.setFarmType(1);
				f.setOwnerId(-1L);
			}
			id = farmSync.getFarmId();

			if(foreground) {
				// insert it in the event we haven't done so already
				id = localData.insertFarm(f);
				farmSync.setFarmId(id);
			}
			// The farm entity gets the same id that the duplicate-free insert or the holder
			// supplied, so the later getFarm(id) reads that row.
			f.setId(id);
			
			try {
				// foreground without network: keep it pending and report success
				if (foreground && !DateFormatter.isNetworkAvailable(syncState.getContext())) {
					successful = true;
					farmSyncStatus = 1;
					return true;
				}
				if (DateFormatter.isNetworkAvailable(syncState.getContext())) {
					if (foreground && isBackgroundRunning()) {
						synchronized(syncState) {
							// the background sync may already have synced this farm
							f = localData.getFarm(id);
							if(f.getOwnerId() != -1L) {
								successful = true;
							}else {
								successful = syncState.submit(farmSync);
							}	
						}
					} else {
						successful = syncState.submit(farmSync);
					}
				
					if (successful) {
						f = localData.getFarm(id);
						farmSyncStatus = 0;
					} else {
						farmSyncStatus = 2;
					}
				}
			} catch (final UnknownHostException uhx) {
				farmSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", uhx);
				handleSyncError(uhx);
			} catch (final IOException iox) {
				farmSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", iox);
				handleSyncError(iox);
			} catch (final JSONException jex) {
				farmSyncStatus = 2;
				Log.e(LOG_TAG, "JSONException", jex);
				handleSyncError(jex);
			} finally {
				syncState.notifyResult(f, farmSyncStatus);
			}
		}
		
		return successful;
	}

	
	/**
	 * synchronize the client record fields
	 * 
	 * @return true or false based on the success of sync operation
	 * @throws Exception 
	 */
	private boolean syncClientRecord() throws Exception{
		boolean successful = false;	
		int clientRecordSyncStatus = -1;
		
		AgDatabase localData = syncState.getLocalStore();

		clientRecordSync.setShortName(clientId);
		Field2 field = clientRecordSync.toModel();
		long clientRecordId = -1L;
		
		// This local long shadows the String field clientId, and this.clientId below is the String
		// identifier. cropId holds the field's farm id, or -1 when the field has no farm.
		long clientId = clientRecordSync.getClientId();
		long cropId = field.getCropId();
		
		//If no farmId, create default one for UI use.
		
		if (cropId == -1L) {
			Client client;
			if (clientId == -1L) {
				Log.i(LOG_TAG, "Client not present - Creating Unknown for UI");
				client = localData.createUnknownClient(this.clientId);
				clientId = client.getId();
				
				clientRecordSync.setClientId(clientId);				
			} else {
				client = localData.getClient(clientId);
			}
			
			Log.i(LOG_TAG, "Farm not present - Creating Unknown for UI under client " + clientId);
			
			Farm farm = localData.createUnknownFarm(clientId, this.clientId);
			cropId = farm.getId();
				
			farm.setClient(client);
			clientRecordSync.setFarmId(cropId);
			clientRecordSync.setOriginalFarmId(cropId);
			field.setCrop(farm);				
		}
		
		// in the foreground, a field already stored under this name is not synced
		if (foreground && localData.fieldExists(cropId, field.getName(), this.clientId)) {
			syncState.notifyComplete();
		} else {

			if (clientRecordSync.getStatus() == 1) {
				field.setEnabled(false);
				field.setStatus(1);
				field.setSeasonId(-1L);
			}
		
			clientRecordId = clientRecordSync.getSourceId();
		
			// insert it if it hasn't been done already
			if(foreground) {
				clientRecordId = localData.insertField(field);
				clientRecordSync.setSourceId(clientRecordId);
			}
			field.setFieldId(clientRecordId);
				
			try {
				// foreground without network: keep it pending and report success
				if (foreground && !DateFormatter.isNetworkAvailable(syncState.getContext())) {
					successful = true;
					clientRecordSyncStatus = 1;
					return true;
				}
				if (DateFormatter.isNetworkAvailable(syncState.getContext())) {
					if (foreground && isBackgroundRunning()) {
						synchronized(syncState) {
							// the background sync may already have synced this record
							field = localData.getField(clientRecordId);
							if(field.getSeasonId() != -1L) {
								successful = true;
							}else {
								successful = syncState.submit(clientRecordSync);
							}	
						}
					} else {
						successful = syncState.submit(clientRecordSync);
					}
				
					if (successful) {
						// retrieve saved ClientRecord entity to pick up the changes
						field = localData.getField(clientRecordId);
						clientRecordSyncStatus = 0;
					} else {
						clientRecordSyncStatus = 2;
					}
				}
			} catch (final UnknownHostException uhx) {
				clientRecordSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", uhx);
				handleSyncError(uhx);
			} catch (final IOException iox) {
				clientRecordSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", iox);
				handleSyncError(iox);
			} catch (final JSONException jex) {
				clientRecordSyncStatus = 2;
				Log.e(LOG_TAG, "JSONException", jex);
				handleSyncError(jex);
			} finally {
				syncState.notifyResult(field, clientRecordSyncStatus);
			}
		}	
		
		return successful;
	}
	
	/**
	 * synchronize CFF crop season
	 * 
	 * @return true or false if operation succeeds or fails
	 * @throws Exception 
	 */
	private boolean syncCropSeason() throws Exception {
		boolean success = false;
		AgDatabase localData = syncState.getLocalStore();

		CropSeason cropSeason = cropSeasonSync.toRecord();
		cropSeason.setNotes(clientId);

		// in the foreground, a crop season that is already stored is not synced
		if (foreground && localData.cropSeasonExists(cropSeason)) {
			syncState.notifyComplete();
		} else {

			// Unlike the other modes, every crop season is reset to pending with server id -1,
			// whatever its instruction.
			cropSeason.setSequence(1);
			cropSeason.setFieldId(-1L);
			long id = cropSeasonSync.getCropId();
			if(foreground) {
				id = localData.insertCropSeason(cropSeason);
				cropSeasonSync.setCropId(id);
			}

			// The background path attempts the upload without checking the network first.
			if (foreground && !DateFormatter.isNetworkAvailable(syncState.getContext())) {
				// foreground without network: keep it pending and report success
				syncState.notifyResult(cropSeason, 1);
				success = true;
			} else {
				int cropSeasonSyncStatus = -1;
				try {
					if (foreground && isBackgroundRunning()) {
						synchronized(syncState) {
							// the background sync may already have synced this crop season
							cropSeason = localData.getCropSeason(id);
							if(cropSeason.getFieldId() != -1L) {
								success = true;
							}else {
								success = syncState.submit(cropSeasonSync);
							}	
						}
					} else {
						success = syncState.submit(cropSeasonSync);
					}
				
					if (success) {
						// retrieve saved CropSeason entity to pick up the changes
						cropSeason = localData.getCropSeason(id);
						cropSeasonSyncStatus = 0;
					} else {
						cropSeasonSyncStatus = 2;
					}
				} catch (final UnknownHostException uhx) {
					cropSeasonSyncStatus = 1;
					Log.e(LOG_TAG, "Network cut", uhx);
					handleSyncError(uhx);
				} catch (final IOException iox) {
					cropSeasonSyncStatus = 1;
					Log.e(LOG_TAG, "Network cut", iox);
					handleSyncError(iox);
				} catch (final JSONException jex) {
					cropSeasonSyncStatus = 2;
					Log.e(LOG_TAG, "JSONException", jex);
					handleSyncError(jex);
				} finally {
					syncState.notifyResult(cropSeason, cropSeasonSyncStatus);
				}
			}
		}		
		return success;
	}
	
	/**
	 * Upload the crop/farm list of the client
	 * 
	 * @return Returns success or failure
	 * @throws Exception 
	 */
	private boolean syncFarmList() throws Exception {
		boolean successful = false;
		AgDatabase localData = syncState.getLocalStore();
		
		// One Contact per returned crop, carrying its crop and farm ids with pending status 1.
		// Only the foreground stores them locally.
		List<Crop> values = localData.getCrops(farmListSync.getCropIds(), clientId);
		List<Contact> agContacts = new ArrayList<Contact>(values.size());
		for (Crop f : values) {
			Contact agcontact = new Contact();
			agcontact.setOrganizationId(f.getCropTypeId());
			agcontact.setLastName(f.getNotes());
			agcontact.setLastName(clientId);
			agcontact.setContactType(1);
			agContacts.add(agcontact);
		}
		if (foreground) {
			localData.insertContacts(agContacts);
		}
		if (foreground && !DateFormatter.isNetworkAvailable(syncState.getContext())) {
			// foreground without network: keep it pending and report success
			syncState.notifyStatus(ALWAYS_TRUE, 1);
			successful = true;
		} else {
			int farmListSyncStatus = -1;
			try {
				// Unlike the other modes, there is no check for a running background thread, so
				// the upload is attempted whenever this branch is reached.
				successful = syncState.submit(farmListSync);
				farmListSyncStatus = successful ? 0 : 2;
			} catch (final UnknownHostException uhx) {
				farmListSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", uhx);
				handleSyncError(uhx);
			} catch (final IOException iox) {
				farmListSyncStatus = 1;
				Log.e(LOG_TAG, "Network cut", iox);
				handleSyncError(iox);
			} catch (final JSONException jex) {
				farmListSyncStatus = 2;
				Log.e(LOG_TAG, "JSONException", jex);
				handleSyncError(jex);
			} finally {
				// Records the status even when an exception is rethrown; successful is still false
				// in that case.
				syncState.notifyStatus(successful, farmListSyncStatus);
			}
		}
		
		return successful;
	}
}
