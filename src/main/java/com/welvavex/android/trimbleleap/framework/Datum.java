package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Geodetic datum the receiver reports positions in, known by its name and parcelled as that string.
 */
public class Datum implements Parcelable {
	private String name;

	public Datum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
	}

	public static final Parcelable.Creator<Datum> CREATOR = new Parcelable.Creator<Datum>() {
		@Override
		public Datum createFromParcel(Parcel in) {
			return new Datum(in.readString());
		}

		@Override
		public Datum[] newArray(int size) {
			return new Datum[size];
		}
	};
}
