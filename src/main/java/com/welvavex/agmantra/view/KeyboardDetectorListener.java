package com.welvavex.agmantra.view;

/**
 * Told when the user closes the keyboard of a KeyboardDetectorEditText.
 */
public interface KeyboardDetectorListener {
	/** The text was changed; tag is the field's tag. */
	void onValueChanged(Object tag);

	/** The keyboard was closed with the text unchanged. */
	void onCancel();
}
