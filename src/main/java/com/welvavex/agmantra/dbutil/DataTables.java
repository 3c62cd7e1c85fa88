package com.welvavex.agmantra.dbutil;

/**
 * The data table of each flag template, by flag type - 1: the template type names that the
 * server's feature data uses.
 */
public final class DataTables {
	public static final String[] dt = { "Insects", "Weeds", "Diseases", "CropCondition", "Others", "NDVI", "NDVIref" };

	private DataTables() {
	}
}
