package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The receiver's clock as UTC milliseconds, parcelled as one long.
 */
public class UTCTime implements Parcelable {
	private long time;

	public UTCTime(long time) {
		this.time = time;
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
		out.writeLong(time);
	}

	public static final Parcelable.Creator<UTCTime> CREATOR = new Parcelable.Creator<UTCTime>() {
		@Override
		public UTCTime createFromParcel(Parcel in) {
			return new UTCTime(in.readLong());
		}

		@Override
		public UTCTime[] newArray(int size) {
			return new UTCTime[size];
		}
	};
}
