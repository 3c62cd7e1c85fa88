/*
 * Collects feedback text and hands it to a mail app through a chooser; any result of that request
 * clears the text box. onClick takes the app name from the log file's folder and attaches the log
 * only when the file exists.
 */
package com.welvavex.ag.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.agcore.R;

import java.io.File;

/**
 * Feedback form. Send opens a mail to getSupportEmail() with the text, the app and the user. The
 * extra "arrData" is the user's log file (<storage>/<app name>/<user>, DateFormatter.getLogPaths),
 * attached when it exists.
 */
public class FeedbackActivity extends AgBaseActivity implements View.OnClickListener {

	public static final int REQUEST_SEND_MAIL = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setExitOnBack(true);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.Send_Feedback);
		toolbar.setNavigationIcon(createActionBarIcon(R.string.f_menu_btn,
				(int) getResources().getDimension(R.dimen.action_bar_action_item_text_size)));
		findViewById(R.id.send_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// String.valueOf turns a missing extra into the path "null". That path has no parent
		// folder, so app falls back to the app_name string.
		File log = new File(String.valueOf(getIntent().getStringExtra("arrData")));
		// Example: a log at /sdcard/Foo/alice gives app Foo, and alice closes the mail body.
		String app = log.getParentFile() != null ? log.getParentFile().getName() : getString(R.string.app_name);
		Intent mail = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type asks the chooser for apps that send mail.
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { getSupportEmail() });
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Send_Feedback) + ": " + app);
		mail.putExtra(Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.feedback_text)).getText()
				+ "\n\n" + app + "\n" + log.getName());
		// Only an existing regular file is attached.
		if (log.isFile()) {
			mail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
		}
		startActivityForResult(Intent.createChooser(mail, getString(R.string.Send_Feedback)), REQUEST_SEND_MAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result clears the text, even when the user backed out of sending.
		if (requestCode == REQUEST_SEND_MAIL) {
			((EditText) findViewById(R.id.feedback_text)).setText("");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Null by default, so the mail has no recipient until a subclass supplies an address.
	 */
	protected String getSupportEmail() {
		return null;
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
}
