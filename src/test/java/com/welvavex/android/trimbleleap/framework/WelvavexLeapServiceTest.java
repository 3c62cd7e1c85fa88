/*
 * Checks the Leap receiver's binder interface across a parcel boundary. A LeapReceiver is given
 * device details, a battery state and a time offset, then wrapped by Stub.asInterface into a
 * client. Each getter, setter and subscription is read back through that client. The location and
 * satellite callbacks are listener stubs that also refuse a local lookup, so a fix pushed by
 * receiver.report also comes back through parcels. The coordinate query after the report then
 * returns that fix.
 */
package com.welvavex.android.trimbleleap.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import com.welvavex.android.trimbleleap.LeapReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelvavexLeapServiceTest {

    // Each binder below answers queryLocalInterface with null, as one from another process does, so
    // asInterface gives a Proxy and every call and callback is parcelled through onTransact.
    @Test
    public void clientReadsTheReceiverAndItsFixesThroughParcels() throws Exception {
        LeapReceiver receiver = new LeapReceiver() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        receiver.details = new DeviceDetails("Leap R2", "5012", "6.10");
        receiver.battery = new BatteryStatus(64, true);
        receiver.offset = 18000;
        WelvavexLeapService leap = WelvavexLeapService.Stub.asInterface(receiver);
        // Shows that the client is not the receiver object itself, so the calls below cannot skip
        // marshalling.
        assertFalse(leap instanceof LeapReceiver);

        assertEquals("1.0", leap.getVersion());
        DeviceDetails details = leap.getDeviceDetails(1);
        assertEquals("Leap R2/5012/6.10", details.getName() + "/" + details.getSerialNumber() + "/" + details.getFirmwareVersion());
        // No datum has been added yet, so the first read is null. The 0 from addDatum and the
        // ETRS89 read that follows show that the datum was stored on the receiver side.
        assertNull(leap.getDatum(1));
        assertEquals(0, leap.addDatum(1, new Datum("ETRS89")));
        assertEquals("ETRS89", leap.getDatum(1).getName());
        BatteryStatus battery = leap.getBatteryStatus(1);
        assertEquals(64, battery.getLevel());
        assertTrue(battery.isCharging());
        leap.setUsageMode(1, new UsageMode(1, 2));
        assertEquals(1, leap.getUsageMode(1).getPrimaryMode());
        assertEquals(2, leap.getUsageMode(1).getSecondaryMode());
        // The receiver's offset is 18000 ms, so the device time minus the current clock should be
        // 18000, with 1000 ms allowed for the time the calls take.
        assertEquals(18000, leap.getTime(1).getTime() - System.currentTimeMillis(), 1000);
        // There is no fix before any report, so the coordinate is null. After the report near the
        // end, it carries the reported position.
        assertNull(leap.getCoordinate(1));

        // One-element arrays let the anonymous listeners hand back what they receive, because the
        // locals they capture must be effectively final.
        final LocationObject[] fix = new LocationObject[1];
        final SatelliteInfoArray[] sky = new SatelliteInfoArray[1];
        leap.subscribeData(1, 7, 5, new LocationListener2.Stub() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            public void onLocationChanged(LocationObject location) {
                fix[0] = location;
            }
        });
        leap.subscribeStatus(1, 8, new SatelliteListener.Stub() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            public void onSatelliteInfoChanged(SatelliteInfoArray satellites) {
                sky[0] = satellites;
            }
        });
        LocationObject sent = new LocationObject(52.1, 5.2, 3.5, 1000);
        // The assertions right after this call do no waiting, so the test expects report to have
        // delivered both callbacks before it returns.
        receiver.report(sent, new SatelliteInfoArray(new SatelliteInfo[] {
                new SatelliteInfo(12, (byte) 45, (byte) -90, 38, (byte) 1, true) }));

        // A different object with the same values shows that the fix reached the listener through
        // a parcel rather than by reference.
        assertNotSame(sent, fix[0]);
        assertEquals("52.1 5.2 3.5 1000", fix[0].getLatitude() + " " + fix[0].getLongitude() + " " + fix[0].getAltitude() + " " + fix[0].getTime());
        SatelliteInfo satellite = sky[0].getSatellites()[0];
        // The byte values 45, -90 and 1 are compared as printed numbers, so the negative azimuth
        // must keep its sign through the parcel.
        assertEquals("12 45 -90 38 1 true", satellite.getSatelliteId() + " " + satellite.getElevation() + " " + satellite.getAzimuth()
                + " " + satellite.getSignalStrength() + " " + satellite.getConstellation() + " " + satellite.isUsed());
        CoordinateIRTF2008 position = leap.getCoordinate(1);
        assertEquals("52.1 5.2 3.5", position.getLatitude() + " " + position.getLongitude() + " " + position.getHeight());
    }
}
