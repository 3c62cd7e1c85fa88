/*
 * Keeps boundary polygons as AreaPolygon items keyed by a uid string and draws each one on an
 * osmdroid map as a projected path, either whole or as separately styled segments. Items are
 * created or updated by setBoundary (a full point list), by setPoint (one point at a time,
 * starting a new segment when the line color changes) or by DataListener, which clears the overlay
 * on every BoundaryManager result and re-adds the boundaries whose ids were not seen yet. compute
 * asks BoundaryManager for the boundaries of the visible area; onResume and pause register and
 * unregister the listener for those results. A tap that reaches handleLongPress passes the uid as
 * a Long to FetchOnTapCallback, which loads the matching flag record through BackgroundTaskRunner
 * and opens the activity's feature editor. Changes to mItemList are made while holding getLock(),
 * and draw shares currentPath and tempPoint with onDrawItem and drawBoundaryItem.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.boundary.Boundary;
import com.welvavex.agmantra.boundary.BoundaryManager;
import com.welvavex.agmantra.boundary.BoundaryUpdateListener;
import com.welvavex.agmantra.db.AgDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

/**
 * <p>
 * Overlay which draws boundaries which can be
 * tapped.
 * </p>
 */
public class BoundaryOverlay extends AlignedMarkerOverlay<MapItem>{

    /**
     * Path for one item or one segment. draw builds it before calling onDrawItem or
     * drawBoundaryItem, which only append to it and paint it, so those helpers need draw to have
     * set it first.
     */
    private Path currentPath = null;
    private static final String TAG3=BoundaryOverlay.class.getSimpleName();
    
    private static final int NO_INDEX = 0;

    private static final int MAX_ITEMS = 1000;
    /**
     * Scratch point that handleLongPress fills with the projected tap point.
     */
    private Point screenPoint=new Point();
    /**
     * Scratch point overwritten by every projection in draw and in the closing step of the drawing
     * helpers, so its value never carries over between calls.
     */
    private Point tempPoint;
    protected MapView mapView;
    private Context context=null;
    public static final int MENU_ACTION_ONE = 13, MENU_ACTION_TWO=14;
    /**
     * Stored on each AreaPolygon that setPoint or setBoundary creates. It stays -1 until the
     * constructor or setBoundaryId sets it.
     */
    private long boundaryId=-1;
    public static final int MODE_TAP = 2;
    private transient FarmMapActivity activity=null;
    /**
     * The same instance is registered in onResume and unregistered in pause, so the unregister
     * call gets the object that was registered.
     */
    private transient DataListener dataListener=null;
    /**
     * Passed to scheduleFetch by compute, so a change only affects fetches scheduled afterwards.
     */
    private transient String selectedGroup=null;
    /**
     * Feature ids already added by addBoundaries. removeAllItems clears it, so after each fetch
     * result the same ids can be added again.
     */
    private transient HashSet<String> seenIds=null;
    /**
     * Listener for taps on boundary items.
     */
    public interface OnItemTapListener {
        
        /**
         * @param item The data associated with the tapped item
         * @param x The x-coordinate of the tapped item on the screen
         * @param y The y-coordinate of the tapped item on the screen
         * @param overlayItem The tapped item
         */
        public void onItemTapped(Object item, int x, int y, org.osmdroid.views.overlay.OverlayItem overlayItem);
    }
    
    // internal listener to handle taps
    private OnItemTapListener listener;

    /**
     * @param items Initial items of the overlay.
     * @param defaultMarker Drawn when added items have no marker image.
     * @param gestureListener Listener for gestures on items.
     * @param resourceProxy Used to load resources.
     * @param isZoomable Can markers be scaled?
     */
    public BoundaryOverlay(List<MapItem> items, Drawable defaultMarker, MapItemOverlay.ItemGestureListener<MapItem> gestureListener,
    		org.osmdroid.ResourceProxy resourceProxy, boolean isZoomable) {
        super(items, defaultMarker, gestureListener, resourceProxy, isZoomable);
        tempPoint=new Point();
        // The gestureListener field ends up as a GestureListener, whatever listener was handed to
        // super; its onItemTap is what starts the tap-to-editor flow.
        this.gestureListener=new GestureListener();
    }
    
    /**
     * Path style for boundaries drawn whole, and the fallback paint source whenever an item's
     * style or paint is null.
     */
    protected org.osmdroid.views.overlay.PathStyle defaultStyle=null;
	/**
	 * Last style applied by setPoint or by setBoundary for a new item. setPoint compares its
	 * lineColor with the incoming style to decide whether a new segment starts.
	 */
	protected org.osmdroid.views.overlay.PathStyle selectedStyle=null;
	
    public BoundaryOverlay(Context context, Vector<GeoPoint> points, 
    		String label,  org.osmdroid.views.overlay.PathStyle style,long boundaryId,
    		FarmMapActivity activity,boolean isZoomable,String selectedGroupName, MapView mapView) {
    	
    	// Initialize parents items to empty.
        this(new ArrayList<MapItem>(), context.getResources().getDrawable(R.drawable.log), null, new org.osmdroid.DefaultResourceProxyImpl(context), isZoomable);
       
        // A caller-supplied style is used as is. Otherwise a default with a round-joined line
        // width of 3 and a FILL paint style is built here.
        if(style!=null)
       	{
       		defaultStyle=style;
       	}
       	else
       	{
       		// create a default style
       		defaultStyle=new org.osmdroid.views.overlay.PathStyle();
       		defaultStyle.dither=true;
       		defaultStyle.lineColor=0xffffe63f;
       		defaultStyle.paintColor=0x1037bd18;
       		defaultStyle.antiAlias=true;
       		defaultStyle.paintStyle=Paint.Style.FILL;
       		defaultStyle.strokeJoin=Paint.Join.ROUND;
       		defaultStyle.strokeCap=Paint.Cap.ROUND;
       		defaultStyle.strokeWidth=3;
       	}
       	
        this.activity=activity;
        this.mapView=mapView;
        this.context=context;
        // These fields must be set before the setBoundary call below, because setBoundary reads
        // defaultStyle and boundaryId when it creates the first AreaPolygon.
        this.boundaryId=boundaryId;
        seenIds=new HashSet<String>();
        dataListener=new DataListener();
        selectedGroup=selectedGroupName;
       
        // Taps on items end in FetchOnTapCallback, which loads the tapped boundary's record.
        setTapListener(new FetchOnTapCallback());
        // checked is true, so the first boundary is visible, has no segments and is drawn whole
        // with defaultStyle.
        setBoundary(label, points, true,defaultStyle);
    }

    public GeoPoint setPoint(String label,GeoPoint point,boolean checked,org.osmdroid.views.overlay.PathStyle newStyle)
    {
    	 // A null point changes nothing and returns null.
    	 if(point==null)
    	 {
    		 return null;
    	 }
    	 AreaPolygon result=null;
    	 // Finds the item whose uid equals label. A null label matches an item with a null uid.
    	 synchronized (getLock()) {
    			for(org.osmdroid.views.overlay.OverlayItem a:this.mItemList)
    			{
    				AreaPolygon marker=(AreaPolygon)a;
    				String title= marker.getUid();
    				if(title!=null &&title.equals(label))
    				{
    					result=marker;
    					break;
    				}
    				else if(title==null&&label==null)
    				{
    					result=marker;
    					break;
    				}
    			}
    		
    			if(result!=null)
    			{
    				// A new segment starts at the current point count. Example: an item with 5
    				// points gets a segment with start 5, the point is added, and the end below
    				// becomes 6.
    				if(selectedStyle.lineColor!=newStyle.lineColor)
    				{
    					// change the marker style accordingly
    					org.osmdroid.views.overlay.PathSegment seg= new org.osmdroid.views.overlay.PathSegment();
    					seg.setStart(result.getPoints().size());
    					seg.setStyle(newStyle);
    					result.addSegment(seg);
    				}
    				
    				result.addPoint(point);
    				
    				// The count is read after result.addPoint(point), so the end of the latest segment
    				// includes whatever that call added.
    				org.osmdroid.views.overlay.PathSegment seg= result.getLastSegment();
    				
    				if(seg!=null)
    				{
    					seg.setEnd(result.getPoints().size());
    				}
    				
    			}
    			else
    			{
    				// With no matching item, a one-point AreaPolygon is created with a single
    				// segment covering index 0 up to 1 in newStyle.
    				Vector<GeoPoint> points= new Vector<GeoPoint>();
    				points.add(point);
    				result= new AreaPolygon(label,"",null,points,defaultStyle,true,boundaryId); 
    				result.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace)null);
    		    	mItemList.add(result);
    		    	
    		    	org.osmdroid.views.overlay.PathSegment seg= new org.osmdroid.views.overlay.PathSegment();
    		    	seg.setStart(0);
    		    	seg.setEnd(1);
    		    	seg.setStyle(newStyle);
    				result.addSegment(seg);
    			}	
    			
    			// Updated for every call, so the next call compares its line color with this one.
    			selectedStyle=newStyle;
    			
    			result.setSelectedPathStyle(newStyle);
    			result.setItemVisible(checked);
    			
    			// A checked item loses its segments, so draw paints it as one path with
    			// defaultStyle instead of per-segment colors.
    			if(checked)
    			{
    				if(result.segments!=null)result.segments.clear();	
    				result.setPathStyle(defaultStyle);
    			}
    			
    			populate();
    		}
    	 
    	 if(mapView!=null)
    	 {
    		 mapView.postInvalidate();
    	 }
    	 
    	// The last point is returned only for a checked item; otherwise the result is null.
    	return checked&&result!=null?result.getLastPoint():null;
    }
    
    public void updateBoundaryInfo(String label, org.osmdroid.views.overlay.FlagRecord info)
    {
    	if(label==null)return; // necessary info should be present
    	
       	// marker is reset to null after each non-matching item, so it is null after the loop when
       	// nothing matched.
       	synchronized (getLock()) {
			AreaPolygon marker=null;
			for(org.osmdroid.views.overlay.OverlayItem a:this.mItemList)
			{
			    marker=(AreaPolygon)a; // cache reference
				String title= marker.getUid();
				if(title!=null &&title.equals(label))
				{
					break;
				}
				else if(title==null&&label==null)
				{
				    // label may be null
					break;
				}
				else
				{
				    marker=null;
				}
				
			}
			
			// An unknown label leaves the list as it is and skips the redraw.
			if(marker==null)
			{
				return;
			}
			populate();
		}
       	
       	if(mapView!=null)
   	 	{
   	 		mapView.postInvalidate();
   	 	}
    }
    
    public void removeItem(String label)
    {
        synchronized (getLock()) {
            // index tracks the position of the current item so that remove(index) removes that
            // item.
            int index=-1;
			for(org.osmdroid.views.overlay.OverlayItem a:this.mItemList)
			{
			    index++;
				AreaPolygon marker=(AreaPolygon)a;
				String title= marker.getUid();
				if(title!=null &&title.equals(label))
				{
					// The loop breaks right after removing. Continuing the for-each over mItemList after
					// a removal would make its iterator throw ConcurrentModificationException.
					this.mItemList.remove(index);
					break;
				}
				else if(title==null&&label==null)
				{
					this.mItemList.remove(index);
					break;
				}
				
			}
			// index stays -1 only when the list is empty. A non-empty list with no match still
			// reaches populate().
			if(index==-1)return;
		    populate();
		}
        if(mapView!=null)
        {
            mapView.postInvalidate();
        }
    }
    
    // hides or shows the item with the label 
    public boolean setItemVisible(String label,boolean visible)
    {
    	// A false flag returns false straight away and leaves every item unchanged.
    	if(visible==false)
    	{
    		return false;
    	}
    	synchronized (getLock()) {
			AreaPolygon marker=null;
			for(org.osmdroid.views.overlay.OverlayItem a:this.mItemList)
			{
				marker=(AreaPolygon)a;
				String title= marker.getUid();
				if(title!=null &&title.equals(label))
				{
					break;
				}
				else if(title==null&&label==null)
				{
					break;
				}
				else
				{
					marker=null;
				}
				
			}
			if(marker==null)
			{
				return false;
			}
			marker.setItemVisible(visible);
			// A shown item is reset to defaultStyle as its path style.
			marker.setPathStyle(defaultStyle);
			populate();
		}
       	
       	if(mapView!=null)
   	 	{
   	 		mapView.postInvalidate();
   	 	}
       	
       	// Returns true only when an item with that label was found.
       	return true;
    }

    public void setBoundary(final String label, final Vector<GeoPoint> points, 
    		final boolean checked,org.osmdroid.views.overlay.PathStyle style) 
    { 
        // Null or empty point lists are ignored, so no item ever gets an empty path from this
        // method.
        if (points == null || points.size()==0) 
        	return; 

        AreaPolygon marker=null;
        synchronized (getLock()) {
			for(org.osmdroid.views.overlay.OverlayItem a:this.mItemList)
			{
				marker=(AreaPolygon)a;
				String title= marker.getUid();
				if(title!=null &&title.equals(label))
				{
					break;
				}
				else if(title==null&&label==null)
				{
					break;
				}
				else
				{
				    marker=null;
				}
				
			}
			
			// An existing item only gets its points replaced. Its segments stay, and selectedStyle
			// is not updated on this path.
			if(marker!=null)
			{
				marker.setPoints(points);
			}
			else
			{
		        marker= new AreaPolygon(label,null,null,points,
		        		defaultStyle,true,boundaryId);
		        marker.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace)null);
		        this.mItemList.add(marker);
		        // Only the creation path records style as selectedStyle.
		        selectedStyle=style;
		        // An unchecked new item gets one segment covering all points. Example: 4 points
		        // give start 0 and end 4, drawn in style.
		        if(!checked)
		        {
		        	org.osmdroid.views.overlay.PathSegment seg= new org.osmdroid.views.overlay.PathSegment();
			    	seg.setStart(0);
			    	seg.setEnd(points.size());
			    	seg.setStyle(style);
					marker.addSegment(seg);
		        }
			}
			
			// The selected style is stored on found and new items alike, and visibility follows
			// checked.
			marker.setSelectedPathStyle(style);
			marker.setItemVisible(checked);
			if(checked)
			{
				marker.setPathStyle(defaultStyle);
			}
			populate();
		}
       	
       	if(mapView!=null)
   	 	{
   	 		mapView.postInvalidate();
   	 	}
    } 
    
    /*
     * Checks if the Boundary item is present already in the list of items.
     * @param uniqueId
     * @return true if the item was already seen
     */
    private boolean checkDuplicate(String uniqueId){
    	boolean duplicate=false;
    	// With seenIds null, every id counts as new and none is recorded.
    	if(seenIds != null){
    		if(seenIds.contains(uniqueId)){
    			Log.i(TAG3, uniqueId+" item already present in itemList");
    			duplicate=true;
    		}else{
    			seenIds.add(uniqueId);
    		}
    	}
    	return duplicate;
    }

    /**
     * Draws the lines connecting the points of the boundaries.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing.
        if (!shadow) {
        	org.osmdroid.views.Projection pj = mapView.getProjection();
            synchronized (getLock()) {
                // Iterates from the last index down to 0.
                int size = this.mItemList.size();
                // multiple items at same pos: first will be on top.
                int i = size - 1;
                while (i >= 0) {

                	MapItem item = getItem(i);
                	// overlay only boundaries which have points
                    Vector<GeoPoint> lines=item.points;
                    // Items without points are skipped, so lines.get(0) and firstElement() are
                    // only reached when at least one point exists.
                    if(lines!=null && lines.size() != 0)
                    {
                    	ArrayList<org.osmdroid.views.overlay.PathSegment> segs=item.segments;
                        // draw the segments
                        if(segs!=null && segs.size() > 0)
                        	{
                        		for (int k = 0; k < segs.size(); k++) {
                                	org.osmdroid.views.overlay.PathSegment seg=segs.get(k);
                                	// Each segment gets a fresh Path so that it is drawn with its
                                	// own seg.getStyle() style and not merged into the previous segment.
                                	currentPath=new Path();
                                    // project first point
                                    pj.toPixels((org.osmdroid.api.IGeoPoint)lines.get(seg.getStart()), tempPoint);
                                    currentPath.moveTo(tempPoint.x, tempPoint.y);
                                    // start is inclusive and max exclusive. A segment with start 2
                                    // and end 5 moves to point 2, then draws lines to points 2, 3
                                    // and 4.
                                    int max = seg.getEnd();
                                    int start=seg.getStart();
                                    
                                    // for NDVI , the color is one of segments colors or blue color for connectors
                                    if(seg.getStyle().lineColor==NdviColorPalette.getInstance(null).getBlue().lineColor && segs.size()>1)
                                    {
                                    	// For a middle connector segment with getStart()=4 and getEnd()=8, the
                                    	// loop below visits indices 3 through 8, one point beyond
                                    	// each end. The path still starts with moveTo at index 4.
                                    	if(k>0 && k<segs.size()-1 ) // middle segments connect on both ends
                                    	{
                                    		start--;
                                    		max++;
                                    	}
                                    	else if(k==segs.size()-1)
                                    	{   // last segment connects only at its start
                                    		start--;
                                    	}
                                    	else if(k==0)
                                    	{   // first segment connects only at its end
                                    		max++;
                                    	}
                                    }
                                    // Closed items join back to their first point only on the last
                                    // segment, so earlier segments are left open.
                                    boolean lastSegment=(k==segs.size()-1);
                                    for(int m=start;m<max;m++)
                                    {
                                    	pj.toPixels((org.osmdroid.api.IGeoPoint)lines.get(m), tempPoint);
                                        currentPath.lineTo(tempPoint.x, tempPoint.y);
                                    }
                                    // Each segment is painted with its own style. drawBoundaryItem
                                    // falls back to defaultStyle when that style is null.
                                    drawBoundaryItem(canvas, item, seg.getStyle(), lastSegment);
                                
                                    // Dropped so the next segment starts a fresh Path.
                                    currentPath=null;
                                 } 
                        	}
                        else if(lines.size() > 0)
                        {
                        	// Without segments the item is drawn as one path through all points in
                        	// order.
                        	currentPath=new Path();
                        	
                        	// project first point
                        	pj.toPixels((org.osmdroid.api.IGeoPoint)lines.get(0), tempPoint);
                            currentPath.moveTo(tempPoint.x, tempPoint.y);
                            
                            for(int j = 1; j < lines.size(); ++j){
                            	pj.toPixels((org.osmdroid.api.IGeoPoint)lines.get(j), tempPoint);
                                currentPath.lineTo(tempPoint.x, tempPoint.y);
                            }
                        
                        	// onDrawItem uses only currentPath and the item, so the screen
                        	// coordinates and rotation are passed as null and 0.
                        	onDrawItem(canvas, item, null, 0);
                        	// Cleared after painting so the next item starts from an empty path.
                        	currentPath.reset();
                        }
                    }
                    --i;
                }
            }
        }
    }
    
    // we don't need the anchor point as we are not drawing a bitmap
    // the currentPath has the boundary path
    @Override
    protected void onDrawItem(Canvas canvas, MapItem item, android.graphics.Point curScreenCoords, float aRotationDegrees) {
    		// The item's own style decides the paints, falling back to defaultStyle when the style
    		// or its paint is null.
    		org.osmdroid.views.overlay.PathStyle style=((AreaPolygon) item).getStyle();
    		  
            // draw the path
            if(((AreaPolygon) item).closed ) // closed option is set
             {
               // close the path by adding connector
              
               org.osmdroid.views.Projection pj = mapView.getProjection();
               
               Paint paint=style!=null?style.getPaint(false):null;
               if(paint==null)
               {
            	  paint=this.defaultStyle.getPaint(false);
               }
               
               // A closed item gets a line back to its first point, so the painted path forms a
               // loop.
               pj.toPixels((org.osmdroid.api.IGeoPoint)((AreaPolygon)item).getPoints().firstElement(), tempPoint);
               
               currentPath.lineTo(tempPoint.x, tempPoint.y);
              
               canvas.drawPath(currentPath, paint);
              
               // The getPaint(true) paint is drawn over the same path in the closed case. When
               // style is null it comes from defaultStyle.
               Paint paint2=style!=null?style.getPaint(true):paint;
	            
	            if(style==null)
	            {
	            	paint2=this.defaultStyle.getPaint(true);
	            }
	            
	            canvas.drawPath(currentPath, paint2);
            }
            else
            {
            	// Open items are painted once, with the getPaint(false) paint.
            	Paint paint=style!=null?style.getPaint(false):null;
            	if(paint==null)
	            {
            		paint=this.defaultStyle.getPaint(false);
	            }
            	canvas.drawPath(currentPath, paint);
            	
            }
           
    }
    
    /**
     * Draws one segment held in currentPath. lastSegment decides whether a closed item is joined
     * back to its first point.
     */
    protected void drawBoundaryItem(Canvas canvas, org.osmdroid.views.overlay.OverlayItem item, 
    		org.osmdroid.views.overlay.PathStyle style,boolean lastSegment) {
	
    	// draw the path
       if(((AreaPolygon) item).closed ) // closed option is set
       {
          // close the path by adding connector
          org.osmdroid.views.Projection  pj = mapView.getProjection();
          
          Paint paint=null;
          
          // Only the last segment adds the closing line and the getPaint(false) pass. Every
          // segment of a closed item gets the getPaint(true) pass below.
          if(lastSegment)
          {
	          paint=style!=null?style.getPaint(false):null;
	          if(paint==null)
	          {
	        	  paint=this.defaultStyle.getPaint(false);
	          }
	          pj.toPixels((org.osmdroid.api.IGeoPoint)((AreaPolygon)item).getPoints().firstElement(), tempPoint);
	          currentPath.lineTo(tempPoint.x, tempPoint.y);
	          canvas.drawPath(currentPath, paint);
          }
          
          // With style null this starts from paint, which is still null for segments other than
          // the last, so the next check always replaces it with defaultStyle's paint.
          Paint paint2=style!=null?style.getPaint(true):paint;
          
          if(style==null)
          {
        	  paint2=this.defaultStyle.getPaint(true);
          }
          
          canvas.drawPath(currentPath, paint2);
          
          
        }
       else
           {
        	   	// Open items draw each segment once with the getPaint(false) paint or its default.
        	   	Paint paint=style!=null?style.getPaint(false):null;
        	   	if(paint==null)
	            {
        	   		paint=this.defaultStyle.getPaint(false);
	            }
        	   	canvas.drawPath(currentPath, paint);
      	
            }
       }

    
    /** Sets callback to issue when an item is tapped. */
    public void setTapListener(OnItemTapListener listener) {
        // Replaces any previous listener. handleLongPress returns false while this is null.
        this.listener = listener;
    }
    
    // Fetches the information about the boundary
    private void fetchBoundary(final long boundaryId )
    {
        // The query runs inside a BackgroundTaskRunner task registered under a fixed name.
        BackgroundTaskRunner.getInstance().runReplacing("Boundary  info fetcher", 
                new BackgroundTaskRunner.TaskCallback() {

            org.osmdroid.views.overlay.FlagRecord bnd;
            @Override
            public void onPrepare(){
                
            }

            @Override
            public int onExecute() {
                // boundaryId here is the parameter (the tapped item's uid), not the field of the
                // same name.
                bnd = 
                    AgDatabase.getInstance(activity.getApplicationContext()).getFlagInfo(boundaryId, 1);
                // Called from onExecute, right after the query returns.
                showBoundaryInfo(bnd);
                return 0;
            }
               
           }, true);
    }
    
    // Shows the details of the selected polygon
    private void showBoundaryInfo( org.osmdroid.views.overlay.FlagRecord bnd)
    {
        // A null record opens nothing.
        if(bnd!=null)
        {
        	activity.openFeatureEditor(bnd.featureId, 
              bnd.latitude, bnd.longitude, true, 
              bnd.photoPath,
              bnd.featureType,bnd.flagType,
              bnd.fromHistory,
              null);
        }
    }
    
    // Removes all items from the overlay
	public void removeAllItems() {
		// seenIds is cleared along with the items, so later addBoundaries calls treat every id as
		// new.
		synchronized (getLock()) {
			if(seenIds!=null)
			{
				seenIds.clear();
			}
			
	  		 if(mItemList!=null)
	  		 {
	  			 for(MapItem item: this.mItemList)
	  			 {
	  				 AreaPolygon obj=(AreaPolygon)item;
	  				 if(obj!=null)
	  				 {
	  					// Each item's own data is cleared before the list itself is emptied.
	  					obj.clear();
	  				 }
	  			 }
	  			 this.mItemList.clear();
	  			 populate();
	  			 // The redraw is requested only when mItemList is non-null.
	  			 if(mapView!=null)
	  			 {
	  				 mapView.postInvalidate();
	  			 }
	  		 }
		}
	}
	
	// used for gestures on the boundary items
	protected class GestureListener implements
			org.osmdroid.views.overlay.MapItemOverlay.ItemGestureListener {

		/**
		 * Routed to handleSingleTap, which returns false.
		 */
		@Override
		public boolean onItemMoved(final int index, final Object item) {
			return handleSingleTap(index, (MapItem) item);
		}

		@Override
		public boolean b(final int index, final Object item) {
			return handleDrag(index, (MapItem) item);
		}

		@Override
		public boolean c(final int index, final Object item) {
			return handleDoubleTap(index, (MapItem) item);
		}

		/**
		 * Routed to handleLongPress, the only handler here that can return true.
		 */
		@Override
		public boolean onItemTap(final int index, final Object item) {
			return handleLongPress(index, (MapItem) item);
		}

		public boolean handleDrag(final int index, final MapItem item) {
			return false;
		}

		public boolean handleDoubleTap(final int index, final MapItem item) {
			return false;
		}

		public boolean handleLongPress(final int index, final MapItem item) {
			
			// Without a tap listener the event is not handled and false is returned.
			if(listener==null) return false;
			
			AreaPolygon marker=(AreaPolygon) item;
			
			GeoPoint anchor=marker.getTapPoint();
			
			// The uid must be a decimal number. A null or non-numeric uid makes Long.parseLong
			// throw NumberFormatException.
			Long bnId = Long.parseLong(marker.getUid());
			
			mapView.getProjection().toPixels((org.osmdroid.api.IGeoPoint)anchor, screenPoint);
			
			int[] location=new int[2];
			
			// Adds the map view's screen position to the projected point. Example: the view at (0,
			// 120) and the point at (50, 40) in the view give (50, 160).
			mapView.getLocationOnScreen(location);
			
			// find the screen point
			int x=location[0]+screenPoint.x ;
			int y=location[1]+screenPoint.y ;
			
			// The boxed id is passed as item, which FetchOnTapCallback casts back to Long.
			listener.onItemTapped(bnId,x,y,item);
			return true;
		}

		public boolean handleSingleTap(final int index, final MapItem item) {
			return false;
		}
	}
	
	/**
	 * To handle taps on Boundary items.
	 */
	private class FetchOnTapCallback implements OnItemTapListener{
		@Override
		public void onItemTapped(Object item, int tappedScreenX, int tappedScreenY, org.osmdroid.views.overlay.OverlayItem overlayItem) {
			// A null item is ignored. Anything else must be a Long or the cast throws
			// ClassCastException.
			if(item!=null)
			{
				fetchBoundary((Long)item);
			}
		}
	}
	
	
	
	// sets the default Style
	public void setDefaultStyle(org.osmdroid.views.overlay.PathStyle style)
	{
		// Later setPoint and setBoundary calls use this style, and draw falls back to it wherever
		// an item's style or paint is null.
		defaultStyle=style;
	}
	
	// returns the default Style
	public org.osmdroid.views.overlay.PathStyle getDefaultStyle()
	{
		return defaultStyle;
	}
	
	public void setHighlighted(boolean sel)
	{
	}
	
	// the fetched boundaries replace the items while the map is shown
	public void onResume()
	{
		// Must be paired with pause so that results stop arriving while the map is hidden.
		BoundaryManager.getInstance(activity).registerUpdateListener(dataListener);
	}

	public void pause()
	{
		// Removes the same dataListener instance that onResume registered.
		BoundaryManager.getInstance(activity).unregisterUpdateListener(dataListener);
	}

	// fetches the boundaries of the visible map: at once when forced, else once the map settles
	public void compute(boolean force)
	{
		// The screen corners (0, 0) and (width, height) are turned into map coordinates for the
		// visible area.
		GeoPoint topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
		GeoPoint bottomRight = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
		// The box is built from E6 values in the order left longitude, top latitude, right
		// longitude, bottom latitude. The scheduling argument is 0 when forced and 1000 otherwise,
		// and the current selectedGroup is passed along.
		BoundaryManager.getInstance(activity).scheduleFetch(activity, new com.welvavex.mobile.android.util.BoundingBox(topLeft.getLongitudeE6(),
				topLeft.getLatitudeE6(), bottomRight.getLongitudeE6(), bottomRight.getLatitudeE6()), force ? 0 : 1000, selectedGroup);
	}
	
	public void onStart() {
		
	}

	@Override
	public void onDestroy(){
		// After the superclass cleanup, the overlay also drops every item and every seen id.
		super.onDestroy();
		// throw away all boundary list
		removeAllItems();
	   }
	
	private void addBoundaries(List<Boundary> boundaryItems) 
    {
    	    // A null or empty list adds nothing.
    	    if(boundaryItems !=null&&boundaryItems.size()>0)
		   {
		    	for(Boundary item: boundaryItems )
		        {
		        	String bId= String.valueOf(item.getFeatureId());
		        	// The feature id as a string serves both as the duplicate key and as the item
		        	// uid. An id is recorded as seen even if setBoundary then ignores it for
		        	// having no points.
		        	if(checkDuplicate(bId)){
		    			// Skips a duplicate id, so later boundaries in the same list are still
		    			// added.
		    			continue;
		    		}
		    		else{
		    			// checked is true, so each boundary is visible and drawn whole with
		    			// defaultStyle.
		    			setBoundary(bId, item.getPoints(),true, activity.getMapStyles().getBoundaryStyle());
		    		}
		        }
		   }
	 }
	
	
	 private class DataListener implements BoundaryUpdateListener
	  {
		 @Override
		public void onBoundariesFetched(Object boundaries)
		{
			 synchronized (getLock()){
				 // Every result first empties the overlay and seenIds, so the items afterwards
				 // match this result only.
				 onDestroy();
				 // A result that is not a List leaves the overlay empty.
				 if(boundaries instanceof List<?>)
				 {
					 @SuppressWarnings("unchecked")
					List<Boundary> boundaryLoc = (List<Boundary>) boundaries;
					 addBoundaries(boundaryLoc);
				 }
		    } 
		}
	 } 
	 
	 public void setOverlayEnabled(boolean set)
	 {
		 	// Without a map view nothing changes.
		 	if(mapView==null)return;
		 	if(set)
		 	{
		 		// Enabling places this overlay at index 2 of the overlay list, replacing whatever
		 		// is there. List.set needs that list to hold at least three entries, or it throws
		 		// IndexOutOfBoundsException.
		 		if(!mapView.getOverlays().contains(this))
		 		{
		 			mapView.getOverlays().set(2, this);
		 		}
		 	}
		 	else
		 	{
		 		// Disabling writes null into index 2 instead of removing the entry, so later
		 		// indices keep their positions.
		 		mapView.getOverlays().set(2, null);
		 	}
	}
	 
	 public void setSelectedGroup(String gName)
	 {
		 // Takes effect at the next compute call.
		 selectedGroup=gName;
	 }

	public void setBoundaryId(long bId)
	 {
		 // Only AreaPolygons created afterwards get the new id; existing items keep theirs.
		 boundaryId=bId;
	 }
}
