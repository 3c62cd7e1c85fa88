/*
 * Describes where an annotation is attached and turns that into a chart pixel position through
 * resolve(Chart). The static factories pick one of two implementations. FixedAnchor holds an
 * offset that is either used as is or added to the top-left corner of a named element.
 * SeriesPointAnchor locates one data point of a named series. When the target cannot be found,
 * resolve returns null; the callers in this package skip drawing in that case.
 */
package com.soldario.aiCharts.annotations;

import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.render.AxisModel;
import com.soldario.aiCharts.render.Chart;
import com.soldario.aiCharts.render.ChartSeries;
import com.soldario.aiCharts.render.DataPoint;
import com.soldario.aiCharts.render.Label;
import com.soldario.aiCharts.render.PointLocator;

/**
 * Anchor for annotations.
 */
public abstract class Anchor {
  /**
   * Kind codes used by FixedAnchor to choose which bounds the offset is relative to.
   */
  private static final int KIND_ABSOLUTE = 0;
  private static final int KIND_PLOT = 1;
  private static final int KIND_SERIES = 2;

  public static Anchor ofPoint(PointF location) {
    return new FixedAnchor(location);
  }

  public static Anchor ofPlotRelative(PointF location, String plotName) {
    return new FixedAnchor(location, plotName, KIND_PLOT);
  }

  public static Anchor ofSeriesRelative(PointF location, String seriesName) {
    return new FixedAnchor(location, seriesName, KIND_SERIES);
  }

  public static Anchor ofSeriesPoint(String seriesName, int pointIndex) {
    return new SeriesPointAnchor(seriesName, pointIndex);
  }

  protected abstract PointF resolve(Chart host);

  static class FixedAnchor extends Anchor {
    private PointF offset;
    private int kind;
    private String targetName;

    public FixedAnchor(PointF offset) {
      this(offset, null, KIND_ABSOLUTE);
    }

    public FixedAnchor(PointF offset, String targetName, int kind) {
      this.offset = offset;
      this.targetName = targetName;
      this.kind = kind;
    }

    @Override
    protected PointF resolve(Chart host) {
      switch (this.kind) {
        case KIND_ABSOLUTE:
          // The stored PointF itself is returned, not a new point.
          return this.offset;
        case KIND_PLOT: {
          // A plot name that is not found falls through to the break, so resolve returns null.
          AxisModel model = host.getPlots().findByName(this.targetName);

          if (null != model) {
            Rect bounds = model.getBounds();
            return new PointF(bounds.left + this.offset.x, bounds.top + this.offset.y);
          }
        }
          break;
        case KIND_SERIES: {
          // The name is looked up in the chart's getAxes() list, and the offset is added to the
          // top-left of that element's bounds.
          Label label = host.getAxes().findByName(this.targetName);

          if (null != label) {
            Rect bounds = label.getBounds();
            return new PointF(bounds.left + this.offset.x, bounds.top + this.offset.y);
          }
        }
          break;
      }
      return null;
    }
  }

  static class SeriesPointAnchor extends Anchor {
    private String seriesName;
    private int pointIndex;

    public SeriesPointAnchor(String seriesName, int pointNum) {
      this.seriesName = seriesName;
      this.pointIndex = pointNum;
    }

    @Override
    protected PointF resolve(Chart host) {
      ChartSeries series = host.getSeries().findByName(this.seriesName);
      PointF result = null;

      // The index is checked against both ends before get(), so a negative index, an index equal
      // to the point count or more, or an unknown series name yields null instead of an exception.
      // For example, index 3 on a series with 3 points yields null.
      if (0 <= this.pointIndex && null != series && series.getPoints().getCount() > this.pointIndex) {
        result = new PointF();
        DataPoint dp = series.getPoints().get(this.pointIndex);
        // The Y value read from the point is the one at the series type's yValueIndex;
        // PointLocator converts the (x, y) data pair into a pixel position written into result.
        int yAxis = series.getType().yValueIndex;

        PointLocator.of(series).locate(dp.getX(), dp.getY(yAxis), result);
      }
      return result;
    }
  }
}
