/*
 * Hands out osmdroid PathStyle objects, built either from a fixed table of two-int rows or from
 * literal int pairs. One shared instance is reached through getInstance. Every getter builds a
 * fresh PathStyle on each call, so no two callers share a style object. Table rows 1 to 7 serve
 * the NDVI levels, row 0 is the fallback for any other level, and rows 8 to 16 back the named
 * shape styles through row().
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;

import org.osmdroid.views.overlay.PathStyle;

/**
 * The set of colours used for rendering NDVI overlays.
 * Each call returns a new colour instance built from the NDVI palette.
 */
public class NdviColorPalette {
	
    // ARGB codes
	private static final int[][] palette = {
		{2147418112, -16776961},
        {2146317457, -1166191},
        {2141178945, -6304703},
        {2137417420, -10066228},
        {2147190837, -292811},
        {2131078631, -16405017},
        {2146628096, -855552},
        {2132043059, -15440589},
        {2141126656, -1118482},
        {2144146727, -3336921},
        {2140965190, -6518458},
        {2135897101, -11586547},
        {2144687149, -2796499},
        {2144961087, -2522561},
        {2140837432, -6646216},
        {2132431918, -15051730},
        {1983840256, -1118482},
        {2137915398, -9568250},
        {2131570472, -15913176},
        {2135035219, -12448429},
        {2138844689, -8638959},
        {2139313953, -8169695},
        {2137614132, -9869516},
        {2132360999, -15122649} };
	/**
	 * Created lazily by the first getInstance call; getInstance is synchronized, so concurrent
	 * first calls still create only one instance.
	 */
	private static NdviColorPalette instance = null;

	/**
	 * Holds whatever Context the first getInstance call passed, for as long as the singleton
	 * lives.
	 */
	private Context context = null;
	
	/**
	 * Constructor is private to enforce singleton access
	 * @param context the context
	 */
	private NdviColorPalette(Context context) {
		this.context = context;
	}

	/**
	 * @param context the context
	 * @return the singleton instance of the NdviColorPalette class
	 */
	public static synchronized NdviColorPalette getInstance(Context context) {
		// Only the first call's context is stored; later calls return the existing instance and
		// ignore their argument.
		if (instance == null) {
			instance = new NdviColorPalette(context);
		}
		return instance;
	}

	/**
	 * Maps a level to a table row, then passes column 1 and then column 0 of that row to
	 * PathStyle, with false as the third argument.
	 */
	public PathStyle getColorForLevel(long level) {
		PathStyle h;
	    // The long is narrowed to int before matching, so only its low 32 bits count: 4294967297L
	    // narrows to 1 and gets row 1, while 8, 0 or -3 all fall to the default.
	    switch ((int) level) {
	    case 1:
	    	h = new PathStyle(palette[1][1], palette[1][0], false);
	    	break;
	    case 2:
	    	h = new PathStyle(palette[2][1], palette[2][0], false);
	    	break;
	    case 3:
	    	h = new PathStyle(palette[3][1], palette[3][0], false);
	    	break;
	    case 4:
	    	h = new PathStyle(palette[4][1], palette[4][0], false);
	    	break;
	    case 5:
	    	h = new PathStyle(palette[5][1], palette[5][0], false);
	    	break;
	    case 6:
	    	h = new PathStyle(palette[6][1], palette[6][0], false);
	    	break;
	    case 7:
	    	h = new PathStyle(palette[7][1], palette[7][0], false);
	    	break;
	    // Row 0 is the catch-all for any level outside 1 to 7.
	    default:
	    	h = new PathStyle(palette[0][1], palette[0][0], false);
	    	break;
	    }
		return h;
	}
	
	public PathStyle getRed(){
		return new PathStyle(-65536,272088344, false);
	}
	
	public PathStyle getBlue(){
		return new PathStyle(-16776961,272088344, false);
	}

	public PathStyle getYellow(){
		return new PathStyle(-6593,272088344, false);
	}

	public PathStyle getSolidRed(){
		return new PathStyle(-65536,-65536, false);
	}
	
	public PathStyle getSolidWhite(){
		return new PathStyle(-1,-1, false);
	}
	
	public PathStyle getFadedRed(){
		return new PathStyle(-65536,2147418112, false);
	}
	
	public PathStyle getFadedBlue(){
		return new PathStyle(-16776961,2147418112, false);
	}
	
	public PathStyle getFadedRedAlt(){
		return new PathStyle(-65536,2147418112, false);
	}
	
	public PathStyle getFadedBlueAlt(){
		return new PathStyle(-16776961,2147418112, false);
	}

	/** The styles of the recorded shapes take the palette rows after the seven levels. */
	private PathStyle row(int index) {
		// Uses the same column order as getColorForLevel, column 1 first and column 0 second; an
		// index past row 23 throws ArrayIndexOutOfBoundsException.
		return new PathStyle(palette[index][1], palette[index][0], false);
	}

	/**
	 * Rows 8 to 16 are each reached by exactly one getter below, from getShapeStyle at row 8 to
	 * getGpsBoundaryStyle at row 16.
	 */
	public PathStyle getShapeStyle() {
		return row(8);
	}

	public PathStyle getBoundaryStyle() {
		return row(9);
	}

	public PathStyle getPolylineStyle() {
		return row(10);
	}

	public PathStyle getPointStyle() {
		return row(11);
	}

	public PathStyle getUnassignedPointStyle() {
		return row(12);
	}

	public PathStyle getOffsetPointStyle() {
		return row(13);
	}

	public PathStyle getOffsetShapeStyle() {
		return row(14);
	}

	public PathStyle getOffsetPolylineStyle() {
		return row(15);
	}

	public PathStyle getGpsBoundaryStyle() {
		return row(16);
	}
}
