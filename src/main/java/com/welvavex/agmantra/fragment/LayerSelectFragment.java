/*
 * Shows a transparent, untitled dialog of five toggle buttons, one for each map layer, with each
 * toggle tied to one bit of an int layer mask. The mask is stored in default shared preferences,
 * and the static helpers read, write or reset it without a fragment instance. When the view is
 * ready, onActivityCreated sets the toggles from the saved mask and adds a pre-draw listener that
 * places the window beside the activity's layer button. Closing through the layers button saves
 * the mask. onStop saves it again and passes it to the listener, which is the attached activity or
 * one set with setLayersListener.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ToggleButton;

import com.welvavex.agmantra.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.view.FontLoader;

/**
 *
 * Fragment which displays a series of layer select toggle buttons
 *
 */
public class LayerSelectFragment extends DialogFragment {

	/**
	 * Preference key under which the layer bitmask int is stored.
	 */
	public static final String LAYERS_PREF_KEY = "LAYERS_SELECT";
	
	/**
	 * Each constant is a single bit (1 << n), so layers combine with | and are tested with &.
	 * Toggle tag "n" maps to bit 1 << n, so tag "0" is LAYER_1 and tag "4" is LAYER_5.
	 */
	public static final int LAYER_1 = 1;
	public static final int LAYER_2 = 2;
	public static final int LAYER_3 = 4;
	public static final int LAYER_4 = 8;
	public static final int LAYER_5 = 16;
	
	/**
	 * 20 is 4 + 16, so by default LAYER_3 and LAYER_5 are on and the other three are off.
	 */
	public static final int DEFAULT_LAYERS = 20;
	
	public interface OnLayersChangedListener {
		void onLayersChanged(int layers);
	}
	
	private transient OnLayersChangedListener layersListener = null;
	
	private transient View rootView = null;

	/**
	 * Returns int containing layers to be displayed.
	 * <code>
	 * int layers = getSavedLayers(context);
	 * 
	 * if(( layers & LAYER_1) > 0) {
	 * 		// LAYER_1 is currently enabled.
	 * }
	 * </code>
	 */
	public static int getSavedLayers(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// When nothing has been saved yet, DEFAULT_LAYERS is returned.
		int layers = prefs.getInt(LAYERS_PREF_KEY, DEFAULT_LAYERS);
		return layers;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept so setupLayersButton can find the layers button before getView() is
		// used elsewhere.
		rootView = inflater.inflate(R.layout.layers_button, container, false);
		
		// Set dialog transparent
		if(getDialog() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
		            android.graphics.Color.TRANSPARENT));
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		return rootView;
	}


	/**
	 * Moves the dialog window by computing params.x and params.y from the activity's layer button
	 * and the display size; it does nothing when no dialog exists.
	 */
	private void positionWindow(int height){
		if(getDialog() != null){
			Window window = getDialog().getWindow();

			// Translate the window so it's near the layer button.
			WindowManager.LayoutParams params = window.getAttributes();

			Button layerButton = (Button)getActivity().findViewById(R.id.layer_button);
			int[] layerXY = new int[2];
			layerButton.getLocationOnScreen(layerXY);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Vertically center on the layer button.
			params.y = -(metrics.heightPixels / 2 - ( height / 2 + layerXY[1] ));

			// Horizontally place at the layer button's right edge.
			params.x = (-metrics.widthPixels / 2 + layerXY[0]) + layerButton.getWidth();

			window.setAttributes(params);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();

		loadLayerToggles();

		// Positioning waits for a pre-draw pass because the measured height is 0 before layout;
		// the listener stays registered, so the window is repositioned on every later draw as
		// well.
		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					public boolean onPreDraw() {

						int height = view.getMeasuredHeight();
						positionWindow(height);
						// Returning true lets the current draw go ahead.
						return true;
					}
				});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The activity becomes the listener only when it implements the interface; otherwise the
		// listener stays null until setLayersListener is called.
		if(activity instanceof OnLayersChangedListener) {
			layersListener = (OnLayersChangedListener) activity;
		}
	}
	
	
	private void loadLayerToggles() {
		setupLayersButton();
		
		int layers = getSavedLayers(getActivity());

		// Bit x of the saved mask sets the toggle tagged with String.valueOf(x); for the default
		// 20, tags "2" and "4" start checked.
		for(int x = 0; x < 5; x++) {
			ToggleButton toggle = (ToggleButton) getView().findViewWithTag(String.valueOf(x));
			toggle.setChecked(( layers & 1 << x) > 0 );
			applyToggleTypeface(toggle);
		}
	}


	/**
	 * Applies the application font to the given toggle.
	 */
	private void applyToggleTypeface(ToggleButton toggle) {
		Typeface tf = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, getActivity());
		toggle.setTypeface(tf);
	}
	
	private void setupLayersButton() {
		Button layers = (Button) rootView.findViewById(R.id.layers);
		
		layers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss this. 
				getDialog().dismiss();
				
				// Sync changes.
				 collectAndSaveLayers();
			}
		});
		
		Typeface tf = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, getActivity());
		layers.setTypeface(tf);
	}
	
	
	public void notifyLayersChanged() {
		int layers = collectAndSaveLayers();
		
		if(layersListener != null) {
			layersListener.onLayersChanged(layers);
		}
	}
	
	/**
	 * Rebuilds the mask from the toggle states and saves it. Example: only tags "0" and "3"
	 * checked gives 1 | 8 = 9.
	 */
	private int collectAndSaveLayers() {
		int layers = 0;
		
		for(int x = 0; x < 5; x++) {
			ToggleButton toggle = (ToggleButton) getView().findViewWithTag(String.valueOf(x));
			layers |= (toggle.isChecked() ? 1 : 0) << x;
		}
		
		saveLayers(layers, getActivity());
		return layers;
	}
	
	public static void saveLayers(int layers, Context context) {
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putInt(LAYERS_PREF_KEY, layers);
	    // commit writes synchronously, so a getSavedLayers call right after returns the new value.
	    editor.commit();
	}

	/**
	 * Resets the layers preference to its default.
	 */
	public static void resetLayers(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putInt(LAYERS_PREF_KEY, DEFAULT_LAYERS);
	    editor.commit();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Each run of onStop() saves the toggles again and notifies the listener, in addition to any
		// save made by the layers button.
		notifyLayersChanged();
	}

	public void setLayersListener(OnLayersChangedListener layersListener) {
		this.layersListener = layersListener;
	}
}
