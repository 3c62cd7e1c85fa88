package com.soldario.aiCharts.annotations;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.enums.Alignment;
import com.soldario.aiCharts.render.Chart;

/**
 * Chart annotation as Drawable image.
 */
public class DrawableAnnotation extends Annotation {
  private Drawable drawable;
  private Alignment verticalAlign;
  private Alignment horizontalAlign;

  /**
   * Instantiates a new image annotation.
   * 
   * @param drawable the drawable
   * @param text the text
   */
  public DrawableAnnotation(Drawable drawable, String text) {
    // Both alignments default to Center. A null drawable makes construction fail with
    // NullPointerException.
    this.verticalAlign = Alignment.Center;
    this.horizontalAlign = Alignment.Center;
    this.text = text;
    if (null == drawable) {
      throw new NullPointerException("Drawable cannot be null");
    }
    this.drawable = drawable;
  }

  /**
   * Instantiates a new image annotation.
   * 
   * @param drawable the drawable
   */
  public DrawableAnnotation(Drawable drawable) {
    this(drawable, null);
  }

  /**
   * Set alignment of the drawable in relation with anchor.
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
   * Gets the drawable.
   * 
   * @return the drawable
   */
  public Drawable getDrawable() {
    return this.drawable;
  }

  @Override
  public void draw(Canvas canvas, Chart target) {
    // The anchor must be set first. If the anchor resolves to null, nothing is drawn.
    PointF point = getAnchor().resolve(target);

    if (null != point) {
      int x = (int) point.x;
      int y = (int) point.y;
      int width;
      int height;

      width = this.drawable.getIntrinsicWidth();
      height = this.drawable.getIntrinsicHeight();
      // Near places the image left of or above the anchor, Center centres it on the anchor, and
      // any other value starts it at the anchor. For example, width 40 moves x by 40 for Near and
      // by 20 for Center. Odd sizes round down, so 41 gives 20.
      switch (horizontalAlign) {
        case Near:
          x -= width;
          break;
        case Center:
          x -= width / 2;
          break;
        default:
          break;
      }
      switch (verticalAlign) {
        case Near:
          y -= height;
          break;
        case Center:
          y -= height / 2;
          break;
        default:
          break;
      }
      this.drawable.setBounds(x, y, x + width, y + height);
      this.drawable.draw(canvas);
    }
  }
}
