/*
 * Hosts a Chart inside an Android View: it builds or inflates the chart, forwards drawing and
 * layout to it, and redraws whenever the chart reports a change. A single listener moves from the
 * old chart to the new one in setChart, so only the current chart can trigger invalidate. Touch
 * input goes to a GestureDetector driven by PanGestureHandler, which exists only after setPanning
 * has been called; until then the default View touch handling applies. The remaining methods
 * delegate to the chart and return null or false when there is no chart.
 */
package com.soldario.aiCharts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soldario.aiCharts.render.AxisModel;
import com.soldario.aiCharts.render.Chart;
import com.soldario.aiCharts.render.ChartListener;
import com.soldario.aiCharts.render.ChartSeries;
import com.soldario.aiCharts.render.Label;
import com.soldario.aiCharts.render.Legend;
import com.soldario.aiCharts.render.ObservableList;
import com.soldario.aiCharts.render.Palette;
import com.soldario.aiCharts.render.SeriesList;

import java.util.List;

public class ChartView extends View {
  public static final int MODE_NONE = 0;
  /**
   * Each mode is a bit set of PanGestureHandler flags: this one allows fling plus vertical
   * panning, MODE_TOP allows fling plus horizontal, and MODE_RIGHT allows all three.
   */
  public static final int MODE_LEFT = PanGestureHandler.PAN_FLING | PanGestureHandler.PAN_VERTICAL;
  public static final int MODE_TOP = PanGestureHandler.PAN_FLING | PanGestureHandler.PAN_HORIZONTAL;
  public static final int MODE_RIGHT = PanGestureHandler.PAN_FLING | PanGestureHandler.PAN_HORIZONTAL | PanGestureHandler.PAN_VERTICAL;
  private Chart chart;
  private GestureDetector gestureDetector;
  private PanGestureHandler panHandler;

  // listener for chart messages
  private final ChartListener chartListener = new ChartListener() {
    @Override
    public void onChanged() {
      invalidate();
    }
  };

  public ChartView(Context context) {
    this(context, null);
  }

  public ChartView(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public ChartView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, -1);
  }

  public ChartView(Context context, int chartId) {
    this(context, null, -1, chartId);
  }

  /**
   * A chartId of -1 means no XML chart resource. An XML "chart" attribute, read with a null
   * namespace, overrides the passed id, and with neither an empty Chart is used, so every
   * constructor ends by installing a chart through setChart.
   */
  private ChartView(Context context, AttributeSet attrs, int defStyle, int chartId) {
    super(context, attrs, defStyle);
    this.chart = null;
    if (null != attrs) {
      chartId = attrs.getAttributeResourceValue(null, "chart", chartId);
    }
    if (-1 != chartId) {
      setChart(chartId);
    } else {
      setChart(new Chart());
    }
  }

  /**
   * The detector and handler are created lazily on the first call and reused afterwards. Modes are
   * OR-ed into the handler, so repeated calls only add panning directions and never remove one.
   * Long-press is disabled so a held finger does not stop the detector from reporting scrolls.
   */
  public void setPanning(int mode) {
    if (null == gestureDetector) {
      panHandler = new PanGestureHandler(this);
      gestureDetector = new GestureDetector(getContext(), panHandler);
      gestureDetector.setIsLongpressEnabled(false);
    }
    panHandler.addPanMode(mode);
  }

  public Chart getChart() {
    return this.chart;
  }

  public void setChart(Chart value) {
    if (null == value) {
      throw new NullPointerException("chart");
    }
    // Passing the current chart again does nothing. Otherwise the listener is detached from the
    // old chart before being attached to the new one, so a replaced chart can no longer invalidate
    // this view, and a layout pass is requested so the new chart receives bounds.
    if (chart != value) {
      if (null != chart) {
        chart.removeListener(chartListener);
      }
      chart = value;
      if (null != chart) {
        chart.addListener(chartListener);
      }
      requestLayout();
    }
  }

  /**
   * The resource is parsed by the Chart(Resources, XmlResourceParser) constructor; a bad id fails
   * inside Resources.getXml before the current chart is touched.
   */
  public void setChart(int xmlId) {
    Resources res = getResources();
    XmlResourceParser xrp = res.getXml(xmlId);

    setChart(new Chart(res, xrp));
  }

  public Palette getPalette() {
    return (null == chart) ? null : chart.getPalette();
  }

  public void setPalette(Palette palette) {
    if (null != chart) {
      chart.setPalette(palette);
    }
  }

  public void setHitTestEnabled(boolean value) {
    if (null != chart) {
      chart.setHitTestEnabled(value);
    }
  }

  public boolean isHitTestEnabled() {
    return (null == chart) ? false : chart.isHitTestEnabled();
  }

  public List<Object> hitTest(int x, int y) {
    return (null == chart) ? null : chart.hitTest(x, y);
  }

  /**
   * The new plot is appended to the chart's plot list and returned, so the caller can configure
   * its axes; without a chart, null is returned.
   */
  public AxisModel addPlot() {
    AxisModel result = null;

    if (null != chart) {
      result = new AxisModel();
      chart.getPlots().add(result);
    }
    return result;
  }

  public ObservableList<AxisModel> getPlots() {
    return (null == chart) ? null : chart.getPlots();
  }

  public SeriesList<ChartSeries> getSeries() {
    return (null == chart) ? null : chart.getSeries();
  }
  
  public ObservableList<Label> getAxes() {
    return (null == chart) ? null : chart.getAxes();
  }

  public ObservableList<Legend> getLabels() {
    return (null == chart) ? null : chart.getLabels();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // With panning enabled the detector's answer is used for every event, including ACTION_DOWN,
    // so the view keeps receiving a gesture only if PanGestureHandler.onDown returns true.
    return (null == gestureDetector) ? super.onTouchEvent(event) : gestureDetector.onTouchEvent(event);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (null != chart) {
      chart.draw(canvas);
    }
    super.onDraw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (null != chart) {
      int paddingLeft = getPaddingLeft();
      int paddingTop = getPaddingTop();
      // Width and height here are the view size minus only the right or bottom padding. For a view
      // 400 px wide with 10 px padding on each side, chart.layout receives 10 as the left value
      // and 390 as the width.
      int width = (right - left) - getPaddingRight();
      int height = (bottom - top) - getPaddingBottom();

      chart.layout(paddingLeft, paddingTop, width, height);
    }
    super.onLayout(changed, left, top, right, bottom);
  }
}
