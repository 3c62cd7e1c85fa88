/*
 * Runs one pass of client, farm and field synchronisation on a named background thread. For each
 * kind, it first pushes the entries logged as deletions (type 4) and then those logged as
 * creations (type 1) through one shared SyncTask, then pulls the server copy through Session and
 * marks the kind synced. The pass is skipped when nothing is pending locally and the scheduler
 * refuses service 1002. Afterwards it records the run with SyncScheduler and broadcasts the
 * outcome to DataBackgroundReceiever with service_type 1002.
 */
package com.welvavex.agmantra.sync.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.SyncTask;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

/**
 *
 * @brief Class for syncing type CFF from web service and local database
 */
public class CffSyncTask implements Runnable {

	/** Constant to hold thread name */
	public static final String THREAD_NAME = "CFF sync thread";

	private static final String TAG = CffSyncTask.class.getSimpleName();

	private transient AgDatabase database = null;

	private transient Session session = null;

	/**
	 * Holds the organization id given to the constructor; every database query and Session call in
	 * the pass is scoped by it.
	 */
	private final transient String sessionKey;

	private transient SyncManager syncManager = null;

	private transient Context context = null;

	/**
	 * Constructor
	 *
	 * @param context
	 *            Context of UI requesting for sync data
	 * @param organizationId
	 *            Represents organizationId of the user
	 */
	public CffSyncTask(Context context, String organizationId) {
		this.database = AgDatabase.getInstance(context);
		this.session = Session.getInstance(context);
		this.syncManager = SyncManager.getInstance(context);
		this.context = context;
		this.sessionKey = organizationId;
	}

	/**
	 * Method to start the thread
	 */
	public void start() {
		// A thread with THREAD_NAME already running makes this call only log, so a second start
		// during a pass does not launch another thread.
		if (DateFormatter.isThreadRunning(THREAD_NAME)) {
			Log.e(TAG, "CFFSync thread already runing");
		} else {
			new Thread(this, THREAD_NAME).start();
		}
	}

	@Override
	public void run() {
		boolean status = false;

		boolean hasClientsSync = database.hasClientsToSync(sessionKey);
		boolean hasFarmSync = database.hasFarmsToSync(sessionKey);
		boolean hasFieldSync = database.hasFieldsToSync(sessionKey);
		SyncScheduler scheduler = SyncScheduler.getInstance(this.context);
		// Local pending work forces the pass; otherwise it runs only when the scheduler allows
		// 1002. For example, no local changes and canServiceRun false returns before any network
		// call.
		if (hasClientsSync || hasFarmSync || hasFieldSync) {
			Log.i(TAG, "CFFSync thread need to run");
		} else if (!scheduler.canServiceRun(1002L)) {
			Log.i(TAG, "CFFSync thread not need to run");
			return;
		}
		try {
			// Its result survives only if the client push below throws before syncClients assigns
			// status.
			status = session.validateSession(sessionKey);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A single SyncTask is created lazily and reused for every entity of every kind; later
		// items swap in their payload through a setter before each start(false).
		SyncTask executor = null;
		if (hasClientsSync) {
			// iterate all clients that are deleted by user and send to
			// server for delete
			List<Client> clients = database.getClients(this.sessionKey, 4);
			// One FieldSummary is reused for both loops and reset field by field rather than
			// re-created per client.
			FieldSummary sync = null;
			if (clients.size() > 0) {
				Log.i(TAG, "Client delete count:" + clients.size());
			}
			try {
				for (Client client : clients) {
					if (sync == null) {
						sync = new FieldSummary(client.getId(), 4);
					} else {
						sync.setId(client.getId());
						sync.setType(4);
					}
					if (executor == null) {
						executor = new SyncTask(syncManager, sync, sessionKey);
					} else {
						executor.setClientSync(sync);
					}
					executor.start(false);
				}

				// iterate all new client added by user
				List<Client> synclients = database.getClients(this.sessionKey, 1);
				if (synclients.size() > 0) {
					Log.i(TAG, "Client Create count:" + synclients.size());
				}
				for (Client client : synclients) {
					if (sync == null) {
						sync = new FieldSummary(null, client.getName(), client.getId(), 1);
					} else {
						// Every value the create constructor would set is reassigned, so nothing
						// from a previous client or a delete entry carries over.
						sync.setDescription(null);
						sync.setName(client.getName());
						sync.setId(client.getId());
						sync.setType(1);
					}
					if (executor == null) {
						executor = new SyncTask(syncManager, sync, sessionKey);
					} else {
						executor.setClientSync(sync);
					}
					executor.start(false);
				}
				// The server pull runs only after all local pushes, and its result replaces
				// status.
				status = syncClients();
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
			}
		} else {
			status = syncClients();
		}

		if (hasFarmSync) {
			List<Farm> farms = database.getFarms(sessionKey, 4);
			try {
				// Farms follow the same pattern as clients, with one reused FieldDetails object.
				FieldDetails sync = null;
				if (farms.size() > 0) {
					Log.i(TAG, "Farm Delete count:" + farms.size());
				}
				for (Farm farm : farms) {
					if (sync == null) {
						sync = new FieldDetails(farm.getId(), 4);
					} else {
						sync.setFarmId(farm.getId());
						sync.setType(4);
					}
					if (executor == null) {
						executor = new SyncTask(syncManager, sync, sessionKey);
					} else {
						executor.setFarmSync(sync);
					}
					executor.start(false);
				}

				// iterate all farms that are newly added by user and send them
				// to server for create
				farms = database.getFarms(sessionKey, 1);
				if (farms.size() > 0) {
					Log.i(TAG, "Farm Create count:" + farms.size());
				}
				for (Farm farm : farms) {
					if (sync == null) {
						sync = new FieldDetails(null, farm.getName(), farm.getClientId(), farm.getId(), 1);
					} else {
						// Description and client id are reset too, since the delete constructor
						// leaves them unset and a previous create leaves old values.
						sync.setDescription(null);
						sync.setName(farm.getName());
						sync.setClientId(farm.getClientId());
						sync.setFarmId(farm.getId());
						sync.setType(1);
					}
					if (executor == null) {
						executor = new SyncTask(syncManager, sync, sessionKey);
					} else {
						executor.setFarmSync(sync);
					}
					executor.start(false);
				}
				status = syncFarms();
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
			}
		} else {
			status = syncFarms();
		}

		if (hasFieldSync) {
			// CFF request to delete field
			List<Field2> fieldsEntites = database.getFields(sessionKey, 4);
			try {
				// One FieldRecord is reused for field deletions and creations, as with the other
				// kinds.
				FieldRecord field = null;
				if (fieldsEntites.size() > 0) {
					Log.i(TAG, "Field Delete count:" + fieldsEntites.size());
				}
				for (Field2 fieldEntity : fieldsEntites) {
					if (field == null) {
						field = new FieldRecord(fieldEntity.getFieldId(), 4);
					} else {
						field.setSourceId(fieldEntity.getFieldId());
						field.setStatus(4);
					}
					if (executor == null) {
						executor = new SyncTask(syncManager, field, sessionKey);
					} else {
						executor.setClientRecordSync(field);
					}
					executor.start(false);
				}

				// iterate newly created fields by user and send them to server
				// for create
				fieldsEntites = database.getFields(sessionKey, 1);
				if (fieldsEntites.size() > 0) {
					Log.i(TAG, "Field Create count:" + fieldsEntites.size());
				}
				for (Field2 fieldEntity : fieldsEntites) {
					// The farm comes from the field's crop id; a null farm or client here raises
					// into the catch below, which stops the remaining creations and sets status
					// false.
					Farm farm = database.getFarm(fieldEntity.getCropId());
					double fieldArea = 0.0;
					// The label text is parsed as the area. A null or blank label gives 0.0, "
					// 12.5" gives 12.5, and a non-numeric label throws NumberFormatException into
					// the catch.
					if (fieldEntity.getLabel() != null && fieldEntity.getLabel().trim().length() != 0) {
						fieldArea = Double.parseDouble(fieldEntity.getLabel());
					}
					if (field == null) {
						field = new FieldRecord(null, fieldEntity.getName(), farm.getId(), farm.getClient().getId(),
								fieldEntity.getFieldId(), 1);
						field.setArea(fieldArea);
					} else {
						field.setShortName(null);
						field.setName(fieldEntity.getName());
						field.setFarmId(farm.getId());
						field.setClientId(farm.getClient().getId());
						field.setSourceId(fieldEntity.getFieldId());
						field.setStatus(1);
						field.setArea(fieldArea);
					}

					if (executor == null) {
						executor = new SyncTask(syncManager, field, sessionKey);
					} else {
						executor.setClientRecordSync(field);
					}
					executor.start(false);
				}
				status = syncFields();
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
				// Only this branch forces false on failure, so a failed field push reports failure
				// even though syncFields was never reached.
				status = false;
			}
		} else {
			status = syncFields();
		}

		// The reported status is the result of the last (field) sync
		scheduler.markRunAndSchedule(1002, false);
		// Earlier client and farm results are discarded. For example, a failed farm pull followed
		// by a successful field pull still broadcasts STATUS_OK (1).
		sendStatusBroadcast(context, status ? DataBackgroundReceiever.STATUS_OK : 0);
	}

	/**
	 * Unlike SyncBackgroundService.sendResultBroadcast, this adds service_type 1002, so
	 * DataBackgroundReceiever can pass the source on to onDataUpdated.
	 */
	private static void sendStatusBroadcast(Context context, int status) {
		Intent intent = new Intent(DataBackgroundReceiever.ACTION);
		intent.putExtra(DataBackgroundReceiever.EXTRA_SUCCESS_STATUS, status);
		intent.putExtra("service_type", 1002);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(intent);
	}

	/**
	 * Method to check if sync pending
	 *
	 * @param entityType
	 *            Represents entity type
	 * @return boolean true if sync pending false otherwise
	 */
	private boolean hasPendingSync(String entityType) {
		// The database takes the key first here but the entity type first in markSynced; keep the
		// argument orders as shown.
		return this.database.isSyncPending(this.sessionKey, entityType);
	}

	/**
	 * Method to mark an entity type as synced
	 *
	 * @param entityType
	 *            Represents entity type
	 *
	 */
	private void markSynced(String entityType) {
		this.database.markSynced(entityType, this.sessionKey);
	}

	/**
	 * Method to trigger client sync
	 *
	 * @return boolean true if sync success false otherwise
	 */
	private boolean syncClients() {
		// Nothing pending counts as success. A false pull returns early without marking the kind,
		// and network or IO errors are logged and return false.
		boolean status = false;
		try {
			if (!hasPendingSync("clients")) {
				return true;
			}
			status = this.session.syncClients(this.sessionKey);
			if (!status) {
				return status;
			}
			this.markSynced("clients");
		} catch (UnknownHostException e) {
			Log.e(TAG, "Exception ", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception ", e);
		}
		return status;
	}

	/**
	 * Method to trigger farm sync
	 *
	 * @return boolean true if sync success false otherwise
	 */
	private boolean syncFarms() {
		boolean status = false;
		try {
			// Same rules as syncClients, for the "farms" kind.
			if (!hasPendingSync("farms")) {
				return true;
			}
			status = this.session.syncFarms(this.sessionKey);
			if (!status) {
				return status;
			}
			this.markSynced("farms");
		} catch (UnknownHostException e) {
			Log.e(TAG, "Exception ", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception ", e);
		}
		return status;
	}

	/**
	 * Method to trigger field sync
	 *
	 * @return boolean true if sync success false otherwise
	 */
	private boolean syncFields() {
		boolean status = false;
		try {
			// Same rules as syncClients, for the "fields" kind; its result becomes the broadcast
			// status.
			if (!hasPendingSync("fields")) {
				return true;
			}
			status = this.session.syncFields(this.sessionKey);
			if (!status) {
				return status;
			}
			this.markSynced("fields");
		} catch (UnknownHostException e) {
			Log.e(TAG, "Exception ", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception ", e);
		}
		return status;
	}

	/**
	 * Method to trigger field boundary sync
	 *
	 * @return boolean true if sync success false otherwise
	 */
	@SuppressWarnings("unused")
	private boolean syncFieldBoundaries() {
		// Same pending-check, pull and mark sequence as the other kinds, for "fieldBoundaries".
		boolean status = false;
		try {
			if (!hasPendingSync("fieldBoundaries")) {
				return true;
			}
			status = this.session.syncFieldBoundaries(this.sessionKey);
			if (!status) {
				return status;
			}
			this.markSynced("fieldBoundaries");
		} catch (UnknownHostException e) {
			Log.e(TAG, "Exception ", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception ", e);
		}
		return status;
	}

}
