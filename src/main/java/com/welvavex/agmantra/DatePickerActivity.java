/*
 * Lets the user pick a start and a stop date-time on two groups of wheels (day, hour, minute,
 * AM/PM) and returns both as millisecond extras, optionally also saving them to the default shared
 * preferences. onCreate only reads the launch options from the intent; onResume calls setupWheels,
 * which places every wheel from the intent times, the saved times or now. Each day wheel is laid
 * out around today, which sits at the middle index of its DayWheelAdapter, and getSelectedDate
 * maps the wheel indexes back to a date the same way. A single scroll listener redraws a whole
 * group once any of its wheels stops. onClick checks the two dates, then applyResult saves them
 * and returns them to the caller.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.agmantra.datepicker.HourAdapter;
import com.welvavex.agmantra.datepicker.MinuteAdapter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DatePickerActivity extends ScoutBaseActivity implements View.OnClickListener {

	/**
	 * Keys of the intent extras read in onCreate and setupWheels; KEY_START_TIME and KEY_STOP_TIME
	 * also name the result extras and the shared preference entries.
	 */
	public static final String KEY_YEAR_COUNT = "year_count";
	public static final String KEY_YEAR_DISPLAY = "year_display";
	public static final String KEY_TIME_DISPLAY = "time_display";
	public static final String KEY_DISABLE_FEATURE = "disable_feature";
	public static final String KEY_STOP_DATE_TIME_DISPLAY = "stop_date_time_display";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_STOP_TIME = "stop_time";
	public static final String KEY_STORE_DATE = "store_date";

	/**
	 * Defaults used until onCreate reads the intent; onCreate passes the same defaults again, and
	 * yearCount falls back to 1.
	 */
	private transient boolean storeDate = false;
	private transient boolean yearDisplay = false;
	private transient boolean timeDisplay = true;
	private transient boolean stopDateTimeDisplay = true;
	private transient boolean disableFeature = false;
	private transient int yearCount = 1;

	/**
	 * Built in setupWheels and read in onClick, where getSelectedDate needs their day count to
	 * turn a wheel index back into a day.
	 */
	private transient DayWheelAdapter startDayAdapter = null;
	private transient DayWheelAdapter endDayAdapter = null;

	/**
	 * Shared by all eight wheels. The hour and minute adapters are built with their group's day
	 * adapter, so after any wheel stops, all four wheels of that group are redrawn, not only the
	 * one that moved.
	 */
	private final OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(final WheelView wheel) {
			// do nothing here
		}

		@Override
		public void onScrollingFinished(final WheelView wheel) {
			final int id = wheel.getId();
			switch (id) {
				case R.id.day:
				case R.id.hour:
				case R.id.mins:
				case R.id.ampm: {
					refreshWheel(R.id.day);
					refreshWheel(R.id.hour);
					refreshWheel(R.id.ampm);
					refreshWheel(R.id.mins);

				}
					break;
				case R.id.endday:
				case R.id.endhour:
				case R.id.endmins:
				case R.id.endampm: {
					refreshWheel(R.id.endhour);
					refreshWheel(R.id.endday);
					refreshWheel(R.id.endampm);
					refreshWheel(R.id.endmins);
				}
					break;
				default: {
					// Do Nothing
				}
			}

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_datepicker);
		// Only options are read here; the wheels are built in onResume, so each resume puts them
		// back to the intent or saved times.
		storeDate = getIntent().getBooleanExtra(KEY_STORE_DATE, false);
		yearCount = getIntent().getIntExtra(KEY_YEAR_COUNT, yearCount);
		yearDisplay = getIntent().getBooleanExtra(KEY_YEAR_DISPLAY, false);
		timeDisplay = getIntent().getBooleanExtra(KEY_TIME_DISPLAY, true);
		stopDateTimeDisplay = getIntent().getBooleanExtra(KEY_STOP_DATE_TIME_DISPLAY, true);
		disableFeature = getIntent().getBooleanExtra(KEY_DISABLE_FEATURE, false);
	}

	private void setupWheels() {
		// start time
		boolean startTimeDefault = false;
		// -1 is the sentinel for "no start time passed", and the same check is made for the stop
		// time below.
		if (getIntent().getLongExtra(DatePickerActivity.KEY_START_TIME, -1) == -1) {
			startTimeDefault = true;
		}

		boolean endTimeDefault = false;
		if (getIntent().getLongExtra(KEY_STOP_TIME, -1) == -1) {
			endTimeDefault = true;
		}

		final Calendar base = Calendar.getInstance(Locale.getDefault());
		// start time
		final Calendar startCal = Calendar.getInstance();
		// With storeDate, the saved time is used (getSavedTime falls back to 30 days ago or to
		// today); otherwise the offset is 0 and startCal keeps the current time. dayOffset also
		// copies the target into startCal for the hour and minute wheels.
		long startDayOffset = storeDate ? dayOffset(getSavedTime(true, KEY_START_TIME, DatePickerActivity.this), base,
				startCal) : 0;

		// end time
		final Calendar stopCal = Calendar.getInstance();
		long stopDayOffset = storeDate ? dayOffset(getSavedTime(false, KEY_STOP_TIME, DatePickerActivity.this), base,
				stopCal) : 0;

		// A time passed in the intent overrides the saved one, for both the day offset and the
		// calendar.
		if (startTimeDefault == false) {
			startDayOffset = dayOffset(getIntent().getLongExtra(DatePickerActivity.KEY_START_TIME, -1), base, startCal);
		}

		if (endTimeDefault == false) {
			stopDayOffset = dayOffset(getIntent().getLongExtra(KEY_STOP_TIME, -1), base, stopCal);
		}

		// Total number of items on the day wheel, with today at index offsetCenter / 2. With
		// yearCount 1 in a year divisible by four this is 366, so today is index 183.
		final int offsetCenter = daysInYears(yearCount);

		// set start wheels
		startDayAdapter = createDayAdapter(base, offsetCenter, R.id.day, R.id.hour, R.id.mins, R.id.ampm,
				yearDisplay);

		// Calendar.HOUR runs 0 to 11, which equals the index on the hour adapter; the AM_PM value
		// 0 or 1 likewise indexes the two strings from getAmPmStrings.
		setHourWheel(R.id.hour, createHourAdapter(startDayAdapter), startCal.get(Calendar.HOUR));

		setArrayWheel(R.id.ampm, new ArrayWheelAdapter<String>(DatePickerActivity.this,
				new DateFormatSymbols().getAmPmStrings()), startCal.get(Calendar.AM_PM));

		setMinuteWheel(R.id.mins, createMinuteAdapter(startDayAdapter), startCal.get(Calendar.MINUTE));

		setDayWheel(R.id.day, offsetCenter, startDayAdapter, startDayOffset);

		// set end wheels
		final int endOffsetCenter = daysInYears(yearCount);
		// The end group is built the same way, with its own adapter and the same span.
		endDayAdapter = createDayAdapter(base, endOffsetCenter, R.id.endday, R.id.endhour, R.id.endmins,
				R.id.endampm, yearDisplay);

		setHourWheel(R.id.endhour, createHourAdapter(endDayAdapter), stopCal.get(Calendar.HOUR));

		setArrayWheel(R.id.endampm, new ArrayWheelAdapter<String>(DatePickerActivity.this,
				new DateFormatSymbols().getAmPmStrings()), stopCal.get(Calendar.AM_PM));

		setMinuteWheel(R.id.endmins, createMinuteAdapter(endDayAdapter), stopCal.get(Calendar.MINUTE));

		setDayWheel(R.id.endday, endOffsetCenter, endDayAdapter, (int) stopDayOffset);

		((Button) findViewById(R.id.timeset)).setOnClickListener(this);

		((Button) findViewById(R.id.canceltime)).setOnClickListener(this);

		// With the time wheels hidden, getSelectedDate moves the start to the start of its day and
		// the stop to the end of its day.
		if (timeDisplay == false) {
			hideTimeWheels();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		setupWheels();

	}

	private void refreshWheel(final int id) {

		final WheelView wheel = (WheelView) findViewById(id);
		// Wheels absent from the layout are skipped.
		if (wheel != null) {
			wheel.invalidateWheel(true);
		}

	}

	private void hideTimeWheels() {
		findViewById(R.id.endhour).setVisibility(View.GONE);
		findViewById(R.id.endmins).setVisibility(View.GONE);
		findViewById(R.id.endampm).setVisibility(View.GONE);

		findViewById(R.id.ampm).setVisibility(View.GONE);
		findViewById(R.id.hour).setVisibility(View.GONE);
		findViewById(R.id.mins).setVisibility(View.GONE);
	}

	/**
	 * Returns the whole days from base's day to target's day, negative for the past. Both clones
	 * are cut to midnight, daysBetween gives base minus target, and the sign is flipped: a target
	 * two days ago yields -2. cal gets the untruncated target so its hour and minute can seed the
	 * wheels.
	 */
	private long dayOffset(final long target, final Calendar base, final Calendar cal) {

		final Calendar rightMidnight = (Calendar) base.clone();
		// this is a terrible way to do this but it works
		final Calendar calendar = rightMidnight;
		clearTime(calendar);

		final Calendar leftMidnight = (Calendar) base.clone();
		// some simple repeated math
		leftMidnight.setTimeInMillis(target);
		clearTime(leftMidnight);

		long diff = daysBetween(rightMidnight, leftMidnight);
		diff = diff * -1;
		// keep the target time for the hour and minute wheels
		cal.setTimeInMillis(target);
		return diff;
	}

	/**
	 * Sets the calendar to midnight so that whole days can be compared.
	 */
	private void clearTime(final Calendar rightMidnight) {
		// HOUR_OF_DAY is used so that midnight results whatever the AM/PM field holds.
		rightMidnight.set(Calendar.HOUR_OF_DAY, 0);
		rightMidnight.set(Calendar.MINUTE, 0);
		rightMidnight.set(Calendar.SECOND, 0);
		rightMidnight.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The adapter starts at 0, so the index equals the hour; cyclic lets 11 wrap to 0.
	 */
	private void setHourWheel(final int id, final HourAdapter adp, final int currentItem) {
		final WheelView wheel = (WheelView) findViewById(id);

		wheel.setViewAdapter(adp);
		wheel.setCyclic(true);
		wheel.setCurrentItem(currentItem);
		wheel.addScrollingListener(scrollListener);
	}

	private void setMinuteWheel(final int id, final NumericWheelAdapter minAdp, final int currentItem) {
		final WheelView minWheel = (WheelView) findViewById(id);

		// The index equals the minute, since the adapter covers 0 to 59.
		minWheel.setViewAdapter(minAdp);
		minWheel.setCyclic(true);
		minWheel.setCurrentItem(currentItem);
		minWheel.addScrollingListener(scrollListener);
	}

	private void setArrayWheel(final int id, final ArrayWheelAdapter<String> adp, final int base) {
		final WheelView wheel = (WheelView) findViewById(id);

		wheel.setViewAdapter(adp);
		// Only two items, so the AM/PM wheel does not wrap.
		wheel.setCyclic(false);
		wheel.setCurrentItem(base);
		wheel.addScrollingListener(scrollListener);
	}

	private void setDayWheel(final int id, final int offsetCenter, final DayWheelAdapter adp, final long offsetVal) {
		final WheelView hours = (WheelView) findViewById(id);
		hours.setViewAdapter(adp);
		// Index is today's centre plus the day offset: with 366 items and an offset of -30, the
		// wheel starts at 183 - 30 = 153.
		hours.setCurrentItem(offsetCenter / 2 + (int) offsetVal);
		hours.addScrollingListener(scrollListener);
	}

	private long daysBetween(final Calendar startDate, final Calendar endDate) {
		final long end = endDate.getTimeInMillis();
		final long start = startDate.getTimeInMillis();
		// Rounding to the nearest day absorbs days of 23 or 25 hours between the two midnights;
		// the result is positive when startDate is later.
		return Math.round((start - end) / (double) (1000 * 60 * 60 * 24));
	}

	private HourAdapter createHourAdapter(final DayWheelAdapter dayAdapter) {
		// Hours 0 to 11 shown with two digits, so 0 appears as "00".
		final HourAdapter hadp = new HourAdapter(DatePickerActivity.this, 0, 11, "%02d", dayAdapter);
		// text styles
		hadp.setItemResource(R.layout.wheel_text_item);
		hadp.setItemTextResource(R.id.text);

		return hadp;
	}

	private NumericWheelAdapter createMinuteAdapter(final DayWheelAdapter dayAdapter) {
		final MinuteAdapter minAdp = new MinuteAdapter(DatePickerActivity.this, 0, 59, "%02d", dayAdapter);
		minAdp.setItemResource(R.layout.wheel_text_item);
		minAdp.setItemTextResource(R.id.text);
		return minAdp;
	}

	private DayWheelAdapter createDayAdapter(final Calendar base, final int offsetCenter, final int dayId,
			final int hourId, final int minId, final int ampmId, final boolean displayMonthDay) {
		// The adapter keeps the group's four wheels so it can read the full selection from them.
		return new DayWheelAdapter(DatePickerActivity.this, base, offsetCenter, (WheelView) findViewById(dayId),
				(WheelView) findViewById(hourId), (WheelView) findViewById(minId), (WheelView) findViewById(ampmId),
				displayMonthDay, disableFeature);

	}

	private int daysInYears(final int years) {
		// Number of days covered by the day wheel, counted around the current year
		// with every fourth year taken as a leap year.
		int dayCount = 0;
		// Counting is centred on the current year: with years 3 and current year Y, the loop
		// counts Y + 1, Y and Y - 1. If Y + 1 is divisible by four, that gives 366 + 365 + 365 =
		// 1096. Zero years gives 0 days.
		int calculateYears = Calendar.getInstance().get(Calendar.YEAR);
		calculateYears += years / 2;
		for (int i = 0; i < years; i++) {
			dayCount += (calculateYears - i) % 4 == 0 ? 366 : 365;
		}

		return dayCount;
	}

	@Override
	public void onClick(final View cview) {

		if (cview.getId() == R.id.timeset) {

			final Date startDateTimeLomits = getSelectedDate(R.id.day, R.id.hour, R.id.ampm, R.id.mins, startDayAdapter,
					true);
			final Date stopDateTimeLomits = getSelectedDate(R.id.endday, R.id.endhour, R.id.endampm, R.id.endmins,
					endDayAdapter, false);
			// The order check is done only when the stop date is shown; on failure a toast is
			// shown and the activity stays open.
			if (stopDateTimeDisplay && startDateTimeLomits.after(stopDateTimeLomits)) {
				showToastRes(R.string.Date_Error);
			} else {

				// End of today, 23:59:59.999, the latest stop time accepted while the feature is
				// disabled.
				final Calendar currentTime = Calendar.getInstance();
				currentTime.set(Calendar.HOUR_OF_DAY, 23);
				currentTime.set(Calendar.MINUTE, 59);
				currentTime.set(Calendar.SECOND, 59);
				currentTime.set(Calendar.MILLISECOND, 999);

				final Date futureTime = currentTime.getTime();

				// a stop date after today is not accepted while the feature is disabled
				if (!disableFeature || !stopDateTimeLomits.after(futureTime)) {
					// When the stop date is after today and the feature is disabled, nothing
					// happens and the activity stays open without a message.
					applyResult(startDateTimeLomits, stopDateTimeLomits);
					finish();
				}

			}

		} else if (cview.getId() == R.id.canceltime) {
			// Cancel returns no data.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void applyResult(final Date start, final Date stop) {

		final long startTime = start.getTime();
		final long stopTime = stop.getTime();

		// Saving happens before the result is built, so the next launch with storeDate set shows
		// these times.
		if (storeDate) {
			savePreferences(startTime, stopTime);
		}

		final Bundle extras = getIntent().getExtras();
		final Intent result = new Intent();
		// The caller's own extras, such as the display options, are returned together with the two
		// times; extras are null when the activity was started without any.
		if (extras != null) {
			extras.putLong(KEY_START_TIME, startTime);
			extras.putLong(KEY_STOP_TIME, stopTime);
			result.putExtras(extras);
		} else {
			result.putExtra(KEY_START_TIME, startTime);
			result.putExtra(KEY_STOP_TIME, stopTime);
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Starts from now, moves by the wheel index minus half the day count, then sets the 12-hour
	 * hour, minute and AM/PM. With 366 days, index 180 means three days ago.
	 */
	private Date getSelectedDate(final int dateWheelId, final int hourWheelId, final int ampmWheelId,
			final int minsWheelId, final DayWheelAdapter dayAdapter, final boolean isStartDate) {

		final WheelView dateWheel = (WheelView) findViewById(dateWheelId);
		final WheelView hourWheel = (WheelView) findViewById(hourWheelId);
		final WheelView ampmWheel = (WheelView) findViewById(ampmWheelId);
		final WheelView minsWheel = (WheelView) findViewById(minsWheelId);

		final Calendar selectedCal = Calendar.getInstance(Locale.getDefault());

		selectedCal.add(Calendar.DAY_OF_YEAR, -dayAdapter.getDayCount() / 2 + dateWheel.getCurrentItem());
		selectedCal.set(Calendar.HOUR, hourWheel.getCurrentItem());

		selectedCal.set(Calendar.MINUTE, minsWheel.getCurrentItem());

		selectedCal.set(Calendar.AM_PM, ampmWheel.getCurrentItem());

		selectedCal.set(Calendar.SECOND, 0);
		selectedCal.set(Calendar.MILLISECOND, 0);
		// The chosen minute is returned at its last second and millisecond, so 10:15 PM becomes
		// 22:15:59.999.
		selectedCal.set(Calendar.SECOND, selectedCal.getActualMaximum(Calendar.SECOND));
		selectedCal.set(Calendar.MILLISECOND, selectedCal.getActualMaximum(Calendar.MILLISECOND));

		if (timeDisplay == false) {
			if (isStartDate) {
				setStartOfDay(selectedCal);
			} else {
				setEndOfDay(selectedCal);
			}
		}
		return selectedCal.getTime();
	}

	/**
	 * apply writes in the background, while clearSavedTimes and resetSavedTimes use commit and
	 * write synchronously.
	 */
	private void savePreferences(final long start, final long stop) {

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DatePickerActivity.this);

		final SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(KEY_START_TIME, start);
		edit.putLong(KEY_STOP_TIME, stop);

		// commit changes
		edit.apply();
	}

	/**
	 * -1 is the value getSavedTime treats as nothing saved, so the next read falls back to its
	 * default times.
	 */
	public static void clearSavedTimes(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		final SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(KEY_START_TIME, -1);
		edit.putLong(KEY_STOP_TIME, -1);

		// commit changes
		edit.commit();
	}

	/**
	 * Item i shows the base day moved by i - dayCount / 2 days; the middle item is labelled
	 * "Today".
	 */
	public static class DayWheelAdapter extends AbstractWheelTextAdapter {

		/**
		 * The same object as the base calendar passed in from setupWheels, not a copy.
		 */
		Calendar startCalendar;
		private final int dayCount;
		private DateFormat monthFormat = null;
		private DateFormat weekdayFormat = null;
		private WheelView dayWheel = null;
		private WheelView hourWheel = null;
		private WheelView minuteWheel = null;
		private WheelView ampmWheel = null;
		private boolean disableFeature = false;
		/**
		 * A clone, so getDayEnd changing it leaves startCalendar alone.
		 */
		private Calendar dayEndCalendar = null;

		protected DayWheelAdapter(final Context context, final Calendar initCal, final int count,
				final WheelView dayWheel, final WheelView hourWheel, final WheelView minuteWheel,
				final WheelView ampmWheel, final boolean displayMothDay, final boolean disableFeature) {
			super(context, R.layout.time2_day, 0);
			startCalendar = initCal;
			dayCount = count;

			this.setItemTextResource(R.id.time2_monthday);

			// init format
			monthFormat = new SimpleDateFormat("MMM d");
			// The second label shows either a two-digit year or a short weekday name.
			final String weekForm = displayMothDay ? "yy" : "EEE";
			this.disableFeature = disableFeature;
			weekdayFormat = new SimpleDateFormat(weekForm);

			this.dayWheel = dayWheel;
			this.hourWheel = hourWheel;
			this.minuteWheel = minuteWheel;
			this.ampmWheel = ampmWheel;

			dayEndCalendar = (Calendar) initCal.clone();

		}

		/**
		 * Same index-to-date mapping as getSelectedDate, without the start-of-day or end-of-day
		 * snapping.
		 */
		public Calendar getSelectedTime() {
			Calendar selectedCal = Calendar.getInstance(Locale.getDefault());
			selectedCal.add(Calendar.DAY_OF_YEAR, (-getDayCount() / 2) + dayWheel.getCurrentItem());
			selectedCal.set(Calendar.HOUR, hourWheel.getCurrentItem());
			selectedCal.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
			selectedCal.set(Calendar.AM_PM, ampmWheel.getCurrentItem());
			selectedCal.set(Calendar.SECOND, selectedCal.getActualMaximum(Calendar.SECOND));
			selectedCal.set(Calendar.MILLISECOND, selectedCal.getActualMaximum(Calendar.MILLISECOND));
			return selectedCal;
		}

		/**
		 * Moves the stored clone to its last second and millisecond and returns that object
		 * itself, so callers share and can change it.
		 */
		public Calendar getDayEnd() {
			dayEndCalendar.set(Calendar.SECOND, dayEndCalendar.getActualMaximum(Calendar.SECOND));
			dayEndCalendar.set(Calendar.MILLISECOND, dayEndCalendar.getActualMaximum(Calendar.MILLISECOND));
			return dayEndCalendar;
		}

		public boolean isDisableFeature() {
			return disableFeature;
		}

		public int getDayCount() {
			return dayCount;
		}

		@Override
		public View getItem(final int index, final View cachedView, final ViewGroup parent) {
			// offset to match with real days
			final int offsetCenter = -(dayCount / 2);

			final Calendar newCal = (Calendar) startCalendar.clone();
			newCal.add(Calendar.DAY_OF_YEAR, offsetCenter + index);
			// setup a default view and hope for the best
			final View view = super.getItem(index, cachedView, parent);
			final TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
			final TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
			// Only the middle item takes the "Today" label and its own text color.
			if (offsetCenter + index == 0) {
				weekday.setText("");
				monthday.setText("Today");
				monthday.setTextColor(0XFF0000F0);
			} else {
				weekday.setText(weekdayFormat.format(newCal.getTime()));
				monthday.setText(monthFormat.format(newCal.getTime()));
				monthday.setTextColor(0XFF111111);
				// When the feature is disabled, days after today take a third color, while today
				// and earlier days are set back to the default. Recycled views may still carry the
				// other color, which is why both branches set it.
				if (disableFeature) {
					if (((offsetCenter + index) >= 1)) {
						monthday.setTextColor(0XFF777777);
						weekday.setTextColor(0XFF777777);
					} else {
						monthday.setTextColor(0XFF111111);
						weekday.setTextColor(0XFF111111);
					}
				}
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			return dayCount;
		}

		@Override
		protected CharSequence getItemText(final int index) {
			// super.getItem writes this empty text into the month-day view, and getItem then
			// replaces it.
			return "";
		}
	}

	/**
	 * Returns the time saved under the key, or now (30 days earlier for a start date) when none is saved, moved to
	 * the start or the end of its day.
	 */
	public static long getSavedTime(final boolean isStartDate, final String key, final Context context) {

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		long timeVal = sharedPrefs.getLong(key, -1);
		if (timeVal == -1) {
			final Calendar cal = Calendar.getInstance();
			if (isStartDate) {
				cal.add(Calendar.DAY_OF_YEAR, -30);
			}
			timeVal = cal.getTimeInMillis();
		}

		// With nothing saved, a start read gives 00:00:00.000 thirty days back and a stop read
		// gives 23:59:59.999 today; saved values are snapped the same way.
		final Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(timeVal);

		if (isStartDate) {
			setStartOfDay(calendar);
		} else {
			setEndOfDay(calendar);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Used by getSavedTime and, when the time wheels are hidden, by getSelectedDate.
	 */
	public static void setStartOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void setEndOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	/**
	 * Writes the same -1 values as clearSavedTimes.
	 */
	public static void resetSavedTimes(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		final SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(KEY_START_TIME, -1);
		edit.putLong(KEY_STOP_TIME, -1);
		edit.commit();
	}
}
