/*
 * Shows field flags as osmdroid map markers, one TaggedMarker per flag keyed by a long feature id,
 * with an icon picked by flag type from bitmaps drawn once at construction. The Activity
 * constructor installs FlagTapListener, so a tap opens the feature editor through FarmMapActivity.
 * The editor opens directly when the marker carries a FlagRecord, or otherwise after a background
 * database lookup started by FlagInfoLoader. An item-moved gesture writes the marker's new
 * position back through LandmarkManager. Callers rebuild the whole set with updateFlags or change
 * single markers by tag, after which the overlay repopulates or refreshes and the map redraws.
 * Lookups cast every list item to TaggedMarker, so the list must hold only that type.
 */
package com.welvavex.mobile.android.map.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.landmark.LandmarkEditController;
import com.welvavex.agmantra.landmark.LandmarkManager;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.BoundingBox;
import com.welvavex.mobile.view.FontLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.FlagItem;
import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

/**
 * Only the Activity constructor sets activity, mapView, the icons and the tap listener, so the
 * other two constructors leave them null and the methods that read them need that constructor.
 */
public class FlagOverlay extends org.osmdroid.views.overlay.FlagItemOverlay {
  
	private static final String TAG = FlagOverlay.class.getSimpleName();
  public static final int DEFAULT_LIMIT=10;
  
  private FlagInfoCallback infoCallback;
  /**
   * Reused output buffer for Projection.toPixels in onFlagTap; each tap overwrites it.
   */
  private Point screenPoint = new Point();
  /**
   * Passed to TaggedMarker by addFlag in the argument position where updateFlags passes the
   * record's flag type.
   */
  private long defaultFlagId=-1;
  private transient Activity activity=null;
  private Paint paint = null;
  
  /**
   * The two corners and the box are kept between onDrawItem calls so each draw reuses them instead
   * of allocating.
   */
  GeoPoint topLeft=null;
  GeoPoint bottomRight = null;
  BoundingBox boundingBox =null;
  
  /**
   * All but defaultIcon are built by loadFlagIcons and handed out by getFlagIcon; defaultIcon is
   * the marker drawable a new TaggedMarker starts with.
   */
  private Drawable insectsIcon = null,weedsIcon = null,othersIcon = null,diseasesIcon = null,cropIcon = null, ndviFpIcon=null,ndviRefIcon=null,defaultIcon ;
  /**
   * Given to every marker built here so it has an icon for the moving state.
   */
  private transient Drawable moveIcon;
  
  protected MapView mapView;
	/**
	 * Routes the base overlay's gesture callbacks to the flag handlers below; b and c both end in
	 * methods that return false.
	 */
	protected class FlagTapListener implements MapItemOverlay.ItemGestureListener {

		@Override
		public boolean onItemMoved(int i, Object o) {
			return onFlagLongPressSave(i, (MapItem) o);
		}

		@Override
		public boolean b(int i, Object o) {
			return ignoreFlagLongPress(i, (MapItem) o);
		}

		@Override
		public boolean c(int i, Object o) {
			return ignoreFlagSingleTap(i, (MapItem) o);
		}

		@Override
		public boolean onItemTap(int i, Object o) {
			return onFlagTap(i, (MapItem) o);
		}

		/**
		 * Returns false when no callback is set, otherwise true, even when the marker has no
		 * drawable and nothing opens.
		 */
		public boolean onFlagTap(int i, MapItem item) {
			boolean b=true;
			if(infoCallback == null){
				b=false;
			}
			else{
				TaggedMarker taggedMarker = (TaggedMarker) item;
				org.osmdroid.api.IGeoPoint geoPoint = taggedMarker.getPoint();
				Long tag = taggedMarker.getTag();
				mapView.getProjection().toPixels(geoPoint, screenPoint);
				Drawable balloon= taggedMarker.getDrawable();
				if(balloon != null) {
				  long [] flagIds = null;
				  // grouped markers: collect the ids of all flags in the group
				  if (taggedMarker.grouped&& taggedMarker.groupedItems!=null && taggedMarker.groupedItems.size()>0){
				    flagIds= new long[taggedMarker.groupedItems.size()+1];
				    flagIds[0]=tag;
				    int j=1;
				    for(FlagItem infos : taggedMarker.groupedItems){
				      String title=infos.getUid();
				      if(title!=null && title.trim().length()!=0) {
				        flagIds[j++]=Long.parseLong(title);
				      }
				      
				    }
				  }
					// The drawable's intrinsic size is used because the marker is anchored
					// bottom-centre, so the balloon's top-left lies half a width left of the point
					// and one height above it.
					int widthMargin = balloon.getIntrinsicWidth();
					int heightMargin = balloon.getIntrinsicHeight();
					
					int mapLocation[] = new int[2]; 
					mapView.getLocationOnScreen(mapLocation);
					// Example: screenPoint (100,200), map view at (0,50) on screen and a 40x60
					// balloon give offsetX 100+0-20 = 80 and offsetY 200+50-60 = 190.
					int offsetX = (screenPoint.x + mapLocation[0]) - widthMargin/2;
					int offsetY = (screenPoint.y + mapLocation[1]) - heightMargin;
					org.osmdroid.views.overlay.FlagRecord flaginfo = taggedMarker.getInfoWindow();
					// A stored record opens the editor at once with any group ids. Without one,
					// only the tag goes to the callback, and FlagInfoLoader ignores the offsets.
					if(flaginfo != null){
					  openFlagInfo(flaginfo, flagIds);
					}else{					
					  infoCallback.onFlagBalloonTapped(tag,offsetX,offsetY);
					}
				}
			}
			return b;
		
		}
		public boolean ignoreFlagSingleTap(int i, MapItem item) {
			return false;
		}
		
		/**
		 * Reached through onItemMoved. It reads the marker's current point, converts E6 integers
		 * to degrees (45123456 / 1E6 = 45.123456) and saves the updated Feature. When no Feature
		 * has that id, nothing is saved. It always returns false.
		 */
		public boolean onFlagLongPressSave(int i, MapItem item) {
			if(item instanceof TaggedMarker){
				TaggedMarker taggedMarker = (TaggedMarker) item;
				org.osmdroid.api.IGeoPoint geoPoint = taggedMarker.getPoint();
				long tag = taggedMarker.getTag();
				LandmarkManager landmarkMgr = LandmarkManager.getInstance(activity);		
				Feature planPoint = landmarkMgr.getFeatureById(tag);
				if(planPoint!=null){
					Feature feat = LandmarkEditController.updateFeatureFix(planPoint, (geoPoint.getLatitudeE6()/1E6),(geoPoint.getLongitudeE6()/1E6));
					landmarkMgr.saveFeature(feat);
				}
			}
			return false;
		}
		public boolean ignoreFlagLongPress(int i, MapItem item) {
			return false;
		}
	}
  
	public FlagOverlay(Context context, List<MapItem> items, Drawable markerBackground, MapItemOverlay.ItemGestureListener<MapItem> itemGestureListener,
			boolean isMarker, boolean useHiddenFlagsHandler, Drawable markerIcon, MapView view) {
		super(context, items, itemGestureListener, markerBackground, isMarker, useHiddenFlagsHandler,
				markerIcon, view);
	}

	public FlagOverlay(Context context, List<FlagItem> items,
			MapItemOverlay.ItemGestureListener<FlagItem> itemGestureListener, boolean isMarker, boolean useHiddenFlagsHandler,  Drawable markerIcon, MapView view) {
		// Same as the list constructor above but with no marker background.
		super(context, items, itemGestureListener, null, isMarker, useHiddenFlagsHandler, markerIcon, view);
	}
	
	public FlagOverlay(Activity activity, Vector<GeoPoint> flagPoints, long defaultFlagId, boolean isMarker, boolean useHiddenFlagsHandler, MapView view)
	{
		// The base class gets an empty item list and no listener. The listener is replaced right
		// after by FlagTapListener, and markers arrive later through updateFlags or addFlag.
		super(activity, new ArrayList<MapItem>(),
				null, 
				activity.getResources().getDrawable(R.drawable.log),
				isMarker,
				useHiddenFlagsHandler, 
				activity.getResources().getDrawable(com.welvavex.ag.R.drawable.marker_default), view);
		gestureListener = new FlagTapListener();
		this.paint = new Paint();
		this.paint.setDither(true);

		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setAntiAlias(true);
		this.paint.setColor(Color.BLUE);
		
		// Must come before loadFlagIcons, because createFlagIcon and createDefaultIcon read the
		// activity field, not the parameter.
		this.activity = activity;
		this.defaultIcon = activity.getResources().getDrawable(R.drawable.log );
		this.moveIcon = activity.getResources().getDrawable(com.welvavex.ag.R.drawable.marker_move);
		loadFlagIcons(activity);
		this.defaultFlagId = defaultFlagId;
		this.mapView = view;
		// Default callback fetches the record from the database. Replacing it through
		// setInfoCallback changes what a tap without a stored record does; null makes every tap
		// return false.
		this.setInfoCallback(new FlagInfoLoader());
		
	}
	
	/**
	 * Rebuilds only when the count differs or forceUpdate is set. Example: five records against
	 * five markers with forceUpdate false changes nothing, even if the records differ. Null
	 * records are skipped, so the new list can be shorter than flagInfos, and the next call with
	 * the same input sees the counts differ again.
	 */
	public void updateFlags(boolean forceUpdate, List<org.osmdroid.views.overlay.FlagRecord> flagInfos) {
				
		if(flagInfos !=null && (flagInfos.size()!=this.mItemList.size() || forceUpdate == true)){
			List<FlagItem> flags = new ArrayList<FlagItem>(flagInfos.size());
			TaggedMarker newMarker;
			LandmarkManager landmarkMgr = LandmarkManager.getInstance(activity);
			for (org.osmdroid.views.overlay.FlagRecord flagInfo: flagInfos) {
				if ( flagInfo == null ) {
					Log.i(TAG, "updateFlags - flagInfo null");
					continue;
				}
				GeoPoint p = new GeoPoint(flagInfo.latitude, flagInfo.longitude);
				// Each marker starts with defaultIcon and is given its typed icon below; a flag
				// type with no case in getFlagIcon passes null to setMarker.
				newMarker = new TaggedMarker(this.defaultIcon, p, flagInfo.featureId, true, flagInfo.flagType);
				newMarker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
				if(flagInfo !=null){
					newMarker.setMarker(getFlagIcon(flagInfo.flagType));
				}
				newMarker.setInfoWindow(flagInfo);
				newMarker.setMoveIcon(moveIcon);
				// The marker whose id matches the feature being edited starts in the moving state.
				if(landmarkMgr.getEditFeatureId() == newMarker.getTag()) {
					newMarker.setMoving(true);
				}
				flags.add(newMarker);
			}
			setItems(forceUpdate,flags);
		}
	}	
	
	/**
	 * The tag -1 is ignored as meaning no flag. Only the first marker with the tag is removed, and
	 * the loop breaks right after removing so the iterator is not advanced over the changed list.
	 */
	public void removeFlag(long tag) {
		if(tag !=-1){
			int i = -1;
			synchronized (getLock()) {
			for (MapItem marker : this.mItemList) {
				i++;
				TaggedMarker taggedMarker = (TaggedMarker) marker;
				if(taggedMarker.getTag() == tag){					
					this.mItemList.remove(i);
					break;
				}
			}
			}
			// The index is -1 only for an empty list, so a tag that is not found still repopulates
			// and redraws a non-empty list.
			if ( -1 != i ) {
			  populate();
        if(mapView != null) {
  				// postInvalidate schedules a redraw and, unlike invalidate, may be called off the
  				// UI thread.
  				mapView.postInvalidate();  
        }
			}
		}
		
	}
	
	/**
	 * A null point is ignored. No check is made for an existing tag, so adding a tag twice gives
	 * two markers, and removeFlag then removes only the first.
	 */
	public void addFlag(GeoPoint point, long tag, OverlayItem.HotspotPlace aspectRatio) {
	  if ( point != null ) {
  	  LandmarkManager landmarkMgr = LandmarkManager.getInstance(activity);
  	  TaggedMarker newMarker = new TaggedMarker(this.defaultIcon, point, tag, true, defaultFlagId);
  	  newMarker.setMarkerHotspot(aspectRatio);
  	  newMarker.setTag(tag);
  	  newMarker.setMoveIcon(moveIcon);
  
  	  if(landmarkMgr.getEditFeatureId() == tag) {
  	    newMarker.setMoving(true);
  	  }
  	  this.mItemList.add(newMarker);
  		this.refresh(true);
	  }
	}
	
	@Override
	protected void onDrawItem(Canvas canvas, FlagItem item, Point drawPosition, float scale) {
		boolean draw = true;
		// A map without a size yet draws every item. Items where getBounds() is null are always drawn.
		if ( mapView.getWidth() != 0 && mapView.getHeight() != 0 ) {
			/* Bounding box represents the view port */
			if ( null !=  item.getBounds() ) {
				// Projecting pixel (0,0) and (width,height) gives the viewport's north-west and
				// south-east corners; the old objects are passed in to be reused.
				topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0, topLeft);
				bottomRight =  (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight(), bottomRight);
			if ( null == boundingBox ){
					// The box is in E6 units, with left and right from the longitudes and top and
					// bottom from the latitudes.
					boundingBox = new BoundingBox(topLeft.getLongitudeE6(), topLeft.getLatitudeE6(), bottomRight.getLongitudeE6(), bottomRight.getLatitudeE6());
			}
			else {
				boundingBox.setLeft(topLeft.getLongitudeE6());
				boundingBox.setTop(topLeft.getLatitudeE6());
				boundingBox.setRight(bottomRight.getLongitudeE6());
				boundingBox.setBottom(bottomRight.getLatitudeE6());
			}
			draw = boundingBox.contains(item.getBounds());
			}
		}
		
		if ( draw == true )
			super.onDrawItem(canvas, item, drawPosition, scale);
	}

	/**
	 * The tag -1 is ignored and only the first matching marker is changed. When a marker matches,
	 * flagInfo must be non-null or reading its flagType throws.
	 */
	public void updateFlagInfo(long flagId, org.osmdroid.views.overlay.FlagRecord flagInfo) {
		if(flagId !=-1){
			TaggedMarker flagMarker = null;
			for (MapItem overlayItem : this.mItemList) {
				TaggedMarker candidate = (TaggedMarker) overlayItem;
				if(candidate.getTag() == flagId){
					flagMarker = candidate;
					break;
				}
			}
			if(flagMarker != null){					
				Drawable flagIcon = getFlagIcon(flagInfo.flagType); 
				flagMarker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
				flagMarker.setInfoWindow(flagInfo);
				// Writes the id into the caller's record, so a later tap on this marker opens the
				// editor for this flag.
				flagInfo.featureId=flagId;				
				flagMarker.setMarker(flagIcon);		
				this.refresh(true);
			}
		}
	}
	public interface FlagInfoCallback{
		public void onFlagBalloonTapped(Object flagId,int offsetX,int offsetY);
	}
	
	public void setInfoCallback(FlagInfoCallback infoCallback) {
		this.infoCallback = infoCallback;
	}
	
	 /**
	  * The tag must be a Long, or the cast throws; the screen offsets are not used.
	  */
	 private class FlagInfoLoader implements FlagInfoCallback{

		@Override
		public void onFlagBalloonTapped(Object tag,int offsetX,int offsetY) {
			if(tag != null){				
			    fetchFlagInfo(((Long)tag).longValue());
			}
		}
	 } 
	 private void fetchFlagInfo (final long flagId) {
	    BackgroundTaskRunner.getInstance().runReplacing(
	        "Flag  info fetcher", new BackgroundTaskRunner.TaskCallback() {

	          @Override
	          public int onExecute() {
	            // A null record from the database opens nothing, because openFlagInfo skips null.
	            org.osmdroid.views.overlay.FlagRecord flagInfo= AgDatabase.getInstance(activity.getApplicationContext()).getFlagInfo(flagId, 4);
	            openFlagInfo(flagInfo, null);
	            return 0;
	          }

	          @Override
	          public void onPrepare() {

	      }
	    }, true);
	   }

	/**
	 * The activity must be a FarmMapActivity or the cast throws. flaGIds is null for a single flag
	 * and holds the group's ids for a grouped marker.
	 */
	private void openFlagInfo(org.osmdroid.views.overlay.FlagRecord flagInfo, long [] flaGIds) {
		if(flagInfo != null) {
		     ((FarmMapActivity) activity).openFeatureEditor(flagInfo.featureId, flagInfo.latitude, flagInfo.longitude, true, flagInfo.photoPath, flagInfo.featureType, flagInfo.flagType,flagInfo.fromHistory, flaGIds);
		}
		
	}
	
	/**
	 * Builds a two-layer icon: the pin glyph in the category colour anchored bottom-centre, then
	 * the category glyph in black centred over it. Dimension values are truncated to int pixels.
	 */
	private Drawable createFlagIcon(int flagIconResourceId, int ballonResourceId,int colorId) {
		//load resources
		
		int width = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_width);
		int height = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_height);
		int flagSize = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_text);
		int ballonTextSize = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_inner_text);

		Typeface iconsFont = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, activity);
		// anchors: 0 = bottom center, 2 = center
		return createLabeledIcon(new String[]{activity.getString(flagIconResourceId),
				activity.getString(ballonResourceId)}, activity, width, height, new int[] {flagSize, ballonTextSize}, new int[]{
						activity.getResources().getColor(colorId),
						Color.BLACK}, iconsFont,new int[] {0, 2});
	}
	
	/**
	 * Builds a single pin glyph filled with the gradient from createGradientIcon, used as the
	 * inherited markerIcon.
	 */
	private Drawable createDefaultIcon() {
		//load resources
		Drawable bckgroundDrawable = null;
		int width = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_width);
		int height = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_height);
		int flagSize = (int) activity.getResources().getDimension(com.welvavex.agcore.R.dimen.flag_ballon_text);
		Typeface iconsFont = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, activity);
		bckgroundDrawable = createGradientIcon(new String[]{activity.getString(com.welvavex.agcore.R.string.f_marker_icon) }, activity, width, height, new int[] {flagSize }, new int[]{activity.getResources().getColor( R.color.welvavex_blue)}, iconsFont,new int[] {0});
		return bckgroundDrawable;
	}
	
	private void loadFlagIcons(Activity activity) {
		insectsIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_insects,R.color.insects_pink);
		weedsIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_weeds,R.color.weeds_green);
		othersIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_others,R.color.others_blue);
		diseasesIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_diseases,R.color.diseases_purple);
		cropIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_crop,R.color.crop_condition_yellow);
		ndviFpIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_NDVI_fp,R.color.ndvi_fp_yellow);
		ndviRefIcon = createFlagIcon(com.welvavex.agcore.R.string.f_marker_icon, com.welvavex.agcore.R.string.f_NDVI_ref,R.color.ndvi_ref_green);	
		markerIcon = createDefaultIcon();
	}
	
	 /**
	  * Any flag type without a case returns null.
	  */
	 public Drawable getFlagIcon(int flagType) {
		    Drawable iconDrawable = null;
		    switch (flagType) {
		      case 4: // crop condition
		        iconDrawable = cropIcon;
		        break;
		      case 3: // disease
		        iconDrawable = diseasesIcon;
		        break;
		      case 1: // insect
		        iconDrawable = insectsIcon;
		        break;
		      case 2: // weed
		        iconDrawable = weedsIcon;
		        break;
		      case 6: // NDVI FP
		        iconDrawable = ndviFpIcon;
		        break;
		      case 7: // NDVI reference
		        iconDrawable = ndviRefIcon;
		        break;
		      case 5: // other
		        iconDrawable = othersIcon;
		        break; 
		    
		    }
		    return iconDrawable;
		  }
	
	/**
	 * Null entries are skipped. Release, clear and repopulate all run under the lock, so no other
	 * locked code sees a half-cleared list.
	 */
	@Override
	  public void clearItems() {
	    // Each marker is released before the list is cleared, and the whole step runs under the
	    // lock from getLock().
	    synchronized (getLock()) {
	      if (this.mItemList != null) {
	        for (MapItem item : mItemList) {
	        	TaggedMarker marker = (TaggedMarker) item;
	        	if(marker != null) {
	        		marker.release();
	        	}
	        }
	        this.mItemList.clear();
	        populate();
			  if(mapView != null) {
	        mapView.postInvalidate();
			  }
	      }
	    }
	  }
	
	/**
	 * Clears the move state of the flag with the given tag.
	 * @param tag 
	 * @param moveFlag
	 * @return always false
	 */
	public boolean clearFlagMove(long tag, boolean moveFlag) {
		// Sets the moving state to moveFlag on the first marker with the tag. As in removeFlag, a
		// tag that is not found still repopulates a non-empty list.
		if(tag !=-1){
			int i = -1;
			for (MapItem marker : this.mItemList) {
				i++;
				TaggedMarker taggedMarker = (TaggedMarker) marker;
				if(taggedMarker.getTag() == tag) {					
					marker.setMoving(moveFlag);
	  			Log.i(TAG, "flagMoveRemove- Flag "+tag+ "move removed");
					break;
				}
			}
			if ( -1 != i ) {
			  populate();
        if(mapView != null) {
  				mapView.postInvalidate();  
        }
			}
		}
		return false;
	}

	/**
	 * Returns true only when a marker with the tag was found and moved back to oldGeoPoint.
	 */
	public boolean restoreFlagPosition(long tag, boolean moveFlag, GeoPoint oldGeoPoint) {
		boolean status = false;
		
		if(tag !=-1) {
			int i = -1;
			for (MapItem marker : this.mItemList) {
				i++;
				TaggedMarker taggedMarker = (TaggedMarker) marker;
				if(taggedMarker.getTag() == tag){					
					marker.setMoving(moveFlag);
					taggedMarker.setPoint(oldGeoPoint);
					status = true;
	  			Log.i(TAG, "flagMoveToOldPosition- Flag "+tag+ "moved to old position");
					break;
				}
			}
			if ( -1 != i ) {
			  populate();
        if(mapView != null) {
  				mapView.postInvalidate();  
        }
			}
		}
		
		return status;
	}
	
	/**
	 * List.set needs slot to be below the overlay list's size, or it throws
	 * IndexOutOfBoundsException. Hiding nulls the slot whichever overlay occupies it.
	 */
	public void setFlagSlot(boolean show, int slot) {
	    if(show){
	      // Places this overlay at the slot only if it is not already in the list anywhere. Clearing
	      // sets the slot to null rather than removing it.
	      if(!mapView.getOverlays().contains(this)){
	        mapView.getOverlays().set(slot, this);
	      }
	    }
	    else{
            mapView.getOverlays().set(slot, null);
	    }
	}

	/**
 	* create a text icon with drop shadow
 	*/

protected Drawable createLabeledIcon(String[] text, Activity context, int width, int height, int[] textSize, int[] textColor, Typeface typeface,int[] anchor) {
	  // The bitmap keeps the size passed in. width and height may then grow to fit the first
	  // text's bounds, and the grown values are used for label positions and drawable bounds.
	  Bitmap bitmap = null;
	  Bitmap bitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	  bitmap = bitmap1;
	  Canvas canvas = new Canvas(bitmap);
	  Rect rect = new Rect();
	  Paint paint = new Paint();
	  if (text.length > 0) {
			String first = text[0];
			paint.setTypeface(typeface);
			paint.setColor(textColor[0]);
			paint.setTextSize(textSize[0]);
			paint.setAntiAlias(true);
			// rect keeps the first text's bounds, which drawShadow uses to place the shadow under
			// that glyph.
			paint.getTextBounds(first, 0, first.length(), rect);
			if (width < rect.width())
				width = rect.width();
				if (height < rect.height())
					height = rect.height();
			}

		// The shadow is drawn first so every label paints over it.
		drawShadow(context, width, height, rect, canvas, paint);
	  // context must be a WelvavexBaseActivity or the cast throws.
	  WelvavexBaseActivity welvavexBaseActivity = ((WelvavexBaseActivity) context);
		for (int i=0;i<text.length; i++) {
			paint.setTypeface(typeface);
			paint.setColor(textColor[i]);
			paint.setTextSize(textSize[i]);
			paint.setAntiAlias(true);
		    // The first text is the background layer; every later one is drawn as a foreground
		    // icon, which shifts it in the centre anchor.
		    canvas = drawLabel(text[i], context, width,height, textSize[i],textColor[i], canvas,typeface,anchor[i], paint, i==0? false : true);
		}
	  canvas.save();
	  BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
	      bitmap);
	  drawable.setBounds(0, 0, width, height);
	  return drawable;
  }

  /**
   * Computes the text's left edge and baseline inside a w by h area from the anchor; any other
   * anchor value keeps both at 0.
   */
  public Canvas drawLabel(String text, Context context, int w, int h, int textSize, int textColor, Canvas canvas, Typeface typeface,int anchor, Paint paint, boolean isForegroundIcon) {
    Rect rect = new Rect();

    paint.getTextBounds(text, 0,
        text.length(), rect);


    int left = 0, top = 0;
    switch (anchor) {
     
    case 2: // center
      left = (w - rect.width()) / 2;
      // Example: w 60, h 80 and bounds 20 wide, 30 high with bottom 2 give left 20 and baseline
      // (80+30)/2-2 = 53; a foreground icon moves it down by a fifth, to 53+10 = 63.
      top = (h + rect.height()) / 2 - rect.bottom;
      if (isForegroundIcon) {
        top = top + (int) (top * 0.2);
      }
      break;


    case 1: // bottom left
      left = 0;
      top = rect.height();
      break;


    case 0: // bottom center
      left = (w - rect.width()) / 2;
      // Subtracting rect.bottom puts the lowest pixel of the glyph on the bottom edge; with h 80
      // and bottom 2 the baseline is 78.
      top = h - rect.bottom;
      break;
      
      case 3: // bottom right
      left = w - rect.width();
      top = rect.height();
      break;


    }


    canvas.drawText(text, left, top, paint);

    return canvas;
  }
  
  /**
   * draw shadow below the icon
   */

  private void drawShadow(Context context,int width, int height, Rect rect, Canvas canvas, Paint paint) {
    // The shadow bitmap is decoded from resources on every call.
    Bitmap shadowBitmap = BitmapFactory.decodeResource(context.getResources(),
    		com.welvavex.agcore.R.drawable.marker_shadow);	  
	
	int left = (width - rect.width()) / 2;
    int top = height - rect.bottom - 0;
	// Example: width 60 and text 20 wide give left 20 and x 20+10-3 = 27. The shadow's vertical
	// middle sits 2 pixels above the text's lowest point.
	canvas.drawBitmap(shadowBitmap, left + (rect.width()/2 - 3 ), top
			- shadowBitmap.getHeight() / 2 - 2, paint);
  }

  /**
   * The width and height passed in are replaced by the bounds of the last text, so the bitmap is
   * exactly that text's size; with an empty array the passed values are kept. Zero-sized bounds
   * make Bitmap.createBitmap throw IllegalArgumentException.
   */
  protected Drawable createGradientIcon(String[] text, Activity context, int width, int height, int[] textSize, int[] textColor, Typeface typeface,int[] anchor){
    int index = 0;
    Rect rect = new Rect();
    Paint paint = new Paint();
    for (String t : text) {
    	paint.setTypeface(typeface);
        paint.setColor(textColor[index]);
        paint.setTextSize(textSize[index]);
        paint.setAntiAlias(true);
        paint.getTextBounds(t, 0, t.length(), rect);


        // Example: a glyph whose bounds are 24 by 30 gives a 24 by 30 bitmap.
        width = rect.width();
        height = rect.height();
        index++;
	}
    Bitmap bitmap = null;


    Bitmap bitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap = bitmap1;
    Canvas canvas = new Canvas(bitmap);
    drawShadow(context, width, height, rect, canvas,paint);
	
    WelvavexBaseActivity welvavexBaseActivity = ((WelvavexBaseActivity) context);
    // A vertical gradient whose span is rect.width() pixels and repeats beyond it; it is set as
    // the shader for every text drawn below.
    LinearGradient linear = new LinearGradient(0, 0, 0, rect.width(),
        new int[] {
          -417254, -15957759, -8162328, -665276},
        null, Shader.TileMode.REPEAT);
	    
     for (int i=0;i<text.length;i++) {
    	paint.setTypeface(typeface);
        paint.setColor(textColor[i]);
        paint.setTextSize(textSize[i]);
        paint.setAntiAlias(true);
		paint.setShader(linear);
        // Drawing is delegated to the activity, so context must be a WelvavexBaseActivity or the
        // cast above throws.
        canvas = welvavexBaseActivity.drawText(text[i], context, height, width, textSize[i],textColor[i], canvas,typeface, anchor[i], paint, i==0? false : true);
    }
    canvas.save();
    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    drawable.setBounds(0, 0, width, height);
    return drawable;
  }

}
