package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A line of text across the top of the chart, such as its title.
 */
public final class Label extends ChartElement {
  private final String text;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect bounds = new Rect();

  Label(final String name, final String text) {
    this.name = name;
    this.text = text;
    paint.setColor(Color.BLACK);
    paint.setTextSize(18);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  public Rect getBounds() {
    return bounds;
  }

  /**
   * Takes a line from the top of area and returns the top of what is left.
   */
  int layout(final Rect area) {
    bounds.set(area.left, area.top, area.right, area.top + (int) Math.ceil(paint.getFontSpacing()));
    return bounds.bottom;
  }

  void draw(final Canvas canvas) {
    canvas.drawText(text, bounds.centerX(), bounds.bottom - paint.descent(), paint);
  }
}
