/*
 * Carries an array of SatelliteInfo through a Binder call, for example as the argument of
 * SatelliteListener. writeToParcel writes the whole array in one call. CREATOR builds the object
 * through the private Parcel constructor, which calls readFromParcel to rebuild the array and
 * restore its element type.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SatelliteInfoArray implements Parcelable {
	public SatelliteInfo[] satellites;

	public SatelliteInfoArray(SatelliteInfo[] satellites) {
		this.satellites = satellites;
	}

	public SatelliteInfo[] getSatellites() {
		return satellites;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		// The class loader passed here lets the Parcel instantiate SatelliteInfo elements.
		Parcelable[] temp = in.readParcelableArray(SatelliteInfo.class.getClassLoader());
		// readParcelableArray yields Parcelable[], so copyOf with SatelliteInfo[].class restores
		// the declared array type; a null result leaves satellites null.
		if (temp != null)
			satellites = Arrays.copyOf(temp, temp.length, SatelliteInfo[].class);
		else
			satellites = null;
	}

	// write your object's data to the passed-in Parcel
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelableArray(satellites, 0);
	}

	public static final Parcelable.Creator<SatelliteInfoArray> CREATOR = new Parcelable.Creator<SatelliteInfoArray>() {
		@Override
		public SatelliteInfoArray createFromParcel(Parcel in) {
			return new SatelliteInfoArray(in);
		}

		@Override
		public SatelliteInfoArray[] newArray(int size) {
			return createArray(size);
		}

		public SatelliteInfoArray readFromParcel(Parcel in) {
			return new SatelliteInfoArray(in);
		}

		public SatelliteInfoArray[] createArray(int size) {
			return new SatelliteInfoArray[size];
		}
	};

	/**
	 * The CREATOR routes through here, so unmarshalling always goes via readFromParcel.
	 */
	private SatelliteInfoArray(Parcel in) {
		readFromParcel(in);
	}
}
