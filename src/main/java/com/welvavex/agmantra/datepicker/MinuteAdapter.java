/*
 * Supplies minute labels to a wheel widget and, when a DayWheelAdapter with its disable feature on
 * is given, greys any minute that puts the source's selected time after the day's end.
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

public class MinuteAdapter extends NumericWheelAdapter {
	/**
	 * Only the five-argument constructor sets this; the other constructors leave colouring to the
	 * superclass.
	 */
	private DatePickerActivity.DayWheelAdapter dateSource = null;
	private static final int COLOR_ENABLED = 0xFF111111;
	private static final int COLOR_DISABLED = 0xFF777777;
	/**
	 * Read once from getDayEnd at construction; it must be non-null when the disable feature is
	 * on, because Date.after throws NullPointerException for null.
	 */
	private Date limitDate = null;

	public MinuteAdapter(Context context) {
		super(context);
	}
	public MinuteAdapter(Context context, int minValue, int maxValue) {
		super(context, minValue, maxValue);
	}
	public MinuteAdapter(Context context, int minValue, int maxValue, String format, DatePickerActivity.DayWheelAdapter dateSource) {
		super(context, minValue, maxValue, format);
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
			Calendar tempTime = dateSource.getSelectedTime();
			// Parses the label back into a number, so the format must produce plain digits; "05"
			// parses to 5.
			int minute = Integer.parseInt(currentText.getText().toString());
			// For example, with 11:40 PM selected and 50 shown, the time becomes 11:50 PM with PM
			// reapplied, and that time is compared with limitDate.
			int amPm = tempTime.get(Calendar.AM_PM);
			tempTime.set(Calendar.MINUTE, minute);
			tempTime.set(Calendar.AM_PM, amPm);
			// minutes past the limit are shown greyed out
			if(tempTime.getTime().after(limitDate))
				currentText.setTextColor(COLOR_DISABLED);
			else
				currentText.setTextColor(COLOR_ENABLED);
		}
		return view;
	}
}
