package com.welvavex.agmantra.boundary;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.welvavex.agmantra.JobBaseActivity;
import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.picklist.Listener;
import com.welvavex.mobile.android.util.BoundingBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manages the {@link Boundary} requests.
 * 
 *
 */
public final class BoundaryManager implements Cloneable {

	/**
	 * TAG used for logging the class
	 */
	private static final String TAG = "BoundaryManager";

	/**
	 * single instance of the class
	 */
	private static BoundaryManager instance = null;

	/**
	 * Data store the boundaries are read from
	 */
	private transient AgDatabase dataStore = null;

	/**
	 * Provides context to the class for it to operate with Android system
	 */
	private transient Context context = null;

	/**
	 * Bounding box of the scheduled fetch
	 */
	private transient BoundingBox box;

	/**
	 * indicates boundary filter
	 */
	private transient String filter = null;

	/**
	 * Boundary update listener
	 */
	private transient Vector<BoundaryUpdateListener> listeners = null;

	/**
	 * Picklist listeners
	 */
	private Vector<PicklistListener> pickListeners = new Vector<PicklistListener>();

	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
	 * must have one.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs on the handler's thread but only starts a worker thread, so the database query and
	 * listener callbacks stay off it.
	 */
	private final Runnable fetchTask = new Runnable() {
		@Override
		public void run() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Log.i(TAG,
							"Starting Boundary fetching thread");
					// box and filter are read when the task runs, not when it was scheduled, so
					// the latest scheduleFetch call wins.
					List<Boundary> bList = getBoundaries(box, filter);
					// Listeners hear nothing when the result is null or empty.
					if (bList != null && bList.size() > 0) {
						Log.i(TAG,
								"Boundary fetched = "
										+ bList.size());
						int i = 0;
						Vector<BoundaryUpdateListener> current = listeners;
						if (current != null) {
							try {
								// Size is rechecked on each pass; if a listener is removed
								// concurrently, the caught IndexOutOfBoundsException ends the
								// notification instead of killing the thread.
								while (i < current.size()) {
									current.get(i)
											.onBoundariesFetched(bList);
									i++;
								}
							} catch (IndexOutOfBoundsException e) {
								Log.e(TAG, e.getMessage(), e);
							}
						}
					}
				}
			};
			new Thread(r, "Boundary fetcher").start();
		}
	};

	/**
	 * Return the boundary box by searching the area box and filter conditions
	 * 
	 * @param box
	 * @param filter
	 * @return return the boundaries
	 */
	public synchronized List<Boundary> getBoundaries(BoundingBox box,
			String filter) {
		List<Boundary> boundaries = null;
		// Until the data store is ready the method returns null without querying.
		if (dataStore.isDatabaseReady(context)) {
			if (box == null) {
				Log.i(TAG, "getBoundarys-Box is null");
				return boundaries;
			}

			List<Feature> fullBoundaryList = dataStore.getFieldBoundaries(filter);

			// Null means no query or no stored boundaries; an empty list means boundaries exist
			// but none intersect the box.
			if (fullBoundaryList == null || fullBoundaryList.size() == 0) {
				Log.i(TAG, "getBoundarys-fullBoundaryList is null");
				return boundaries;
			} else {
				boundaries = new ArrayList<Boundary>();
			}

			if (fullBoundaryList != null && fullBoundaryList.size() > 0) {
				Log.i(TAG,
						"getBoundarys-Getting Boundary for bounding box; FullBoundary list size = "
								+ fullBoundaryList.size());
				for (Feature f : fullBoundaryList) {
					if (f == null) {
						Log.i(TAG, "getBoundarys-boundary null");
						continue;
					}

					if (f.getStatusCode() == null || f.getVersion() == null
							|| f.getSortOrder() == null || f.getFlags() == null) {
						Log.i(TAG, "getBoundarys-boundary box null");
						continue;
					}

					// The corners are kept in sortOrder, flags, statusCode and version:
					// bottom-left longitude, bottom-left latitude, top-right longitude, top-right
					// latitude.
					double lonBLFactored = CoordinateFormatter.toLongitude(f
							.getSortOrder());
					double latBLFactored = CoordinateFormatter.toLatitude(f
							.getFlags());
					double lonTRFactored = CoordinateFormatter.toLongitude(f
							.getStatusCode());
					double latTRFactored = CoordinateFormatter.toLatitude(f
							.getVersion());
					// Degrees are scaled by 1E6 and truncated toward zero, e.g. 12.3456789 becomes
					// 12345678.
					BoundingBox boundaryBox = new BoundingBox(
							((int) (lonBLFactored * 1E6)),
							((int) (latBLFactored * 1E6)),
							((int) (lonTRFactored * 1E6)),
							((int) (latTRFactored * 1E6)));
					Log.i(TAG, "getBoundarys-Boundary box = "
							+ boundaryBox.toString());

					if (box.intersects(boundaryBox)) {
						Log.i(TAG, "getBoundarys-Boundary box = "
								+ boundaryBox.toString());
						boundaries.add(new Boundary(f));
					}

				}
			}
			if (boundaries.size() == 0) {
				Log.i(TAG, "getBoundarys-Box-" + box.toString()
						+ " has no result ");
			} else {
				Log.i(TAG, "getBoundarys-Box-" + box.toString()
						+ " has result size = " + boundaries.size());
			}

		}
		return boundaries;
	}

	public class BoundaryLookupThread extends Thread {

		private long boundaryId = -1;
		private JobBaseActivity activity = null;
		private int latitude = -1, longitude = -1;

		public BoundaryLookupThread(JobBaseActivity activity, int longitude,
				int latitude) {

			this.activity = activity;
			this.latitude = latitude;
			this.longitude = longitude;

		}

		@Override
		public void run() {
			// The finally block notifies picklist listeners even if the lookup throws, in which
			// case the id is still -1.
			try {
				boundaryId = findBoundaryId(longitude, latitude,
						activity.getOrgId());
			} finally {
				notifyPicklistListeners(boundaryId, activity.getOrgId());
			}
		}

		public void notifyPicklistListeners(long id, String filter) {
			// Holding the vector's lock keeps register and unregister calls out while results are
			// delivered.
			synchronized (pickListeners) {
				for (Listener l : new Vector<PicklistListener>(pickListeners)) {
					if (l instanceof PicklistListener) {
						PicklistListener listener = (PicklistListener) l;
						String fieldName = null;
						// -1 means no data
						double area = -1.0;
						double boundaryArea = -1.0;
						// The field is looked up again for each listener; when none is found, ids
						// stay -1 and names stay null.
						Field2 field = dataStore.getField(id);
						String farmName = null;
						String clientName = null;
						long clientId = -1;
						long farmId = -1;
						if (field != null) {
							fieldName = field.getName();
							if (field.getLabel() != null) {
								// The field stores area as a string, while boundaryArea is already
								// numeric.
								area = Double.parseDouble(field.getLabel());
							}
							if (field.getAreaHectares() != null) {
								boundaryArea = field.getAreaHectares();
							}
							Farm farm = field.getCrop();
							if (farm != null) {
								farmId = farm.getId();
								farmName = farm.getName();
								Client client = farm.getClient();
								if (client != null) {
									clientName = client.getName();
									clientId = client.getId();
								}
							}
						}
						// Send back a result
						listener.onPicklistResult(new PicklistResult(new long[] {
								clientId,
								farmId,
								id },
								new String[] { clientName, farmName, fieldName },
								area, boundaryArea));
					}
				}
			}
		}

	}

	/**
	 * Find the boundary for the provided latitude, longitude. The provided
	 * latitude and longitude shall be multiplied by 1 million. This will
	 * provide the boundary id on a matching criteria
	 * 
	 * @param lon
	 * @param lat
	 * @return the boundary id matching the criteria
	 */
	public long findBoundaryId(int lon, int lat, String filter) {
		// lon and lat are degrees times 1E6, as the method comment says.
		long boundaryId = -1;
		Location loc = new Location("current");
		loc.setLatitude(lat);
		loc.setLongitude(lon);

		// A coordinate of exactly 0 is treated as no position, so -1 is returned without a lookup.
		if (loc == null || (int) loc.getLatitude() == 0
				|| (int) loc.getLongitude() == 0) {
			return boundaryId;
		}

		boundaryId = lookupBoundaryId((int) loc.getLongitude(),
				(int) loc.getLatitude(), filter);
		return boundaryId;
	}

	/**
	 * Return the boundary id which satisfies the criteria provided.
	 * 
	 * @param lon
	 * @param lat
	 * @param filter
	 * @return the field id of the first boundary containing the point, or -1
	 */
	private long lookupBoundaryId(int lon, int lat, String filter) {
		List<Feature> featureList = dataStore.getBoundaryFeatures(filter);
		if (featureList != null && featureList.size() > 0) {
			for (Feature f : featureList) {
				if (f == null) {
					continue;
				}
				if (f.getSortOrder() == null || f.getFlags() == null
						|| f.getStatusCode() == null || f.getVersion() == null) {
					continue;
				}
				double lonBLFactored = CoordinateFormatter.toLongitude(f
						.getSortOrder());
				double latBLFactored = CoordinateFormatter.toLatitude(f
						.getFlags());
				double lonTRFactored = CoordinateFormatter.toLongitude(f
						.getStatusCode());
				double latTRFactored = CoordinateFormatter.toLatitude(f
						.getVersion());
				BoundingBox boundaryBox = new BoundingBox(
						((int) (lonBLFactored * 1E6)),
						((int) (latBLFactored * 1E6)),
						((int) (lonTRFactored * 1E6)),
						((int) (latTRFactored * 1E6)));

				// Returns the field id of the first feature whose box contains the point, in data
				// store order; overlapping boxes are not compared further.
				if (boundaryBox.contains(lon, lat)) {
					return f.getFieldId();
				}
			}
		}

		return -1;
	}

	/**
	 * Returns a singleton instance of {@link BoundaryManager}
	 * 
	 * @return an instance of BoundaryManager
	 */
	public synchronized static BoundaryManager getInstance(Context context) {
		// synchronized so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new BoundaryManager(context);
		}

		return instance;
	}

	/**
	 * returns the clone of {@link BoundaryManager}. Clone operation is not
	 * allowed on the object.
	 * 
	 * @throws CloneNotSupportedException
	 *             when clone operation is invoked
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Cloning would give a second instance, so it is refused.
		throw new CloneNotSupportedException("");
	}

	/**
	 * Registers the listener to retrieve the updates of
	 * {@link BoundaryUpdateListener}
	 * 
	 * @param listener
	 *            to retrieve the updates of {@link Boundary}
	 * @return true if the listener is added successfully, otherwise returns
	 *         false
	 */
	public boolean registerUpdateListener(BoundaryUpdateListener listener) {
		boolean success = false;
		if (listener != null) {
			if (listeners == null) {
				listeners = new Vector<BoundaryUpdateListener>(1);
			}

			// Duplicates are rejected and return false, as does a null listener.
			if (!listeners.contains(listener)) {
				success = listeners.add(listener);

				Log.i(TAG, "registerUpdateListener- update listener registered");
			}
		}

		return success;
	}

	/**
	 * unregisters the listener registered for the updates of the
	 * {@link BoundaryUpdateListener}
	 * 
	 * @param listener
	 *            to be unregistered
	 * @return true if unregistered successfully, otherwise returns false
	 */
	public boolean unregisterUpdateListener(BoundaryUpdateListener listener) {
		boolean success = false;
		if ((listener != null) && (listeners != null)) {

			Log.i(TAG,
					"unregisterUpdateListener- update listener unregistered");
			success = listeners.remove(listener);

		}

		return success;
	}

	/**
	 * schedules a fetch of the desired bounding box after a delay
	 * 
	 * @param box
	 *            the box to find
	 * @param delay
	 *            the delay before fetch is to be executed
	 * @param filter
	 */
	public void scheduleFetch(Activity activity, BoundingBox box,
			final int delay, String filter) {
		this.box = box;
		this.filter = filter;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Removing the pending task first collapses rapid calls into one fetch, run delay
				// milliseconds after the last call.
				handler.removeCallbacks(fetchTask);
				handler.postDelayed(fetchTask, delay);

			}
		});

	}

	/**
	 * Clears the BoundaryManager available information
	 * 
	 */
	public void clear() {
		// Resetting instance lets the next getInstance build a fresh manager; this object stays
		// usable by anyone still holding it, but with no update listeners.
		instance = null;
		this.dataStore.clearCache();

		if (listeners != null) {
			listeners.clear();
		}

		listeners = null;

		Log.i(TAG, "clear-Cleared all boundary data ");
	}

	/**
	 * Private constructor; use {@link #getInstance(Context)}
	 */
	private BoundaryManager(Context context) {
		// Refuses construction while an instance exists; getInstance only constructs when instance
		// is null.
		if (instance != null) {
			throw new IllegalAccessError("use getInstance !!!");
		}

		this.context = context;

		// Initialize the dataStore
		this.dataStore = AgDatabase.getInstance(context);

	}

	/**
	 * Picklist listeners are not deduplicated, so registering one twice delivers two results per
	 * lookup.
	 */
	public boolean registerPicklistListener(PicklistListener l) {
		synchronized (pickListeners) {
			return pickListeners.add(l);
		}
	}

	public boolean unregisterPicklistListener(PicklistListener l) {
		synchronized (pickListeners) {
			return pickListeners.remove(l);
		}
	}
}
