package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import com.welvavex.dealer.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.util.BoundingBox;
import com.welvavex.mobile.android.util.MercatorUtils;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

/**
 * The Class LabelOverlay is an overlay allowing you to provide labels for your
 * markers.
 * 
 * @param <Item>
 *            the generic type
 */
public class LabelOverlay<Item extends MapItem> extends MapItemOverlay<Item> {

	private static final String TAG = LabelOverlay.class.getSimpleName();

	public LabelOverlay(List<MapItem> aList, Drawable aDefaultDrawable,
			MapItemOverlay.ItemGestureListener<MapItem> aOnItemTapListener, org.osmdroid.ResourceProxy pResourceProxy,
			boolean doAnchoring) {
		super(aList, aDefaultDrawable, aOnItemTapListener, pResourceProxy,
				doAnchoring);
	}

	public LabelOverlay(Context context, List<MapItem> aList,
			Drawable aDefaultDrawable, MapItemOverlay.ItemGestureListener<MapItem> aOnItemTapListener,
			boolean doAnchoring) {
		super(context, aList, aDefaultDrawable, aOnItemTapListener, doAnchoring);
	}

	public LabelOverlay(List<MapItem> aList, MapItemOverlay.ItemGestureListener<MapItem> aOnItemTapListener,
			org.osmdroid.ResourceProxy pResourceProxy, boolean doAnchoring) {
		super(aList, aOnItemTapListener, pResourceProxy, doAnchoring);
	}

	/**
	 * Alignment of a label within the label drawable; see drawLabel for the
	 * position each value gives.
	 */
	public static final int ALIGN_BOTTOM_CENTER = 0;
	public static final int ALIGN_TOP_LEFT = 1;
	public static final int ALIGN_TOP_CENTER = 2;
	public static final int ALIGN_TOP_RIGHT = 3;

	/**
	 * Gets the bounds of the osmdroid mapView.
	 * 
	 * @param mapView
	 *            the map view
	 * @param activity
	 *            the activity
	 * @return the map view box
	 */
	protected BoundingBox getMapViewBox(
			MapView mapView, WelvavexBaseActivity activity) {
		GeoPoint topLeftPoint;
		GeoPoint bottomRightPoint;
		int height = mapView.getHeight();
		int width = mapView.getWidth();
		// The fallback runs only when both width and height are 0; a view with one non-zero
		// dimension uses its own projection.
		if ((width == 0) && (height == 0)) {
			// The map view may not have been laid out on the screen yet.
			// In that case, estimate the bounds of the map from the display
			// size and the saved center point and zoom level.
			Display getOrient = activity.getWindowManager().getDefaultDisplay();
			int height_display = getOrient.getHeight();
			int width_display = getOrient.getWidth();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity);
			final long centerX;
			final long centerY;
			// Defaults apply only when the keys are absent. Key names, spelling included, must
			// match exactly the ones used where these values are saved.
			centerX = prefs.getLong("dealer_M_CENTER_X", MercatorUtils
					.longitudeToX(-84.912827));
			centerY = prefs.getLong("dealer_M_CENTER_Y", MercatorUtils
					.latitudeToY(41.5338));
			int zoom_Level = prefs.getInt("delaer_ZOOM_LEVEL", 1);
			// Corners come from the full display size rather than the view's, so the estimate
			// covers the whole screen.
			GeoPoint topLeftCoord = toGeoPoint(0, 0, centerX, centerY,
					zoom_Level, width_display, height_display, mapView);
			GeoPoint bottomRightCoord = toGeoPoint(width_display, height_display,
					centerX, centerY, zoom_Level, width_display, height_display,
					mapView);

			topLeftPoint = topLeftCoord;
			bottomRightPoint = bottomRightCoord;
		} else {
			topLeftPoint = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
			bottomRightPoint = (GeoPoint) mapView.getProjection().fromPixels(width, height);
		}
		BoundingBox mapViewBox = new BoundingBox(topLeftPoint.getLongitudeE6(),
				topLeftPoint.getLatitudeE6(), bottomRightPoint.getLongitudeE6(), bottomRightPoint.getLatitudeE6());
		Log.i(TAG, "getMapViewBox - Returned box = " + mapViewBox.toString());
		return mapViewBox;
	}

	/**
	 * To geo point.
	 * 
	 * @param xPixel
	 *            the x pixel
	 * @param yPixel
	 *            the y pixel
	 * @param cur_centerX_Pixel
	 *            the cur_center x_ pixel
	 * @param cur_centerY_Pixel
	 *            the cur_center y_ pixel
	 * @param levelOfDetail
	 *            the level of detail
	 * @param px_Width
	 *            the px_ width
	 * @param px_Height
	 *            the px_ height
	 * @param mv
	 *            the mv
	 * @return the geo point
	 */
	private GeoPoint toGeoPoint(int xPixel, int yPixel,
			long cur_centerX_Pixel, long cur_centerY_Pixel, int levelOfDetail,
			int px_Width, int px_Height, MapView mv) {
		Point xy;
		double latitude;
		double longitude;
		// The zoom argument is mv.getMaxZoomLevel() minus levelOfDetail, and the long centre values are narrowed
		// to int.
		xy = MercatorUtils.screenToMercator(xPixel, yPixel, mv.getMaxZoomLevel()
				- levelOfDetail, (int) cur_centerX_Pixel, (int) cur_centerY_Pixel,
				px_Width, px_Height, 0);
		latitude = MercatorUtils.yToLatitude(xy.y);
		longitude = MercatorUtils.xToLongitude(xy.x);
		return new GeoPoint(latitude, longitude);
	}

	/**
	 * Creates the label drawable that is superimposed over the marker drawable.
	 * 
	 * @param labels
	 *            the labels
	 * @param ctx
	 *            the ctx
	 * @param maxX
	 *            the max x
	 * @param maxY
	 *            the max y
	 * @param fontHeights
	 *            the font heights
	 * @param colors
	 *            the colors
	 * @param theFont
	 *            the the font
	 * @param alignments
	 *            the alignments
	 * @return the drawable
	 */
	protected Drawable createLabelDrawable(String[] labels, Context ctx,
			int maxX, int maxY, int[] fontHeights, int[] colors,
			Typeface theFont, int[] alignments) {
		// fontHeights, colors and alignments need at least labels.length entries; label i uses
		// entry i of each. The bitmap keeps the maxX by maxY size passed in, so enlarging them
		// below changes only centring and the drawable bounds.
		Bitmap bm = Bitmap.createBitmap(maxX, maxY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Rect bounds = new Rect();
		Paint paint = new Paint();

		// With no labels, bounds stays empty and only the shadow is drawn.
		if (labels.length > 0) {
			String label = labels[0];
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(theFont);
			paint.setColor(colors[0]);
			paint.setTextSize(fontHeights[0]);
			paint.setAntiAlias(true);
			paint.getTextBounds(label, 0, label.length(), bounds);
			if (maxX < bounds.width())
				maxX = bounds.width();
			if (maxY < bounds.height())
				maxY = bounds.height();
		}
		drawMarkerShadow(ctx, maxX, maxY, bounds, canvas, paint);
		int index = 0;
		for (String label : labels) {
			paint.setTypeface(theFont);
			paint.setColor(colors[index]);
			paint.setTextSize(fontHeights[index]);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			canvas = drawLabel(label, ctx, maxX, maxY, fontHeights[index],
					colors[index], canvas, theFont, alignments[index], paint,
					index!=0);
			index++;
		}
		canvas.save();
		Drawable drawable;
		drawable = new BitmapDrawable(ctx.getResources(), bm);
		drawable.setBounds(0, 0, maxX, maxY);
		return drawable;
	}

	/**
	 * Draw marker shadow.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param maxX
	 *            the max x
	 * @param maxY
	 *            the max y
	 * @param bounds
	 *            the bounds
	 * @param canvas
	 *            the canvas
	 * @param paint
	 *            the paint
	 */
	private void drawMarkerShadow(Context ctx, int maxX, int maxY, Rect bounds,
			Canvas canvas, Paint paint) {
		Bitmap shadowBm;
		shadowBm = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.marker_shadow);
		// Example: maxX 40, text width 20, maxY 30, bounds.bottom 2 and shadow height 10 give x =
		// 10 + 10 - 3 = 17 and y = 28 - 5 - 2 = 21.
		int x = (maxX - bounds.width()) / 2;
		int y = maxY - bounds.bottom;
		x += bounds.width() / 2;
		y -= shadowBm.getHeight() / 2;
		x -= 3;
		y -= 2;
		canvas.drawBitmap(shadowBm, x, y, paint);
		canvas.drawBitmap(shadowBm, x, y, paint);
	}

	/**
	 * Draw label.
	 * 
	 * @param label
	 *            the label
	 * @param ctx
	 *            the ctx
	 * @param maxX
	 *            the max x
	 * @param maxY
	 *            the max y
	 * @param fontHeight
	 *            the font height
	 * @param intColor
	 *            the int color
	 * @param canvas
	 *            the canvas
	 * @param theFont
	 *            the the font
	 * @param alignment
	 *            the alignment
	 * @param paint
	 *            the paint
	 * @param shiftVert
	 *            the shift vert
	 * @return the canvas
	 */
	private Canvas drawLabel(String label, Context ctx, int maxX, int maxY,
			int fontHeight, int intColor, Canvas canvas, Typeface theFont,
			int alignment, Paint paint, boolean shiftVert) {
		Rect textBound = new Rect();

		paint.getTextBounds(label, 0, label.length(), textBound);

		int x = 0;
		int y = 0;

		// y is the baseline passed to drawText, so each case places the baseline, not the top of
		// the text.
		switch (alignment) {
		// Puts the lowest pixel of the text, descenders included, on the bottom edge.
		case ALIGN_BOTTOM_CENTER:
			x = (maxX - textBound.width()) / 2;
			y = maxY - textBound.bottom;
			break;
		case ALIGN_TOP_LEFT:
			x = 0;
			y = textBound.height();
			break;
		case ALIGN_TOP_CENTER:
			x = (maxX - textBound.width()) / 2;
			// Text as tall as the bitmap or taller falls back to bottom alignment.
			if (textBound.height() >= maxY) {
				y = maxY - textBound.bottom;
			}
			else {
				// Centres the text box vertically: maxY 40, text height 20 and bottom 4 give y =
				// 30 - 4 = 26; with shiftVert, 26 + 5 = 31.
				y = (textBound.height() + maxY) / 2;
				y -= textBound.bottom;
			}
			if (shiftVert) {
				y += (int) (y * 0.2);
			}
			break;
		case ALIGN_TOP_RIGHT:
			x = maxX - textBound.width();
			y = textBound.height();
			break;
		} // switch
		// Any other alignment value leaves x and y at 0, so the baseline sits on the top edge and
		// the text is drawn mostly above the bitmap.
		canvas.drawText(label, x, y, paint);
		return canvas;
	}

}
