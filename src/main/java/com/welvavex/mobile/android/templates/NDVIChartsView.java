/*
 * Wraps an inflated ChartView that plots an NDVIResult as a line of (level, yield) points, each
 * rounded to three decimals, plus one point marker at a given NDVI/Nrate pair. setData stores the
 * result and marker values and calls configureChart, which rebuilds the palette, the axis model
 * and both series, then calls updateSeriesRange to fill points and set axis limits.
 * setCharWidthHeight sizes the chart to the display and records the size that saveChartAsJpeg
 * later uses for its bitmap. scheduleRefresh reruns updateSeriesRange after a delay, with at most
 * one refresh pending at a time.
 */
package com.welvavex.mobile.android.templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.render.Palette;
import com.soldario.aiCharts.render.DataPoint;
import com.soldario.aiCharts.render.ChartSeries;
import com.soldario.aiCharts.enums.ChartType;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.mobile.android.map.overlay.NdviColorPalette;
import com.welvavex.mobile.android.templates.algo.NDVIResult;
import com.welvavex.mobile.util.MathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class NDVIChartsView extends RelativeLayout {
    private static final String TAG = NDVIChartsView.class.getSimpleName();
    private ChartView chartView;
    /**
     * Line series of the result's (level, yield) pairs; null until configureChart runs, which
     * makes updateSeriesRange return early.
     */
    private ChartSeries primarySeries;
    /**
     * Holds exactly one point, (ndviLimit, nrateLimit), rebuilt on each range update.
     */
    private ChartSeries markerSeries;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built this
     * view.
     */
    final Handler handler = new Handler();
    /**
     * False while a delayed refresh is pending; scheduleRefresh clears it and the posted runnable
     * sets it again.
     */
    private boolean refreshEnabled = true;
    private NDVIResult result = null;
    private Context context = null;
    private View inflatedView = null;
    private TextView label = null;
    /**
     * x of the marker point; updateSeriesRange also lowers the x minimum to it when needed.
     */
    private double ndviLimit;
    private double nrateLimit;
    /**
     * Set only by setCharWidthHeight; saveChartAsJpeg sizes its bitmap from these, and
     * Bitmap.createBitmap rejects a 0 width or height, so sizing must happen before saving.
     */
    int viewWidth = 0;
    int viewHeight = 0;

    /**
     * Does not inflate the layout; only the (Context, AttributeSet) constructor calls initView,
     * and the other methods here rely on the chartView and context that initView sets.
     */
    public NDVIChartsView(Context context) {
        super(context);
    }

    public NDVIChartsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NDVIChartsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    private void initView(Context context) {
        // Inflating the chart view...
        inflatedView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.charts_fragment, this);
        // charts_fragment is inflated with this view as the parent and attached, so the ChartView
        // is looked up from the returned root.
        chartView = (ChartView) inflatedView.findViewById(R.id.chartView);
        this.context = context;
    }

    /**
     * Replaces any previous result and rebuilds the whole chart; result must be non-null because
     * updateSeriesRange reads its arrays and its valid flag.
     */
    public void setData(NDVIResult result, double ndvi, double nrate) {
        this.result = result;
        ndviLimit = ndvi;
        nrateLimit = nrate;
        // .. config chart ..
        configureChart();
    }

    private void configureChart() {
        // Color palette .. used by series ..
        chartView.setPalette(new Palette(getResources().getColor(
                R.color.ChartLine)));

        // Clearing plots and series first keeps repeated setData calls from stacking extra axis
        // models and series.
        chartView.getPlots().clear();
        chartView.getSeries().clear();

        // create model ..
        com.soldario.aiCharts.render.AxisModel model = new com.soldario.aiCharts.render.AxisModel();
        model.setMargins(0, 5, 25, 0);

        // create series ..
        primarySeries = new ChartSeries(ChartType.Line);
        chartView.getPlots().add(model);
        chartView.getSeries().add(primarySeries);
        // bind series to axis model ..
        primarySeries.setPlotName(model.getName());
        primarySeries.setLineWidth(Integer.valueOf(3));

        // Add marker series
        markerSeries = new ChartSeries(ChartType.Point);
        // The marker takes the lineColor of the palette's level-6 style.
        org.osmdroid.views.overlay.PathStyle color = NdviColorPalette.getInstance(context)
                .getColorForLevel(6);
        markerSeries.setColor(Integer.valueOf(color.lineColor));
        chartView.getSeries().add(markerSeries);
        // Both series are bound by name to the same axis model, so the marker shares the line's
        // axes and scales.
        markerSeries.setPlotName(model.getName());
        int markerSize = (int) context.getResources().getDimension(
                R.dimen.graph_marker_size);
        // The marker is square, with both sides set to the graph_marker_size dimension in pixels.
        Point point = new Point(markerSize, markerSize);
        markerSeries.setMarkerSize(point);

        // configure X axis ..
        com.soldario.aiCharts.render.AxisView axisX = model.getXAxis();

        // .. line color ..
        axisX.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
        // .. label color ..
        axisX.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));

        // .. reduce default font
        axisX.getLabelPaint().setTextSize(18);
        axisX.setTitle(context.getString(R.string.ndvi));
        axisX.getTitlePaint().setTextSize(20);
        axisX.getTitlePaint().setColor(Color.BLACK);
        // One DecimalFormat with at most three fraction digits serves the labels of both axes, so
        // 0.45678 prints as 0.457 under the default locale's pattern.
        final DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(3);
        // Adapter from the chart's Format hook to the DecimalFormat; parseObject returns null, so
        // the labels are output-only.
        axisX.setFormat(new Format() {

            private static final long serialVersionUID = -6790540958093146865L;

            @Override
            public StringBuffer format(Object object, StringBuffer arg1,
                    FieldPosition arg2) {
                arg1.append(format.format(object));
                return arg1;
            }

            @Override
            public Object parseObject(String arg0, ParsePosition arg1) {
                return null;
            }
        });

        // configure Y axis ..
        com.soldario.aiCharts.render.AxisView axisY = model.getYAxis();

        // .. line color
        axisY.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
        // .. label color
        axisY.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));

        axisY.getLabelPaint().setTextSize(18);
        // .. axis title
        axisY.setTitle(context.getString(R.string.nrate));
        axisY.getTitlePaint().setTextSize(20);
        axisY.getTitlePaint().setColor(Color.BLACK);
        axisY.setFormat(new Format() {

            private static final long serialVersionUID = -8004528525282179327L;

            @Override
            public StringBuffer format(Object object, StringBuffer arg1,
                    FieldPosition arg2) {
                arg1.append(format.format(object));
                return arg1;
            }

            @Override
            public Object parseObject(String arg0, ParsePosition arg1) {
                return null;
            }
        });
        // Runs once here, after both series exist, so points and limits are in place before the
        // first draw.
        updateSeriesRange();
    }

    /**
     * Calls made during the 5-second wait are dropped, not queued.
     */
    public void scheduleRefresh() {
        // ensure single update at a moment ..
        if (refreshEnabled) {
            refreshEnabled = false;
            // Runs on the handler's looper after 5000 ms; refreshEnabled returns to true only
            // after updateSeriesRange has finished.
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateSeriesRange();
                    refreshEnabled = true;
                }
            }, 5000);
        }
    }

    private void updateSeriesRange() {

        // Returns until configureChart has created both series.
        if (primarySeries == null || markerSeries == null) {
            return;
        }
        // Infinite starting values let the first point set both the minimum and the maximum.
        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;

        // Points are rebuilt from scratch on each call, so repeated refreshes do not duplicate
        // them.
        primarySeries.getPoints().clear();

        // marker
        markerSeries.getPoints().clear();
        DataPoint ndviPoint = new DataPoint(ndviLimit, nrateLimit);
        markerSeries.getPoints().add(ndviPoint);

        // yields is read with the indices of levels, so it needs at least levels.length entries.
        for (int i = 0; i < result.levels.length; i++) {
            // MathUtil.round is called with 3, and the same values feed both the range and the
            // plotted point.
            double ndviArray = MathUtil.round(result.levels[i], 3);
            double nrateArray = MathUtil.round(result.yields[i], 3);
            xMax = Math.max(xMax, ndviArray);
            yMax = Math.max(yMax, nrateArray);
            xMin = Math.min(xMin, ndviArray);
            yMin = Math.min(yMin, nrateArray);

            DataPoint point = new DataPoint(ndviArray, nrateArray);
            // An OutOfMemoryError while adding a point is logged, that point is skipped, and the
            // loop continues.
            try {
                primarySeries.getPoints().add(point);
            } catch (OutOfMemoryError error) {
                DbLog.error(TAG, error.getMessage(), error);
            }
        }

        // With no levels the range falls back to 0..200 on x and 0..205 on y, before the marker
        // adjustment below.
        if (xMax == Double.NEGATIVE_INFINITY) {
            xMax = 200;
        }

        if (yMax == Double.NEGATIVE_INFINITY) {
            yMax = 200;
        }
        if (xMin == Double.POSITIVE_INFINITY) {
            xMin = 0;
        }

        // Negative yields do not push the y floor below 0, unless a negative nrateLimit lowers it
        // again below.
        if (yMin == Double.POSITIVE_INFINITY) {
            yMin = 0;
        } else if (yMin < 0) {
            yMin = 0;
        }
        // keep the marker inside the visible range
        if (yMin > nrateLimit) {
            yMin = nrateLimit;
        }

        // Only the minimums move toward the marker: levels 0.3..0.8 with a marker x of 0.2 give an
        // xMin of 0.2, and the maxima are left as they are.
        if (xMin > ndviLimit) {
            xMin = ndviLimit;
        }

        primarySeries.getXAxis().getScale().setUserMinimum(Double.valueOf(xMin));
        primarySeries.getXAxis().getScale().setUserMaximum(Double.valueOf((xMax)));
        primarySeries.getYAxis().getScale().setUserMinimum(Double.valueOf(yMin));
        // Adds 5 units of headroom on y, so yields peaking at 120 give a y maximum of 125.
        primarySeries.getYAxis().getScale().setUserMaximum(Double.valueOf((yMax) + 5));
        // An invalid result gets an x step of 0.2 and a valid one an x step of 2.0.
        if (!result.valid) {
            primarySeries.getXAxis().getScale().setFixedStep(Double.valueOf(0.2));

        } else {
            primarySeries.getXAxis().getScale().setFixedStep(Double.valueOf(2.0));
        }
    }

    public void setCharWidthHeight(Activity mActivity) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        // API 13 (HONEYCOMB_MR2) and later use Display.getSize; older versions fall back to the
        // deprecated width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            viewWidth = size.x;
            viewHeight = size.y;
        } else {
            viewWidth = display.getWidth(); // deprecated
            viewHeight = display.getHeight(); // deprecated
        }

        // The chart is pinned to the display size twice, through its layout params and through its
        // minimum width and height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                viewWidth, viewHeight);
        chartView.setLayoutParams(params);
        chartView.setMinimumHeight(viewHeight);
        chartView.setMinimumWidth(viewWidth);
    }

    /**
     * The file name comes from the clock in 10-second units: 123456789 ms gives 12345.jpeg. Two
     * saves within the same window reuse that name, and the stream then overwrites the first file.
     */
    protected String saveChartAsJpeg(long fileNameToSaveIn) {
        File mediaStorageDir = new File(
                GeoImageUtils.getFlagsDirectory(context));
        // The mkdirs result is not checked; if the folder cannot be made, createNewFile throws
        // IOException and null is returned.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        FileOutputStream ostream = null;
        String imagePath = null;
        try {
            File outFile = new File(mediaStorageDir, ""
                    + (System.currentTimeMillis() / 10000) + ".jpeg");

            imagePath = outFile.getPath();
            outFile.createNewFile();
            ostream = new FileOutputStream(outFile);

            // RGB_565 has no alpha channel, so the canvas is first filled white and the chart is
            // then drawn over it.
            Bitmap bm = Bitmap.createBitmap(viewWidth, viewHeight,
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);
            chartView.getChart().drawTo(bm, true);
            if (bm != null) {
                // JPEG quality 50 on the 0 to 100 scale.
                bm.compress(Bitmap.CompressFormat.JPEG, 50, ostream);
            }
        } catch (FileNotFoundException e) {
            // Either file error resets the path assigned above, so the caller gets null; other
            // exceptions propagate.
            imagePath = null;
            e.printStackTrace();
        } catch (IOException e) {
            imagePath = null;
            e.printStackTrace();
        } finally {
            // A failure to close is only logged and does not change the returned path.
            try {
                if (ostream != null) {
                    ostream.close();
                }
            } catch (IOException e) {
                DbLog.error(TAG, e.getMessage(), e);
            }
        }
        return imagePath;
    }

}
