/*
 * Holds the dialog's text either as a string or as a string resource id in the fragment arguments.
 * setup turns that into the message field, and onCreateDialog shows whatever message holds when
 * the dialog is built. So setup is called before the dialog is shown, and setMessage can change
 * the text later.
 */
package com.welvavex.mobile.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinning progress dialog with a message that can change while it shows.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String MESSAGE = "message";
	private static final String MESSAGE_ID = "message_id";
	private String message = null;

	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public static ProgressDialogFragment newInstance(int messageId) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt(MESSAGE_ID, messageId);
		fragment.setArguments(args);
		return fragment;
	}

	/** Reads the message for activity and sets whether back cancels the dialog. */
	public void setup(Activity activity, boolean cancelable) {
		Bundle args = getArguments();
		// Only one key is ever set by newInstance. An id is resolved with the given activity;
		// otherwise the stored text is used, which may be null.
		message = args.containsKey(MESSAGE_ID) ? activity.getString(args.getInt(MESSAGE_ID)) : args.getString(MESSAGE);
		setCancelable(cancelable);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}

	public void setMessage(String message) {
		this.message = message;
		// getDialog is null before the dialog is built or after it is gone. The new text is then
		// only kept in message, and the next onCreateDialog shows it.
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setMessage(message);
		}
	}
}
