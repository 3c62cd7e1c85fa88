package com.welvavex.dealer.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.dealer.R;
import com.welvavex.dealer.model.DealerInfo;

/**
 * A floating pop up to display contextual info for a dealer.
 *
 */
public class InfoPopup {
    
    /** The activity. */
    protected Activity activity = null; // The parent activity
    
    /** The info text. */
    protected TextView infoText = null;
    
    /** The attrib image. */
    protected ImageView attribImage = null;
    
    /** The target. */
    protected Object target; 
    
    /** The context. */
    protected Context context; // The application level context
                                            
    /** The anchor y. */
    public transient int anchorX, anchorY; // The location the popup will try to anchor itself at
    
    /** The popup window. */
    protected transient PopupWindow popupWindow; // The pop up window
    

    /**
     * Instantiates a new info popup.
     *
     * @param context The application level context
     * @param target the target for which popup has to be shown
     * @param activity The parent activity
     */
    public InfoPopup(Context context, Object target, Activity activity) {
	// Fields are set before initPopup because createView reads context and target.
	this.target = target;
	this.activity = activity;
	this.context = context;
	initPopup(context);
    }
    
    /**
     * Sets the content click listener.
     *
     * @param listener the new content click listener
     */
    public void setContentClickListener(View.OnClickListener listener){
	// Throws if the content view is null, which happens when the target is not a DealerInfo.
	popupWindow.getContentView().setOnClickListener(listener);
    }
    
    /**
     * Inflate handle to the floating popup. 
     *
     * Here we are getting layout by the LayoutInflator
     *  and setting that view to the pop up window.
     *	And defining a touch interceptor that dismisses
     *	the pop up on touches outside of it.
     *
     * @param context The application level context
     */
    protected void initPopup(Context context) {
	View layout = createView();
	createPopupWindow(layout, context);
	popupWindow.setTouchInterceptor(new View.OnTouchListener() {
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		// ACTION_OUTSIDE arrives only because setOutsideTouchable(true) is set in
		// createPopupWindow; it is consumed once the popup is dismissed.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
		    popupWindow.dismiss();
		    consumed = true;
		}
		return consumed;
	    }
	});
    }
        
    /**
     * Inflate the layout for the pop-up.
     *
     * @return The root of the pop-up layout
     */
    protected View createView() {
	LayoutInflater layoutInflater= (LayoutInflater)context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View layout = null;
	DealerInfo station = null;
	// Only a DealerInfo target gets a layout; any other target returns null content.
	if(target instanceof DealerInfo)
	{
	    station = (DealerInfo) target;
	    layout = layoutInflater.inflate(R.layout.map_info_popup, null);
	    bindText(station.getName(), null, layout);
	}
	else{
	    if (popupWindow != null) {
		dismiss();
	    }
	}
	return layout;
    }
    
    /**
     * Creates the actual floating popup window.
     *
     * @param view The content of the pop-up
     * @param context The context for pop-up
     */
    private void createPopupWindow(View view, Context context) {
	popupWindow = new PopupWindow(context); // Create the pop-up
	popupWindow.setContentView(view); // Install content of the pop-up
	// PopupWindow needs a non-null background for outside touches and the back key to dismiss it;
	// an empty BitmapDrawable draws nothing.
	popupWindow.setBackgroundDrawable(new BitmapDrawable()); // Default
	// Default dimensions
	popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	// Install behaviors
	popupWindow.setTouchable(true);
	popupWindow.setFocusable(true); // Make sure it is focusable
	popupWindow.setClippingEnabled(true); // Clip to the screen
	popupWindow.setOutsideTouchable(true); // Allow touches outside
	
	popupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
    }
    /**
     * Dismiss the pop-up.
     */
    public void dismiss() {
	popupWindow.dismiss();
    }

    /**
     * Re-align the pop-up because it may have changed size, centering it
     * horizontally on the anchor.
     */
    public void updatePosition() {
	// Centres on the anchor using the measured width, e.g. anchorX 300 and width 200 give x = 200;
	// width and height of -1 keep the current size.
	popupWindow.update(anchorX - popupWindow.getContentView().getWidth()
		/ 2, // x
		anchorY, // y
		-1, // width
		-1, // height
		true); // Force the update
	popupWindow.getContentView().setVisibility(View.VISIBLE);
    }

    /**
     * Show the pop-up by setting the anchor location and actually displaying
     * the popup.
     *
     * @param parent View Generally the view underneath this one
     * @param x Desired anchor location for the x coordinate
     * @param y Desired anchor location for the y coordinate
     */
    public void show(View parent, int x, int y) {
	this.anchorX = x;
	this.anchorY = y;
	// Hidden until measured: the window first opens at the raw anchor, then after 100 ms
	// updatePosition recentres it and makes it visible, so the shift is never seen.
	popupWindow.getContentView().setVisibility(View.INVISIBLE);
	popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
	// The Handler binds to the calling thread's Looper, so show must run on a thread that has one,
	// normally the UI thread.
	final Handler h = new Handler();
	h.postDelayed(new Runnable() {
	    
	    @Override
	    public void run() {
		updatePosition();
	    }
	}, 100);
    }
    

    /**
     * Get the associated target for this pop-up.
     *
     * @return The target that was set for this pop-up
     */
    public Object getTarget() {
	return target;
    }
    
    /**
     * Bind the given text item to the pop-up.
     * @param text the text
     * @param imageUrl the image
     * @param view the contextual view
     */
    public void bindText(String text, String imageUrl, View view) {

	// Either lookup returns null if the layout lacks that id; both are checked before use.
	infoText = (TextView) view.findViewById(R.id.info_text);
	attribImage = (ImageView) view.findViewById(R.id.attrib_img);
	if (infoText != null) {
	    infoText.setText(text);
	}
	if (attribImage != null)
	{
	
	}
    }
 
}
