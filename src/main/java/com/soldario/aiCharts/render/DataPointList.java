package com.soldario.aiCharts.render;

/**
 * The points of a series. Every change updates the axis ranges of the series' chart.
 */
public final class DataPointList extends ObservableList<DataPoint> {
  private static final long serialVersionUID = 1L;

  DataPointList(final ChartSeries series) {
    super((value, old, index) -> {
      if (null != series.chart) {
        series.chart.onDataChanged();
      }
    });
  }

  public int getCount() {
    return size();
  }
}
