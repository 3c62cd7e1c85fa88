/*
 * Holds a series' points and draws them in its plot. getPlot looks the plot up by name in the
 * owning chart on every call. A series outside a chart, or with no matching plot, therefore draws
 * nothing and has no axes. Changing the plot name or the points recomputes the chart's axis
 * ranges, while the style setters only ask for a redraw.
 */
package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.enums.ChartType;

/**
 * A data series, drawn in the plot it is bound to by the plot's name.
 */
public final class ChartSeries extends ChartElement {
  private final ChartType type;
  private final DataPointList points = new DataPointList(this);
  private String plotName;
  Integer color;
  private int lineWidth = 2;
  private Point markerSize = new Point(8, 8);

  public ChartSeries(final ChartType type) {
    this.type = type;
  }

  public ChartType getType() {
    return type;
  }

  public DataPointList getPoints() {
    return points;
  }

  /**
   * Binds the series to the chart's plot of that name.
   */
  public void setPlotName(final String name) {
    plotName = name;
    // Rebinding moves the points to another plot's range, so the ranges must be recomputed, not
    // just redrawn.
    if (null != chart) {
      chart.onDataChanged();
    }
  }

  /**
   * The colour; null takes the chart palette's colour for the series' place.
   */
  public void setColor(final Integer value) {
    color = value;
    invalidate();
  }

  public void setLineWidth(final Integer value) {
    lineWidth = value;
    invalidate();
  }

  public void setMarkerSize(final Point value) {
    markerSize = value;
    invalidate();
  }

  AxisModel getPlot() {
    return (null == chart) ? null : chart.getPlots().findByName(plotName);
  }

  public AxisView getXAxis() {
    final AxisModel plot = getPlot();
    return (null == plot) ? null : plot.getXAxis();
  }

  public AxisView getYAxis() {
    final AxisModel plot = getPlot();
    return (null == plot) ? null : plot.getYAxis();
  }

  void draw(final Canvas canvas, final int drawColor) {
    final AxisModel plot = getPlot();

    if (null == plot || points.isEmpty()) {
      return;
    }
    final PointLocator locator = PointLocator.of(this);
    final PointF at = new PointF();
    final Path path = new Path();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Rect c = plot.getClientBounds();
    final float rx = markerSize.x / 2f;
    // Half the marker size, 4 for an 8 by 8 marker, centres each marker on its point and widens
    // the clip.
    final float ry = markerSize.y / 2f;

    paint.setColor(drawColor);
    paint.setStrokeWidth(lineWidth);
    canvas.save();
    // markers on the plot's edge show whole
    canvas.clipRect(c.left - rx, c.top - ry, c.right + rx, c.bottom + ry);
    for (int index = 0; index < points.size(); index++) {
      final DataPoint point = points.get(index);

      locator.locate(point.getX(), point.getY(type.yValueIndex), at);
      // Markers are filled because the paint is still in its default fill style. For Point the
      // path stays empty, so the drawPath below adds nothing.
      if (ChartType.Point == type) {
        canvas.drawOval(at.x - rx, at.y - ry, at.x + rx, at.y + ry, paint);
      } else if (0 == index) {
        // A Line joins points in list order, not sorted by x.
        path.moveTo(at.x, at.y);
      } else {
        path.lineTo(at.x, at.y);
      }
    }
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(path, paint);
    // Restoring removes the clip so later drawing is not cut to this plot.
    canvas.restore();
  }
}
