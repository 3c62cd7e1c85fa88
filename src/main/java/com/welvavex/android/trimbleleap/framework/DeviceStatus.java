/*
 * Wraps one long status value so it can be passed through a Binder call as a Parcelable.
 * writeToParcel writes the single long, and the CREATOR reads it back into a new instance, so both
 * ends get the same number. The STATE_ constants are plain longs that callers compare with
 * getValue().
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceStatus implements Parcelable {
	public static final long STATE_0 = 0;
	public static final long STATE_1 = 1;
	public static final long STATE_2 = 2;
	public static final long STATE_3 = 3;
	public static final long STATE_4 = 4;

	/**
	 * The only constructor overwrites this, so the -1 initializer never survives construction.
	 */
	private long value = -1;

	public DeviceStatus(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	// write your object's data to the passed-in Parcel
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(value);
	}

	public static final Parcelable.Creator<DeviceStatus> CREATOR = new Parcelable.Creator<DeviceStatus>() {
		@Override
		public DeviceStatus createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public DeviceStatus[] newArray(int size) {
			return createArray(size);
		}

		public DeviceStatus readFromParcel(Parcel in) {
			long value = in.readLong();

			return new DeviceStatus(value);
		}

		public DeviceStatus[] createArray(int size) {
			return new DeviceStatus[size];
		}
	};
}
