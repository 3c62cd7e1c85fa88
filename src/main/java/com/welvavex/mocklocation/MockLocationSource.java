package com.welvavex.mocklocation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.ag.R;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionListener;
import com.welvavex.mobile.position.PositionProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The MockLocationSource class passes positions to its listeners either from the position provider
 * or from a test location provider that replays a .csv file.
 * The .csv file contains latitude, longitude, and altitude for each point
 * and is read from the assets directory.
 */
public final class MockLocationSource implements PositionListener {

    /**
     * MODE_UNAVAILABLE is used if the leap service is unavailable.
     */
    public static final int MODE_UNAVAILABLE = 0;

    /**
     * MODE_MOCK is used if using the Android test location provider.
     */
    public static final int MODE_MOCK = 1;

    /**
     * MODE_AVAILABLE is used if the leap service is available.
     */
    public static final int MODE_AVAILABLE = 2;

    private static final String TAG = MockLocationSource.class.getSimpleName();
    /**
     * Single shared instance. Only the first getInstance call chooses the context and the mode.
     */
    private static MockLocationSource instance = null;
    private Vector<PositionListener> listeners = null;

    /**
     * Always one of the three MODE_ constants. startUpdates and the leap callbacks change it, and
     * startSource and removeListener branch on it.
     */
    private transient int mode = MODE_AVAILABLE;

    private Context context = null;
    private transient LocationManager locationManager = null;
    private CsvPlaybackTask playbackTask = null;
    private LocationListener mockLocationListener = null;
    /**
     * Number of leading CSV lines the playback passes over. With 0, every line is replayed.
     */
    private Integer skipCount = 0;

    private Activity activity = null;

    private MockLocationSource(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * The first call fixes the context and the mode. Later calls return the same object and ignore
     * their arguments.
     */
    public static MockLocationSource getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new MockLocationSource(context, mode);
        }
        return instance;
    }

    /**
     * Registers the listener, then prepares the current mode. MODE_AVAILABLE falls back to
     * MODE_UNAVAILABLE here, so a following startSource subscribes to PositionProvider. The result
     * is always false.
     */
    public boolean startUpdates(final PositionListener listener, final long updateInterval, final float minChangeMeters) {
        // Register Listener
        addListener(listener);
        if (mode == MODE_UNAVAILABLE) {
            stopLeapService();
        } else if (mode == MODE_MOCK) {
            // locationManager is only assigned here, so in MODE_MOCK startUpdates must run before
            // startSource and before any playback.
            locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        } else if (mode == MODE_AVAILABLE) {
            Log.i(TAG, "Not connected to leap service");
            mode = MODE_UNAVAILABLE;
            stopLeapService();
        }

        return false;
    }

    public void startSource() {
        if (mode == MODE_UNAVAILABLE) {
            // tell mobile framework we've got the current provider.
            PositionProvider.getCurrentProvider().setSuspended(true);
            // In this mode fixes come from PositionProvider into onPositionChanged and are
            // forwarded to every registered listener.
            PositionProvider.addListener(this);

        } else if (mode == MODE_MOCK) {
            // register the test location provider.
            if (locationManager.getProvider(CsvPlaybackTask.PROVIDER_NAME) == null) {
                // The provider is added only if it is not registered yet, so a repeated
                // startSource does not add it twice. Of the boolean flags only the altitude one is
                // true.
                locationManager.addTestProvider(CsvPlaybackTask.PROVIDER_NAME,
                        false, false, false, false, true,
                        false, false, 0, 5);
                locationManager.setTestProviderEnabled(CsvPlaybackTask.PROVIDER_NAME, true);
            }
            // If the test provider is not enabled, nothing is started and the framework provider
            // stays unsuspended.
            if (locationManager.isProviderEnabled(CsvPlaybackTask.PROVIDER_NAME)) {
                // tell mobile framework we've got the current provider.
                PositionProvider.getCurrentProvider().setSuspended(true);
                // Interval 0 and distance 0 deliver every location that playLines injects.
                if (mockLocationListener != null) {
                    locationManager.removeUpdates(mockLocationListener);
                }
                mockLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Altitude is truncated to whole metres, so 12.9 becomes 12. playLines
                        // sets no speed, so getSpeed gives 0.
                        PositionFix fix = PositionFix.createSpeedFix(location.getLatitude(),
                                location.getLongitude(), (int) location.getAltitude(),
                                location.getSpeed(), location.getTime());
                        MockLocationSource.this.onPositionChanged(fix);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                locationManager.requestLocationUpdates(CsvPlaybackTask.PROVIDER_NAME, 0, 0, mockLocationListener);

                BufferedReader in = null;
                try {
                    List<String> lines = new ArrayList<String>();

                    // Open the CSV file as an input stream
                    InputStream csvIS;
                    csvIS = context.getAssets().open("mock_gps_data.csv");
                    // Read each line from the CSV file and add to the list
                    in = new BufferedReader(
                            new InputStreamReader(csvIS));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                    // The whole file is loaded before playback starts, and the lines go to the
                    // task as its varargs.
                    String[] playbackArray = new String[lines.size()];
                    lines.toArray(playbackArray);

                    // Run the CSV file playback in a separate thread
                    playbackTask = new CsvPlaybackTask();
                    // execute runs doInBackground on a worker thread, so the 200 ms sleeps do not
                    // block the caller.
                    playbackTask.execute(playbackArray);
                } catch (Exception e) {
                    // Without a readable CSV file no playback is started
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.w(TAG, "Could not close CSV reader", e);
                        }
                    }
                }
            }

        } else if (mode == MODE_AVAILABLE) {
            // tell mobile framework we've got the current provider.
            PositionProvider.getCurrentProvider().setSuspended(true);
        }
    }

    private void addListener(PositionListener listener) {
        if (listeners == null) {
            listeners = new Vector<PositionListener>(1);
        }

        // A listener is stored once, so it gets each fix once, however often startUpdates is
        // called with it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * addListener must have run first, because listeners is created lazily. Sources stop only when
     * the last listener leaves, and never in MODE_AVAILABLE.
     */
    public boolean removeListener(PositionListener listener) {
        boolean isRemoved;
        isRemoved = listeners.remove(listener);
        if ((listeners.size() == 0) && (mode != MODE_AVAILABLE)) {
            if (mode == MODE_UNAVAILABLE) {
                unregisterListener();
            } else if (mode == MODE_MOCK) {
                stopPlayback();
            }
        }
        return isRemoved;
    }

    @Override
    public void onStateChanged(int state, long fixTime) {
        for (PositionListener listener : listeners) {
            listener.onStateChanged(state, fixTime);
        }
    }

    @Override
    public void onPositionChanged(PositionFix fix) {
        for (PositionListener listener : listeners) {
            listener.onPositionChanged(fix);
        }
    }

    /**
     * setActivity must have been called before this, since the toast goes through that activity.
     */
    public void onLeapUnavailable() {
        mode = MODE_UNAVAILABLE;
        // runOnUiThread lets the toast be shown whatever thread calls this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.leap_not_available, Toast.LENGTH_LONG).show();
            }
        });

        // The framework provider is suspended first. startSource then takes the MODE_UNAVAILABLE
        // branch and subscribes this object to PositionProvider.
        stopLeapService();
        startSource();
    }

    public void onLeapAvailable() {
        mode = MODE_AVAILABLE;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.leap_available, Toast.LENGTH_LONG).show();
            }
        });

        // The PositionProvider subscription is dropped before startSource takes the MODE_AVAILABLE
        // branch.
        unregisterListener();
        startSource();
    }

    public void stopLeapService() {
        PositionProvider currentProvider = PositionProvider.getCurrentProvider();
        // Suspends only a provider that exists and is still running. Repeated calls change
        // nothing.
        if (currentProvider != null && !currentProvider.isSuspended()) {
            currentProvider.setSuspended(true);
        }
    }

    public void unregisterListener() {
        PositionProvider.removeListener(this);
    }

    public void stopPlayback() {
        if (mockLocationListener != null) {
            locationManager.removeUpdates(mockLocationListener);
            mockLocationListener = null;
        }
        // cancel(true) interrupts the worker thread, which ends playLines in its sleep.
        if (playbackTask != null) {
            playbackTask.cancel(true);
            playbackTask = null;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Provides a mocked GPS replay from a CSV file of lat, lon, and alt parameters
     */
    private class CsvPlaybackTask extends AsyncTask<String, Integer, Void> {
        // PROVIDER_NAME is used by Android to identify the LocationProvider from which to mock GPS locations.
        public static final String PROVIDER_NAME
                = "GpsMockProvider";

        // PROVIDER_TAG is used to identify log entries for this provider in logcat.
        public static final String PROVIDER_TAG = "GpsMockProvider";

        // lineIndex is used to manage how much of the flat file has been processed.
        public Integer lineIndex = 0;

        /**
         * Called when executing async task.
         */
        @Override
        protected Void doInBackground(String... strings) {
            return playLines(strings);
        }

        protected Void playLines(String... playbackArray) {
            for (String line : playbackArray) {
                // The first skipCount lines are passed over without delay. For example, a
                // skipCount of 3 starts replay at the fourth line.
                if (lineIndex < skipCount) {
                    lineIndex++;
                } else {
                    // Reports the index of the line about to be replayed.
                    publishProgress(lineIndex);
                    Double lat;
                    Double lon;
                    Double alt;
                    try {
                        // Read lat, lon, and alt. coordinates from the CSV file line
                        String[] gpsParams = line.split(",");
                        // A line needs at least three comma-separated numbers, and extra fields
                        // are ignored. Fewer fields throw an index exception, and the line is
                        // skipped by the general catch.
                        lat = Double.valueOf(gpsParams[0]);
                        lon = Double.valueOf(gpsParams[1]);
                        alt = Double.valueOf(gpsParams[2]);
                    } catch (NullPointerException e) {
                        // A null line ends the playback
                        return null;
                    } catch (Exception e) {
                        // Whatever exception occurred continue to next line.
                        // A NumberFormatException probably happened parsing the String to Double
                        continue;
                    }

                    // Create the mock location object and set its properties
                    Location mockLocation = new Location(PROVIDER_NAME);
                    mockLocation.setLatitude(lat);
                    mockLocation.setLongitude(lon);
                    mockLocation.setAltitude(alt);
                    // The time is set to now rather than taken from the file, so each replayed fix
                    // is current.
                    mockLocation.setTime(System.currentTimeMillis());
                    mockLocation.setAccuracy(1.0f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    Log.d(PROVIDER_TAG, mockLocation.toString());

                    locationManager.setTestProviderLocation(PROVIDER_NAME, mockLocation);

                    try {
                        // Wait before processing the next line
                        Thread.sleep(200);
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("");
                        }
                    } catch (InterruptedException e) {
                        // Thread was interrupted remotely
                        return null;
                    }
                    // lineIndex advances only after a fix has been published and the pause has
                    // passed.
                    lineIndex++;
                }
            }
            return null;
        }
    }
}
