package com.welvavex.agmantra.geo;

/**
 * The box around a job's recorded features, in fixed-point degrees (times 1E6).
 */
public class Feature {

	public int northE6;
	public int southE6;
	public int eastE6;
	public int westE6;

	@Override
	public String toString() {
		return "N " + northE6 + " S " + southE6 + " E " + eastE6 + " W " + westE6;
	}
}
