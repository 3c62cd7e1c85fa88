package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.soldario.aiCharts.enums.CoordinateSystem;

/**
 * A plot: an x and a y axis around a client area where the series bound to it are drawn.
 */
public final class AxisModel extends ChartElement {
  private final AxisView xAxis = new AxisView(this, AxisView.Position.Bottom);
  private final AxisView yAxis = new AxisView(this, AxisView.Position.Left);
  private final Rect bounds = new Rect();
  private final Rect clientBounds = new Rect();
  private final Rect margins = new Rect();
  double autoPadding = Double.MAX_VALUE;

  public AxisView getXAxis() {
    return xAxis;
  }

  public AxisView getYAxis() {
    return yAxis;
  }

  public Rect getBounds() {
    return bounds;
  }

  /**
   * The area inside the axes.
   */
  public Rect getClientBounds() {
    return clientBounds;
  }

  public CoordinateSystem getCoordinateSystem() {
    return CoordinateSystem.Cartesian;
  }

  /**
   * Padding added at both ends of an automatic axis range; Double.MAX_VALUE means none.
   */
  public double getAutoPadding() {
    return autoPadding;
  }

  /**
   * Space in pixels kept free around the plot.
   */
  public void setMargins(final int left, final int top, final int right, final int bottom) {
    margins.set(left, top, right, bottom);
    invalidate();
  }

  void layout(final Rect area) {
    bounds.set(area);
    clientBounds.set(area.left + margins.left, area.top + margins.top, area.right - margins.right, area.bottom - margins.bottom);
    final int left = yAxis.thickness();
    final int bottom = xAxis.thickness();
    final Rect c = clientBounds;

    yAxis.getBounds().set(c.left, c.top, c.left + left, c.bottom - bottom);
    xAxis.getBounds().set(c.left + left, c.bottom - bottom, c.right, c.bottom);
    c.left += left;
    c.bottom -= bottom;
  }

  void draw(final Canvas canvas) {
    xAxis.draw(canvas);
    yAxis.draw(canvas);
  }
}
