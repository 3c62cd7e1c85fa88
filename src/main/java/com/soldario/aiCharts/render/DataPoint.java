package com.soldario.aiCharts.render;

/**
 * A data point: one x value and one or more y values.
 */
public final class DataPoint {
  private final double x;
  private final double[] y;

  public DataPoint(final double x, final double... y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY(final int index) {
    return y[index];
  }
}
