package com.welvavex.mobile.android.templates.algo;

public class RateController {
	private ControlSettings settings = null;
	private double sumValue;
	private double output;
	private double previous;
	private double denominator;
	private double areaBase;
	private int cap;
	private double gainA;
	private double gainB;
	private double gainC;
	private final static int MAX_RATE = 100;


	/**
	 * Computes the output rate for the configured control type;
	 * output and cap are reset when the settings are missing or inactive.
	 */
	void computeOutput() {
		// Only settings type 1 produces a rate. Any other type zeroes both output and cap.
		if (this.settings == null || this.settings.type != 1) {
			this.output = 0;
			this.cap = 0;
		}
		else {
			switch (this.settings.controlType) {
			case 1:
				// Scaled ratio minus minRate, capped at maxRate but with no lower bound. For
				// example, 50/10*2-4 = 6. A zero areaBase gives 0 instead of dividing.
				if (this.areaBase != 0) {
					this.output = Math.min((this.sumValue / this.areaBase * this.settings.rateFactor - this.settings.minRate),
							this.settings.maxRate);
				} else {
					this.output = 0;
				}
				break;
			case 2:
				// The previous output is floored at minRate.
				if (previous < settings.minRate) {// MinRate
					this.output = settings.minRate; // MinRate
				} else this.output = previous;
				break;
			// Types 3 and 4 share the same ratio.
			case 3: {} //fall through
			case 4:
				{
					if (denominator != 0) {
						this.output = sumValue / denominator;
					} else {
						this.output = 0;
					}
					break;
				}
			// Only unknown control types reset cap. Cases 1 to 4 leave it unchanged.
			default:
				this.output = 0;
				this.cap = 0;
				break;
			}
		}
	}
}
