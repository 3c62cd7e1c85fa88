/*
 * Keeps one receiver's state in fields and maps and answers the service calls from it. Each
 * subscribe call adds the listener to its list and records, per service id, the last rate passed
 * (0 for status and events) and a running count. report stores the fix's position for
 * getCoordinate, then calls every location listener and then every satellite listener, in the
 * order they were added; setStatus does the same for the status listeners. Every call ignores the
 * device argument except checkAccess, which compares it with deviceId.
 */
package com.welvavex.android.trimbleleap;

import android.os.RemoteException;

import com.welvavex.android.trimbleleap.framework.BatteryStatus;
import com.welvavex.android.trimbleleap.framework.CoordinateIRTF2008;
import com.welvavex.android.trimbleleap.framework.Datum;
import com.welvavex.android.trimbleleap.framework.DeviceDetails;
import com.welvavex.android.trimbleleap.framework.DeviceStatus;
import com.welvavex.android.trimbleleap.framework.DeviceStatusChangeListener;
import com.welvavex.android.trimbleleap.framework.LocationListener2;
import com.welvavex.android.trimbleleap.framework.LocationObject;
import com.welvavex.android.trimbleleap.framework.SatelliteInfoArray;
import com.welvavex.android.trimbleleap.framework.SatelliteListener;
import com.welvavex.android.trimbleleap.framework.UTCTime;
import com.welvavex.android.trimbleleap.framework.UsageMode;
import com.welvavex.android.trimbleleap.framework.WelvavexLeapService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Leap GNSS receiver device's service (IWelvavexLeapService). It holds one
 * receiver's state, answers the binder calls from it and hands what the receiver reports
 * (report, setStatus) to the listeners it was given.
 */
public class LeapReceiver extends WelvavexLeapService.Stub {
    public long deviceId = 1;
    public String version = "1.0";
    public DeviceDetails details = new DeviceDetails("Leap", "0001", "1.0");
    public BatteryStatus battery = new BatteryStatus(100, false);
    /** Device clock minus the system clock, in ms. */
    public long offset;
    public final Map<String, byte[]> resources = new HashMap<String, byte[]>();
    private final long started = System.currentTimeMillis();
    private final List<Datum> datums = new ArrayList<Datum>();
    private UsageMode mode = new UsageMode(0, 0);
    private CoordinateIRTF2008 position;
    /** Per service id: the rate it was subscribed with (computeValue) and its subscriptions (getCount). */
    private final Map<Long, Long> rates = new HashMap<Long, Long>();
    private final Map<Long, Long> counts = new HashMap<Long, Long>();
    private final List<LocationListener2> locationListeners = new CopyOnWriteArrayList<LocationListener2>();
    private final List<SatelliteListener> satelliteListeners = new CopyOnWriteArrayList<SatelliteListener>();
    private final List<DeviceStatusChangeListener> statusListeners = new CopyOnWriteArrayList<DeviceStatusChangeListener>();

    /** The receiver's new fix and satellites: stored and sent to every subscribed listener. */
    public void report(LocationObject fix, SatelliteInfoArray satellites) throws RemoteException {
        position = new CoordinateIRTF2008(fix.getLatitude(), fix.getLongitude(), fix.getAltitude());
        for (LocationListener2 l : locationListeners) {
            l.onLocationChanged(fix);
        }
        for (SatelliteListener l : satelliteListeners) {
            l.onSatelliteInfoChanged(satellites);
        }
    }

    public void setStatus(DeviceStatus status) throws RemoteException {
        for (DeviceStatusChangeListener l : statusListeners) {
            l.onDeviceStatusChanged(status);
        }
    }

    private void subscribed(long service, long rate) {
        rates.put(service, rate);
        counts.put(service, getCount(service) + 1);
    }

    @Override
    public byte[] readResource(String name) {
        return resources.get(name);
    }

    @Override
    public long getCount(long service) {
        Long n = counts.get(service);
        return n == null ? 0 : n;
    }

    @Override
    public long computeValue(long device, long service) {
        Long rate = rates.get(service);
        return rate == null ? 0 : rate;
    }

    @Override
    public long addDatum(long device, Datum datum) {
        datums.add(datum);
        return datums.size() - 1;
    }

    @Override
    public long setUsageMode(long device, UsageMode mode) {
        this.mode = mode;
        return 0;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void subscribeData(long device, long service, long mobFreq, LocationListener2 listener) {
        locationListeners.add(listener);
        subscribed(service, mobFreq);
    }

    @Override
    public void subscribeStatus(long device, long service, SatelliteListener listener) {
        satelliteListeners.add(listener);
        subscribed(service, 0);
    }

    @Override
    public void subscribeEvents(long service, DeviceStatusChangeListener listener) {
        statusListeners.add(listener);
        subscribed(service, 0);
    }

    @Override
    public long getOffset(long device) {
        return offset;
    }

    @Override
    public boolean checkAccess(long device, long app) {
        return device == deviceId;
    }

    @Override
    public DeviceDetails getDeviceDetails(long device) {
        return details;
    }

    @Override
    public Datum getDatum(long device) {
        return datums.isEmpty() ? null : datums.get(datums.size() - 1);
    }

    @Override
    public CoordinateIRTF2008 getCoordinate(long device) {
        return position;
    }

    @Override
    public long getDuration(long device) {
        return System.currentTimeMillis() - started;
    }

    @Override
    public UTCTime getTime(long device) {
        return new UTCTime(System.currentTimeMillis() + offset);
    }

    @Override
    public BatteryStatus getBatteryStatus(long device) {
        return battery;
    }

    @Override
    public UsageMode getUsageMode(long device) {
        return mode;
    }
}
