package com.welvavex.dealer.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A base class to handle a floating pop up window.
 *
 */
public class BasePopup {
	
	protected WindowManager windowManager;
	
	protected  Context context;

	protected  View contentView;
    
    protected PopupWindow popupWindow;

    protected Drawable background = null;
    
    /**
     * Create a new popup controller.
     *
     * @param context the context (the application can be passed here to show a popup from the application)
     */
    public BasePopup(Context context) {
    	this.context = context;
    	popupWindow = new PopupWindow(context);
    	// The outside-touch interceptor is installed once here; it only receives ACTION_OUTSIDE
    	// after prepareWindow enables outside touches.
    	popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				    popupWindow.dismiss();
				    consumed = true;
				}
				return consumed;
			}
		}); 
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
    
    /**
     * Hook for one time initialization code of derived classes.
     */
    protected void onInit(){
    	
    }
    
    /**
     * Derived classes implementation can have code to be executed 
     * just before the window is shown. 
     */
    protected void onPrepare(){
    	
    }
    
    /**
     * Prepares the window for display.
     * Derived classes add code to method onPrepare
     * to add custom code for its purpose. 
     */
    protected void prepareWindow(){
    	// setContentView must be called before prepareWindow.
    	if(contentView == null){
    		throw new IllegalStateException(
    				"setContentView was not called with a view to display.");
    	}
    	// onPrepare runs first so a subclass can set the background or replace the content view,
    	// and those choices are applied below.
    	onPrepare();
    	if(background == null) {
    		//	sets empty background
    		popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	} else
    	{
    		popupWindow.setBackgroundDrawable(background);
    	}
    	//	simple size settings
    	popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    	popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    	// Install behaviors
    	popupWindow.setTouchable(true);
    	popupWindow.setFocusable(true); // Make sure it is focusable
    	popupWindow.setOutsideTouchable(true); // Allow touches outside   	
    	// Set again last so a content view replaced in onPrepare is the one installed.
    	popupWindow.setContentView(contentView);
    }
    
    /**
     * @param background the background to set
     */
    public void setBackground(Drawable background) {
		this.background = background;
	}

	/**
     * Set the content view for this popup's window.
     * @param view the view to add
     */
	public void setContentView(View view) {
    	this.contentView = view;
    	popupWindow.setContentView(view);
    }
    
	/**
     * Set the content view for this popup's window from a layout resource.
     *
     * @param resourceId the layout id
     */
    public void setContentView(int resourceId){
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's root layout parameters are ignored; the window size comes
		// from prepareWindow.
		View view = inflater.inflate(resourceId, null);
    	setContentView(view);
    }

    /**
     * Registers a listener to be called when the popup window is dismissed.
     * @param listener OnDismissListener implementation
     */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}
 
	/**
	 * Dismiss the pop up.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

}
