package com.soldario.aiCharts.render;

/**
 * Colours given in turn to the series that have no colour of their own.
 */
public final class Palette {
  private final int[] colors;

  public Palette(final int... colors) {
    this.colors = colors;
  }

  public int getColor(final int index) {
    return colors[index % colors.length];
  }
}
