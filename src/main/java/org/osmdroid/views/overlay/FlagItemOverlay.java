package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The app's overlay of FlagItem flags. An item in move mode (MapItem.setMoving(true)) follows a drag of the
 * finger; where it is let go, the gesture listener's onItemMoved is told.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class FlagItemOverlay extends MapItemOverlay<FlagItem> {
	/** The marker of an item that has none. */
	protected Drawable markerIcon;
	protected final MapView mapView;
	private FlagItem dragged;
	private final Point point = new Point();

	public FlagItemOverlay(Context context, List items, ItemGestureListener listener, Drawable background, boolean isMarker,
			boolean useHiddenFlagsHandler, Drawable markerIcon, MapView mapView) {
		super(context, items, background != null ? background : markerIcon, listener, isMarker);
		this.markerIcon = markerIcon;
		this.mapView = mapView;
	}

	@Override
	protected Drawable getDefaultMarker(int state) {
		return markerIcon != null ? markerIcon : super.getDefaultMarker(state);
	}

	/** Shows the items again; with a redraw of the map. */
	public void refresh(boolean redraw) {
		populate();
		if (redraw && mapView != null) {
			mapView.postInvalidate();
		}
	}

	/** Replaces the items. */
	public void setItems(boolean redraw, List<FlagItem> items) {
		synchronized (getLock()) {
			mItemList.clear();
			mItemList.addAll(items);
		}
		refresh(redraw);
	}

	/** Removes all items. */
	public void clearItems() {
		synchronized (getLock()) {
			mItemList.clear();
		}
		refresh(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			dragged = null;
			for (FlagItem item : mItemList) {
				if (item.isMoving()) {
					mapView.getProjection().toPixels(item.getPoint(), point);
					Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : markerIcon;
					if (marker != null && hitTest(item, marker, (int) event.getX() - point.x, (int) event.getY() - point.y)) {
						dragged = item;
					}
				}
			}
		} else if (dragged != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
			dragged.setPoint((GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()));
			mapView.postInvalidate();
			if (action == MotionEvent.ACTION_UP) {
				if (gestureListener != null) {
					gestureListener.onItemMoved(mItemList.indexOf(dragged), dragged);
				}
				dragged = null;
			}
		}
		return dragged != null || super.onTouchEvent(event, mapView);
	}
}
