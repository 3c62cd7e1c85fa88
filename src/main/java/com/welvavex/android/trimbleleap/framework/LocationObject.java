package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One position fix of the receiver, parcelled as three doubles and a long, in field order.
 */
public class LocationObject implements Parcelable {
	private double latitude;
	private double longitude;
	private double altitude;
	/** UTC milliseconds of the fix. */
	private long time;

	public LocationObject(double latitude, double longitude, double altitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getTime() {
		return time;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(altitude);
		out.writeLong(time);
	}

	public static final Parcelable.Creator<LocationObject> CREATOR = new Parcelable.Creator<LocationObject>() {
		@Override
		public LocationObject createFromParcel(Parcel in) {
			return new LocationObject(in.readDouble(), in.readDouble(), in.readDouble(), in.readLong());
		}

		@Override
		public LocationObject[] newArray(int size) {
			return new LocationObject[size];
		}
	};
}
