/*
 * Describes one satellite as a Parcelable: a long id, byte elevation and azimuth, an int signal
 * strength, a byte constellation and a used flag. writeToParcel and CREATOR.readFromParcel mirror
 * each other field by field, which lets instances travel inside SatelliteInfoArray.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class SatelliteInfo implements Parcelable {
	// Members
	private long satelliteId;
	/**
	 * These fields are stored as bytes, so each holds -128 to 127; a caller casting 200 to byte
	 * passes -56.
	 */
	private byte elevation;
	private byte azimuth;
	private int signalStrength;
	private byte constellation;
	private boolean used;

	public SatelliteInfo(long satelliteId, byte elevation, byte azimuth, int signalStrength, byte constellation, boolean used) {
		this.satelliteId = satelliteId;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.signalStrength = signalStrength;
		this.constellation = constellation;
		this.used = used;
	}

	// Accessors
	public long getSatelliteId() {
		return satelliteId;
	}

	public byte getElevation() {
		return elevation;
	}

	public byte getAzimuth() {
		return azimuth;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public byte getConstellation() {
		return constellation;
	}

	public boolean isUsed() {
		return used;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	// write your object's data to the passed-in Parcel
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order is long, byte, byte, int, byte, int, and readFromParcel reads in exactly
		// that order; reordering one side alone shifts every later read.
		out.writeLong(satelliteId);
		out.writeByte(elevation);
		out.writeByte(azimuth);
		out.writeInt(signalStrength);
		out.writeByte(constellation);
		// The boolean is written as an int, 1 or 0.
		int use = (used == true) ? 1 : 0;
		out.writeInt(use);
	}

	public static final Parcelable.Creator<SatelliteInfo> CREATOR = new Parcelable.Creator<SatelliteInfo>() {
		@Override
		public SatelliteInfo createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public SatelliteInfo[] newArray(int size) {
			return createArray(size);
		}

		public SatelliteInfo readFromParcel(Parcel in) {
			long id = in.readLong();
			byte elev = in.readByte();
			byte azimuth = in.readByte();
			int snr = in.readInt();
			byte constellation = in.readByte();
			// Any non-zero int reads back as true.
			boolean used = (in.readInt() == 0) ? false : true;

			return new SatelliteInfo(id, elev, azimuth, snr, constellation, used);
		}

		public SatelliteInfo[] createArray(int size) {
			return new SatelliteInfo[size];
		}
	};
}
