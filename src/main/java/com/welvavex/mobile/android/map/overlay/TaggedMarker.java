/*
 * Marker flag item that can carry a long tag, a group id, an info window record and a second icon
 * shown while moving. The constructors differ in which of these they fill: the drawable ones store
 * the marker in mMarker, and only one sets the tag, using its text form as the title.
 */
package com.welvavex.mobile.android.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class TaggedMarker extends org.osmdroid.views.overlay.FlagItem {
	private long tag = 0;
	private GeoPoint position = null;
	private org.osmdroid.views.overlay.FlagRecord infoWindow = null;
	private long groupId = -1;
	private Drawable moveIcon;
	
	public TaggedMarker(Drawable d, 
			GeoPoint gp, 
			long gid, 
			boolean isAA) {
		super("", null, gp, isAA);
		
		this.mMarker = d;
		this.position = gp;
		this.groupId = gid;
	}
	
	public TaggedMarker(Drawable d, 
			GeoPoint g, 
			long tg, 
			boolean isAA, 
			long gid) {
		
		super(String.valueOf(tg), null, null, g, isAA);
		
		this.mMarker = d;
		this.tag = tg;
		this.groupId = gid;
	}
	
	public TaggedMarker(Drawable d, 
			GeoPoint g, 
			boolean isAA) {
		super("", null, g, isAA);
		
		this.mMarker = d;
		this.position = g;
	}
	
	public TaggedMarker(String a, 
			String b, 
			String c,
			GeoPoint g, 
			boolean isAA) {
		super(a, b, c, g, isAA);
	}
	
	public TaggedMarker(String a, 
			String b, 
			GeoPoint g, 
			boolean isAA) {
		super(a, b, g, isAA);
	}
	
	public TaggedMarker(String a, 
			GeoPoint g, 
			Drawable d,
			boolean visible) {
		super(a, null, g, visible);
		mMarker = d;
	}
	
	/** The marker shown while the flag is being moved. */
	public void setMoveIcon(Drawable moveIcon) {
		this.moveIcon = moveIcon;
	}

	@Override
	public Drawable getMarker(int state) {
		// Uses the normal marker when not moving or when no move icon was set.
		return isMoving() && moveIcon != null ? moveIcon : super.getMarker(state);
	}

	public void setTag(long tag) {
		this.tag = tag;
	}

	public long getTag() {
		return tag;
	}
	
	public void release()
	{
		// Empties the inherited points and drops position and marker; tag and group id stay.
		if (points != null)
			points.clear();
		this.position = null;
		mMarker = null;
	}

	public org.osmdroid.views.overlay.FlagRecord getInfoWindow() {
		return infoWindow;
	}

	public void setInfoWindow(org.osmdroid.views.overlay.FlagRecord infoWindow) {
		this.infoWindow = infoWindow;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// If super.clone throws, the trace is printed and null is returned instead of the
		// exception.
		TaggedMarker obj = null;
		
		try {
			obj = (TaggedMarker) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
}
