package com.soldario.aiCharts.annotations;

import android.graphics.Canvas;

import com.soldario.aiCharts.render.Chart;

/**
 * Annotation base class.
 */
public abstract class Annotation {
  /** The layer. */
  protected int layer;

  /** The anchor. */
  private Anchor anchor;

  /** The text. */
  protected String text;

  /**
   * Sets the layer.
   * 
   * @param value the newValue
   */
  public void setLayer(int value) {
    // TextAnnotation uses the layer as the pixel gap between the anchor and the callout.
    if (layer != value) {
      layer = value;
    }
  }

  /**
   * Gets the layer.
   * 
   * @return the layer
   */
  public int getLayer() {
    return layer;
  }

  /**
   * Gets the anchor.
   * 
   * @return the anchor
   */
  public Anchor getAnchor() {
    return this.anchor;
  }

  /**
   * Sets the anchor.
   * 
   * @param anchor the new anchor
   */
  public void setAnchor(Anchor anchor) {
    // The anchor must not be null, because equals is called on it. An anchor must be set before
    // draw, since subclasses resolve it without a null check.
    if (!anchor.equals(this.anchor)) {
      this.anchor = anchor;
    }
  }

  /**
   * Sets the text.
   * 
   * @param value the new text
   */
  public void setText(String value) {
    // The comparison handles null on either side, so a value can replace null and null can replace
    // a value.
    if ((null == this.text && null != value) || (null != this.text && !this.text.equals(value))) {
      this.text = value;
    }
  }

  /**
   * Gets the text.
   * 
   * @return the text
   */
  public String getText() {
    return this.text;
  }

  /**
   * Draw annotation.
   * 
   * @param canvas the canvas
   * @param target the chart
   */
  public abstract void draw(Canvas canvas, Chart target);
}
