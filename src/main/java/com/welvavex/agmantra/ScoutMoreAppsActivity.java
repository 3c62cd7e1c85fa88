/*
 * Reuses MoreAppsActivity, supplying only the screen name it reports, read from a string resource.
 */
package com.welvavex.agmantra;

import com.welvavex.ag.MoreAppsActivity;

public class ScoutMoreAppsActivity extends MoreAppsActivity {

	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_MoreApps);
	}
	
}
