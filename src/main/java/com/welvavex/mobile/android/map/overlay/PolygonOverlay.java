/*
 * Keeps a list of PolygonArea items, looked up by their uid string, and draws them as map paths.
 * Items enter through addOrUpdatePolygon with a whole point list, through addPoint one point at a
 * time (splitting into coloured segments), or through setPolygons, which rebuilds the list from
 * FlagRecords. Each mutator works under getLock(), then calls populate() and posts an invalidate.
 * loadInfo colours an item from NdviColorPalette by its id, or by a level read from AgDatabase
 * when the id is -1. A long press opens the feature editor at once when the item carries a
 * FlagRecord; otherwise the tap listener fetches one in the background first.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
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
import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

/**
 * Holds polygon areas matched by their k() string. A null key matches only a null key. Most mItemList
 * are coloured by a level taken from NdviColorPalette.
 */
public class PolygonOverlay extends AlignedMarkerOverlay<MapItem> {
	public static final int MAX_POINTS = 8;
	protected org.osmdroid.views.overlay.PathStyle defaultStyle = null;
	private Context context = null;
	private AgDatabase dataSource = null;
	/**
	 * Passed to items made by addPoint and addOrUpdatePolygon; setPolygons passes -1 instead.
	 */
	private long idBase = -1;
	private NdviColorPalette colorPalette = null;
	private ItemTapListener tapListener;
	/**
	 * Shared scratch Path: draw builds it for one segment or item, drawPolygon or onDrawItem may
	 * append a closing line and paint it, then draw resets it to null.
	 */
	private Path path = null;
	private Point tempPoint = new Point();
	protected MapView mapView;
	/**
	 * Style of the previous addPoint call across all keys; a change in lineColor starts a new
	 * segment.
	 */
	protected org.osmdroid.views.overlay.PathStyle lastStyle = null;

	private class InfoFetchListener implements ItemTapListener {

		@Override
		public void onTap(Object info, int screenX, int screenY) {
			// info must be a Long polygon id; the cast fails for any other type.
			if (info != null) {
				fetchPolygonInfo((Long) info);
			}
		}
	}

	/**
	 * Routes the base gesture callbacks to named methods; only onItemTap, which goes to
	 * onItemLongPress, does any work, and the others return false.
	 */
	protected class OverlayTapHandler implements MapItemOverlay.ItemGestureListener {

		@Override
		public boolean onItemMoved(int index, Object item) {
			return onItemClickCancel(index, (MapItem) item);
		}

		@Override
		public boolean b(int index, Object item) {
			return onItemDoubleTap(index, (MapItem) item);
		}

		@Override
		public boolean c(int index, Object item) {
			return onItemClick(index, (MapItem) item);
		}

		@Override
		public boolean onItemTap(int index, Object item) {
			return onItemLongPress(index, (MapItem) item);
		}

		public boolean onItemClick(int index, MapItem item) {
			return false;
		}

		public boolean onItemLongPress(int index, MapItem item) {
			boolean retVal = false;

			// With no tap listener the gesture is not consumed; otherwise it always returns true.
			if (tapListener != null) {
				PolygonArea polygon = (PolygonArea) item;
				GeoPoint tapPoint = polygon.getTapPoint();
				// The uid must be numeric; items from setPolygons use the featureId string, so
				// they parse.
				Long info = Long.parseLong(polygon.getUid());
				org.osmdroid.views.Projection projection = mapView.getProjection();
				projection.toPixels((org.osmdroid.api.IGeoPoint) tapPoint, tempPoint);
				int[] location = new int[2];
				mapView.getLocationOnScreen(location);
				// Screen coordinates are the map view's on-screen origin plus the projected pixel;
				// for example, a view at (0,120) and a point at (50,40) give (50,160).
				int x = location[0] + tempPoint.x;
				int y = location[1] + tempPoint.y;
				org.osmdroid.views.overlay.FlagRecord polygonInfo = polygon
						.getData();
				// Items built by setPolygons already carry a FlagRecord and open the editor
				// directly; other items go through the listener, which by default looks up the
				// record.
				if (polygonInfo != null) {
					openPolygonInfo(polygonInfo);
				} else {

					tapListener.onTap(info, x, y);
				}

				retVal = true;
			}
			return retVal;
		}

		public boolean onItemDoubleTap(int index, MapItem item) {
			return false;
		}

		public boolean onItemClickCancel(int index, MapItem item) {

			return false;
		}

	}

	public PolygonOverlay(Context context, Vector<GeoPoint> points,
			String key,  org.osmdroid.views.overlay.PathStyle defaultStyle,
			AgDatabase dataSource, long idBase,
			boolean getLabelFromParentOverlay, MapView mapView) {
		// The first polygon is added with addToHighlighted true, so it is coloured by level and
		// marked complete; null or empty points leave the overlay empty.
		this(new ArrayList<MapItem>(), context.getResources()
				.getDrawable(R.drawable.log), null,
				new org.osmdroid.DefaultResourceProxyImpl(context), getLabelFromParentOverlay);
		if (defaultStyle != null) {
			this.defaultStyle = defaultStyle;
		} else {
			this.defaultStyle = new org.osmdroid.views.overlay.PathStyle();
		}
		this.context = context;
		this.mapView = mapView;
		this.dataSource = dataSource;
		this.idBase = idBase;

		colorPalette = NdviColorPalette.getInstance(this.context
				.getApplicationContext());

		setTapListener(new InfoFetchListener());

		addOrUpdatePolygon(key, points, this.defaultStyle, true);
	}

	public PolygonOverlay(List<MapItem> pList, Drawable arg1,
			MapItemOverlay.ItemGestureListener<MapItem> arg2, org.osmdroid.ResourceProxy projection,
			boolean getLabelFromParentOverlay) {
		super(pList, arg1, arg2, projection, getLabelFromParentOverlay);
		// gestureListener is set to an OverlayTapHandler after the super call, whatever arg2 was.
		gestureListener = new OverlayTapHandler();
	}

	/**
	 * Appends one point to the item whose uid equals key (null matches only null), creating the
	 * item when none matches; returns the item's first point only when attach is true.
	 */
	public GeoPoint addPoint(String key, GeoPoint arg0, boolean attach,
			org.osmdroid.views.overlay.PathStyle style) {
		if (arg0 != null) {
			synchronized (getLock()) {
				PolygonArea polygon = null;
				for (org.osmdroid.views.overlay.OverlayItem item : mItemList) {
					polygon = (PolygonArea) item;
					String polygonKey = polygon.getUid();
					if ((polygonKey != null && polygonKey.equals(key))
							|| (polygonKey == null && key == null)) {
						break;
					} else
						polygon = null;

				}
				if (polygon != null) {
					// a style change starts a new path segment at the next point
					if (lastStyle == null || lastStyle.lineColor != style.lineColor) {
						org.osmdroid.views.overlay.PathSegment path = new org.osmdroid.views.overlay.PathSegment();
						// Example: a polygon with 4 points gets a segment starting at 4; after the
						// point is added, its end becomes 5, so it covers the new point.
						path.setStart(polygon.getPoints().size() );
						path.setStyle(style);
						polygon.addSegment(path);
					}
					polygon.addPoint(arg0);
					// An attached polygon has no path left: attaching dropped them.
					if (polygon.getLastSegment() != null)
						polygon.getLastSegment()
								.setEnd(polygon.getPoints().size());
				} else {
					Vector<GeoPoint> list = new Vector<GeoPoint>();
					list.add(arg0);

					// A new item starts with one segment from 0 to 1 in the caller's style.
					polygon = new PolygonArea(key, "",
							null, list, defaultStyle, idBase, false);
					polygon.setMarkerHotspot(
							(org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
					mItemList.add(polygon);
					org.osmdroid.views.overlay.PathSegment path = new org.osmdroid.views.overlay.PathSegment();
					path.setStart(0);
					path.setEnd(1);
					path.setStyle(style);
					polygon.addSegment(path);
				}
				lastStyle = style;
				polygon.setStyle(style);
				// Attaching drops the per-colour segments so the item is drawn as one path,
				// recoloured by loadInfo.
				if (attach) {
					if (polygon.segments != null) {
						polygon.segments.clear();
					}

					loadInfo(polygon);
					polygon.setPathStyle( defaultStyle);

				}
				populate();
				if (mapView != null)
					mapView.postInvalidate();
				return attach && polygon != null ? polygon
						.getFirstPoint() : null;
			}
		}
		return null;
	}

	public void updateInfo(String expectedkey,
			org.osmdroid.views.overlay.FlagRecord polygon) {
		// A null key returns at once, so here a null uid is never matched.
		if (expectedkey != null) {
			synchronized (getLock()) {
				PolygonArea polygonArea = null;
				for (org.osmdroid.views.overlay.OverlayItem item : mItemList) {
					polygonArea = (PolygonArea) item;
					String key = polygonArea.getUid();
					if ((key != null && key.equals(expectedkey))
							|| (key == null && expectedkey == null)) {
						break;
					} else
						polygonArea = null;

				}
				if (polygonArea != null) {
					polygonArea.setLevel(polygon.flagType);
				} else
					return;
				if (polygonArea.segments != null) {
					polygonArea.segments.clear();
				}
				// After the segments are cleared the item is drawn whole, in the colour loadInfo
				// picks.
				loadInfo(polygonArea);
				populate();
				if (mapView != null)
					mapView.postInvalidate();
			}

		}

	}

	public void removePolygon(String key) {
		synchronized (getLock()) {
		PolygonArea polygon = null;
		int counter = -1;
		for (org.osmdroid.views.overlay.OverlayItem item : mItemList) {
			polygon = (PolygonArea) item;
			counter++;
			String polygonKey = polygon.getUid();
			if ((polygonKey != null && polygonKey.equals(key))
					|| (polygonKey == null && key == null)) {
				// Only the first match is removed; the break right after remove stops the for-each
				// iterator from advancing over the changed list.
				mItemList.remove(counter);
				break;
			}
		}
		// The counter is -1 only for an empty list, so a refresh happens whenever there were
		// mItemList, matched or not.
		if (counter != -1) {
			populate();
			if (mapView != null)
				mapView.postInvalidate();
		}
		}
	}

	/**
	 * Only a selected request does anything; it recolours the matching item and returns true, and
	 * returns false for a deselect or no match.
	 */
	public boolean select(String expectedkey, boolean selected) {
		if (selected) {
			PolygonArea polygon = null;
			for (org.osmdroid.views.overlay.OverlayItem item : mItemList) {
				polygon = (PolygonArea) item;
				String key = polygon.getUid();
				if ((key != null && key.equals(expectedkey))
						|| (key == null && expectedkey == null)) {
					break;
				} else
					polygon = null;

			}
			if (polygon != null) {

				loadInfo(polygon);
				polygon.setPathStyle( defaultStyle);

				populate();
				if (mapView != null)
					mapView.postInvalidate();
				return true;
			}

		}
		return false;
	}

	public void setPolygons(boolean forceUpdate,
			List<org.osmdroid.views.overlay.FlagRecord> polygonList) {

		if (polygonList != null
				&& (mItemList.size() != polygonList.size() || forceUpdate)) {
			org.osmdroid.views.overlay.PathStyle style = defaultStyle;
			// clear() takes the lock itself before the rebuild takes it again.
			clear();
			synchronized (getLock()) {
				for (org.osmdroid.views.overlay.FlagRecord polygon : polygonList) {
					String key = String.valueOf(polygon.featureId);
					PolygonArea area = new PolygonArea(key, "",
							null, polygon.points, style,
							-1, true);

					area
							.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
					// The id is set to flagType, so loadInfo colours by flagType and reads the
					// database only when flagType is -1.
					area.setId(polygon.flagType);
					area.setBounds(polygon.getBounds());
					area.setData(polygon);
					area.setPathStyle(polygon.style);
					area.setStyle(style);
					loadInfo(area);
					area.setPathStyle( defaultStyle);
					mItemList.add(area);
				}

				populate();
				if (mapView != null)
					mapView.postInvalidate();
			}

		}
	}

	public void addOrUpdatePolygon(String key, Vector<GeoPoint> points,
			org.osmdroid.views.overlay.PathStyle style, boolean addToHighlighted) {
		// A null or empty point list is ignored.
		if (points != null && points.size() != 0) {
			synchronized (getLock()) {
				PolygonArea polygon = null;
				for (org.osmdroid.views.overlay.OverlayItem item : mItemList) {
					polygon = (PolygonArea) item;
					String polygonKey = polygon.getUid();
					if ((polygonKey != null && polygonKey.equals(key))
							|| (polygonKey == null && key == null)) {
						break;
					} else {
						polygon = null;
					}
				}
				if (polygon != null) {
					// An existing item keeps its segments and style setup; only its points are
					// replaced.
					polygon.setPoints(points);
				} else {

					polygon = new PolygonArea(key, "",
							null, points, defaultStyle, idBase, false);

					polygon
							.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
					mItemList.add(polygon);
					lastStyle = style;
					// Highlighted mItemList get no explicit path here. A non-highlighted item gets one
					// path over all points, for example 0 to 5 for five points.
					if (!addToHighlighted) {
						org.osmdroid.views.overlay.PathSegment path = new org.osmdroid.views.overlay.PathSegment();
						path.setStart(0);
						path.setEnd(points.size());
						path.setStyle(style);
						polygon.addSegment(path);
					}
				}
				polygon.setStyle(style);
				if (addToHighlighted) {

					// Highlighted items are coloured by level, reset to the default path style and
					// marked complete.
					loadInfo(polygon);
					polygon.setPathStyle( defaultStyle);
					polygon.setComplete(true);
				}
				populate();
				if (mapView != null) {
					mapView.postInvalidate();
				}
			}

		}
	}
	
	/**
	 * Example: an item with id -1 and uid "42" is coloured by getLevelIdForPath(42);
	 * Long.parseLong throws NumberFormatException for a non-numeric uid.
	 */
	private void loadInfo(PolygonArea overlay) {
		long info = overlay.getId();
		if (info == -1) {
			long id = Long.parseLong(overlay.getUid());
			info = dataSource
					.getLevelIdForPath(id);

		}
		overlay.setStyle(colorPalette.getColorForLevel(info));

	}

	@Override
	public void draw(Canvas arg0, MapView arg1, boolean arg2) {
		// Nothing is drawn in the shadow pass.
		if (!arg2) {
			synchronized (getLock()) {
				org.osmdroid.views.overlay.PathSegment path = null;
				Vector<GeoPoint> list = null;
				org.osmdroid.views.Projection projection = arg1
						.getProjection();
				boolean fade = false;
				MapItem item = null;
				boolean isLast = false;
				// Items are walked from last to first, so earlier mItemList are painted over later
				// ones.
				for (int i = mItemList.size() - 1; i >= 0; i--) {
					fade = true;
					item = getItem(i);
					int width = arg1.getWidth();
					int height = arg1.getHeight();
					// skip mItemList whose bounds lie outside the visible area
					if (width != 0 && height != 0 && item.getBounds() != null) {

						// The screen corners (0,0) and (width,height) are projected into topLeft
						// and bottomRight, which are reused as the receiving GeoPoints.
						topLeft = (GeoPoint) arg1.getProjection()
								.fromPixels(0, 0, topLeft);
						bottomRight = (GeoPoint) arg1
								.getProjection()
								.fromPixels(width, height, bottomRight);
						if (viewBox == null) {
							viewBox = new com.welvavex.mobile.android.util.BoundingBox(
									topLeft.getLongitudeE6(), topLeft.getLatitudeE6(),
									bottomRight.getLongitudeE6(),
									bottomRight.getLatitudeE6());
						} else {
							viewBox.setTop(topLeft.getLatitudeE6());
							viewBox.setLeft(topLeft.getLongitudeE6());
							viewBox.setBottom(bottomRight.getLatitudeE6());
							viewBox.setRight(bottomRight.getLongitudeE6());
						}
						// fade here means the item is drawn; when the view has zero size or the
						// item has no bounds, it stays true and the item is drawn anyway.
						fade = viewBox.intersects(item.getBounds());
					}
					if (fade) {
						list = item.points;
						if (list != null) {
							ArrayList<org.osmdroid.views.overlay.PathSegment> pathList = item.segments;
							if (pathList != null && pathList.size() > 0) {
								for (int j = 0; j < pathList.size(); j++) {
									path = pathList.get(j);
									this.path = new Path();
									projection
											.toPixels(
													(org.osmdroid.api.IGeoPoint) list
															.get(path
																	.getStart()),
													this.screenPoint);
									// Each path starts at the point at index path.getStart(). The lines
									// then run from min up to, but not including, max.
									this.path.moveTo(
											screenPoint.x,
											screenPoint.y);
									int max = path.getEnd();
									int min = path.getStart();

									// faded segments are widened by one point so they join their neighbours
									if (path.getStyle().lineColor == colorPalette
											.getFadedBlue().lineColor
											&& pathList.size() > 1) {
										// Example with three faded segments: the middle one at
										// 3..6 becomes 2..7 and draws lines to points 2 through 6;
										// the first only gains max+1, and the last only min-1.
										if (j > 0
												&& j < pathList.size() - 1) {
											min--;
											max++;
										} else if (j == pathList.size() - 1) {
											min--;
										} else if (j == 0) {
											max++;
										}
									}
									// Only the final segment tells drawPolygon to close the shape
									// back to the first point.
									isLast = j == pathList.size() - 1;
									while (min < max) {
										projection
												.toPixels(
														(org.osmdroid.api.IGeoPoint) list
																.get(min),
														screenPoint);
										this.path
												.lineTo(
														screenPoint.x,
														screenPoint.y);
										min++;
									}

									drawPolygon(arg0, item, path
											.getStyle(), isLast);
									this.path = null;
								}
							} else if (list.size() != 0) {
								this.path = new Path();
								projection.toPixels(
										(org.osmdroid.api.IGeoPoint) list.get(0),
										screenPoint);
								this.path.moveTo(screenPoint.x,
										screenPoint.y);
								int max = list.size();
								for (int k = 1; k < max; k++) {
									projection
											.toPixels(
													(org.osmdroid.api.IGeoPoint) list
															.get(k),
													screenPoint);
									this.path.lineTo(
											screenPoint.x,
											screenPoint.y);
								}

								onDrawItem(arg0, item, null, 0);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * For a closed item, the last segment first gets a line back to the first point and is drawn
	 * with getPaint(false); every segment is then drawn with getPaint(true). An open item is drawn
	 * only with getPaint(false). A null style or paint falls back to defaultStyle.
	 */
	protected void drawPolygon(Canvas arg0, MapItem item,
			org.osmdroid.views.overlay.PathStyle extraStyle,
			boolean lastSegment) {

		Paint p = null;
		if (((PolygonArea) item).isClosed()) {

			// the last segment is closed back to the first point
			if (lastSegment) {
				org.osmdroid.views.overlay.PathStyle style = extraStyle;
				if (style != null) {
					p = style.getPaint(false);
				}
				if (p == null) {
					style = defaultStyle;
					p = style.getPaint(false);
				}
				GeoPoint start = (GeoPoint) ((PolygonArea) item)
						.getPoints().firstElement();
				mapView.getProjection().toPixels((org.osmdroid.api.IGeoPoint) start,
						screenPoint);
				path.lineTo(screenPoint.x, screenPoint.y);
				arg0.drawPath(path, p);
			}
			// Every segment of a closed polygon is also drawn with the getPaint(true) paint.
			org.osmdroid.views.overlay.PathStyle style = extraStyle;
			if (style != null) {
				p = style.getPaint(true);
			} else {
				style = defaultStyle;
				p = style.getPaint(true);
			}
			arg0.drawPath(path, p);
		} else {
			org.osmdroid.views.overlay.PathStyle style = extraStyle;
			if (style != null) {
				p = style.getPaint(false);
			}
			if (p == null) {
				style = defaultStyle;
				p = style.getPaint(false);
			}
			arg0.drawPath(path, p);
		}

	}

	/**
	 * Same as drawPolygon for an unsegmented item, but uses the item's path style, and a closed
	 * item is always closed back to its first point.
	 */
	@Override
	protected void onDrawItem(Canvas arg0, MapItem item, Point arg2, float arg3) {
		Paint p = null;

		PolygonArea area = (PolygonArea) item;
		org.osmdroid.views.overlay.PathStyle style = area.getPathStyle();
		if (area.isClosed()) {

			if (style != null) {
				p = style.getPaint(false);
			}
			if (p == null) {
				p = defaultStyle.getPaint(false);
			}
			GeoPoint start = (GeoPoint) area.getPoints().firstElement();
			mapView.getProjection().toPixels((org.osmdroid.api.IGeoPoint) start,
					screenPoint);
			path.lineTo(screenPoint.x, screenPoint.y);
			arg0.drawPath(path, p);
			if (style != null) {
				p = style.getPaint(true);
			} else {
				p = defaultStyle.getPaint(true);
			}

			arg0.drawPath(path, p);
		} else {
			if (style != null) {
				p = style.getPaint(false);
			}
			if (p == null) {
				style = defaultStyle;
				p = style.getPaint(false);
			}

			arg0.drawPath(path, p);
		}
	}

	public void setTapListener(ItemTapListener listener) {
		this.tapListener = listener;

	}

	public interface ItemTapListener {
		/**
		 * info is whatever the overlay passes; here it is the polygon id as a Long.
		 */
		public void onTap(Object info, int screenX, int screenY);
	}

	/**
	 * Runs on BackgroundTaskRunner. The popup opens only when flagType and latitude are both other than -1.
	 */
	private void fetchPolygonInfo(final long id) {

		// onExecute loads the FlagRecord by id and opens the editor only for a record that passes
		// the check.
		BackgroundTaskRunner.getInstance().runReplacing("Polygon  info fetcher",
				new BackgroundTaskRunner.TaskCallback() {

					@Override
					public void onPrepare() {

					}

					@Override
					public int onExecute() {
						org.osmdroid.views.overlay.FlagRecord polygon = AgDatabase
								.getInstance(context.getApplicationContext()).getFlagInfo(
										id, 2);
						if (polygon.flagType != -1 && polygon.latitude != -1) {
							openPolygonInfo(polygon);
						}
						return 0;
					}
				} ,true);
	}

	/**
	 * context must be a FarmMapActivity, or the cast fails; a null record does nothing.
	 */
	private void openPolygonInfo(org.osmdroid.views.overlay.FlagRecord polygon) {
		if (polygon != null) {

			((FarmMapActivity) context)
					.openFeatureEditor(polygon.featureId, polygon.latitude,
							polygon.longitude, true, polygon.photoPath,
							polygon.featureType,
							polygon.flagType, polygon.fromHistory, null);

		}
	}

	/**
	 * Corner points and the view box are kept between draws so each item test reuses them rather
	 * than allocating.
	 */
	GeoPoint topLeft = null;
	GeoPoint bottomRight = null;
	BoundingBox viewBox = null;
	private Point screenPoint = new Point();

	/**
	 * Each item is reset before the list is emptied; callers hold the lock.
	 */
	private void clearPolygons() {
		if (mItemList != null) {
			PolygonArea polygon = null;
			for (MapItem polygonItem : mItemList) {
				polygon = (PolygonArea) polygonItem;
				if (polygon != null)
					polygon.reset();

			}
			mItemList.clear();
		}
	}

	public void clear() {
		synchronized (getLock()) {
			clearPolygons();
			populate();
			if (mapView != null)
				mapView.postInvalidate();
		}
	}

	/**
	 * Used for new items and as the fallback paint in drawPolygon and onDrawItem.
	 */
	public void setDefaultStyle(org.osmdroid.views.overlay.PathStyle defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	public org.osmdroid.views.overlay.PathStyle getDefaultStyle() {
		return defaultStyle;
	}

	/**
	 * List.set replaces the slot rather than inserting, so the list from mapView.getOverlays() must already
	 * have more than partition entries. Detaching leaves a null there so other indices do not
	 * shift.
	 */
	public void setAttachedAt(boolean attach, int partition) {
		if (attach) {
			// Attaching is skipped when this overlay is already anywhere in the list.
			if (!mapView.getOverlays().contains(this)) {
				mapView.getOverlays().set(partition, this);

			}
		} else {
			mapView.getOverlays().set(partition, null);

		}
	}

}
