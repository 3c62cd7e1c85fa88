package com.welvavex.agmantra.dbutil;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked selection: parallel ids and names (client, farm, field and, when asked for, the crop
 * season; or the entries of a picklist), with the field's area and its calculated (boundary) area.
 */
public class PicklistResult implements Parcelable {

	private final long[] ids;
	private final String[] names;
	private final double area;
	private final double calculatedArea;

	public PicklistResult(long[] ids, String[] names) {
		this(ids, names, 0, 0);
	}

	public PicklistResult(long[] ids, String[] names, double area, double calculatedArea) {
		this.ids = ids;
		this.names = names;
		this.area = area;
		this.calculatedArea = calculatedArea;
	}

	public long[] getIds() {
		return ids;
	}

	public String[] getNames() {
		return names;
	}

	public double getArea() {
		return area;
	}

	public double getCalculatedArea() {
		return calculatedArea;
	}

	/** Whether anything was found: the last id (the field's) is not -1 (none). */
	public boolean hasResults() {
		return ids != null && ids.length > 0 && ids[ids.length - 1] != -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLongArray(ids);
		out.writeStringArray(names);
		out.writeDouble(area);
		out.writeDouble(calculatedArea);
	}

	public static final Parcelable.Creator<PicklistResult> CREATOR = new Parcelable.Creator<PicklistResult>() {
		@Override
		public PicklistResult createFromParcel(Parcel in) {
			return new PicklistResult(in.createLongArray(), in.createStringArray(), in.readDouble(), in.readDouble());
		}

		@Override
		public PicklistResult[] newArray(int size) {
			return new PicklistResult[size];
		}
	};
}
