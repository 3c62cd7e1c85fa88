package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.soldario.aiCharts.enums.Alignment;

/**
 * This class represent the band on the axis. Used to highlighting regions of axis like ranges.
 */
public final class AxisBand {
  /** The from. */
  private double from = Double.NaN, to = Double.NaN;

  /** The span. */
  private double span = Double.POSITIVE_INFINITY, spacing = 0.0;

  /** The background. */
  private Drawable background = null;

  /** The fill paint. */
  private Paint fillPaint = new Paint();

  /** The label text. */
  private String label = null;

  /** The h align. */
  private Alignment horizontalAlign = Alignment.Center;

  /** The v align. */
  private Alignment verticalAlign = Alignment.Center;

  /** The text paint. */
  private Paint textPaint = new Paint();

  /**
   * Instantiate new empty band. Useful for binding and styling.
   */
  public AxisBand() {
    super();

    // setup default band styles
    this.fillPaint.setColor(Color.argb(100, 255, 255, 255));
    this.fillPaint.setAntiAlias(true);
  }

  /**
   * Instantiates a new axis band.
   * 
   * @param span
   *        the region width in axis value units
   * @param spacing
   *        the distance between band starts in axis value units
   */
  public AxisBand(final double span, final double spacing) {
    this();
    this.span = span;
    this.spacing = spacing;
  }

  /**
   * Gets the "from" position. <b>NaN</b> mean default
   * 
   * @return the from
   */
  public double getFrom() {
    return from;
  }

  /**
   * Sets the "from".
   * 
   * @param from
   *        the from to set
   */
  public void setFrom(final double from) {
    this.from = from;
  }

  /**
   * Gets the "to" position. <b>NaN</b> mean default
   * 
   * @return the to
   */
  public double getTo() {
    return to;
  }

  /**
   * Sets the "to" position.
   * 
   * @param to
   *        the to to set
   */
  public void setTo(final double to) {
    this.to = to;
  }

  /**
   * Gets the span.
   * 
   * @return the region width
   */
  public double getSpan() {
    return span;
  }

  /**
   * Sets the region span.
   * 
   * @param regionWidth
   *        the new region span
   */
  public void setSpan(final double regionWidth) {
    this.span = regionWidth;
  }

  /**
   * Gets the spacing.
   * 
   * @return the spacing
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Sets the spacing.
   * 
   * @param spacingWidth
   *        the new spacing
   */
  public void setSpacing(final double spacingWidth) {
    this.spacing = spacingWidth;
  }

  /**
   * Gets the color of the region to be filled.
   * 
   * @return the color of the region
   */
  public int getColor() {
    return fillPaint.getColor();
  }

  /**
   * Set the color of the region filled. Used when no background is set.
   * 
   * @param color
   *        the color to set
   */
  public void setColor(final int color) {
    this.fillPaint.setColor(color);
  }

  /**
   * Gets the background used to fill band area.
   * 
   * @return the background
   */
  public Drawable getBackground() {
    return background;
  }

  /**
   * Sets background used to fill band region. Drawable
   * be used instead of solid color.
   * 
   * @param value
   *        the new background
   */
  public void setBackground(final Drawable value) {
    this.background = value;
  }

  /**
   * Set the band label.
   * 
   * @param label
   *        the label to set
   */
  public void setLabel(final String label) {
    this.label = label;
  }

  /**
   * Gets the band label.
   * 
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * Gets the text paint.
   * 
   * @return the text paint
   */
  public Paint getTextPaint() {
    return textPaint;
  }

  /**
   * Set the Alignments of the data.
   * 
   * @param h
   *        the horizontal alignment.
   * @param v
   *        the vertical alignment.
   */
  public void setAlign(final Alignment h, final Alignment v) {
    setHorizontalAlign(h);
    setVerticalAlign(v);
  }

  /**
   * Sets the vertical alignment.
   * 
   * @param verticalAlign
   *        the vertical alignment.
   */
  public void setVerticalAlign(final Alignment verticalAlign) {
    if (this.verticalAlign != verticalAlign) {
      this.verticalAlign = verticalAlign;
    }
  }

  /**
   * Gets the vertical alignment.
   * 
   * @return the vertical alignment.
   */
  public Alignment getVerticalAlign() {
    return verticalAlign;
  }

  /**
   * Sets the horizontal alignment.
   * 
   * @param horizontalAlign
   *        the horizontal align.
   */
  public void setHorizontalAlign(final Alignment horizontalAlign) {
    if (this.horizontalAlign != horizontalAlign) {
      this.horizontalAlign = horizontalAlign;
    }
  }

  /**
   * Gets the horizontal alignment.
   * 
   * @return the horizontal alignment.
   */
  public Alignment getHorizontalAlign() {
    return horizontalAlign;
  }

  /**
   * Draw band on canvas. Render process specific method.
   * 
   * @param canvas
   *        the canvas.
   * @param bounds
   *        the drawing region.
   * @param view
   *        parent chart
   */
  protected void draw(final Canvas canvas, final Rect bounds, final AxisView view) {
    final Rect cache0 = new Rect();
    final Rect cache1 = new Rect();
    // One rect reused for every band and reset from bounds at the start of each pass.
    final RectF cache2 = new RectF(bounds);
    final AxisScale scale = view.getScale();

    final boolean isHorizontal = view.getPosition().isHorizontal;
    final boolean hasLabel = !TextUtils.isEmpty(this.label);

    // NaN bounds follow the visible window at draw time, so the band tracks scrolling.
    double from = Double.isNaN(this.from) ? scale.getVisibleMinimum() : this.from;
    double to = Double.isNaN(this.to) ? scale.getVisibleMaximum() : this.to;
    // The default infinite span means one band covering from..to.
    final double span = Double.isInfinite(this.span) ? (to - from) : this.span;

    // pre cache
    if (hasLabel) {
      // Measured once, since the label and text paint do not change during the loop.
      textPaint.getTextBounds(this.label, 0, this.label.length(), cache1);
    }

    // Only a band's start is checked against to, so the last band may extend past it.
    while (from < to) {
      // normalized band bounds
      final double v0 = scale.toNormalized(from);
      // Parts of a band outside the visible window normalize outside 0..1, and the rect then
      // extends past bounds.
      final double v1 = scale.toNormalized(from + span);

      // handle orientation and possible transitions of the drawing coordinates
      cache2.set(bounds);
      // A horizontal position maps values along the height; otherwise along the width.
      if (isHorizontal) {
        if (view.isReversed()) {
          cache2.top = (float) (bounds.top + v0 * bounds.height());
          cache2.bottom = (float) (bounds.top + v1 * bounds.height());
        } else {
          // Measured up from the bottom so larger values sit higher.
          cache2.bottom = (float) (bounds.bottom - v0 * bounds.height());
          cache2.top = (float) (bounds.bottom - v1 * bounds.height());
        }
      } else {
        if (view.isReversed()) {
          // Reversed, values run leftward from the right edge.
          cache2.right = (float) (bounds.right - v0 * bounds.width());
          cache2.left = (float) (bounds.right - v1 * bounds.width());
        } else {
          cache2.left = (float) (bounds.left + v0 * bounds.width());
          cache2.right = (float) (bounds.left + v1 * bounds.width());
        }
      }

      // fill
      if (background == null) {
        canvas.drawRect(cache2, fillPaint);
      } else {
        // Drawable bounds are integers, so the rect is rounded.
        cache2.round(cache0);
        background.setBounds(cache0);
        background.draw(canvas);

        // shrink
        background.getPadding(cache0);
        // The label area shrinks by the drawable's padding.
        cache2.left += cache0.left;
        cache2.top += cache0.top;
        cache2.right -= cache0.right;
        cache2.bottom -= cache0.bottom;
      }

      // draw label
      if (hasLabel) {
        // The aligned result is written back into cache2. The text is drawn with the aligned
        // bottom as its baseline.
        AlignUtils.align(cache2, cache1.width(), cache1.height(), this.horizontalAlign, this.verticalAlign, cache2);
        canvas.drawText(this.label, cache2.left, cache2.bottom, textPaint);
      }

      // check for end
      if (this.spacing == 0.0) {
        // Zero spacing draws a single band.
        break;
      } // else goto next range
      from += this.spacing;
    }
  }
}
