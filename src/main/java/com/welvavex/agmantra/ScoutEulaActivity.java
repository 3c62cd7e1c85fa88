/*
 * Gives the shared EULA screen the logo drawable through both getIconResId and setupWheels, and
 * holds the asset prefix and file name constants.
 */
package com.welvavex.agmantra;

import com.welvavex.ag.EulaActivity;

public class ScoutEulaActivity extends EulaActivity {
	
	public static String ASSET_PREFIX = "file:///android_asset/";
	public static String EULA_FILE = "eula.html";
	
	@Override
	protected int getIconResId() {
		return R.drawable.logo;
	}
	
	@Override
	protected int setupWheels(){
		return R.drawable.logo;
	}
}
