package com.soldario.aiCharts.enums;

/**
 * Coordinate system of a plot. Plots here are Cartesian: x to the right, y upward.
 */
public enum CoordinateSystem {
  Cartesian
}
