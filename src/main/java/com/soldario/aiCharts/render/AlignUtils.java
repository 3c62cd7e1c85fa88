package com.soldario.aiCharts.render;

import android.graphics.RectF;

import com.soldario.aiCharts.enums.Alignment;

/**
 * Places a box of a given size inside a rectangle.
 */
final class AlignUtils {
  private AlignUtils() {
  }

  /**
   * Writes into out (which may be src) the width x height box aligned inside src.
   */
  static void align(final RectF src, final int width, final int height, final Alignment horizontal, final Alignment vertical, final RectF out) {
    final float left = position(src.left, src.right, width, horizontal);
    final float top = position(src.top, src.bottom, height, vertical);
    out.set(left, top, left + width, top + height);
  }

  private static float position(final float start, final float end, final int size, final Alignment alignment) {
    switch (alignment) {
      case Near:
        return start;
      case Far:
        return end - size;
      default:
        return (start + end - size) / 2f;
    }
  }
}
