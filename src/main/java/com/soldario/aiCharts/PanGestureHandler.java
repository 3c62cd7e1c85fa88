/*
 * Turns touch gestures on a ChartView into panning of plot axes. GestureDetector calls onScroll
 * for drags and onFling for flings; both find the first Cartesian plot whose bounds contain the
 * gesture's start point and move the view window of that plot's X and/or Y axis scale. The panMode
 * bit set, built up through addPanMode, decides which directions are allowed and whether flings
 * animate. A drag always stops a running fling first. FlingScroller drives a fling by mapping each
 * axis's whole scale to a pixel range, letting android.widget.Scroller animate inside it, and
 * re-posting itself on the view to copy the current offset back into the scale on every frame.
 */
package com.soldario.aiCharts;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.soldario.aiCharts.enums.CoordinateSystem;
import com.soldario.aiCharts.render.AxisModel;
import com.soldario.aiCharts.render.AxisScale;
import com.soldario.aiCharts.render.AxisView;
import com.soldario.aiCharts.render.MathUtils;

class PanGestureHandler implements GestureDetector.OnGestureListener {
  public static final int PAN_NONE = 0;
  public static final int PAN_VERTICAL = 1 << 0;
  public static final int PAN_HORIZONTAL = 1 << 1;
  public static final int PAN_FLING = 1 << 2;

  /**
   * No bits start set, so addPanMode alone decides which panning is allowed.
   */
  private int panMode = PAN_NONE;
  private final ChartView view;
  private final FlingScroller flingScroller;

  public PanGestureHandler(ChartView view) {
    this.view = view;
    this.flingScroller = new FlingScroller(view.getContext());
  }

  /**
   * Add pan mode.
   * 
   * @param mode the mode
   */
  public void addPanMode(int mode) {
    panMode |= mode;
  }

  /**
   * Gets the pan mode.
   * 
   * @return the pan mode
   */
  public int getPanMode() {
    return panMode;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Returning true on touch-down is what lets GestureDetector go on to report scroll and fling
    // events; with no mode set, the whole gesture is ignored.
    return PAN_NONE != panMode;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean fling = (PAN_FLING & panMode) != 0;
    boolean panHorz = (PAN_HORIZONTAL & panMode) != 0;
    boolean panVert = (PAN_VERTICAL & panMode) != 0;

    // A fling needs PAN_FLING and at least one direction bit. An axis left null here is skipped by
    // FlingScroller.
    if (fling && (panHorz || panVert)) {
      final AxisModel plot = PanGestureHandler.findPlotAt(view, e1);

      if (null != plot) {
        AxisView xAxis = panHorz ? plot.getXAxis() : null;
        AxisView yAxis = panVert ? plot.getYAxis() : null;

        // stop() clears the previous axes and ranges before start(), so a vertical-only fling
        // cannot keep driving an X axis left over from an earlier fling.
        flingScroller.stop();
        // The X velocity is negated because a leftward finger fling should move the view window
        // toward larger values; the Y velocity keeps its sign.
        flingScroller.start(xAxis, yAxis, -velocityX, velocityY);
        return true;
      }
    }

    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    // do nothing.
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    boolean result = false;
    boolean panHorz = (PAN_HORIZONTAL & panMode) != 0;
    boolean panVert = (PAN_VERTICAL & panMode) != 0;

    // always stop flinging
    flingScroller.stop();

    if (panHorz || panVert) {
      final AxisModel plot = PanGestureHandler.findPlotAt(view, e1);

      if (null != plot) {
        final Rect plotRect = plot.getClientBounds();

        if (panHorz) {
          // The scroll distance is normalized to a fraction of the plot's client width or height;
          // panAxis then scales it by the visible length of the axis.
          PanGestureHandler.panAxis(plot.getXAxis(), -distanceX / plotRect.width());
        }

        if (panVert) {
          PanGestureHandler.panAxis(plot.getYAxis(), distanceY / plotRect.height());
        }

        result = true;
      }
    }

    return result;
  }

  @Override
  public void onShowPress(MotionEvent e) {
    // do nothing.
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * Uses the view's plot list in order and returns the first match, so with overlapping plots the
   * earlier one wins; non-Cartesian plots are never panned.
   */
  private static AxisModel findPlotAt(ChartView view, MotionEvent e) {
    for (final AxisModel plot : view.getPlots()) {
      if (CoordinateSystem.Cartesian == plot.getCoordinateSystem()) {
        if (plot.getBounds().contains((int) e.getX(), (int) e.getY())) {
          return plot;
        }
      }
    }
    return null;
  }

  /**
   * The view start moves by delta times the visible length and is clamped to [minimum, maximum -
   * viewLength], so the window never passes either end of the scale. For a horizontal drag with
   * distanceX 50 on a 200 px plot, delta is -0.25; with a view length of 10 the start rises by
   * 2.5. An axis without a view length, where getViewLength() returns null, is left unchanged.
   */
  private static void panAxis(AxisView axis, float delta) {
    final AxisScale scale = axis.getScale();
    final Double visibleRange = scale.getViewLength();

    if (null != visibleRange) {
      double newPosition = -delta * visibleRange.doubleValue() + scale.getViewStart();

      newPosition = MathUtils.clamp(newPosition, scale.getMinimum(), scale.getMaximum() - visibleRange.doubleValue());
      scale.setViewStart(newPosition);
    }
  }

  /**
   * Utility class for fling scrolling.
   */
  class FlingScroller implements Runnable {
    private final Scroller scroller;
    /**
     * Pixel length of the whole scale on each axis, used as the upper bound of the Scroller; 0
     * means that axis is not being flung.
     */
    private int rangeX;
    private int rangeY;
    private AxisScale axisX;
    private AxisScale axisY;

    public FlingScroller(Context context) {
      this.rangeX = 0;
      this.rangeY = 0;
      this.axisX = null;
      this.axisY = null;
      this.scroller = new Scroller(context);
    }

    /**
     * Start fling scroller.
     * 
     * @param axisX the axis x
     * @param axisY the axis y
     * @param flingVectorX the fling vector x
     * @param flingVectorY the fling vector y
     */
    public void start(AxisView axisX, AxisView axisY, float flingVectorX, float flingVectorY) {
      // Each axis is converted to pixels: rangeX = width * range / viewLength, and the start
      // offset = (viewStart - minimum) * rangeX / (range - viewLength). For a 300 px axis with
      // range 100 and view length 10, rangeX is 3000; a view start 45 above the minimum gives 45 *
      // 3000 / 90 = 1500.
      int visibleMinX = 0;
      int visibleMinY = 0;

      if (null != axisX) {
        this.axisX = axisX.getScale();
        this.rangeX = scaleToPixels(axisX.getBounds().width(), this.axisX);
        visibleMinX = pixelsToValue(this.axisX, this.rangeX);
      }

      if (null != axisY) {
        this.axisY = axisY.getScale();
        this.rangeY = scaleToPixels(axisY.getBounds().height(), this.axisY);
        visibleMinY = pixelsToValue(this.axisY, this.rangeY);
      }

      this.scroller.fling(visibleMinX, visibleMinY, (int) flingVectorX, (int) flingVectorY, 0, this.rangeX, 0, this.rangeY);
      // Posting the runnable starts the frame loop in run().
      view.post(this);
    }

    /**
     * Checks if is finished.
     * 
     * @return true, if is finished
     */
    public boolean isFinished() {
      return this.scroller.isFinished();
    }

    /**
     * Stop.
     */
    public void stop() {
      // abortAnimation leaves the Scroller finished, so a run() already posted sees
      // computeScrollOffset() return false and does not post itself again.
      if (!this.scroller.isFinished()) {
        this.scroller.abortAnimation();
      }
      this.axisX = null;
      this.axisY = null;
      this.rangeX = 0;
      this.rangeY = 0;
    }

    private int scaleToPixels(float length, AxisScale scale) {
      int result = 0;

      if (null != scale && null != scale.getViewLength()) {
        result = (int) (length * scale.getRange() / scale.getViewLength());
      }
      return result;
    }

    private int pixelsToValue(AxisScale scale, int pixels) {
      int result = 0;

      if (null != scale && null != scale.getViewLength()) {
        result = (int) ((scale.getViewStart() - scale.getMinimum()) * pixels / (scale.getRange() - scale.getViewLength()));
      }
      return result;
    }

    /**
     * This maps a Scroller position back to a view start: (maximum - minimum - viewLength) * value
     * / range + minimum. Continuing the example with value 1500 and range 3000, the start becomes
     * halfway along the travel above the minimum.
     */
    private void applyScroll(AxisScale scale, int value, int range) {
      if (null != scale && null != scale.getViewLength()) {
        final double visibleRange = scale.getMaximum() - scale.getMinimum() - scale.getViewLength();

        scale.setViewStart(visibleRange * value / range + scale.getMinimum());
      }
    }

    @Override
    public void run() {
      // The runnable re-posts itself only while the Scroller still has an offset to report, so the
      // loop ends when the fling settles or is stopped.
      if (this.scroller.computeScrollOffset()) {
        if (null != axisX) {
          applyScroll(axisX, scroller.getCurrX(), rangeX);
        }

        if (null != axisY) {
          applyScroll(axisY, scroller.getCurrY(), rangeY);
        }

        view.post(this);
      }
    }
  }
}
