package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

import org.osmdroid.d.b.y;
import org.osmdroid.d.c.e;
import org.osmdroid.d.h;
import org.osmdroid.d.i;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.k;
import org.osmdroid.views.overlay.q;

public class WelvavexMapView extends MapView {

	public interface ZoomLevelListener {
		void onZoomLevelChanged(int zoom);
	}	
	private transient ZoomLevelListener zoomListener;
	protected transient y tileOverlay;
	protected transient org.osmdroid.d.d.d_2 cacheManager;
	private boolean isDragging = false;
	private static final float DEFAULT_SLOP_DP = 18.0f;
	private float touchSlop = 10.0f;
	private float downX;
	private float downY;
	private org.osmdroid.views.b.a_2 touchListener = null;
	
	private HashMap<q, Integer> overlayIndices;

	public WelvavexMapView(Context context, AttributeSet attrs) {
		super(context, new org.osmdroid.a_2(context), new y(context,
				new org.osmdroid.d.c.a.b_2(null)), null, attrs);
		// Software rendering is switched on only above API level 11; level 11 itself keeps the
		// default layer type.
		if (Build.VERSION.SDK_INT > 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		overlayIndices = new HashMap<q, Integer>(2);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts the 18 dp slop to pixels, rounded to nearest: at density 1.5, 18 * 1.5 + 0.5 =
		// 27.5, which is cast to 27 px.
		touchSlop = (int) (DEFAULT_SLOP_DP * scale + 0.5f);
		initTileProvider(context, attrs);
	}

	public void setZoomLevelChangedListener(ZoomLevelListener listener) {
		zoomListener = listener;
	}

	protected i initTileProvider(Context context, AttributeSet attrs) {
		if (cacheManager == null) {
			cacheManager = new org.osmdroid.d.d.d_2(context);
		}
		org.osmdroid.d.c.a.b_2.b(context);
		return tileOverlay;
	}

	public q addOverlayAt(Context context, char type, int labelColor, int overlayIndex) {
		if (cacheManager == null) {
			cacheManager = new org.osmdroid.d.d.d_2(context);
		}
		org.osmdroid.d.c.a.b_2.b(context);
		tileOverlay = new y(context, new org.osmdroid.d.c.a.b_2(null));
		tileOverlay.a(new org.osmdroid.d.d.c_2(this));
		q overlay = new q(tileOverlay, context);
		// add inserts and shifts later entries up by one. This overlay is not recorded in
		// overlayIndices, so findOverlayByIndex and detachOverlay do not see it.
		l().add(overlayIndex, overlay);
		return overlay;
	}

	public void onOverlayChanged() {
	}

	@Override
	public boolean b() {
		// The listener gets g() after every call, whatever super.b() returns; c() and a(int) below
		// do the same.
		boolean zoomed = super.b();
		if (zoomListener != null) {
			zoomListener.onZoomLevelChanged(g());
		}
		return zoomed;
	}

	@Override
	public boolean c() {
		boolean zoomed = super.c();
		if (zoomListener != null) {
			zoomListener.onZoomLevelChanged(g());
		}
		return zoomed;
	}

	@Override
	protected int a(int pZoomLevel) {
		int zoomLevel = super.a(pZoomLevel);
		if (zoomListener != null) {
			zoomListener.onZoomLevelChanged(g());
		}
		return zoomLevel;
	}

	/**
	 * A gesture becomes a drag once a move leaves the down point by more than touchSlop on either
	 * axis, and stays one until the next ACTION_DOWN. Listener callbacks run only for events the
	 * superclass did not consume.
	 */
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
			if (event.getAction() == MotionEvent.ACTION_UP && !isDragging) {
				if (touchListener != null) {
					// The tap is reported at the down position, not where the finger lifted.
					Point touchPoint = new Point((int) downX, (int) downY);
					GeoPoint geoPoint = (GeoPoint) r().a(touchPoint.x, touchPoint.y);
					touchListener.a(geoPoint);
				}
			}
			// Because isDragging persists, a() fires for every unconsumed event after the drag
			// starts, including the final ACTION_UP.
			if (isDragging) {
				if (touchListener != null) {
					touchListener.a();
				}
			}
		}
		return result;
	}

	public void resetScroll() {
		e = new org.osmdroid.views.c_2(this);
		f.setFinalX(getScrollX());
		f.setFinalY(getScrollY());
	}

	public void setTouchListener(org.osmdroid.views.b.a_2 listener) {
		this.touchListener = listener;
	}
	
	
	public void setupAdditionalLayerOverlay(q oldOverlay, 
			Context context,e tileSource, h tileProvider,
			int alpha, int overlayIndex) {
		// Detaching must come first: if oldOverlay was recorded at overlayIndex, detaching
		// afterwards would null the slot now holding the new overlay.
		detachOverlay(oldOverlay);
		addLayerOverlay(context, tileSource, tileProvider, alpha, overlayIndex);
		if (tileProvider != null) {
			// Zoom limits are only ever widened here: the larger of k and d(), the smaller of j
			// and c().
			this.setMaxZoomLevel(Math.max(k.intValue(), tileProvider.d()));
			this.setMinZoomLevel(Math.min(j.intValue(), tileProvider.c()));
		}
	}

	public void setAlphaOnSecondaryTileOverlay(int alpha) {
		if (overlayIndices != null) {
		}
	}

	public q findOverlayByIndex(int index) {
		q result = null;
		for(q overlay: overlayIndices.keySet()) {
			Integer idx = overlayIndices.get(overlay);
			if (idx!=null && idx == index) {
				result = overlay;
				break;
			}
		}
		return result;
	}
	
	public void detachOverlay(q oldOverlay) {
		Integer idx = overlayIndices.get(oldOverlay);
		if (idx!=null) {
			// The slot is nulled rather than removed so the indices recorded for other overlays
			// still point at the same entries.
			l().set(idx, null);
			oldOverlay.a(this);
		}
	}

	public q addLayerOverlay(Context context,e tileSource, h tileProvider, int alpha, int overlayIndex) {
		return createLayerOverlay(context, tileSource, tileProvider, alpha, overlayIndex);
	}

	private q createLayerOverlay(Context context, e tileSource, h tileProvider, int alpha, int overlayIndex) {
		q overlay;
		if (cacheManager == null) {
			cacheManager = new org.osmdroid.d.d.d_2(context);
		}
		synchronized (this) {
			overlay = new q(tileProvider, context);
			overlay.e(0);
		}
		overlayIndices.put(overlay, overlayIndex);
		// set replaces an existing slot rather than growing the list, so overlayIndex must already
		// be a valid position.
		l().set(overlayIndex, overlay);
		return overlay;
	}

	public void addOverlayItem(org.osmdroid.views.overlay.d_2<k> marker) {
		if (marker != null) {
			// The contains check keeps a marker from being added twice; a redraw is requested only
			// when the list changed.
			if (!l().contains(marker)) {
				l().add(marker);
				postInvalidate();
			}
		}
	}

	public void removeOverlayItem(org.osmdroid.views.overlay.d_2<k> marker) {
		if (marker != null) {
			marker.b();
			if (l().contains(marker)) {
				l().remove(marker);
				postInvalidate();
			}
		}
	}

	public void setOverlaySize(int size) {
		d = new org.osmdroid.views.overlay.a_2(d.a(), size);
	}

	public q addOverlay(Context context, char type, int labelColor) {
		return addOverlayAt(context, type, labelColor, l().size());
	}

	public void removeOverlay(q overlay) {
		Integer idx = overlayIndices.get(overlay);
		if (idx!=null) {
			l().set(idx, null);
		}
	}
}
