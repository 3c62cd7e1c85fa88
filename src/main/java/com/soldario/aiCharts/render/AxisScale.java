package com.soldario.aiCharts.render;

import java.util.Calendar;
import java.util.Date;

/**
 * The axis scale. Computes the axis range, the visible window and the tick step
 * from the data range and the user settings.
 */
public final class AxisScale {
  /** No padding. */
  public static final double PADDING_NONE = 0d;

  /** Round the bounds to the step. */
  public static final double PADDING_ROUND = -1.0d;

  /** Automatic padding. */
  public static final double PADDING_AUTO = -2.0d;

  // internal lookup tables
  /** The Constant NICE_STEPS. */
  private final static double[] NICE_STEPS = new double[] { 1, 2, 2.5, 5, 10 };

  // units in milis
  /** The Constant UNIT_MILLIS. */
  private static final double[] UNIT_MILLIS = new double[] {
      1d,
      1000d,
      60d * 1000d,
      60d * 60d * 1000d,
      60d * 60d * 1000d * 24d,
      60d * 60d * 1000d * 24d * 30d,
      60d * 60d * 1000d * 24d * 365d
  };

  /** The Constant CALENDAR_FIELDS. */
  private static final int[] CALENDAR_FIELDS = new int[] { Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR, Calendar.DAY_OF_MONTH, Calendar.MONTH,
      Calendar.YEAR };

  /** The reference chart. */
  private final AxisView chart;

  // user settings
  /** The user minimum. */
  private Double userMinimum = null;

  /** The user maximum. */
  private Double userMaximum = null;

  /** The fixed step. */
  private Double fixedStep = null;

  /** The fixed unit. */
  private IntervalType fixedUnit = null;

  // scrolling settings
  /** The view length. */
  private double viewLength = Double.NaN;

  /** The view start. */
  private double viewStart = Double.NaN;

  // value settings
  /** The data minimum. */
  private double dataMinimum = 0, dataMaximum = 0; // source data bounds received from chart.

  /** The maximum. */
  private double minimum = 0, maximum = 0;

  /** The visible minimum. */
  private double visibleMinimum = 0, visibleMaximum = 1;

  /** The step. */
  private double step = 1;

  /** The calendar field of the step in time mode. */
  private int unitCode = 0;

  // visual settings
  /** The divisions. */
  private int divisions = 4;

  /** The inverted. */
  private boolean inverted = false;

  // computed on normalize state
  /** The origin. */
  private double origin = 0, span = 1;

  /** The scale factor. */
  private double scaleFactor = 1;

  /** The padding. */
  private double padding = AxisScale.PADDING_AUTO;

  /**
   * Instantiates the scale.
   * 
   * @param instance
   *        owner chart
   */
  protected AxisScale(final AxisView instance) {
    this.chart = instance;
  }

  /**
   * Gets the padding.
   * 
   * @return the padding
   */
  public double getPadding() {
    return padding;
  }

  /**
   * Sets the padding.
   * 
   * @param value
   *        the new padding
   */
  public void setPadding(final double value) {
    // setup padding
    if (this.padding != value) {
      this.padding = value;

      // re-build new values
      this.recalculate();

      // report update
      this.chart.onScaleChanged();
    }
  }

  /**
   * Sets the reverse scale.
   * 
   * @param reverse
   *        the new reverse
   */
  public void setInverted(final boolean reverse) {
    if (inverted != reverse) {
      // reverse flag
      inverted = reverse;

      // update
      recalculate();

      // report to update
      this.chart.onScaleChanged();
    }
  }

  /**
   * Checks if is reverse.
   * 
   * @return true, if is reverse
   */
  public boolean isInverted() {
    return inverted;
  }

  /**
   * The minimum coordinate on the axis based on data.
   * 
   * @return the minimum.
   */
  public double getMinimum() {
    return minimum;
  }

  /**
   * The maximum coordinate on the axis based on data.
   * 
   * @return the maximum.
   */
  public double getMaximum() {
    return maximum;
  }

  /**
   * The range of data on the axis.
   * 
   * @return the range.
   */
  public double getRange() {
    return maximum - minimum;
  }

  /**
   * Gets the visible minimum.
   * 
   * @return the visible minimum
   */
  public double getVisibleMinimum() {
    return visibleMinimum;
  }

  public double getVisibleMaximum() {
    return visibleMaximum;
  }

  public double getVisibleRange() {
    return visibleMaximum - visibleMinimum;
  }

  /**
   * The step on axis for marks in value coordinates. This is distance between marks.
   * 
   * @return the step.
   */
  public double getStep() {
    return step;
  }

  /**
   * Gets the step millis.
   * 
   * @return the step millis
   */
  protected double getStepMillis() {
    // Converts the step to milliseconds in time mode, counting a month as 30 days. In numeric mode
    // the step is returned as is.
    double millis = step;

    if (chart.getValueType() == AxisView.VALUE_TYPE_TIME) {
      // Unknown codes, including -1, fall to default and leave millis unchanged.
      switch (unitCode) {
      case Calendar.MILLISECOND:
        // already set
        break;
      case Calendar.SECOND:
        millis = 1000d * millis;
        break;
      case Calendar.MINUTE:
        millis = 1000d * 60d * millis;
        break;
      case Calendar.HOUR:
        millis = 1000d * 60d * 60d * millis;
        break;
      case Calendar.DAY_OF_MONTH:
        millis = 1000d * 60d * 60d * 24d * millis;
        break;
      case Calendar.MONTH:
        millis = 1000d * 60d * 60d * 24d * 30d * millis;
        break;
      case Calendar.YEAR:
        millis = 1000d * 60d * 60d * 24d * 365d * millis;
        break;

      default:
    }
    }
    return millis;
  }

  /**
   * Gets the calendar step and unit combination.<br>
   * For ex.: The &lt; Calendar.DAY_OF_MONTH, 2 &gt; mean the steps are 2 days on chart.<br>
   * For ex.: The &lt; Calendar.MINUTE, 30 &gt; mean the steps are 30 minutes on chart.<br>
   * 
   * @return the calendar interval
   */
  public IntervalType getUnit() {
    IntervalType rv;

    // Any code not listed, including -1, maps to IntervalType.Double.
    switch (unitCode) {
    case Calendar.MILLISECOND:
      rv = IntervalType.Miliseconds;
      break;
    case Calendar.SECOND:
      rv = IntervalType.Seconds;
      break;
    case Calendar.MINUTE:
      rv = IntervalType.Minutes;
      break;
    case Calendar.HOUR:
      rv = IntervalType.Hours;
      break;
    case Calendar.DAY_OF_MONTH:
      rv = IntervalType.Days;
      break;
    case Calendar.MONTH:
      rv = IntervalType.Mounth;
      break;
    case Calendar.YEAR:
      rv = IntervalType.Years;
      break;

    default:
      rv = IntervalType.Double;
    }
    return rv;
  }

  /**
   * Set the bounds of the axis to specified bounds. Update the configuration.
   * 
   * @param from
   *        the from
   * @param to
   *        the to
   */
  public void setRange(final Date from, final Date to) {
    // Passes epoch milliseconds on. Null arguments throw NullPointerException.
    setRange(from.getTime(), to.getTime());
  }

  /**
   * Set the bounds of the axis to specified bounds. Update the configuration.
   * 
   * @param from
   *        the from
   * @param to
   *        the to
   */
  public void setRange(final Calendar from, final Calendar to) {
    setRange(from.getTimeInMillis(), to.getTimeInMillis());
  }

  /**
   * Set the bounds of the axis to specified bounds. Update the configuration.
   * 
   * @param from
   *        the from
   * @param to
   *        the to
   */
  public void setRange(final double from, final double to) {
    // Fixing both bounds also turns padding off in recalculate, which pads only when a bound is
    // automatic.
    this.userMinimum = from;
    this.userMaximum = to;

    // rebuild properties
    recalculate();

    // report to update
    chart.onScaleChanged();
  }

  /**
   * Set the minimum value for the axis to manual value. Update configuration.
   * WARNING: this kill the auto scale. Set to null for automatic value to define minimum
   * 
   * @param value
   *        the value.
   */
  public void setUserMinimum(final Double value) {
    // null returns the minimum to the data minimum.
    userMinimum = value;

    // update state
    recalculate();

    // report to update
    chart.onScaleChanged();
  }

  /**
   * Set the maximum value for the axis to manual value. Update configuration.
   * 
   * @param value
   *        the value.
   */
  public void setUserMaximum(final Double value) {
    userMaximum = value;

    // update state
    recalculate();

    // report to update
    chart.onScaleChanged();
  }

  /**
   * Sets the fixed step.
   * 
   * @param value
   *        the new fixed step
   */
  public void setFixedStep(final Double value) {
    fixedStep = value;

    // update
    recalculate();

    // report to update
    chart.onScaleChanged();
  }

  /**
   * Sets the fixed step and unit.
   * 
   * @param value
   *        the value
   * @param unit
   *        the unit
   */
  public void setFixedStepAndUnit(final Double value, final IntervalType unit) {
    // fixedUnit is read only in time mode with a fixed step. null there means milliseconds.
    fixedStep = value;
    fixedUnit = unit;

    // update
    recalculate();

    // report to update
    chart.onScaleChanged();
  }

  /**
   * Gets the fixed step value.
   * 
   * @return the fixed step
   */
  public Double getFixedStep() {
    return fixedStep;
  }

  /**
   * Sets the fixed unit.
   * 
   * @param value
   *        the new fixed unit
   */
  public void setFixedUnit(final IntervalType value) {
    // Skips the recalculation and notification when the value is unchanged. The range setters
    // always recalculate.
    if (fixedUnit != value) {
      fixedUnit = value;

      // update state
      recalculate();

      // report to update
      chart.onScaleChanged();
    }
  }

  /**
   * Sets the divisions property.
   * 
   * @param value
   * The division
   */
  public void setDivisions(final int value) {
    if (divisions != value) {
      divisions = value;

      // update state
      recalculate();

      // report update
      chart.onScaleChanged();
    }
  }

  /**
   * Gets the divisions value.
   * 
   * @return value.
   */
  public int getDivisions() {
    return divisions;
  }

  /**
   * Gets the fixed unit.
   * 
   * @return the fixed unit
   */
  public IntervalType getFixedUnit() {
    return fixedUnit;
  }

  /**
   * Gets the view start.
   * 
   * @return the view start
   */
  public Double getViewStart() {
    return viewStart;
  }

  /**
   * Gets the view length.
   * 
   * @return the view length
   */
  public Double getViewLength() {
    return viewLength;
  }

  /**
   * Sets the offset.
   * 
   * @param start
   *        the offset
   */
  public void setViewStart(final double start) {
    // Ignored until a view length is set, since a start alone defines no window.
    if (!Double.isNaN(viewLength) && viewStart != start) {
      // setup
      viewStart = start;

      // update state
      recalculate();

      // report to update
      chart.onScaleChanged();
    }
  }

  /**
   * Sets the view to specified range. No effect on the axis state if not set properties of view.
   * 
   * @param start
   *        the start
   * @param length
   *        the range
   * @see #setViewBounds(double, double)
   * @see #setViewStart(double)
   */
  public void setView(final double start, final double length) {
    // NaN never equals itself, so any call made while the length is NaN recalculates.
    if (viewStart != start || viewLength != length) {
      // setup state
      viewStart = start;
      viewLength = length;

      // update state
      recalculate();

      // report to update
      chart.onScaleChanged();
    }
  }

  /**
   * Set the visible bounds of the axis to specified bounds. Update the configuration.
   * 
   * @param start
   *        the from
   * @param end
   *        the to
   */
  public void setViewBounds(final double start, final double end) {
    // Argument order is irrelevant: (8, 3) and (3, 8) both give start 3, length 5.
    final double from = Math.min(start, end);
    final double to = Math.abs(end - start);
    setView(from, to);
  }

  /**
   * Zoom to specified range. Effect on the axis state and view port.
   * 
   * @param rate
   *        the rate
   */
  public void zoomToFraction(final double rate) {
    // save the middle of view
    final double middle = (visibleMinimum + visibleMaximum) / 2d;

    // position relative to middle
    final double range = (maximum - minimum) * rate;

    // minimum and maximum
    setView(middle - range / 2d, range);
  }

  /**
   * Set the current view bounds relative to view middle.
   * 
   * @param length
   *        the range to represent
   */
  public void setCenteredLength(final double length) {
    // save the middle of view
    final double start = (visibleMinimum + visibleMaximum) / 2d;

    // minimum and maximum
    setView(start - length / 2d, length);
  }

  /**
   * Apply properties to the View of the axis. No state change to view does
   * Fires lots of event to causing all ticks to be recalculated.<br>
   * 
   * @param offset
   *        the offset
   * @param range
   *        the range
   * @see #getViewStart()
   */
  public void applyView(final double offset, final double range) {
    setView(offset, range);
  }

  /**
   * Apply range to the axis. Check for range clamp
   * Fires lots of event to make axis recalculate whole, not optimized.
   * 
   * @param from
   *        the min
   * @param to
   *        the max
   * @see #applyView(double, double)
   */
  public void applyViewBounds(final double from, final double to) {
    setViewBounds(from, to);
  }

  /**
   * Scrolls the view. Check for scrolling limit.
   * 
   * @param offset
   *        the offset
   */
  public void scrollTo(final double offset) {
    // setup
    setViewStart(offset);
  }

  /**
   * Scale the view port.
   * Scale the view window relative to scale and middle.
   * 
   * @param mod
   *        the mod
   */
  public void zoomRelative(final double mod) {
    // A mod below 1 zooms in. For example, 0.5 halves the visible range around its middle.
    invalidateAxis();

    // save the middle of view
    final double middle = (visibleMinimum + visibleMaximum) / 2d;

    // position relative to middle
    final double range = (visibleMaximum - visibleMinimum) * mod;

    // minimum and maximum, may produce out of scale state, range can be out of view ?
    setView(middle - range / 2d, range);
  }

  /**
   * Sets the view window bounds relative to the view middle. The window of view will be updated.
   * 
   * @param length
   *        the new view length centered.
   */
  public void applyCenteredLength(final double length) {
    // save the middle of view
    setCenteredLength(length);
  }

  /**
   * Removes the view window so the whole axis range is visible.
   */
  public void resetView() {
    if (!Double.isNaN(viewStart) || !Double.isNaN(viewStart)) {
      // With both values NaN, recalculate shows the whole axis range.
      viewStart = Double.NaN;
      viewLength = Double.NaN;

      // update state
      recalculate();

      // report to update
      chart.onScaleChanged();
    }
  }

  /**
   * Translates the value between current axis bounds.
   * 
   * @param value
   *          target value
   * @return result
   */
  public double toNormalized(final double value) {
    // Maps origin to 0 and the other visible end to 1. With a visible range of 10..20, 15 gives
    // 0.5. Inverted, 12 gives 0.8. Values outside the window fall outside 0..1.
    return (scaleFactor * (value - origin));
  }

  /**
   * Translates the value from normalized 0..1 coordinates to axis values.
   * 
   * @param value
   *        the normalized value
   * @return the axis value
   */
  public double fromNormalized(final double value) {
    return origin + (span * value);
  }

  /**
   * Checks whether axis contains value.
   * 
   * @param value
   *        the value
   * @return true if the value is within the visible range
   */
  public boolean contains(double value) {
    // Inclusive at both ends, and independent of inversion.
    return (value >= visibleMinimum) && (value <= visibleMaximum);
  }

  /**
   * Checks if is auto bounds.
   * 
   * @return true, if is auto bounds
   */
  protected boolean hasAutoBounds() {
    // True when either bound is automatic.
    return userMinimum == null || userMaximum == null;
  }

  /**
   * Set the source data range to scale. This set method should be called by chart after any visual state change
   * (show series).
   * 
   * @param min
   *        __minimum value of data
   * @param max
   *        __maximum value of data.
   */
  protected void setDataRange(final double min, final double max) {
    dataMinimum = min;
    dataMaximum = max;

    // recalculate state
    recalculate();

    // report to update
    chart.onScaleChanged();
  }

  /**
   * Main method to build axis scale.
   * Force scale update
   * Rebuild scale by values
   * - analyze initial values
   * - calculate intervals
   * - recalculate
   */
  protected void recalculate() {
    // Receives {step, calendar field} from computeUnit.
    final int[] u = new int[2];

    // check for type of values
    final boolean timeValues = chart.getValueType() == AxisView.VALUE_TYPE_TIME;

    // calculate new minimum and maximum
    double min = userMinimum == null ? dataMinimum : userMinimum;
    double max = userMaximum == null ? dataMaximum : userMaximum;

    // user settings
    double step = (max - min) / divisions;
    // The rough step is the range split into divisions. For example, 0..100 with 4 divisions gives
    // 25, which niceStep keeps as 2.5 × 10.
    int unit = -1;

    // detect step
    if (this.fixedStep != null) {
      step = this.fixedStep;
      if (timeValues) {
        unit = this.fixedUnit == null ? Calendar.MILLISECOND : fixedUnit.calendarField;
      }
    } else {
      if (timeValues) {
        // A rough step under 1 ms leaves u as {0, 0}.
        computeUnit(step, u);

        step = u[0];
        unit = u[1];
      } else {
        step = niceStep(step);
      }
    }

    // handle padding
    if (this.padding != PADDING_NONE && (userMinimum == null || userMaximum == null)) {
      // Padding applies only while at least one bound is automatic.
      final AxisModel model = chart.getModel();

      // Negative paddings are modes, not distances. PADDING_AUTO uses the model's padding when the
      // chart allows it. Any other negative value, or PADDING_AUTO without chart support, snaps to
      // the step.
      if (this.padding < 0) {
        if (this.padding == AxisScale.PADDING_AUTO && chart.hasAutoPadding()) {
          // padding
          double padding = model.getAutoPadding();
          // Double.MAX_VALUE from the model means no padding.
          if (padding != Double.MAX_VALUE) {
            min = userMinimum == null ? min - padding : min;
            max = userMaximum == null ? max + padding : max;
          }
        } else { // round to step
          // snap to boundaries
          min = userMinimum == null ? MathUtils.floorTo(min, step) : min;
          max = userMaximum == null ? MathUtils.ceilTo(max, step) : max;
        }
      } else {
        // A positive value is a distance added at both ends. For example, 5 turns 0..100 into
        // -5..105.
        min -= padding;
        max += padding;
      }
    }

    // update min/max
    minimum = min;
    maximum = max;

    // update visible min/max
    if (Double.isNaN(viewLength)) {
      // With no window the whole range is visible and the step chosen above is used.
      visibleMinimum = minimum;
      visibleMaximum = maximum;

      // update
      this.step = step;
      unitCode = unit;
    } else {
      // has view. is limited to max size, limit range
      double range = Math.min(max - min, viewLength);
      visibleMinimum = MathUtils.clamp(this.viewStart, min, max - range);
      visibleMaximum = visibleMinimum + range;

      // With a window the step comes from the window length; fixedStep is not used on this path.
      if (timeValues) {
        computeUnit(range / divisions, u);
        this.step = u[0];
        unitCode = u[1];
      } else {
        this.step = niceStep(range / divisions);
      }
    }

    // this steps normalization
    if (inverted) {
      // Inverted, origin sits at the visible maximum and span is negative, so the maximum
      // normalizes to 0 and the minimum to 1.
      origin = visibleMaximum;
      span = visibleMinimum - visibleMaximum;
    } else {
      origin = visibleMinimum;
      span = visibleMaximum - visibleMinimum;
    }
    // If the visible minimum equals the maximum, span is 0 and scaleFactor is infinite.
    scaleFactor = 1.0d / span;
  }

  /**
   * Creates the tick iterator to be able to iterate axis scale.
   * 
   * @return the tick iterator
   */
  protected TickIterator createTickIterator() {
    // In time mode the step is truncated to a whole count of calendar units.
    return chart.getValueType() == AxisView.VALUE_TYPE_TIME
        ? new TimeTickIterator(this.visibleMinimum, this.visibleMaximum, (int) this.step, this.unitCode)
        : new LinearTickIterator(this.visibleMinimum, this.visibleMaximum, this.step);
  }

  /**
   * Invalidate axis from model.
   */
  private void invalidateAxis() {
    final AxisModel model = chart.getModel();
    // The model may be absent.
    if (model != null) {
      model.invalidate();
    }
  }

  /**
   * Nice step.
   * 
   * @param roughStep
   *        rough step
   * @return nice step
   */
  private static double niceStep(final double roughStep) {
    double step = roughStep;
    // magnitude is the power of ten at or below roughStep, so nice falls in [1, 10). For example,
    // 37 gives 3.7, rounded up to 5, result 50. Zero, negative or NaN input comes back unchanged.
    double magnitude = Math.pow(10, Math.floor(Math.log10(roughStep)));
    double nice = roughStep / magnitude;
    for (int i = 0; i < NICE_STEPS.length; i++) {
      if (nice <= NICE_STEPS[i]) {
        step = NICE_STEPS[i] * magnitude;
        break;
      }
    }

    return step;
  }

  /**
   * detect step and unit for times.
   * 
   * @param value
   *        the value
   * @param result
   *        result of operation in format int[]{value, calendar unit};
   */
  private static void computeUnit(final double value, final int[] result) {
    // find the rough step and unit for it
    for (int i = UNIT_MILLIS.length - 1; i >= 0; i--) {
      // Scanning from the largest unit picks the largest unit not exceeding value. For example,
      // 90000 ms gives minutes, 1.5, nice 2, so {2, MINUTE}. The int cast truncates 2.5 to 2.
      // Values under 1 leave result untouched.
      if (value >= UNIT_MILLIS[i]) {
        // unit found. set step to specialized nice step
        // nice and step
        result[0] = (int) niceStep(value / UNIT_MILLIS[i]);
        result[1] = CALENDAR_FIELDS[i];
        break;
      }
    }
  }

  /**
   * Align calendar to date.
   * 
   * @param dateTicks
   *        the time
   * @param intervalType
   *        the interval type
   * @return the calendar
   */
  private static Calendar alignCalendar(final double dateTicks, final int intervalType) {
    final Calendar now = Calendar.getInstance();
    final Calendar from = Calendar.getInstance();
    from.setTimeInMillis((long) dateTicks);

    // Starts from epoch zero, so fields below the given unit keep their epoch-zero values in the
    // default time zone.
    now.setTimeInMillis(0);

    // align unit, copying the given field and all larger ones
    switch (intervalType) {
    // -1 is the IntervalType.Double code and has no calendar field to align to.
    case -1:
      throw new IllegalArgumentException("intervalType");
    case Calendar.MILLISECOND:
      now.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
      // fall through
    case Calendar.SECOND:
      now.set(Calendar.SECOND, from.get(Calendar.SECOND));
      // fall through
    case Calendar.MINUTE:
      now.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
      // fall through
    case Calendar.HOUR:
      now.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
      // fall through
    case Calendar.DAY_OF_MONTH:
      now.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));
      // fall through
    case Calendar.MONTH:
      now.set(Calendar.MONTH, from.get(Calendar.MONTH));
      // fall through
    case Calendar.YEAR:
      now.set(Calendar.YEAR, from.get(Calendar.YEAR));
      break;
    default:
      // no step
    }

    // add a single step if start of calendar less then data
    if (now.getTimeInMillis() < dateTicks) {
      now.add(intervalType, 1);
    }
    return now;
  }

  /**
   * Interface to iterate scale step by step.
   */
  interface TickIterator {
    /**
     * Gets the value.
     * 
     * @return the value
     */
    public double getValue();

    /**
     * Next.
     * 
     * @return true, if successful
     */
    public boolean next();
  }

  /**
   * Iterator to walk from minimum to maximum with specified step in linear mode.
   */
  static class LinearTickIterator implements TickIterator {
    private double current;
    private final double end;
    private final double step;

    /**
     * Instantiates a new linear tick iterator.
     * 
     * @param from
     *        the from
     * @param to
     *        the to
     * @param step
     *        the step
     */
    public LinearTickIterator(final double from, final double to, final double step) {
      // The first tick is the first multiple of step at or above from.
      this.current = MathUtils.ceilTo(from, step);
      this.end = to;
      this.step = step;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getValue() {
      return current;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() {
      // The first value is read before any next call and is never checked against end.
      current += step;
      // Inclusive end. The repeated addition accumulates floating error.
      return current <= end;
    }
  }

  /**
   * Iterator to walk from minimum to maximum with specified step in time mode.
   */
  static class TimeTickIterator implements TickIterator {
    private final Calendar endCalendar;
    private final Calendar currentCalendar;
    private final int stepAmount;
    private final int calendarField;

    /**
     * Instantiates a new time tick iterator.
     * 
     * @param from
     *        the from
     * @param to
     *        the to
     * @param stepAmount
     *        the step amount
     * @param unit
     *        the unit
     */
    public TimeTickIterator(final double from, final double to, final int stepAmount, final int unit) {
      // align calendars
      this.endCalendar = Calendar.getInstance();

      // setup calendars to iterate
      this.currentCalendar = alignCalendar(from, unit);
      this.endCalendar.setTimeInMillis((long) to);

      this.stepAmount = stepAmount;
      this.calendarField = unit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getValue() {
      return currentCalendar.getTimeInMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() {
      // Calendar arithmetic, so month steps follow real month lengths, unlike the 30 days in
      // getStepMillis.
      currentCalendar.add(calendarField, stepAmount);
      // Exclusive end, unlike the inclusive linear iterator.
      return currentCalendar.before(endCalendar);
    }
  }

  /**
   * The Enum IntervalType.
   */
  public enum IntervalType {
    /** The Double. */
    Double(-1),
    /** The Miliseconds. */
    Miliseconds(Calendar.MILLISECOND),
    /** The Seconds. */
    Seconds(Calendar.SECOND),
    /** The minutes. */
    Minutes(Calendar.MINUTE),
    /** The hours. */
    Hours(Calendar.HOUR),
    /** The days. */
    Days(Calendar.DAY_OF_MONTH),
    /** The mounth. */
    Mounth(Calendar.MONTH),
    /** The years. */
    Years(Calendar.YEAR);

    /** The Calendar field represented by the step. */
    protected final int calendarField;

    /**
     * Instantiates a new interval type.
     * 
     * @param type
     *        the type
     */
    private IntervalType(final int type) {
      // For the fields used here, finer units have larger Calendar constants. AxisLabelFormatter
      // compares them to detect units finer than a day.
      calendarField = type;
    }
  }
}
