/*
 * Holds one axis of a plot and draws it. The AxisScale turns a value into a normalised position,
 * and toScreen stretches that position over the owning AxisModel's client area. draw paints the
 * axis line, the ticks, the formatted labels and an optional title beside that area.
 * AxisModel.layout calls thickness to size this axis' strip before it places the client area.
 * thickness and draw walk the same tick list, so the measured labels and the drawn labels agree.
 * Setters and scale changes call model.invalidate to ask the chart for a redraw.
 */
package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * An axis of a plot: its scale, the line with ticks and labels, and the title.
 */
public final class AxisView {
  public static final int VALUE_TYPE_NUMBER = 0;
  public static final int VALUE_TYPE_TIME = 1;

  /**
   * Tick length and the gap around labels, in pixels. thickness and draw both use them, so layout
   * and drawing stay in step when one changes.
   */
  private static final int TICK = 6;
  private static final int GAP = 4;
  /**
   * Caps how many tick values one pass visits, so a scale whose iterator never ends still stops.
   */
  private static final int MAX_TICKS = 500;

  /**
   * Where the axis sits. isHorizontal: the axis' ticks and bands run horizontally across the plot
   * (values go up the height).
   */
  public enum Position {
    /**
     * Left is the vertical axis: isHorizontal is true for it, so its labels stack down the side
     * and toScreen maps its values to y.
     */
    Left(true), Bottom(false);

    public final boolean isHorizontal;

    private Position(final boolean isHorizontal) {
      this.isHorizontal = isHorizontal;
    }
  }

  private final AxisModel model;
  private final Position position;
  private final Rect bounds = new Rect();
  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final AxisScale scale;
  private final AxisLabelFormatter formatter;
  private String title;
  int valueType = VALUE_TYPE_NUMBER;
  boolean reversed;

  AxisView(final AxisModel model, final Position position) {
    this.model = model;
    this.position = position;
    this.scale = new AxisScale(this);
    this.formatter = new AxisLabelFormatter(this);
    linePaint.setColor(Color.DKGRAY);
    linePaint.setStrokeWidth(2);
    labelPaint.setColor(Color.DKGRAY);
    labelPaint.setTextSize(14);
    // Right alignment makes left-axis labels end at their tick; bottom-axis labels are centred
    // under theirs.
    labelPaint.setTextAlign(position.isHorizontal ? Paint.Align.RIGHT : Paint.Align.CENTER);
    titlePaint.setTextSize(16);
    titlePaint.setTextAlign(Paint.Align.CENTER);
  }

  public AxisScale getScale() {
    return scale;
  }

  public AxisModel getModel() {
    return model;
  }

  public Position getPosition() {
    return position;
  }

  /**
   * Reversed, values run down from the top (or left from the right) instead.
   */
  public boolean isReversed() {
    return reversed;
  }

  public int getValueType() {
    return valueType;
  }

  /**
   * The strip beside the plot that holds the axis labels and title.
   */
  public Rect getBounds() {
    return bounds;
  }

  public boolean hasAutoPadding() {
    return null != model;
  }

  public Paint getLinePaint() {
    return linePaint;
  }

  public Paint getLabelPaint() {
    return labelPaint;
  }

  public Paint getTitlePaint() {
    return titlePaint;
  }

  public void setTitle(final String title) {
    this.title = title;
    // A title adds to thickness, so the change must reach the chart, which lays out again on its
    // next draw.
    model.invalidate();
  }

  public void setFormat(final Format format) {
    formatter.setFormat(format);
    model.invalidate();
  }

  void onScaleChanged() {
    model.invalidate();
  }

  /**
   * Screen coordinate of a value, inside the plot's client area for visible values.
   */
  public float toScreen(final double value) {
    final Rect r = model.getClientBounds();
    final double n = scale.toNormalized(value);

    // The left axis runs up from the bottom. With client top 0, bottom 200 and n 0.25 the result
    // is 150, or 50 when reversed. The bottom axis runs left to right the same way.
    if (position.isHorizontal) {
      return (float) (reversed ? r.top + n * r.height() : r.bottom - n * r.height());
    }
    return (float) (reversed ? r.right - n * r.width() : r.left + n * r.width());
  }

  private List<Double> ticks() {
    final List<Double> ticks = new ArrayList<Double>();
    final AxisScale.TickIterator iterator = scale.createTickIterator();
    int count = 0;

    // The formatter is updated once per pass, before any label in it is formatted.
    formatter.update();
    // In a do-while the iterator's first value is tested before next() is called. Only values the
    // scale contains are kept.
    do {
      if (scale.contains(iterator.getValue())) {
        ticks.add(iterator.getValue());
      }
    } while (iterator.next() && ++count < MAX_TICKS);
    return ticks;
  }

  /**
   * Room the axis needs beside the plot: across it for a left axis, below it for a bottom one.
   */
  int thickness() {
    // A bottom axis needs room for the labels' height, which is their text size. A left axis needs
    // the widest label instead.
    float labels = labelPaint.getTextSize();

    if (position.isHorizontal) {
      labels = 0;
      for (double value : ticks()) {
        labels = Math.max(labels, labelPaint.measureText(formatter.format(value)));
      }
    }
    // Example: a bottom axis with text size 14 and no title needs 6 + 4 + 14 + 4 = 28. A title of
    // size 16 adds 16 + 4, making 48.
    return (int) Math.ceil(TICK + GAP + labels + GAP + (null == title ? 0 : titlePaint.getTextSize() + GAP));
  }

  void draw(final Canvas canvas) {
    final Rect c = model.getClientBounds();
    final float size = labelPaint.getTextSize();
    final boolean left = position.isHorizontal;

    if (left) {
      canvas.drawLine(c.left, c.top, c.left, c.bottom, linePaint);
    } else {
      canvas.drawLine(c.left, c.bottom, c.right, c.bottom, linePaint);
    }
    for (double value : ticks()) {
      final float at = toScreen(value);
      final String text = formatter.format(value);

      if (left) {
        canvas.drawLine(c.left - TICK, at, c.left, at, linePaint);
        // Moving the baseline down by a third of the text size puts the label roughly level with
        // its tick.
        canvas.drawText(text, c.left - TICK - GAP, at + size / 3, labelPaint);
      } else {
        canvas.drawLine(at, c.bottom, at, c.bottom + TICK, linePaint);
        canvas.drawText(text, at, c.bottom + TICK + GAP + size, labelPaint);
      }
    }
    if (null != title) {
      if (left) {
        final float x = bounds.left + titlePaint.getTextSize();
        canvas.save();
        // The left title is turned a quarter turn anticlockwise about its anchor, so it reads
        // bottom to top along the middle of the client area. save and restore keep the turn out of
        // later drawing.
        canvas.rotate(-90, x, c.centerY());
        canvas.drawText(title, x, c.centerY(), titlePaint);
        canvas.restore();
      } else {
        canvas.drawText(title, c.centerX(), bounds.bottom - GAP, titlePaint);
      }
    }
  }
}
