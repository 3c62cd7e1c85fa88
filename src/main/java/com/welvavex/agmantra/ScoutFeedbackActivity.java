/*
 * Supplies the feedback screen's support address and screen name; creation and activity results
 * pass straight through to FeedbackActivity.
 */
package com.welvavex.agmantra;

import android.content.Intent;
import android.os.Bundle;

import com.welvavex.ag.settings.FeedbackActivity;

public class ScoutFeedbackActivity extends FeedbackActivity {
	public static final String SUPPORT_EMAIL2 = "support@fieldportal.example";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getSupportEmail(){
		// The base feedback screen reads its support address from this override.
		return SUPPORT_EMAIL2;
	}
	
	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_SendFeedback);
	}
}
