/*
 * Pairs two long mode values, primary and secondary, as a Parcelable. writeToParcel writes primary
 * then secondary, and CREATOR.readFromParcel reads the two longs back in the same order to build a
 * new instance.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageMode implements Parcelable {
	private long primaryMode;
	private long secondaryMode;

	public UsageMode(long primaryMode, long secondaryMode) {
		this.primaryMode = primaryMode;
		this.secondaryMode = secondaryMode;
	}

	public long getPrimaryMode() {
		return primaryMode;
	}

	public long getSecondaryMode() {
		return secondaryMode;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	// write your object's data to the passed-in Parcel
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The two longs are read back by position, not by name, so this order must match
		// readFromParcel.
		out.writeLong(primaryMode);
		out.writeLong(secondaryMode);
	}

	public static final Parcelable.Creator<UsageMode> CREATOR = new Parcelable.Creator<UsageMode>() {
		@Override
		public UsageMode createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public UsageMode[] newArray(int size) {
			return createArray(size);
		}

		public UsageMode readFromParcel(Parcel in) {
			// The first long read is the primary mode, and the second becomes secondaryMode.
			long usageMode = in.readLong();
			long subMode = in.readLong();
			return new UsageMode(usageMode, subMode);
		}

		public UsageMode[] createArray(int size) {
			return new UsageMode[size];
		}
	};
}
