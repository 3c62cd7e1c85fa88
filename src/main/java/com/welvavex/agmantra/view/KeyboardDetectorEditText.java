package com.welvavex.agmantra.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A number field that tells its listener when the user closes the keyboard with back, and that
 * takes no more digits than its limit allows.
 */
public class KeyboardDetectorEditText extends EditText {

	private KeyboardDetectorListener listener = null;
	private String textAtOpen = null;

	public KeyboardDetectorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardDetectorListener(KeyboardDetectorListener listener) {
		this.listener = listener;
	}

	/**
	 * Limits the number typed: limit is "integer digits.decimal digits", e.g. "8.2" takes up to
	 * 8 digits before the separator and 2 after it, "5.0" a whole number of up to 5 digits.
	 * tailLength, the characters of a full decimal part with its separator, follows from it.
	 */
	public void setMaxAllowedCharacter(String limit, int tailLength) {
		String[] parts = limit.split("\\.");
		final int integers = Integer.parseInt(parts[0]);
		final int decimals = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
				String[] number = text.split("[.,]", -1);
				boolean fits = number.length <= (decimals > 0 ? 2 : 1) && number[0].length() <= integers
						&& (number.length == 1 || number[1].length() <= decimals);
				return fits ? null : "";
			}
		} });
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			textAtOpen = getText().toString();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			if (getText().toString().equals(textAtOpen)) {
				listener.onCancel();
			} else {
				textAtOpen = getText().toString();
				listener.onValueChanged(getTag());
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
