package com.soldario.aiCharts.render;

/**
 * A named part of a chart (plot, series, label, legend). The chart sets itself as owner when the
 * part is added to one of its lists.
 */
public abstract class ChartElement {
  String name;
  Chart chart;

  public String getName() {
    return name;
  }

  /**
   * Tells the owning chart to redraw.
   */
  public void invalidate() {
    if (null != chart) {
      chart.fireChanged();
    }
  }
}
