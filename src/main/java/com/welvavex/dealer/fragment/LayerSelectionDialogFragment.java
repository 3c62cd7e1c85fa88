package com.welvavex.dealer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.welvavex.dealer.R;

/**
 * Lets the user pick the dealer map's base layer, street (0) or satellite (1); the choice is kept
 * in the preferences and handed to the listener.
 */
public class LayerSelectionDialogFragment extends DialogFragment {

	private static final String LAYER_KEY = "dealer_layer";

	public interface OnLayerSelectedListener {
		void onLayerSelected(int layerType);
	}

	private OnLayerSelectedListener listener = null;

	/** The saved layer: -1 before the first choice, 0 street, 1 satellite. */
	public static int getSavedLayer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(LAYER_KEY, -1);
	}

	public void setLayerListener(OnLayerSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// the map's buttons come back only with a choice
		setCancelable(false);
		CharSequence[] layers = { getString(R.string.dealer_layer_street), getString(R.string.dealer_layer_satellite) };
		return new AlertDialog.Builder(getActivity()).setItems(layers, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(LAYER_KEY, which).apply();
				if (listener != null) {
					listener.onLayerSelected(which);
				}
			}
		}).create();
	}
}
