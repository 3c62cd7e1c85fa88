package com.soldario.aiCharts.render;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * The axis labels formatter.
 */
final class AxisLabelFormatter {
  /**
   * Shared by all instances. java.text formats are not synchronized, so formatting is expected on
   * one thread.
   */
  private final static DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
  private final static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
  private final static NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();

  /**
   * Reused on every call instead of allocating, so format is not reentrant.
   */
  private final Date scratchDate = new Date();
  private final Object[] formatArgs = new Object[1];

  private final AxisView chart;

  // source custom format. used only when dateFormat or number format are not specified
  private Format customFormat;

  private DateFormat dateFormat;
  private NumberFormat numberFormat;
  private MessageFormat messageFormat;

  // the current step. used to tune number formatter
  private double step;

  // the flag indicate use of time on axis
  private boolean timeMode = false;

  // the flag indicate to show time of date on label.
  private boolean showTimeOfDay = false;

  /**
   * Constructor used for the class instantiates.
   * 
   * @param chart
   *        the parent chart.
   */
  public AxisLabelFormatter(final AxisView chart) {
    this.dateFormat = null;
    this.numberFormat = null;
    this.messageFormat = null;
    this.showTimeOfDay = false;
    this.timeMode = false;

    this.chart = chart;
  }

  /**
   * Set de format.
   * 
   * @param format
   *        the format.
   */
  public void setFormat(final Format format) {
    // All typed formats are cleared first so at most one is active. customFormat keeps the given
    // object whatever its type, so getFormat returns it unchanged.
    dateFormat = null;
    numberFormat = null;
    messageFormat = null;

    if (format instanceof DateFormat) {
      dateFormat = (DateFormat) format;
    } else if (format instanceof NumberFormat) {
      numberFormat = (NumberFormat) format;
    } else if (format instanceof MessageFormat) {
      messageFormat = (MessageFormat) format;
    }
    customFormat = format;
  }

  /**
   * Gets the format.
   * 
   * @return the format.
   */
  public Format getFormat() {
    return customFormat;
  }

  /**
   * Updates format state.
   */
  public void update() {
    // use time mode ?
    timeMode = (chart.getValueType() == AxisView.VALUE_TYPE_TIME);

    // number format
    step = chart.getScale().getStep();

    // update date state
    showTimeOfDay = (chart.getScale().getUnit().calendarField > AxisScale.IntervalType.Days.calendarField);
  }

  /**
   * Format the values using set properties.
   * 
   * @param value
   *        the value to format.
   * @return formatted result
   */
  public String format(final double value) {
    String label = "";

    // timeMode, step and showTimeOfDay come from the last update call, which must run after the
    // scale recalculates.
    if (timeMode) {
      // compose date
      scratchDate.setTime((long) value);

      // format value: by user format or smart format
      if (dateFormat != null) {
        // value is taken as epoch milliseconds, truncated to long.
        label = dateFormat.format(scratchDate);
      } else if (messageFormat != null) {
        formatArgs[0] = scratchDate;
        label = messageFormat.format(formatArgs);
      } else {
        // Reached for a NumberFormat, which is not applied to dates, for a Format that is none of
        // the three typed kinds, or for null. Finer
        // Calendar field constants are larger, so showTimeOfDay is true for units below a day. The
        // numeric code -1 picks the date format.
        label = customFormat != null && numberFormat == null ? customFormat.format(scratchDate) : showTimeOfDay ? TIME_FORMAT.format(scratchDate) : DATE_FORMAT.format(scratchDate);
      }
    } else { // number
      // number format
      if (numberFormat != null) {
        label = numberFormat.format(value);
      } else if (messageFormat != null) {
        // value is autoboxed to Double for the message argument.
        formatArgs[0] = value;
        label = messageFormat.format(formatArgs);
      } else if (customFormat != null) {
        label = customFormat.format(value);
      } else {
        // number format
        final double normalized = MathUtils.roundTo(value, step);
        label = NUMBER_FORMAT.format(normalized);
      }
    }
    return label;
  }
}
