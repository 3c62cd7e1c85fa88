package com.soldario.aiCharts.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.soldario.aiCharts.enums.Alignment;
import com.soldario.aiCharts.render.Chart;

/**
 * Callout annotation.
 */
public class TextAnnotation extends Annotation {
  private Drawable icon;
  private String text2;
  private TextPaint textPaint;
  private Paint linePaint;
  private Alignment verticalAlign;
  private Alignment horizontalAlign;
  private boolean leaderLine;
  private boolean keepInside;

  private static final double SQRT_2 = Math.sqrt(2.0D);

  /**
   * Instantiates a new annotation.
   * 
   * @param icon the icon
   * @param text1 the text1
   * @param text2 the text2
   * @param horizontalAlign the horizontal align
   * @param verticalAlign the vertical align
   */
  public TextAnnotation(Drawable icon, String text1, String text2, Alignment horizontalAlign, Alignment verticalAlign) {
    this.textPaint = new TextPaint();
    this.linePaint = new Paint();
    this.leaderLine = true;
    this.keepInside = true;

    this.icon = icon;
    // The drawn string, field text2, comes from parameter text1. Parameter text2 goes to the base
    // text field. text1 must be non-null because draw measures and draws it.
    this.text2 = text1;
    this.text = text2;
    this.verticalAlign = verticalAlign;
    this.horizontalAlign = horizontalAlign;

    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setFakeBoldText(true);
    linePaint.setColor(Color.WHITE);
    linePaint.setStrokeWidth(1.0F);
  }

  /**
   * Instantiates a new annotation.
   * 
   * @param drawable the drawable
   * @param text1 the text1
   * @param text2 the text2
   */
  public TextAnnotation(Drawable drawable, String text1, String text2) {
    this(drawable, text1, text2, Alignment.Center, Alignment.Center);
  }

  /**
   * Instantiates a new annotation.
   * 
   * @param drawable the drawable
   * @param text the text
   */
  public TextAnnotation(Drawable drawable, String text) {
    this(drawable, text, "");
  }

  /**
   * Instantiates a new annotation.
   * 
   * @param text1 the text1
   * @param text2 the text2
   */
  public TextAnnotation(String text1, String text2) {
    this(null, text1, text2);
  }

  /**
   * Instantiates a new annotation.
   * 
   * @param text the text
   */
  public TextAnnotation(String text) {
    this(text, "");
  }

  /**
   * Sets the alignment.
   * 
   * @param horizontal the horizontal
   * @param vertical the vertical
   */
  public void setAlignment(Alignment horizontal, Alignment vertical) {
    setHorizontalAlign(horizontal);
    setVerticalAlign(vertical);
  }

  /**
   * Sets the vertical align.
   * 
   * @param value the new vertical align
   */
  public void setVerticalAlign(Alignment value) {
    if (verticalAlign != value) {
      verticalAlign = value;
    }
  }

  /**
   * Gets the vertical align.
   * 
   * @return the vertical align
   */
  public Alignment getVerticalAlign() {
    return verticalAlign;
  }

  /**
   * Sets the horizontal align.
   * 
   * @param value the new horizontal align
   */
  public void setHorizontalAlign(Alignment value) {
    if (horizontalAlign != value) {
      horizontalAlign = value;
    }
  }

  /**
   * Gets the horizontal align.
   * 
   * @return the horizontal align
   */
  public Alignment getHorizontalAlign() {
    return horizontalAlign;
  }

  /**
   * Gets the text paint.
   * 
   * @return the text paint
   */
  public TextPaint getTextPaint() {
    return textPaint;
  }

  /**
   * Gets the text color.
   * 
   * @return the text color
   */
  public int getTextColor() {
    return textPaint.getColor();
  }

  /**
   * Sets the text color.
   * 
   * @param value the new text color
   */
  public void setTextColor(int value) {
    if (textPaint.getColor() != value) {
      textPaint.setColor(value);
    }
  }

  /**
   * Gets the line paint.
   * 
   * @return the line paint
   */
  public Paint getLinePaint() {
    return linePaint;
  }

  /**
   * Sets the leader line.
   * 
   * @param value the new leader line
   */
  public void setLeaderLine(boolean value) {
    if (leaderLine != value) {
      leaderLine = value;
    }
  }

  /**
   * Checks if is leader line.
   * 
   * @return true, if is leader line
   */
  public boolean isLeaderLine() {
    return leaderLine;
  }

  /**
   * Gets the text2.
   * 
   * @return the text2
   */
  public String getText2() {
    return text2;
  }

  /**
   * Gets the icon.
   * 
   * @return the icon
   */
  public Drawable getIcon() {
    return icon;
  }

  /**
   * Set if Annotation is allowed to be placed completely inside the chart or partially outside.
   * 
   * @param value the keepInside
   */
  public void setKeepInside(boolean value) {
    if (keepInside != value) {
      keepInside = value;
    }
  }

  /**
   * Checks if is keepInside.
   * 
   * @return the keepInside
   */
  public boolean isKeepInside() {
    return keepInside;
  }

  public void setIcon(Drawable value) {
    if (icon != value) {
      icon = value;
    }
  }

  @Override
  public void draw(Canvas canvas, Chart target) {
    PointF point = getAnchor().resolve(target);

    if (null != point) {
      // For diagonal placements each axis gets layer/√2, so the straight-line distance stays near
      // layer. Layer 10 gives 7 per axis, about 9.9 diagonally.
      int gap = ((verticalAlign == Alignment.Center) || (horizontalAlign == Alignment.Center)) ? layer : (int) (layer / SQRT_2);
      Rect chartRect = target.getBounds();
      android.graphics.Rect textRect = new android.graphics.Rect();

      textPaint.getTextBounds(text2, 0, text2.length(), textRect);
      // This is half the side of the square holding the text. Text bounds of 30x12 with padding 10
      // give 20.
      int halfcircleLength = (Math.max(textRect.width(), textRect.height()) + target.getPadding()) / 2;
      // Starting from anchor plus half, Near moves the centre to anchor minus half minus gap,
      // Center onto the anchor, and Far to anchor plus half plus gap.
      Point centralPoint = new Point((int) point.x + halfcircleLength, (int) point.y + halfcircleLength);

      switch (horizontalAlign) {
        case Near:
          centralPoint.x -= 2 * halfcircleLength + gap;
          break;
        case Center:
          centralPoint.x -= halfcircleLength;
          break;
        case Far:
          centralPoint.x += gap;
          break;
        default:
          break;
      }
      switch (verticalAlign) {
        case Near:
          centralPoint.y -= 2 * halfcircleLength + gap;
          break;
        case Center:
          centralPoint.y -= halfcircleLength;
          break;
        case Far:
          centralPoint.y += gap;
          break;
        default:
          break;
      }
      if (keepInside) {
        // Shifting by twice gap plus half mirrors the centre to the other side of the anchor, for
        // example from anchor-20-gap to anchor+20+gap. Only the centre is tested against the chart
        // bounds, and each axis moves at most once.
        int shift = 2 * (gap + halfcircleLength);
        if (centralPoint.x < chartRect.left) {
          centralPoint.x += shift;
        } else if (centralPoint.x > chartRect.right) {
          centralPoint.x -= shift;
        }
        if (centralPoint.y < chartRect.top) {
          centralPoint.y += shift;
        } else if (centralPoint.y > chartRect.bottom) {
          centralPoint.y -= shift;
        }
      }
      // The line is drawn first so the icon and text paint over it.
      if (leaderLine) {
        canvas.drawLine(point.x, point.y, centralPoint.x, centralPoint.y, linePaint);
      }

      // The icon is stretched to the square regardless of its own size.
      if (null != icon) {
        icon.setBounds(centralPoint.x - halfcircleLength, centralPoint.y - halfcircleLength, centralPoint.x + halfcircleLength,
            centralPoint.y + halfcircleLength);
        icon.draw(canvas);
      }
      // The paint centres text horizontally. Adding half the text height lowers the baseline so
      // the glyphs sit around the centre point.
      canvas.drawText(text2, centralPoint.x, centralPoint.y + (textRect.height() / 2), textPaint);
    }
  }
}
