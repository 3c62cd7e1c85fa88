/*
 * Receives position fixes from a mock location source, filters them by minimum distance, minimum
 * interval and reported accuracy, and forwards them to a Handler as Message objects whose obj is
 * the fix. The constructor registers the tracker with the source. start() then reads the distance
 * and interval preferences, re-registers with them and starts the source; stop(), pause() and
 * resume() detach or reattach it. Three fields carry state between callbacks: lastAcceptedFix is
 * the point that distance and time are measured from, lastSentFix is the last fix handed to the
 * handler, and paused decides whether anything is forwarded. Map points enter through pushFix and
 * storeFix and are kept as the application's last fix.
 */
package com.welvavex.agmantra.location;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutSettingsActivity;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.log.DebugLog;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionListener;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.mocklocation.MockLocationSource;

import org.osmdroid.util.GeoPoint;

public class LocationTracker implements PositionListener {

    public PositionFix latestFix;
    /**
     * Most recent fix taken by onPositionChanged while not paused; reset() clears it.
     */
    protected PositionFix currentFix;
    /**
     * Point the distance and time filters measure from. It moves only when a fix passes both
     * filters, or when the first fix after construction or reset() arrives.
     */
    protected PositionFix lastAcceptedFix;
    private static final String logTag = LocationTracker.class.getSimpleName();
    private Activity activity = null;
    private boolean paused = false;
    private boolean started = false;
    private Handler handler = null;
    /**
     * Last fix passed to the handler, valid or not; a failed fix is forwarded only if it lies some
     * distance from this one.
     */
    private PositionFix lastSentFix;
    private transient MockLocationSource locationService = null;
    private transient ScoutApplication app = null;
    /**
     * Static, so every tracker shares the thresholds; the constructor registers with whatever
     * values the last start() left, or 0 metres and 1 on first use.
     */
    private static double minDistance = 0.0;
    private static int minInterval = 1;
    private Toast toast = null;

    /**
     * Registers for updates at once with the current shared thresholds; start() must follow to
     * load the saved preferences and start the source.
     */
    public LocationTracker(Activity activity, Handler handler,ScoutApplication application) {
        app = application;
        this.handler = handler;
        ScoutSettingsActivity.convertStoredIntervals(activity);
        this.activity = activity;
        locationService = MockLocationSource.getInstance(activity, 0);
        locationService.setActivity(activity);
        locationService.startUpdates(this, minInterval, (float)minDistance);
    }

    public void start() {
        // The saved preferences hold indexes into string-array resources, not the values
        // themselves; distance defaults to index 0 and time to index 1, and an index past the
        // array length throws.
        int distIndex = ScoutSettingsActivity.loadIntPreference(activity, "rec_intervaldistance", 0);
        final String[] strDistances = activity.getResources().getStringArray(R.array.distance_interval);
        minDistance = Double.parseDouble(strDistances[distIndex]);
        // Under non-metric units the stored distance is taken as feet and converted, so the filter
        // always compares metres.
        minDistance = convertDistance(minDistance);
        int intervalIdx = ScoutSettingsActivity.loadIntPreference(activity, "rec_intervaltime", 1);
        final String[] strIntervals = activity.getResources().getStringArray(R.array.polling_frequencies);
        minInterval = Integer.parseInt(strIntervals[intervalIdx]);
        // Re-registering here replaces the thresholds the constructor used before the source is
        // started.
        locationService.startUpdates(this, minInterval, (float)minDistance);
        locationService.startSource();
        setStarted(true);
    }

    /**
     * Returns metres: feet converted to metres when the app is not metric, the value unchanged
     * otherwise.
     */
    private double convertDistance(double distance)
    {
        if (!((WelvavexBaseApplication)activity.getApplication()).isMetricUnits())
        {
            return GeodeticUtil.convertUnits(distance, GeodeticUtil.UNIT_FOOT, GeodeticUtil.UNIT_METRE);
        }
        else
        {
            return 1 * distance;
        }
    }

    /**
     * Only detaches the listener; filter state and the paused flag are kept, so a later start()
     * keeps measuring from the same lastAcceptedFix.
     */
    public void stop() {
        locationService.removeListener(this);
        setStarted(false);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onPositionChanged(PositionFix pos) {

        // Fixes are ignored unless the activity, which must be a FarmMapActivity for this cast, is
        // in GPS location mode. NO_FIX is ignored too, but any other fix becomes the application's
        // last fix even while paused.
        if (pos != null && ((FarmMapActivity) activity).isGpsLocationMode(activity)) {
            if (pos != PositionFix.NO_FIX) {
                app.setLastFix(pos);
                if (!paused) {
                    // After construction or reset() the first fix becomes the reference and falls
                    // through to the else branch below, so it is sent without filtering.
                    if (lastAcceptedFix == null) {
                        lastAcceptedFix = pos;
                    }
                    currentFix = pos;
                    if (currentFix != lastAcceptedFix) {
                        // Integer division truncates: a difference of 5999 gives 5, which fails an
                        // interval of 6.
                        long timeDiff = (currentFix.getCurrentProvider() - lastAcceptedFix.getCurrentProvider()) / 1000;
                        double distance = GeodeticUtil.getRangeMeters(lastAcceptedFix, pos);

                        boolean DistanceCheck = distance >= minDistance;
                        boolean TimeCheck = timeDiff >= minInterval;
                        int reportedAccuracy = currentFix.getLatLonAccuracy();

                        // A fix is accepted only if it is at least minDistance and minInterval
                        // from the reference, has moved at all, and reports accuracy of 25000 or
                        // less. With minDistance 10 and minInterval 5, a fix 12 m away with a
                        // timeDiff of 6 passes and becomes the new reference; one 3 m away fails.
                        if((DistanceCheck && TimeCheck) && (distance != 0)&& (reportedAccuracy <= 25000))
                        {
                            DbLog.log("Location", "interval:" + timeDiff + " ,Distance :" + distance);
                            lastAcceptedFix = pos;
                            lastSentFix = pos;

                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.obj = pos;
                                handler.sendMessage(msg);
                            }
                        }
                        else
                        {
                            // A failed fix with accuracy of 25000 or less is still sent, marked
                            // invalid, if it differs from the last sent fix. lastAcceptedFix stays
                            // put, so the next fix is again measured from the last accepted one.
                            // Fixes over 25000 are dropped without being sent.
                            if(reportedAccuracy <= 25000)
                            {
                                // Still pass the fix on, marked as not filtered, so auto close can be checked.
                                double lastSentDistance = GeodeticUtil.getRangeMeters(lastSentFix, pos);
                                if(lastSentDistance > 0)
                                {
                                    DbLog.log("Location", "Distance and time check failed hence set the bFilteredFix to false and pass for checking autoclose. Distance = " + lastSentDistance);
                                    pos.setValid(false);
                                    lastSentFix = pos;
                                    if (handler != null) {
                                        Message msg = handler.obtainMessage();
                                        msg.obj = pos;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // the first fix counts as sent, so the next one is measured from it
                        lastSentFix = pos;
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.obj = pos;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a map point as a fix stamped with the current wall-clock time; E6 coordinates divide
     * down to degrees, so 45500000 gives 45.5. Without a handler nothing is stored or sent; while
     * paused the fix is stored as the last fix but not sent.
     */
    public void pushFix(final GeoPoint gp) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            PositionFix fix =
                    PositionFix.createSpeedFix(gp.getLatitudeE6() / 1E6,
                            gp.getLongitudeE6() / 1E6, 0, 0.0, System.currentTimeMillis());
            msg.obj = fix;
            app.setLastFix(fix);
            if (!paused) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Records a point as the application's last fix without sending it; a null point clears the
     * last fix.
     */
    public void storeFix(GeoPoint gp) {
       PositionFix pos = null;
       if (gp != null)
        {
            pos = PositionFix.createSpeedFix(gp.getLatitudeE6() / 1E6, gp.getLongitudeE6() / 1E6, 0, 0.0,
                    System.currentTimeMillis());
            app.setLastFix(pos);
        }
        else
        {
            app.setLastFix(pos);
        }
    }

    /**
     * Re-sends the application's GPS position; does nothing without a handler or a stored
     * position.
     */
    public void resendLastFix() {
        PositionFix previousFix = app.getGpsPosition();
        if (handler != null && previousFix != null) {
            Message msg = handler.obtainMessage();
            msg.obj = previousFix;
            handler.sendMessage(msg);
        }
    }

    /**
     * Same as resendLastFix but with the application's manual position.
     */
    public void resendCachedFix() {
        PositionFix cached = app.getManualPosition();
        if (handler != null && cached != null) {
            Message msg = handler.obtainMessage();
            msg.obj = cached;
            handler.sendMessage(msg);
        }
    }

    /**
     * Makes the next GPS fix count as the first again and clears both stored positions;
     * lastSentFix and the listener registration are left as they are.
     */
    public void reset() {
        currentFix = null;
        lastAcceptedFix = null;
        started = false;
        paused = false;
        app.setLastFix((PositionFix) null);
        app.setManualPosition((PositionFix)null);
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getStarted() {
        return started;
    }

    @Override
    public void onStateChanged(int newState, long timeInMsec) {
    }

    /**
     * Any Throwable from the provider calls is logged and swallowed, so the caller never sees it.
     */
    public void pause() {
        try {
            PositionProvider.removeListener(this);
            if (PositionProvider.getCurrentProvider() != null) {
                PositionProvider.getCurrentProvider().onSuspend(false);
            }
            PositionProvider.getCurrentProvider().setSuspended(false);
        } catch (final Throwable exc) {
            DebugLog.print("AR::stop:lm caught: " + exc.toString());
        }
    }

    /**
     * Re-attaches this tracker directly to PositionProvider; errors are logged and swallowed as in
     * pause().
     */
    public void resume() {
        try {
            PositionProvider.addListener(this);
            if (PositionProvider.getCurrentProvider() != null) {
                PositionProvider.getCurrentProvider().setSuspended(true);
            }
        } catch (final Throwable exc) {
            DebugLog.print("AR::re-register:lm caught: " + exc.toString());
        }
    }
}
