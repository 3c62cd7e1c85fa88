/*
 * Renders a ChartView off-screen at 480 by 320 onto a white bitmap, saves each frame as a PNG
 * under target and then checks pixels or axis state. Each test builds a plot and its series with
 * addSeries, calls render, and turns data coordinates into pixel positions through PointLocator,
 * so the assertions do not depend on margins or axis sizes. The pan test sends a touch drag and
 * checks how far the x axis window moves.
 */
package com.soldario.aiCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.soldario.aiCharts.enums.ChartType;
import com.soldario.aiCharts.render.AxisModel;
import com.soldario.aiCharts.render.AxisScale;
import com.soldario.aiCharts.render.ChartSeries;
import com.soldario.aiCharts.render.DataPoint;
import com.soldario.aiCharts.render.PointLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts with a fresh, empty
   * chart.
   */
  private final ChartView view = new ChartView(RuntimeEnvironment.getApplication());

  /**
   * Measures and lays out at exactly 480 by 320 before drawing, so that the view has a size when
   * draw runs. The white fill makes any pixel the chart leaves untouched read as Color.WHITE. The
   * PNG is written for inspection, and the same bitmap is returned.
   */
  private Bitmap render(String png) throws Exception {
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 320);
    Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    view.draw(canvas);
    new File("target").mkdirs();
    try (FileOutputStream out = new FileOutputStream("target/" + png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return bitmap;
  }

  private ChartSeries addSeries(AxisModel plot, ChartType type, int color) {
    ChartSeries series = new ChartSeries(type);
    // Adds the series to the view's list and ties it to the plot by the plot's name.
    view.getSeries().add(series);
    series.setPlotName(plot.getName());
    series.setColor(color);
    return series;
  }

  private Point at(ChartSeries series, double x, double y) {
    PointF p = new PointF();
    // locate writes the pixel position into p, and the casts truncate it toward zero.
    PointLocator.of(series).locate(x, y, p);
    return new Point((int) p.x, (int) p.y);
  }

  @Test
  public void drawsCurveAndMarkerPoint() throws Exception {
    // The curve is y = x squared for x from 0 to 10, so (3, 9) lies on the line and (3, 85) lies
    // well above it. The 16 by 16 marker sits at (8, 20).
    AxisModel plot = view.addPlot();
    ChartSeries curve = addSeries(plot, ChartType.Line, Color.RED);
    curve.setLineWidth(4);
    for (int x = 0; x <= 10; x++) {
      curve.getPoints().add(new DataPoint(x, x * x));
    }
    ChartSeries marker = addSeries(plot, ChartType.Point, Color.BLUE);
    marker.setMarkerSize(new Point(16, 16));
    marker.getPoints().add(new DataPoint(8, 20));

    Bitmap bitmap = render("chart.png");
    // Positions are read after render, once the view has been laid out.
    Point onCurve = at(curve, 3, 9);
    Point offCurve = at(curve, 3, 85);
    Point onMarker = at(marker, 8, 20);
    assertEquals(Color.RED, bitmap.getPixel(onCurve.x, onCurve.y));
    assertEquals(Color.WHITE, bitmap.getPixel(offCurve.x, offCurve.y));
    assertEquals(Color.BLUE, bitmap.getPixel(onMarker.x, onMarker.y));
  }

  @Test
  public void dragPansTheAxisWindow() throws Exception {
    // setView(0, 5) shows x from 0 to 5. The drag moves 100 px to the left, and 5 data units span
    // the client width, so the window start moves by 5 × 100 / width. With a width of 400, for
    // example, it moves to 1.25. The window width stays 5, as the second assertion checks.
    AxisModel plot = view.addPlot();
    ChartSeries curve = addSeries(plot, ChartType.Line, Color.RED);
    curve.getPoints().add(new DataPoint(0, 0));
    curve.getPoints().add(new DataPoint(10, 10));
    AxisScale scale = plot.getXAxis().getScale();
    scale.setView(0, 5);
    view.setPanning(ChartView.MODE_TOP);
    // Rendering first lays the view out, so getClientBounds has its width before the touch events
    // arrive.
    render("chart_pan.png");

    long t = SystemClock.uptimeMillis();
    // The arguments are downTime, eventTime, action, x, y and metaState. Both events share
    // downTime t, so they form a single gesture.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 150, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 150, 0));
    assertEquals(5.0 * 100 / plot.getClientBounds().width(), scale.getViewStart(), 1e-6);
    assertEquals(scale.getViewStart() + 5, scale.getVisibleMaximum(), 1e-9);
  }

  @Test
  public void drawsLicenceWatermarkWithoutKey() throws Exception {
    // With no plot or series, more than 1000 pixels must still be non-white, while the pixel at
    // (240, 20) must stay white.
    Bitmap bitmap = render("chart_watermark.png");
    int marked = 0;
    for (int y = 0; y < 320; y++) {
      for (int x = 0; x < 480; x++) {
        marked += (Color.WHITE != bitmap.getPixel(x, y)) ? 1 : 0;
      }
    }
    assertTrue("watermark pixels: " + marked, marked > 1000);
    assertEquals(Color.WHITE, bitmap.getPixel(240, 20));
  }
}
