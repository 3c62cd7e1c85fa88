package com.soldario.aiCharts.render;

/**
 * Told whenever a chart changes and must be drawn again.
 */
public interface ChartListener {
  void onChanged();
}
