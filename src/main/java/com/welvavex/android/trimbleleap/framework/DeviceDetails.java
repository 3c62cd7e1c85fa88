package com.welvavex.android.trimbleleap.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Name, serial number and firmware version of a receiver, parcelled as three strings.
 */
public class DeviceDetails implements Parcelable {
	private String name;
	private String serialNumber;
	private String firmwareVersion;

	public DeviceDetails(String name, String serialNumber, String firmwareVersion) {
		this.name = name;
		this.serialNumber = serialNumber;
		this.firmwareVersion = firmwareVersion;
	}

	public String getName() {
		return name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	// Parcelling part
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(serialNumber);
		out.writeString(firmwareVersion);
	}

	public static final Parcelable.Creator<DeviceDetails> CREATOR = new Parcelable.Creator<DeviceDetails>() {
		@Override
		public DeviceDetails createFromParcel(Parcel in) {
			return new DeviceDetails(in.readString(), in.readString(), in.readString());
		}

		@Override
		public DeviceDetails[] newArray(int size) {
			return new DeviceDetails[size];
		}
	};
}
