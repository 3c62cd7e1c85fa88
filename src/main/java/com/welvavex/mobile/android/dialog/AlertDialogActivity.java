/*
 * Shows an alert dialog built from the launching intent's extras and reports which button ended it
 * through the activity result. onCreate passes the extras to showAlert. showAlert resolves the
 * title, trying a string resource first and then a plain string, and sets the message. It adds a
 * positive, negative or neutral button only when that key is present with a value other than -1,
 * and each button sets result code 2, 3 or 4 and finishes. The label fields that showAlert fills
 * are read again in onDismiss, so onDismiss relies on showAlert having run first.
 */
package com.welvavex.mobile.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.welvavex.projectcore.R;

public class AlertDialogActivity extends Activity implements
		DialogInterface.OnDismissListener {

	private int neutralLabelRes;
	private int negativeLabelRes;
	private int positiveLabelRes;

	private Intent resultIntent;

	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultIntent = getIntent();
		Bundle extras = resultIntent.getExtras();

 		// With no extras no dialog is shown, and the activity stays open with no result set.
 		if (extras != null) {
			showAlert(extras);
		}

	}

	protected void loadString(Bundle extras, String key) {
		if (extras.containsKey(key)) {
			title = extras.getString(key);
		}
	}

	protected void loadStringResource(Bundle extras, String key) {
		if (extras.containsKey(key)) {
			int resource = extras.getInt(key);

			// Zero or negative ids are skipped and title is left unchanged, so resolveTitle can
			// fall back to a plain string under the same key.
			if (resource > 0) {
 				title = getString(resource);
			}
		}
	}

	protected void showAlert(final Bundle extras) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog alert = builder.create();

		alert.setTitle(resolveTitle(extras));

		alert.setMessage(extras.getString("messageText"));

		// -1 stands for a missing key; any other value is passed to getString, so it must be a
		// valid string resource id.
		positiveLabelRes = readIntOrDefault(extras, "pos");
		if (positiveLabelRes != -1) {
			alert.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(positiveLabelRes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button returns the launching intent as result
							// data; negative and neutral set a code only.
							setResult(2, resultIntent);
							finish();
						}
					});
		}

		negativeLabelRes = readIntOrDefault(extras, "neg");
		if (negativeLabelRes != -1) {
			alert.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(negativeLabelRes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(3);
							finish();
						}
					});
		}
		neutralLabelRes = readIntOrDefault(extras, "neutral");
		if (neutralLabelRes != -1) {
			alert.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(neutralLabelRes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(4);
							finish();
						}
					});
		}

		alert.setOnDismissListener(this);

		// The dialog's buttons can only be fetched once it has been shown, so the colouring below
		// has to follow show().
		alert.show();

		Log.d("test", "alert dialog called");
		if (positiveLabelRes != -1) {
			alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
					getResources().getColor(R.color.welvavex_blue));
		}
		if (neutralLabelRes != -1) {
			alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
					getResources().getColor(R.color.welvavex_blue));
		}
		if (negativeLabelRes != -1) {
			alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
					getResources().getColor(R.color.welvavex_blue));
		}

	}

	/**
	 * A stored value of -1 cannot be told apart from an absent key.
	 */
	protected int readIntOrDefault(Bundle extras, String key) {
		return extras.containsKey(key) ? extras.getInt(key) : -1;
	}

	/**
	 * Example: a title extra stored as an int resource id resolves through getString; if it was
	 * stored as a String, getInt yields 0, the resource step is skipped and getString supplies it.
	 */
	private String resolveTitle(Bundle extras) {
		loadStringResource(extras, "title");

		if (title == null || title.length() == 0) {
			loadString(extras, "title");
		}

		return title;
	}

	/**
	 * For a dismissal, this reports negative code 3 if a negative button exists, else neutral code
	 * 4 if a neutral one exists, and otherwise leaves the result as it was.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (negativeLabelRes != -1) {
			setResult(3);
		}else if (neutralLabelRes != -1) {
			setResult(4);
		}
		Log.d("test", "alery dialog dismiss called");
		finish();
	}
}
