/*
 * Builds a license warning message and draws it as a centered watermark over the given bounds.
 * create chooses the message in this order: missing license, invalid license with its expiration
 * date, then trial license with its expiration date. Any other license yields null, so callers
 * must check for null. The constructor splits the message into lines and measures the widest one,
 * which draw uses to scale the whole text block.
 */
package com.soldario.aiCharts.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.soldario.license.License;

import java.text.MessageFormat;

final class LicenseWatermark {
  private static final String LOG_TAG = "aiCharts";

  private static final String TRIAL_TYPE = "Trial";

  private static final String LICENSE_MISSING_MESSAGE = "License file is invalid or missing. \nPlease place proper license.lic to /assets folder.";
  private static final String LICENSE_EXPIRED_MESSAGE = "License trial period has expired {0, date, MMM dd, yyyy}. Please update license.";
  private static final String TRIAL_MESSAGE = "aiCharts is running with trial license.\nContact sales@vendor.example for purchase.\nExpire date {0, date, MMM dd, yyyy}";

  private final TextPaint textPaint;
  private final TextPaint shadowPaint;

  private final String[] lines;
  private final float maxLineWidth;

  /**
   * Each newline-separated part becomes its own drawn line, measured at the paint's unscaled text
   * size.
   */
  private LicenseWatermark(final String message) {
    lines = message.split("\n");

    // text paint
    textPaint = new TextPaint();
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setColor(Color.argb(160, 255, 255, 255));
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);

    // shadow paint
    shadowPaint = new TextPaint(textPaint);
    shadowPaint.setColor(Color.argb(160, 0, 0, 0));
    shadowPaint.setShadowLayer(2, 0, 0, Color.BLACK);

    // cache the widest line
    float maxLineWidth = 0;
    for (int index = 0; index < lines.length; index++) {
      maxLineWidth = Math.max(maxLineWidth, shadowPaint.measureText(lines[index]));
    }
    this.maxLineWidth = maxLineWidth;
  }

  public void draw(final Canvas canvas, final Rect bounds) {
    // calculate drawing state
    final float cx = bounds.centerX();
    final float cy = bounds.centerY();
    final float h = shadowPaint.getTextSize();
    // Scales so the widest line fills 90% of the width; for example, bounds 500 wide and a widest
    // line of 250 give a rate of 1.8, so that line spans 450 px.
    final float rate = 0.9f * bounds.width() / maxLineWidth;

    // Saving first lets restore undo the scale, and scaling about the center keeps the block
    // centered.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    canvas.scale(rate, rate, cx, cy);
    // The first baseline sits half the block height above center; three lines at h=12 start 18
    // above cy.
    float tcy = cy - (lines.length * h / 2f);
    for (int index = 0; index < lines.length; index++) {
      canvas.drawText(lines[index], cx, tcy, shadowPaint);
      canvas.drawText(lines[index], cx + 1, tcy + 1, textPaint);
      tcy += h;
    }
    canvas.restore();
  }

  public static final LicenseWatermark create(final License license) {
    LicenseWatermark cache = null;

    if (license == null) {
      // do we have proper license ?
      final String message = LICENSE_MISSING_MESSAGE;
      Log.w(LOG_TAG, message);
      cache = new LicenseWatermark(message);

    } else if (!license.isValid()) {
      // our trial license has expired ?
      final String message = new MessageFormat(LICENSE_EXPIRED_MESSAGE).format(new Object[] { license.getExpirationDate() });
      Log.w(LOG_TAG, message);
      cache = new LicenseWatermark(message);

    } else if (TRIAL_TYPE.equals(license.getType())) {
      // do we have trial license ?
      final String message = new MessageFormat(TRIAL_MESSAGE).format(new Object[] { license.getExpirationDate() });
      Log.i(LOG_TAG, TRIAL_MESSAGE);
      cache = new LicenseWatermark(message);
    } // else we have full license !

    return cache;
  }
}
