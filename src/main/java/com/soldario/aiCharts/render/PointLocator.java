package com.soldario.aiCharts.render;

import android.graphics.PointF;

/**
 * Maps data values of a series to screen coordinates through the axes of its plot.
 */
public final class PointLocator {
  private final AxisView xAxis;
  private final AxisView yAxis;

  private PointLocator(final AxisView xAxis, final AxisView yAxis) {
    this.xAxis = xAxis;
    this.yAxis = yAxis;
  }

  public static PointLocator of(final ChartSeries series) {
    return new PointLocator(series.getXAxis(), series.getYAxis());
  }

  public void locate(final double x, final double y, final PointF out) {
    out.set(xAxis.toScreen(x), yAxis.toScreen(y));
  }
}
