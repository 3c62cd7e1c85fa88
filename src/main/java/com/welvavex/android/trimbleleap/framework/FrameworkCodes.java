/*
 * Declares long constants 0 through 57, each equal to the number in its name and each value used
 * exactly once, so any value in that range maps to one name. Blank lines split them into blocks:
 * 26–51, then 0 with 52–57, then 1–4, 5–10, 11–13, 14–16 and 17–25.
 */
package com.welvavex.android.trimbleleap.framework;

public class FrameworkCodes {
	/**
	 * The l suffix makes each literal a long, matching the long fields it is compared with, such
	 * as DeviceStatus.getValue().
	 */
	public static final long CODE_26 = 26l;
	public static final long CODE_27 = 27l;
	public static final long CODE_28 = 28l;
	public static final long CODE_29 = 29l;
	public static final long CODE_30 = 30l;
	public static final long CODE_31 = 31l;
	public static final long CODE_32 = 32l;
	public static final long CODE_33 = 33l;
	public static final long CODE_34 = 34l;
	public static final long CODE_35 = 35l;
	public static final long CODE_36 = 36l;
	public static final long CODE_37 = 37l;
	public static final long CODE_38 = 38l;
	public static final long CODE_39 = 39l;
	public static final long CODE_40 = 40l;
	public static final long CODE_41 = 41l;
	public static final long CODE_42 = 42l;
	public static final long CODE_43 = 43l;
	public static final long CODE_44 = 44l;
	public static final long CODE_45 = 45l;
	public static final long CODE_46 = 46l;
	public static final long CODE_47 = 47l;
	public static final long CODE_48 = 48l;
	public static final long CODE_49 = 49l;
	public static final long CODE_50 = 50l;
	public static final long CODE_51 = 51l;

	public static final long CODE_0 = 0l;
	public static final long CODE_52 = 52l;
	public static final long CODE_53 = 53l;
	public static final long CODE_54 = 54l;
	public static final long CODE_55 = 55l;
	public static final long CODE_56 = 56l;
	public static final long CODE_57 = 57l;

	public static final long CODE_1 = 1l;
	public static final long CODE_2 = 2l;
	public static final long CODE_3 = 3l;
	public static final long CODE_4 = 4l;

	public static final long CODE_5 = 5l;
	public static final long CODE_6 = 6l;
	public static final long CODE_7 = 7l;
	public static final long CODE_8 = 8l;
	public static final long CODE_9 = 9l;
	public static final long CODE_10 = 10l;

	public static final long CODE_11 = 11l;
	public static final long CODE_12 = 12l;
	public static final long CODE_13 = 13l;

	public static final long CODE_14 = 14l;
	public static final long CODE_15 = 15l;
	public static final long CODE_16 = 16l;

	public static final long CODE_17 = 17l;
	public static final long CODE_18 = 18l;
	public static final long CODE_19 = 19l;
	public static final long CODE_20 = 20l;
	public static final long CODE_21 = 21l;
	public static final long CODE_22 = 22l;
	public static final long CODE_23 = 23l;
	public static final long CODE_24 = 24l;
	public static final long CODE_25 = 25l;
}
