package com.soldario.aiCharts.enums;

/**
 * How a series draws its points: Line joins them with a line, Point draws a marker at each.
 */
public enum ChartType {
  Line(0), Point(0);

  /** Which of a data point's y values the type plots. */
  public final int yValueIndex;

  private ChartType(final int yValueIndex) {
    this.yValueIndex = yValueIndex;
  }
}
