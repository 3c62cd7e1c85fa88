package com.welvavex.agmantra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ToggleButton;

import com.welvavex.agmantra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerSelectFragmentTest {
    private int notified = -1;

    @Test
    public void theTogglesSwitchLayersAndAreSaved() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Button layerButton = new Button(activity);
        layerButton.setId(R.id.layer_button);
        activity.setContentView(layerButton);
        LayerSelectFragment dialog = new LayerSelectFragment();
        dialog.setLayersListener(new LayerSelectFragment.OnLayersChangedListener() {
            public void onLayersChanged(int layers) {
                notified = layers;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "layer_fargment");
        activity.getSupportFragmentManager().executePendingTransactions();

        // boundaries and satellite are on until something is saved
        ToggleButton history = (ToggleButton) dialog.getView().findViewWithTag("0");
        ToggleButton satellite = (ToggleButton) dialog.getView().findViewWithTag("4");
        assertFalse(history.isChecked());
        assertTrue(satellite.isChecked());
        history.performClick();
        satellite.performClick();
        dialog.getView().findViewById(R.id.layers).performClick();
        // the dialog repositions itself before each draw, so the main looper never runs dry
        for (int i = 0; i < 100 && notified < 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertEquals(1 | 4, notified);
        assertEquals(1 | 4, LayerSelectFragment.getSavedLayers(activity));
    }
}
