/*
 * Shows a full-screen NDVI chart for an NDVIResult that arrives in the launching intent under
 * EXTRA_NDVI_RESULT. onCreate sets up the toolbar, reads the extra, sizes the chart to the display
 * and hands the chart the result together with its endValue and rate. onClick closes with
 * RESULT_OK.
 */
package com.welvavex.mobile.android.templates;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.mobile.android.templates.algo.NDVIResult;

/**
 * This activity holds only the chart view [NDVI and Nrate], sized to the full
 * display.
 */
public class NDVIChartActivity extends ScoutBaseActivity {

    private NDVIChartsView chartView;
    /**
     * Intent extra key under which the caller puts the NDVIResult parcelable.
     */
    public static final String EXTRA_NDVI_RESULT = "ndviresult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charts_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.ndvi);

        NDVIResult result = null;
        Bundle bundle = getIntent().getExtras();
        // finish() does not return, so the rest of onCreate still runs with result left null.
        if (bundle != null) {
            result = (NDVIResult) bundle.getParcelable(EXTRA_NDVI_RESULT);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
        chartView = (NDVIChartsView) findViewById(R.id.chart);
        chartView.setCharWidthHeight(this);
        // When the extra is absent, setData is never called, so the chart keeps no series and no
        // points.
        if (result != null) {
            // endValue becomes the marker's x and rate its y, through NDVIChartsView.setData.
            chartView.setData(result, result.endValue, result.rate);
        }
    }

    /**
     * Any view routed here reports RESULT_OK and closes, whichever view was tapped.
     */
    public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
    }
}
