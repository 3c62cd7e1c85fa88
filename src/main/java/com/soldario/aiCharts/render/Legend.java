package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A line along the bottom of the chart with a colour box and the name of each series.
 */
public final class Legend extends ChartElement {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect bounds = new Rect();

  Legend() {
    paint.setTextSize(14);
  }

  /**
   * Takes a line from the bottom of area and returns the bottom of what is left.
   */
  int layout(final Rect area) {
    bounds.set(area.left, area.bottom - (int) Math.ceil(paint.getFontSpacing()), area.right, area.bottom);
    return bounds.top;
  }

  void draw(final Canvas canvas) {
    final float size = paint.getTextSize();
    final float baseline = bounds.bottom - paint.descent();
    float x = bounds.left;

    for (int index = 0; index < chart.getSeries().size(); index++) {
      final ChartSeries series = chart.getSeries().get(index);
      final String text = (null == series.getName()) ? series.getType().name() : series.getName();

      paint.setColor(chart.colorOf(index));
      canvas.drawRect(x, baseline - size, x + size, baseline, paint);
      x += size * 1.5f;
      paint.setColor(Color.BLACK);
      canvas.drawText(text, x, baseline, paint);
      x += paint.measureText(text) + size * 2;
    }
  }
}
