/*
 * Owns a chart's plots, series, labels and legends and ties them together. Each list change runs
 * onListChanged, which sets the element's owner and calls onDataChanged. onDataChanged gives each
 * plot's axes the range of the series bound to it, then tells the ChartListeners to redraw. draw
 * lays everything out again through arrange, then paints the plots, series, labels, legends and,
 * last, the watermark. Series look up their plot by name at each use, and hit testing places
 * points through the same PointLocator the series draw with.
 */
package com.soldario.aiCharts.render;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.enums.ChartType;
import com.soldario.license.License;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart: plots with their axes, the series drawn in them, labels and legends, laid out in its
 * bounds. Without a licence it draws the licence watermark over everything.
 */
public class Chart {
  private static final int HIT_RADIUS = 12;

  private final List<ChartListener> listeners = new ArrayList<ChartListener>();
  private final SeriesList<AxisModel> plots = new SeriesList<AxisModel>(this::onListChanged);
  private final SeriesList<ChartSeries> series = new SeriesList<ChartSeries>(this::onListChanged);
  private final SeriesList<Label> labels = new SeriesList<Label>(this::onListChanged);
  private final ObservableList<Legend> legends = new ObservableList<Legend>(this::onListChanged);
  /**
   * getInstance returns null, and create receives that value. When create gives back null, draw
   * skips the watermark.
   */
  private final LicenseWatermark watermark = LicenseWatermark.create(License.getInstance());
  private final Rect bounds = new Rect();
  private final int padding = 8;
  /**
   * Four default colours; colorOf cycles through them by a series' position in the list.
   */
  private Palette palette = new Palette(Color.BLUE, Color.RED, Color.rgb(0, 160, 0), Color.MAGENTA);
  private boolean hitTestEnabled;

  public Chart() {
  }

  /**
   * Reads a chart from XML: &lt;plot name time reversed/&gt;, &lt;series name type plot color/&gt;,
   * &lt;label name text/&gt; and &lt;legend/&gt; elements, in any root.
   */
  public Chart(final Resources res, final XmlResourceParser xml) {
    try {
      // Every start tag is read, at any depth, and tags the chart does not know are ignored.
      for (int event = xml.next(); XmlPullParser.END_DOCUMENT != event; event = xml.next()) {
        if (XmlPullParser.START_TAG != event) {
          continue;
        }
        final String tag = xml.getName();
        final String name = xml.getAttributeValue(null, "name");

        if ("plot".equals(tag)) {
          final AxisModel plot = new AxisModel();
          plot.name = name;
          // time switches only the x axis to time values, and reversed flips only the y axis.
          plot.getXAxis().valueType = xml.getAttributeBooleanValue(null, "time", false) ? AxisView.VALUE_TYPE_TIME : AxisView.VALUE_TYPE_NUMBER;
          plot.getYAxis().reversed = xml.getAttributeBooleanValue(null, "reversed", false);
          plots.add(plot);
        } else if ("series".equals(tag)) {
          // type must exactly name a ChartType constant; Enum.valueOf throws on an unknown or
          // missing name.
          final ChartSeries item = new ChartSeries(ChartType.valueOf(xml.getAttributeValue(null, "type")));
          item.name = name;
          item.setPlotName(xml.getAttributeValue(null, "plot"));
          // The colour is set only when the attribute is present, so a series without one keeps
          // null and takes its palette colour.
          if (null != xml.getAttributeValue(null, "color")) {
            item.setColor(xml.getAttributeIntValue(null, "color", 0));
          }
          series.add(item);
        } else if ("label".equals(tag)) {
          // A resource reference in text is looked up in res; a literal string is used as it
          // stands.
          final int textId = xml.getAttributeResourceValue(null, "text", 0);
          labels.add(new Label(name, (0 != textId) ? res.getString(textId) : xml.getAttributeValue(null, "text")));
        } else if ("legend".equals(tag)) {
          legends.add(new Legend());
        }
      }
    } catch (XmlPullParserException | IOException e) {
      // Parse and read errors come out as IllegalArgumentException. The finally block closes the
      // parser in every case, so the caller cannot reuse it.
      throw new IllegalArgumentException(e);
    } finally {
      xml.close();
    }
  }

  public void addListener(final ChartListener listener) {
    listeners.add(listener);
  }

  public void removeListener(final ChartListener listener) {
    listeners.remove(listener);
  }

  public Palette getPalette() {
    return palette;
  }

  public void setPalette(final Palette value) {
    palette = value;
    fireChanged();
  }

  public void setHitTestEnabled(final boolean value) {
    hitTestEnabled = value;
  }

  public boolean isHitTestEnabled() {
    return hitTestEnabled;
  }

  /**
   * The data points drawn near (x, y) and the plots whose client area holds it; empty while hit
   * testing is off.
   */
  public List<Object> hitTest(final int x, final int y) {
    final List<Object> hits = new ArrayList<Object>();
    final PointF at = new PointF();

    if (hitTestEnabled) {
      for (ChartSeries item : series) {
        // A series without a plot has no axes to place its points, so it is skipped.
        if (null != item.getPlot()) {
          final PointLocator locator = PointLocator.of(item);
          for (DataPoint point : item.getPoints()) {
            locator.locate(point.getX(), point.getY(item.getType().yValueIndex), at);
            // A point is hit when it lies within HIT_RADIUS pixels in a straight line. A point
            // drawn at (100, 50) and a touch at (108, 56) are 10 apart, so it is a hit. Points are
            // listed first, then plots.
            if (Math.hypot(at.x - x, at.y - y) <= HIT_RADIUS) {
              hits.add(point);
            }
          }
        }
      }
      for (AxisModel plot : plots) {
        if (plot.getClientBounds().contains(x, y)) {
          hits.add(plot);
        }
      }
    }
    return hits;
  }

  public SeriesList<AxisModel> getPlots() {
    return plots;
  }

  public SeriesList<ChartSeries> getSeries() {
    return series;
  }

  public SeriesList<Label> getAxes() {
    return labels;
  }

  public ObservableList<Legend> getLabels() {
    return legends;
  }

  public Rect getBounds() {
    return bounds;
  }

  public int getPadding() {
    return padding;
  }

  public void layout(final int left, final int top, final int right, final int bottom) {
    bounds.set(left, top, right, bottom);
    arrange();
  }

  /**
   * Labels take lines at the top, legends at the bottom, and the plots share the rest, one above
   * the other.
   */
  private void arrange() {
    final Rect area = new Rect(bounds);

    area.inset(padding, padding);
    for (Label label : labels) {
      // Each label takes a line below the one before it, in list order.
      area.top = label.layout(area);
    }
    for (Legend legend : legends) {
      // Legends stack upward from the bottom, in list order.
      area.bottom = legend.layout(area);
    }
    // Plots share the remaining height equally by integer division: 301 pixels for 2 plots gives
    // 150 each and leaves 1 unused at the bottom. With no plots the division is skipped.
    final int height = plots.isEmpty() ? 0 : area.height() / plots.size();
    for (int index = 0; index < plots.size(); index++) {
      final int top = area.top + index * height;
      plots.get(index).layout(new Rect(area.left, top, area.right, top + height));
    }
  }

  public void draw(final Canvas canvas) {
    // Layout is redone on every draw, so new titles or text sizes take effect without a layout
    // call.
    arrange();
    for (AxisModel plot : plots) {
      plot.draw(canvas);
    }
    for (int index = 0; index < series.size(); index++) {
      series.get(index).draw(canvas, colorOf(index));
    }
    for (Label label : labels) {
      label.draw(canvas);
    }
    for (Legend legend : legends) {
      legend.draw(canvas);
    }
    // Drawn last so it lies over everything else.
    if (null != watermark) {
      watermark.draw(canvas, bounds);
    }
  }

  /**
   * Draws the chart into a bitmap; fit lays it out to the bitmap's size for this drawing.
   */
  public void drawTo(final Bitmap bitmap, final boolean fit) {
    final Rect old = new Rect(bounds);

    if (fit) {
      layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
    draw(new Canvas(bitmap));
    if (fit) {
      // Restoring the old bounds arranges the chart again, so element bounds match the previous
      // layout once more.
      layout(old.left, old.top, old.right, old.bottom);
    }
  }

  int colorOf(final int index) {
    final Integer color = series.get(index).color;
    // A series' own colour wins. Otherwise the palette colour at its list position is used,
    // wrapping around: with four colours, series 5 gets colour 1.
    return (null != color) ? color : palette.getColor(index);
  }

  void fireChanged() {
    // Listeners are called on a copy of the list, so one may add or remove listeners while being
    // notified.
    for (ChartListener listener : new ArrayList<ChartListener>(listeners)) {
      listener.onChanged();
    }
  }

  private void onListChanged(final ChartElement value, final ChartElement old, final int index) {
    // The old element is detached and the new one attached; either is null for a plain add or
    // remove.
    if (null != old) {
      old.chart = null;
    }
    if (null != value) {
      value.chart = this;
    }
    onDataChanged();
  }

  /**
   * Gives each plot's axes the range of the data bound to it, then redraws.
   */
  void onDataChanged() {
    for (AxisModel plot : plots) {
      double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
      double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

      for (ChartSeries item : series) {
        if (item.getPlot() == plot) {
          for (DataPoint point : item.getPoints()) {
            final double y = point.getY(item.getType().yValueIndex);
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
          }
        }
      }
      // A plot with no bound points keeps its previous range, because its minimum is still
      // +infinity, above a maximum of -infinity. Points (1, 5) and (3, 2) give x from 1 to 3 and y
      // from 2 to 5.
      if (minX <= maxX) {
        plot.getXAxis().getScale().setDataRange(minX, maxX);
        plot.getYAxis().getScale().setDataRange(minY, maxY);
      }
    }
    fireChanged();
  }
}
