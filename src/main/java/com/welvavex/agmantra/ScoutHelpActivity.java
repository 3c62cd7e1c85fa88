/*
 * Gives the shared help screen this app's screen-name string.
 */
package com.welvavex.agmantra;

import com.welvavex.ag.settings.HelpActivity;

public class ScoutHelpActivity extends HelpActivity{
	
	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_Help);
	}
}
