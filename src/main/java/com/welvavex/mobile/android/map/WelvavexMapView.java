/*
 * Extends the osmdroid MapView so that it loads tiles through an AuthenticatedTileProvider, which
 * gets the session's ticket, and manages extra tile layers that sit at fixed slots in the overlay
 * list. overlayIndices records the slot of each layer so that findOverlayByIndex, detachOverlay
 * and removeOverlay can find it later. A layer slot is cleared to null, never removed, so the
 * recorded slots of the other layers stay valid. Marker overlays are appended to the end of the
 * list. dispatchTouchEvent uses the touch slop to tell taps from drags and reports them to the
 * OnMapTouchListener.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvavex.agmantra.api.Session;

import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.modules.AuthenticatedTileProvider;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

public class WelvavexMapView extends MapView {

	public interface ZoomLevelListener {
		void onZoomLevelChanged(int zoom);
	}	
	/**
	 * Holds the listener that the zoom adapter reads when each zoom event arrives, so replacing it
	 * takes effect without installing a new adapter.
	 */
	private transient ZoomLevelListener zoomListener;
	protected transient AuthenticatedTileProvider tileOverlay;
	protected transient SimpleRegisterReceiver cacheManager;
	private boolean isDragging = false;
	private static final float DEFAULT_SLOP_DP = 18.0f;
	private float touchSlop = 10.0f;
	private float downX;
	private float downY;
	private org.osmdroid.views.OnMapTouchListener touchListener = null;
	
	/**
	 * Maps each layer overlay created by createLayerOverlay to its position in getOverlays();
	 * layers added by addOverlayAt are not recorded here.
	 */
	private HashMap<TilesOverlay, Integer> overlayIndices;

	public WelvavexMapView(Context context, AttributeSet attrs) {
		super(context, new DefaultResourceProxyImpl(context), new AuthenticatedTileProvider(new org.osmdroid.tileprovider.tilesource.BaseMapTileSource(null, context),
				new SimpleRegisterReceiver(context), context, Session.getInstance(context).getTicket()), null, attrs);
		if (Build.VERSION.SDK_INT > 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		overlayIndices = new HashMap<TilesOverlay, Integer>(2);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 18 dp to whole pixels, rounding to the nearest value; at density 2.0 this is
		// 18*2+0.5=36.5, which truncates to 36 px.
		touchSlop = (int) (DEFAULT_SLOP_DP * scale + 0.5f);
		initTileProvider(context, attrs);
	}

	/**
	 * Each call installs a new MapAdapter through setMapListener, which replaces any map listener
	 * set on this view earlier.
	 */
	public void setZoomLevelChangedListener(ZoomLevelListener listener) {
		zoomListener = listener;
		// Every zoom change (zoom in, zoom out or a set zoom) ends in a ZoomEvent.
		setMapListener(new MapAdapter() {
			@Override
			public boolean onZoom(ZoomEvent event) {
				if (zoomListener != null) {
					zoomListener.onZoomLevelChanged(getZoomLevel());
				}
				// Returns false so the zoom event is not reported as handled.
				return false;
			}
		});
	}

	protected MapTileProviderBase initTileProvider(Context context, AttributeSet attrs) {
		if (cacheManager == null) {
			cacheManager = new SimpleRegisterReceiver(context);
		}
		return tileOverlay;
	}

	/**
	 * Each call builds a new provider, overwrites tileOverlay with it and inserts the overlay at
	 * overlayIndex, which moves later entries up by one; for example, a layer recorded at 3 moves
	 * to 4 when inserting at 2.
	 */
	public TilesOverlay addOverlayAt(Context context, char type, int labelColor, int overlayIndex) {
		if (cacheManager == null) {
			cacheManager = new SimpleRegisterReceiver(context);
		}
		tileOverlay = new AuthenticatedTileProvider(new org.osmdroid.tileprovider.tilesource.BaseMapTileSource(null, context), cacheManager, context,
				Session.getInstance(context).getTicket());
		tileOverlay.setTileRequestCompleteHandler(new SimpleInvalidationHandler(this));
		TilesOverlay overlay = new TilesOverlay(tileOverlay, context);
		getOverlays().add(overlayIndex, overlay);
		// Recorded layer overlays at or after the insert position moved up by one as well.
		for (TilesOverlay recorded : overlayIndices.keySet()) {
			int idx = overlayIndices.get(recorded);
			if (idx >= overlayIndex) {
				overlayIndices.put(recorded, idx + 1);
			}
		}
		return overlay;
	}

	public void onOverlayChanged() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isDragging = false;
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (Math.abs(event.getX() - downX) > touchSlop
					|| Math.abs(event.getY() - downY) > touchSlop) {
				isDragging = true;
			}
		}
		if (result == false) {
			// A tap is an unconsumed ACTION_UP with no move past the slop. It reports the DOWN
			// position, not the UP position; with a slop of 36, a down at (100,100) and an up at
			// (120,130) count as a tap at (100,100).
			if (event.getAction() == MotionEvent.ACTION_UP && !isDragging) {
				if (touchListener != null) {
					Point touchPoint = new Point((int) downX, (int) downY);
					GeoPoint geoPoint = (GeoPoint) getProjection().fromPixels(touchPoint.x, touchPoint.y);
					touchListener.onTap(geoPoint);
				}
			}
			// Because isDragging persists, onDrag() fires for every unconsumed event after the drag
			// starts, including the final ACTION_UP.
			if (isDragging) {
				if (touchListener != null) {
					touchListener.onDrag();
				}
			}
		}
		return result;
	}

	/**
	 * Sets the scroller's final position to the current scroll offset, so a running fling settles
	 * where the view is now.
	 */
	public void resetScroll() {
		getScroller().setFinalX(getScrollX());
		getScroller().setFinalY(getScrollY());
	}

	public void setTouchListener(org.osmdroid.views.OnMapTouchListener listener) {
		this.touchListener = listener;
	}
	
	
	public void setupAdditionalLayerOverlay(TilesOverlay oldOverlay, 
			Context context,ITileSource tileSource, MapTileProviderArray tileProvider,
			int alpha, int overlayIndex) {
		// Detaching first nulls the old layer's slot, and the new layer then takes over the slot
		// at overlayIndex.
		detachOverlay(oldOverlay);
		addLayerOverlay(context, tileSource, tileProvider, alpha, overlayIndex);
		if (tileProvider != null) {
			// Zoom limits are only ever widened here: the larger of the map's and the provider's
			// maximum, the smaller of their minimum.
			this.setMaxZoomLevel(Math.max(mMaximumZoomLevel.intValue(), tileProvider.getMaximumZoomLevel()));
			this.setMinZoomLevel(Math.min(mMinimumZoomLevel.intValue(), tileProvider.getMinimumZoomLevel()));
		}
	}

	public void setAlphaOnSecondaryTileOverlay(int alpha) {
		if (overlayIndices != null) {
		}
	}

	/**
	 * Scans the whole map for the overlay recorded at index and returns null if none is recorded
	 * there.
	 */
	public TilesOverlay findOverlayByIndex(int index) {
		TilesOverlay result = null;
		for(TilesOverlay overlay: overlayIndices.keySet()) {
			Integer idx = overlayIndices.get(overlay);
			if (idx!=null && idx == index) {
				result = overlay;
				break;
			}
		}
		return result;
	}
	
	public void detachOverlay(TilesOverlay oldOverlay) {
		// Sets the slot to null instead of removing it, so the recorded positions of the other
		// layers do not shift. An overlay that was never recorded is ignored.
		Integer idx = overlayIndices.remove(oldOverlay);
		if (idx!=null) {
			getOverlays().set(idx, null);
			oldOverlay.onDetach(this);
		}
	}

	public TilesOverlay addLayerOverlay(Context context,ITileSource tileSource, MapTileProviderArray tileProvider, int alpha, int overlayIndex) {
		return createLayerOverlay(context, tileSource, tileProvider, alpha, overlayIndex);
	}

	/**
	 * The overlay list must already have an entry at overlayIndex, because List.set only replaces
	 * an existing position.
	 */
	private TilesOverlay createLayerOverlay(Context context, ITileSource tileSource, MapTileProviderArray tileProvider, int alpha, int overlayIndex) {
		TilesOverlay overlay;
		if (cacheManager == null) {
			cacheManager = new SimpleRegisterReceiver(context);
		}
		synchronized (this) {
			overlay = new TilesOverlay(tileProvider, context);
			// A loading background of 0 is fully transparent, so tiles still loading do not hide
			// the map underneath.
			overlay.setLoadingBackgroundColor(0);
			// the layer's tiles drawn at the given alpha (0 to 255) over the map
			overlay.setColorFilter(new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, alpha / 255f, 0 }));
		}
		overlayIndices.put(overlay, overlayIndex);
		getOverlays().set(overlayIndex, overlay);
		return overlay;
	}

	public void addOverlayItem(ItemizedIconOverlay<OverlayItem> marker) {
		if (marker != null) {
			// Adding the same marker overlay twice has no effect; postInvalidate schedules a
			// redraw and can be called from any thread.
			if (!getOverlays().contains(marker)) {
				getOverlays().add(marker);
				postInvalidate();
			}
		}
	}

	public void removeOverlayItem(ItemizedIconOverlay<OverlayItem> marker) {
		if (marker != null) {
			// The items are cleared even when the overlay is not in the map's list.
			marker.removeAllItems();
			if (getOverlays().contains(marker)) {
				getOverlays().remove(marker);
				postInvalidate();
			}
		}
	}

	public void setOverlaySize(int size) {
		// Keeps the current tiles overlay and swaps in a SlotOverlayManager with the given size.
		setOverlayManager(new org.osmdroid.views.overlay.SlotOverlayManager(getOverlayManager().getTilesOverlay(), size));
	}

	public TilesOverlay addOverlay(Context context, char type, int labelColor) {
		return addOverlayAt(context, type, labelColor, getOverlays().size());
	}

	public void removeOverlay(TilesOverlay overlay) {
		// Works like detachOverlay but does not call onDetach on the removed overlay.
		Integer idx = overlayIndices.remove(overlay);
		if (idx!=null) {
			getOverlays().set(idx, null);
		}
	}
}
