package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The receiver's position in the ITRF2008 frame (degrees, metres), parcelled as three doubles.
 */
public class CoordinateIRTF2008 implements Parcelable {
	private double latitude;
	private double longitude;
	private double height;

	public CoordinateIRTF2008(double latitude, double longitude, double height) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.height = height;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getHeight() {
		return height;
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
		out.writeDouble(height);
	}

	public static final Parcelable.Creator<CoordinateIRTF2008> CREATOR = new Parcelable.Creator<CoordinateIRTF2008>() {
		@Override
		public CoordinateIRTF2008 createFromParcel(Parcel in) {
			return new CoordinateIRTF2008(in.readDouble(), in.readDouble(), in.readDouble());
		}

		@Override
		public CoordinateIRTF2008[] newArray(int size) {
			return new CoordinateIRTF2008[size];
		}
	};
}
