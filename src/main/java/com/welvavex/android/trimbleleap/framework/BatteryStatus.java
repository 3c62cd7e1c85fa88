package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Charge level in percent and whether the receiver is charging, parcelled as two ints.
 */
public class BatteryStatus implements Parcelable {
	private int level;
	private boolean charging;

	public BatteryStatus(int level, boolean charging) {
		this.level = level;
		this.charging = charging;
	}

	public int getLevel() {
		return level;
	}

	public boolean isCharging() {
		return charging;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(level);
		out.writeInt(charging ? 1 : 0);
	}

	public static final Parcelable.Creator<BatteryStatus> CREATOR = new Parcelable.Creator<BatteryStatus>() {
		@Override
		public BatteryStatus createFromParcel(Parcel in) {
			return new BatteryStatus(in.readInt(), in.readInt() != 0);
		}

		@Override
		public BatteryStatus[] newArray(int size) {
			return new BatteryStatus[size];
		}
	};
}
