/*
 * Supplies hour labels on a 12-hour clock to a wheel widget, showing 12 where the value is 0. When
 * built with a DayWheelAdapter whose disable feature is on, it rebuilds each shown hour into the
 * source's selected time. Any hour that falls after the source's day end is then greyed.
 */
package com.welvavex.agmantra.datepicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavex.agmantra.DatePickerActivity;
import com.welvavex.agmantra.R;

import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class HourAdapter extends NumericWheelAdapter {
	/**
	 * Only the five-argument constructor sets this; without it, getItem never changes colours.
	 */
	private DatePickerActivity.DayWheelAdapter dateSource = null;
	private static final int COLOR_ENABLED = 0xFF111111;
	private static final int COLOR_DISABLED = 0xFF777777;
	/**
	 * Taken once from getDayEnd at construction; it stays null without a source or a day end.
	 */
	private Date limitDate = null;
	/**
	 * Only the constructors that take bounds set these; with the context-only constructor both
	 * stay 0, so getItemsCount returns 1.
	 */
	private int minValue;
	private int maxValue;
	private String format;

	public HourAdapter(Context context) {
		super(context);
	}
	public HourAdapter(Context context, int minValue, int maxValue) {
		super(context, minValue, maxValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	public HourAdapter(Context context, int minValue, int maxValue, String format) {
		super(context, minValue, maxValue, format);
		// getItemText and getItemsCount read these fields, not the superclass values.
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}
	public HourAdapter(Context context, int minValue, int maxValue, String format, DatePickerActivity.DayWheelAdapter dateSource) {
		this(context, minValue, maxValue, format);
		this.dateSource = dateSource;
		if(dateSource != null){
			Calendar lastDate = dateSource.getDayEnd();
			if(lastDate != null)
				limitDate = lastDate.getTime();
		}
	}
	
	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view =  super.getItem(index, cachedView, parent);
		if(dateSource != null && dateSource.isDisableFeature()){
			TextView currentText = (TextView) view.findViewById(R.id.text);
			Calendar calendar = dateSource.getSelectedTime();
			// Reads the number back from the label, so the format must produce plain digits;
			// "%02d" gives "07", which parses to 7.
			int hour = Integer.parseInt(currentText.getText().toString());
			// 12 is shown for hour 0 of the 12-hour clock
			int min =  12 == hour ? 0 : hour;
			// For example, with 3:15 PM selected and 12 shown, HOUR is set to 0 with PM reapplied,
			// giving 12:15 PM, which is then compared with limitDate.
			int a_m_p = calendar.get(Calendar.AM_PM);
			calendar.set(Calendar.HOUR, min);
			calendar.set(Calendar.AM_PM, a_m_p);
			// limitDate must be non-null whenever the disable feature is on, since Date.after
			// throws NullPointerException for a null argument.
			if(calendar.getTime().after(limitDate))
				currentText.setTextColor(COLOR_DISABLED);
			else
				currentText.setTextColor(COLOR_ENABLED);
		}
		return view;
	}
	
	@Override
	public CharSequence getItemText(int index) {
		// Indexes outside 0 to count minus one return null.
		if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            // With a range of 0 to 11, index 0 gives 0, which is shown as "12".
            if (value == 0){
            	value = 12;
            }
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
	}
	
	@Override
	public int getItemsCount() {
		// Counted from this class's own fields; a range of 0 to 11 gives 12 items.
		return maxValue - minValue + 1;
    }
}
