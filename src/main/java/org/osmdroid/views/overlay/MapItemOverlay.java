package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/**
 * The app's itemized overlay of MapItem items: the items are changed under getLock(), and a tap on an
 * item goes to the gesture listener's onItemTap.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MapItemOverlay<Item extends MapItem> extends ItemizedIconOverlay<Item> {

	/** Told of gestures on an item: onItemTap is a tap, onItemMoved an item dragged to a new point (see FlagItemOverlay). */
	public interface ItemGestureListener<T> {
		boolean onItemMoved(int index, T item);

		boolean b(int index, T item);

		boolean c(int index, T item);

		boolean onItemTap(int index, T item);
	}

	protected ItemGestureListener gestureListener;
	/** osmdroid hands a tap or long press to the helpers below only while it holds a listener. */
	private static final OnItemGestureListener NO_LISTENER = new OnItemGestureListener() {
		public boolean onItemSingleTapUp(int index, Object item) {
			return false;
		}

		public boolean onItemLongPress(int index, Object item) {
			return false;
		}
	};
	private final Object lock = new Object();

	public MapItemOverlay(List<MapItem> aList, Drawable aDefaultDrawable, ItemGestureListener<MapItem> aOnItemTapListener, ResourceProxy pResourceProxy,
			boolean doAnchoring) {
		super((List) aList, aDefaultDrawable, NO_LISTENER, pResourceProxy);
		gestureListener = aOnItemTapListener;
	}

	public MapItemOverlay(Context context, List<MapItem> aList, Drawable aDefaultDrawable, ItemGestureListener<MapItem> aOnItemTapListener, boolean doAnchoring) {
		this(aList, aDefaultDrawable, aOnItemTapListener, new DefaultResourceProxyImpl(context), doAnchoring);
	}

	public MapItemOverlay(List<MapItem> aList, ItemGestureListener<MapItem> aOnItemTapListener, ResourceProxy pResourceProxy, boolean doAnchoring) {
		super((List) aList, NO_LISTENER, pResourceProxy);
		gestureListener = aOnItemTapListener;
	}

	public Object getLock() {
		return lock;
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		return gestureListener != null && gestureListener.onItemTap(index, item);
	}

	@Override
	protected boolean onLongPressHelper(int index, Item item) {
		return false;
	}

	/** Drops the items, when the overlay is no longer used. */
	public void onDestroy() {
		removeAllItems();
	}
}
