package com.welvavex.mobile.android.templates.algo;

/**
 * Settings of a rate control, read by RateController: the control is active for type 1, and
 * controlType selects how the output rate is computed.
 */
public class ControlSettings {
	public int type;
	public int controlType;
	public double rateFactor;
	public double minRate;
	public double maxRate;
}
