/*
 * Holds shared string keys and integer codes in two nested holders, on top of whatever
 * MapLayerConstants declares, so callers reach all of them through this one type. PreferenceKeys
 * names stored preference entries; for example, DeviceHelper writes true under SHOW_SPLASH_KEY
 * when closing the app. DialogConstants holds dialog ids, types and styles, plus the keys under
 * which a dialog's layout, texts, icon and buttons are passed.
 */
package com.welvavex.mobile.android;

import com.welvavex.mobile.MapLayerConstants;

public class AppConstants extends MapLayerConstants
{

	public static class PreferenceKeys
	{
		public static final String SHOW_SPLASH_KEY = "showSplash";
		public static final String PHASE_OUT_DATE_KEY = "appPhaseOutDate";
		public static final String CUT_OFF_DATE_KEY = "appCutOffDate";
		public static final String REDIRECT_STORE_URL_KEY = "redirectStoreUrl_Android";
		public static final String DEFAULT_VALUE = "default";
		public static final String PHASE_OUT_TITLE_KEY = "phaseOutMessageTitle";
		public static final String PHASE_OUT_MESSAGE_KEY = "phaseOutUserMessage";
		public static final String CUTOFF_TITLE_KEY = "cutoffMessageTitle";
		public static final String CUTOFF_MESSAGE_KEY = "cutoffUserMessage";
		public static final String REDIRECT_OPTION_TITLE_KEY = "redirectOptionTitle";
		public static final String UPDATE_REMINDER_TIME_KEY = "updateReminderTime";
	}

	public static class DialogConstants
	{	
		/**
		 * Ids are not consecutive (15, 29, 65, 79, 92 to 100 and 102), and each value appears only
		 * once among them.
		 */
		public static final int DIALOG_ID_99 	= 99;
		public static final int DIALOG_ID_100 	= 100;
		public static final int DIALOG_ID_102	= 102;
		private static final int DEFAULT_DIALOG_TYPE 	= 1;

		public static final int DIALOG_TYPE_1 	= 1;
		public static final int DIALOG_TYPE_2 	= 2;
		public static final int DIALOG_TYPE_3 	= 3;
		/**
		 * Reads the private DEFAULT_DIALOG_TYPE, so it equals DIALOG_TYPE_1 (both 1), and a check
		 * against either constant matches the same value.
		 */
		public static final int DIALOG_TYPE_DEFAULT 	= DEFAULT_DIALOG_TYPE;
		/**
		 * Styles 2 and 3 have the same values as DIALOG_TYPE_2 and DIALOG_TYPE_3, so an int alone
		 * does not show which group it came from.
		 */
		public static final int DIALOG_STYLE_2 	= 2;
		public static final int DIALOG_STYLE_3 	= 3;
		public static final int DIALOG_STYLE_4 	= 4;
		public static final int DIALOG_ID_15 	= 15;
		public static final int DIALOG_ID_29 	= 29;
		public static final int DIALOG_ID_79 	= 79;
		public static final int DIALOG_ID_65 	= 65;
		public static final int DIALOG_ID_92 	= 92;
		public static final int DIALOG_ID_93 	= 93;
		public static final int DIALOG_ID_94 	= 94;
		public static final int DIALOG_ID_95 	= 95;
		public static final int DIALOG_ID_96 	= 96;
		public static final int DIALOG_ID_97 	= 97;
		public static final int DIALOG_ID_98 	= 98;
		
		// Dialog values
		public static final String DIALOG_LAYOUT_KEY 		= "layout";
		public static final String DIALOG_TITLE_KEY 		= "title";
		public static final String DIALOG_MESSAGE_KEY 		= "message";
		public static final String DIALOG_MESSAGE_TEXT_KEY	= "messageText";
		public static final String DIALOG_ICON_KEY 			= "icon";
		public static final String POSITIVE_KEY 			= "pos";
		public static final String NEGATIVE_KEY 			= "neg";
		public static final String NEUTRAL_KEY 				= "neutral";

	}

}
