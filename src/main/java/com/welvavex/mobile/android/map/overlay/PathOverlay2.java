/*
 * Draws and edits a set of LinePath items on an osmdroid map, each fed by streamed points
 * (addPoint), a whole point vector (addOrUpdatePath) or saved FlagRecords (setItems). An item
 * either carries PathSegments, each with its own style over a half-open point range, or none, in
 * which case applyStyle gives it one colour from NdviColorPalette by level id, looked up in
 * AgDatabase when the item has none. draw skips items outside the visible rectangle, builds each
 * stroke in the shared path field and hands it to drawPath or onDrawItem. A tap shows a cached
 * FlagRecord in the feature editor or, through FetchOnTap, loads it on a background task first.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.mobile.android.util.BoundingBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathSegment;
import org.osmdroid.views.overlay.MapItemOverlay;

/**
 * Overlay of LinePath items matched by title k(), where a null title matches only null. Mutators
 * hold the getLock() lock, then call f() and post an invalidate when a MapView is set. Titles must parse
 * as long ids wherever applyStyle or a tap needs them.
 */
public class PathOverlay2 extends AlignedMarkerOverlay<org.osmdroid.views.overlay.MapItem> {
	public static final int PATH_LIMIT = 9 ;
	/**
	 * While null, taps are not consumed; the map constructor installs FetchOnTap.
	 */
	private TapCallback tapCallback;
	/**
	 * Must be a FarmMapActivity by the time a tap reaches showPathInfo, which casts it.
	 */
	private Context context;
	/**
	 * One value for the whole overlay, not per path: addPoint compares its lineColor with the
	 * style of the latest call for any title to decide whether to start a segment.
	 */
	protected org.osmdroid.views.overlay.PathStyle lastStyle;
	/**
	 * Fallback paint for segments or items whose style yields no paint; the map constructor builds
	 * it from style.
	 */
	private Paint paint;
	private AgDatabase pathStore;
	/**
	 * Level id given to paths created by addPoint and addOrUpdatePath; -1 makes applyStyle look
	 * the level up in pathStore.
	 */
	private long defaultId;
	protected org.osmdroid.views.overlay.PathStyle style;
	protected MapView mapView;
	private EmbossMaskFilter maskFilter;
	/**
	 * Stroke under construction, shared between draw and drawPath/onDrawItem, which render
	 * whatever this field holds, so it has to be filled just before each of those calls.
	 */
	private Path path = null;
	/**
	 * Projection target reused by onItemTap; draw uses scratchPoint instead.
	 */
	private Point tmpPoint = new Point();
	private NdviColorPalette provider;
	private Point scratchPoint = new Point();
	/**
	 * Viewport corners and box are reused across draw calls and items instead of being allocated
	 * for each item.
	 */
	GeoPoint topLeft = null;
	GeoPoint bottomRight = null;
	BoundingBox viewBox = null;

	/**
	 * Leaves paint, context, store and callback unset, and replaces the gesture listener with
	 * ItemGestureListener, whose only active handler is onItemTap.
	 */
	public PathOverlay2(List<org.osmdroid.views.overlay.MapItem> itemList, Drawable defaultMarker,
			MapItemOverlay.ItemGestureListener<org.osmdroid.views.overlay.MapItem> onItemGestureListener, 
			org.osmdroid.ResourceProxy mapProxy, boolean isFittingToViewport) {
		super(itemList, defaultMarker, onItemGestureListener, mapProxy, isFittingToViewport);
		context = null;
		pathStore = null;
		defaultId = -1;
		style = null;
		maskFilter = null;
		provider = null;
		gestureListener = new ItemGestureListener();
	}

	/**
	 * Builds the overlay paint from style (a default PathStyle when null), adds an emboss filter,
	 * installs FetchOnTap and adds the first path with isCloudEnabled false, so it gets one
	 * segment over all its points; a null or empty vector leaves the overlay empty.
	 */
	public PathOverlay2(Context context, Vector<GeoPoint> path,
			String pathTitle, org.osmdroid.views.overlay.PathStyle style, AgDatabase pathStore,
			long defaultId, boolean indexGrid, MapView view) {
		this(new ArrayList<org.osmdroid.views.overlay.MapItem>(), context.getResources()
				.getDrawable(R.drawable.log), null,
				new org.osmdroid.DefaultResourceProxyImpl(context), indexGrid);
		this.context = context;
		paint = new Paint();
		if (style != null) {
			this.style = style;
		} else {
			this.style = new org.osmdroid.views.overlay.PathStyle();
		}
		paint.setDither(this.style.dither);
		paint.setColor(this.style.paintColor);
		paint.setStyle(this.style.paintStyle);
		paint.setAntiAlias(this.style.antiAlias);
		paint.setStrokeJoin(this.style.strokeJoin);
		paint.setStrokeCap(this.style.strokeCap);
		paint.setStrokeWidth(this.style.strokeWidth);
		float[] direction = { 1, 1, 1 };
		float light = 0.4f;
		float specular = 6;
		float blur = 3.5f;
		// Light from direction (1,1,1) with ambient 0.4, specular 6 and blur radius 3.5 gives
		// fallback strokes a raised look.
		maskFilter = new EmbossMaskFilter(direction, light, specular, blur);
		paint.setMaskFilter(maskFilter);
		this.pathStore = pathStore;
		this.defaultId = defaultId;
		mapView = view;
		provider = NdviColorPalette.getInstance(context);
		setTapCallback(new FetchOnTap());
		addOrUpdatePath(pathTitle, path, this.style, false);
	}

	/**
	 * Returns null for a null point or an incomplete path; only a completed path returns
	 * target.getMiddlePoint(). A style whose field lineColor differs from lastStyle opens a new segment at the current
	 * point count, so the appended point is its first.
	 */
	public GeoPoint addPoint(String pathTitle, GeoPoint point, boolean complete,
			org.osmdroid.views.overlay.PathStyle style) {
		LinePath target = null;
		if (point != null) {
			synchronized (getLock()) {
				for (org.osmdroid.views.overlay.OverlayItem overlay : mItemList) {
					LinePath pathOverlay = ((LinePath) overlay);
					String pathName = pathOverlay.getUid();
					// Compare title using equals() since could be null reference.
					if ((pathName != null && pathName.equals(pathTitle))
							|| (pathName == null && pathTitle == null)) {
						target = pathOverlay;
						break;
					}
				}
				if (target != null) {
					// Example: a path of 4 points whose previous call used red, now called with
					// green, gets a new segment starting at 4, and after the append below its end
					// becomes 5; the same colour just extends the last segment.
					if (this.lastStyle == null || this.lastStyle.lineColor != style.lineColor) {
						PathSegment segment = new PathSegment();
						segment.setStart(target.getPoints().size());
						segment.setStyle(style);
						target.addSegment(segment);
					}
					target.addPoint(point);
					// End is exclusive and is moved to the new size on every call, so the last
					// segment always covers the point just added.
					target.getLastSegment().setEnd(target.getPoints().size());
 				} else {
					Vector<GeoPoint> newPoints = new Vector<GeoPoint>();
					newPoints.add(point);
					// A new path starts with a single segment [0,1) in the given style.
					LinePath path = new LinePath(pathTitle, "", null, newPoints,
							defaultId, false);
					path.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
					mItemList.add(path);
					PathSegment segment = new PathSegment();
					segment.setStart(0);
					segment.setEnd(1);
					segment.setStyle(style);
					path.addSegment(segment);
					target = path;
				}
				lastStyle = style;
				// For a completed path, applyStyle then replaces this style with the level colour.
				target.setStyle(style);
				if (complete) {
					applyStyle(target);
					target.setItemVisible(complete);
					point = target.getMiddlePoint();
				} else {
					point = null;
				}
				populate();
				if (mapView != null) {
					mapView.postInvalidate();
				}
				return point;
			}
		}
		return null;
	}				
	
	/**
	 * Sets the level id from saveData.flagType and drops all segments, so draw falls back to one
	 * stroke in the colour applyStyle picks for that level; an unmatched url changes nothing.
	 */
	public void updatePath(String url, org.osmdroid.views.overlay.FlagRecord saveData) {
		LinePath target = null;
		if (url != null) {
			synchronized (getLock()) {
				for(org.osmdroid.views.overlay.OverlayItem item : mItemList) {
					LinePath path = ((LinePath) item);
					String aUrl = path.getUid();
					if((aUrl != null && aUrl.equals(url)) 
							|| (aUrl == null && url == null)) {
						target = path;
						break;
					}				}
				if (target != null) {
					target.setLevelId(saveData.flagType);
					if (target.segments != null) {
						target.segments.clear();
					}
					applyStyle(target);
					populate();
					if (mapView != null) {
						mapView.postInvalidate();
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds only when the counts differ or overwrite is set, replacing the existing items.
	 * Titles come from saveData.featureId, so applyStyle can parse them back to ids.
	 */
	public void setItems(boolean overwrite, List<org.osmdroid.views.overlay.FlagRecord> saveDataList)  {
		if (saveDataList != null) {
			synchronized (getLock()) {
				// A list of the same length as the current items is ignored unless overwrite is
				// set, even if its contents differ: 3 records replacing 3 items do nothing.
				if (saveDataList.size() != mItemList.size() || overwrite) {					
					org.osmdroid.views.overlay.PathStyle style = this.style;
					mItemList.clear();
					for (org.osmdroid.views.overlay.FlagRecord saveData: saveDataList) {						
						String pathTitle = String.valueOf(saveData.featureId);
						// No segments are added, so these items are drawn as single strokes in
						// their applyStyle colour.
						LinePath path = new LinePath(pathTitle, "", null,
								saveData.points, saveData.flagType, true);
						path.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
						path.setStyle(style);
						path.setLevelId(saveData.flagType);
						applyStyle(path);
						path.setItemVisible(true);
						// Caching the record lets a tap open the editor without a database fetch.
						path.setInfoWindow(saveData);
						mItemList.add(path);
					}
					populate();
					if (mapView != null) {
						mapView.postInvalidate();
					}
				}
			}
		}
	}

	/**
	 * Returns the new or updated path, or null for a null or empty vector without touching the
	 * list.
	 */
	public LinePath addOrUpdatePath(String pathTitle, Vector<GeoPoint> locations, 
			org.osmdroid.views.overlay.PathStyle style, boolean isCloudEnabled) {
		LinePath target = null;
		if (locations == null || (locations != null && locations.size() == 0)) {
			return null;
		}
		synchronized (getLock()) {
			// see if path exists already. If yes, we'll update it.
			// Otherwise we'll add a new one
			for (org.osmdroid.views.overlay.OverlayItem overlay : mItemList) { 
				LinePath pathOverlay = ((LinePath) overlay);
				String pathName = pathOverlay.getUid();
				// Compare title using equals() since could be null reference.
				if ((pathName != null && pathName.equals(pathTitle))
						|| (pathName == null && pathTitle == null)) {
					target = pathOverlay;
					break;
				}
			}
			if (target != null) {
				// An existing path only receives the new points; its segments and lastStyle stay
				// as they were.
				target.setPoints(locations);
			} else {
				target = new LinePath(pathTitle, "", null, locations,
						defaultId, false);
				target.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
				mItemList.add(target);
				lastStyle = style;
				// Local paths get one segment [0, size) in the given style; cloud paths get none
				// and are instead coloured by level below, made visible and marked complete.
				if (!isCloudEnabled) {
					PathSegment segment = new PathSegment();
					segment.setStart(0);
					segment.setEnd(locations.size());
					segment.setStyle(style);
					target.addSegment(segment);
				}
			}

			target.setStyle(style);
			if (isCloudEnabled) {
				applyStyle(target);
				target.setItemVisible(isCloudEnabled);
				target.setComplete(true);
			}
			populate();
			if (mapView != null) {
				mapView.postInvalidate();
			}
			return target;
		}
	}

	private void applyStyle(LinePath path) {
		long levelId = path.getLevelId();
		// -1 means no level is set; the uid must then parse as a long, for example "42" looks up
		// path 42, and a non-numeric uid throws NumberFormatException.
		if (levelId == -1) {
			// look up the level in the path store
			levelId = pathStore.getLevelIdForPath(Long.parseLong(path.getUid()));
		}

		path.setStyle(provider.getColorForLevel(levelId));
	}

	public void removePath(String pathTitle) {
		int index = -1;
		synchronized (getLock()) {
			for (org.osmdroid.views.overlay.OverlayItem pathOverlay : mItemList) {
				index++;
				String aPathTitle = ((LinePath) pathOverlay).getUid();
				if ((aPathTitle != null && aPathTitle.equals(pathTitle))
						|| (aPathTitle == null && pathTitle == null)) {
					// The break follows the removal at once, so the for-each iterator is never
					// advanced after the list has changed.
					mItemList.remove(index);
					break;
				}
			}
			if (index != -1) {
				populate();
				if (mapView != null) {
					mapView.postInvalidate();
				}
			}
		}
	}
	

	public void setTapCallback(
			TapCallback callback) {
		tapCallback = callback;
	}

	private void showPathInfo(org.osmdroid.views.overlay.FlagRecord path) {
		if (path != null) {
			FarmMapActivity map = (FarmMapActivity) context;
			map.openFeatureEditor(path.featureId, path.latitude, path.longitude, true, 
					path.photoPath, path.featureType, path.flagType, path.fromHistory, null);
		}
	}

	private void fetchPathInfo(final long id) {
		BackgroundTaskRunner.getInstance().runReplacing("Path  info fetcher",
				new BackgroundTaskRunner.TaskCallback() {
					@Override
					public void onPrepare() {
					}

					@Override
					public int onExecute() {
						// Runs inside the task's onExecute; the loaded record, possibly null, goes
						// to showPathInfo, which ignores null.
						org.osmdroid.views.overlay.FlagRecord pathData = AgDatabase.getInstance(
								context.getApplicationContext()).getFlagInfo(id, 3);
						showPathInfo(pathData);
						return 0;
					}
				}, true);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Paths have no shadow pass.
		if (shadow)
			return;
		synchronized(getLock()) {
			org.osmdroid.views.Projection projection = mapView.getProjection();
			// Walking from last to first paints index 0 last, so earlier items end up on top of
			// later ones.
			int size = this.mItemList.size() - 1; // iterate from last item to first
			for (int i = size; i >= 0; i--) {
				org.osmdroid.views.overlay.MapItem item = getItem(i); 
				boolean draw = true;
				// Culling runs only once the view has a size and the item has bounds; otherwise
				// the item is always drawn.
				if (mapView.getWidth() != 0 && mapView.getHeight() != 0 && item.getBounds() != null) {
					// Screen corners (0,0) and (width,height) are converted to geo points, passing
					// the previous objects back in, and the box is refreshed in E6 units for the
					// intersects test.
					topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0, topLeft);
					bottomRight = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight(), bottomRight);
					if (viewBox == null) {
						viewBox = new BoundingBox(topLeft.getLongitudeE6(), topLeft.getLatitudeE6(),
								bottomRight.getLongitudeE6(), bottomRight.getLatitudeE6());
					} else {
						viewBox.setLeft((topLeft.getLongitudeE6()));
						viewBox.setTop((topLeft.getLatitudeE6()));
						viewBox.setRight((bottomRight.getLongitudeE6()));
						viewBox.setBottom((bottomRight.getLatitudeE6()));
					}
					draw = viewBox.intersects(item.getBounds());
				}

				if(draw) {
					Vector<GeoPoint> points = item.points;				
					if (points != null) {
						ArrayList<PathSegment> segments = item.segments;
						if (segments != null && segments.size() > 0) {
							for (int j = 0; j < segments.size(); j++) {
								//draw segment
								PathSegment segment = segments.get(j);	
								
								path = new Path();
								// moveTo always uses the segment's own start, even when the blue
								// widening below moves leftI back.
								projection.toPixels(points.get(segment.getStart()), scratchPoint);
								path.moveTo(scratchPoint.x, scratchPoint.y);

								// segment.getEnd() is exclusive, so the loop below draws lines to
								// points leftI..rightI-1.
								int rightI = segment.getEnd();
								int leftI = segment.getStart();
								if (segment.getStyle().lineColor == provider.getBlue().lineColor) {
									// widen blue segments by one point so they join their neighbours
									 if (segments.size() > 1) {
										 // Example: for segments [0,3), [3,5), [5,8) with the
										 // middle one blue, leftI becomes 2 and rightI 6, so the
										 // stroke starts at point 3 and runs through points 2 to
										 // 5; a blue first segment only gains rightI and a blue
										 // last one only loses leftI.
										 if (j > 0 && j < segments.size() - 1) {
											 //segment and surrounding ones exist
											 leftI -= 1;
											 rightI += 1;
										 } else if (j == segments.size() - 1) {
											 //segment is last one
											 leftI -= 1;
										 } else if (j == 0) {
											 //segment is first one
											 rightI += 1;
										 }
									 }
								}
								boolean noGroup = (j == segments.size() - 1) ? true : false;
								for (int pointIndex = leftI; pointIndex < rightI; pointIndex++) {
									projection.toPixels(points.get(pointIndex), scratchPoint);	
									path.lineTo(scratchPoint.x, scratchPoint.y);
								}
								// drawPath strokes the path field just built, with the segment
								// style's paint or the overlay paint.
								drawPath(canvas, item, segment.getStyle(), noGroup);
								//reset path here
								path = null;
							}
						} else {
							path = new Path();
							// no segments: draw all points as a single path
							projection.toPixels(points.get(0), scratchPoint);
							path.moveTo(scratchPoint.x, scratchPoint.y);
							
							for (int j = 1; j < points.size(); j++) {
								projection.toPixels(points.get(j), scratchPoint);
								path.lineTo(scratchPoint.x, scratchPoint.y);
							}
							onDrawItem(canvas, item, null, 0.0F);	
						}
					}
				}
			}
		}
	}
	
	protected void drawPath(Canvas canvas, org.osmdroid.views.overlay.OverlayItem item, org.osmdroid.views.overlay.PathStyle style, boolean noGroup) {	
		LinePath pathItem = (LinePath) item;
		// getPaint(false) may give null, in which case the overlay paint is used.
		Paint p = (style != null) ? style.getPaint(false) : null;
		if (p == null) {
			p = this.paint;
		}
		canvas.drawPath(path, p);
	}

	@Override
	protected void onDrawItem(Canvas canvas, org.osmdroid.views.overlay.MapItem item, Point curScreenCoords, float aMapOrientation) {
		LinePath pathItem = (LinePath) item;
		org.osmdroid.views.overlay.PathStyle itemStyle = pathItem.getStyleRef();
		Paint p = (itemStyle != null) ? itemStyle.getPaint(false) : null;
		if (p == null) {
			p = this.paint;
		}
		// The emboss filter is set on whichever paint was chosen, including a style's own paint,
		// so later uses of that paint keep it.
		p.setMaskFilter(maskFilter);
		
		canvas.drawPath(path, p);
	}

	public void clearPaths() {
		synchronized (getLock()) {
			if (mItemList != null) {
				for (org.osmdroid.views.overlay.MapItem overlay : mItemList) {
					LinePath lineOverlay = (LinePath) overlay;
					if (lineOverlay != null) {
						// Each item's points are cleared before the list is emptied, so anything
						// else holding one of these LinePath objects also sees it emptied.
						lineOverlay.clearPoints();
					}
				}
				mItemList.clear();
				populate();
				if (mapView != null) {
					mapView.postInvalidate();
				}
			}
		}
	}

	/**
	 * Consumes only taps; every other handler returns false so the event passes on.
	 */
	protected class ItemGestureListener implements
			MapItemOverlay.ItemGestureListener<org.osmdroid.views.overlay.MapItem> {

		@Override
		public boolean onItemMoved(int index, org.osmdroid.views.overlay.MapItem item) {
			return false;
		}

		@Override
		public boolean b(int index, org.osmdroid.views.overlay.MapItem item) {
			return false;
		}

		@Override
		public boolean c(int index, org.osmdroid.views.overlay.MapItem item) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, org.osmdroid.views.overlay.MapItem item) {
			// A tap is consumed only when a callback is set. The screen position is the view's
			// on-screen offset plus the projected point getTapPoint(). Data cached via setInfoWindow is
			// shown directly; otherwise the callback gets the id parsed from the title.
			boolean result = false;
			if (tapCallback != null) {
				LinePath path = (LinePath) item;
				GeoPoint point = path.getTapPoint();
				// The uid is parsed before the cached record is checked, so even items with cached
				// data need a numeric uid.
				Long id = Long.parseLong(path.getUid());
				mapView.getProjection().toPixels(point, tmpPoint);
				int[] location = new int[2];
				mapView.getLocationOnScreen(location);
				// Example: a view at screen (0, 120) and a point projected to (50, 30) gives the
				// tap position (50, 150).
				int x = location[0] + tmpPoint.x;
				int y = location[1] + tmpPoint.y;
				org.osmdroid.views.overlay.FlagRecord saveData = path.getInfoWindowRef();
				if(saveData != null) {
					showPathInfo(saveData);
				} else {
					tapCallback.onTap(id, x, y);
				}
				result = true;
			}
			return result;
		}
	};

	public void setStyle(org.osmdroid.views.overlay.PathStyle style) {
		this.style = style;
	}

	public org.osmdroid.views.overlay.PathStyle getStyle() {
		return style;
	}

	/**
	 * Index id must already exist in the overlay list, because List.set does not grow it;
	 * deselecting writes null at that index whether or not this overlay was there.
	 */
	public void setItemSelected(boolean selected, int id) {
		if (selected) {
			if (!mapView.getOverlays().contains(this)) {
				mapView.getOverlays().set(id, this);
			}
		} else {
			mapView.getOverlays().set(id, null);
		}
	}
	
	// fetch path info on item tap
	private class FetchOnTap implements TapCallback {
		@Override
		public void onTap(Object id, int x, int y) {
			// The id must be a Long, which is what onItemTap passes; the fetch and the editor
			// opening then go through fetchPathInfo.
			fetchPathInfo((Long) id);
		}
	}
	
	/**
	 * Receives the id parsed from the tapped path's uid and the tap's screen position.
	 */
	public interface TapCallback {
		public void onTap(Object id, int x, int y);
	}
}
