/*
 * Holds compile-time constants in the nested static class MapLayerNames: a set of map layer name
 * strings and a set of char constants. Nothing here is computed. Because static final String and
 * char fields with constant initializers are inlined into the classes that use them, changing a
 * value here only reaches callers once they are recompiled. Callers compare layer names as exact
 * strings, so the spelling and case of each value matter.
 */
package com.welvavex.mobile;

/**
 *	MapLayerConstants is a wrapper for map layer names.
 */
public class MapLayerConstants{
	/**
	 * Each layer name is a distinct mixed-case string. String.equals is case-sensitive, so "topo"
	 * would not match TOPO_LAYER.
	 */
	public static class MapLayerNames{
		public static final String STREETS_BING_LAYER = "StreetsBing";
		public static final String AERIAL_BING_LAYER = "AerialBing";
		public static final String AERIAL_NAIP_LAYER = "AerialNAIP";
		public static final String HYBRID_BING_LAYER = "HybridBing";
		public static final String TOPO_LAYER = "Topo";
		public static final String TERRAIN_BING_LAYER = "TerrainBing";
		public static final String PUBLIC_LAND_USE_LAYER = "PublicLandUse";
		public static final String LAKE_CONTOURS_LAYER = "LakeContours";
		public static final String OPEN_CYCLE_MAP_LAYER = "OpenCycleMap";
		public static final String OPEN_STREET_MAP_LAYER = "OpenStreetMap";
		public static final String PUBLIC_LAND_OVERLAY_LAYER = "PublicLandOverlay";
		public static final String WEATHER_DOPPLER_RADAR_LAYER = "WeatherDopplerRadar";
		public static final String WEATHER_CANADA_DOPPLER_RADAR_LAYER = "WeatherCanadaDopplerRadar";
		public static final String WEATHER_IR_SATELLITE_LAYER = "WeatherIrSatellite";
		public static final String WEATHER_CURRENT_WIND_SPEED_LAYER = "WeatherCurrentWindSpeed";
		public static final String WEATHER_CURRENT_TEMPERATURE_LAYER = "WeatherCurrentTemperature";
		public static final String WEATHER_OCEAN_TEMPERATURE_LAYER = "WeatherOceanTemperature";
		public static final String FOREST_ROADS_LAYER = "ForestRoads";
				
		/**
		 * The suffix of a LOWER_CHAR_ name does not give its value. LOWER_CHAR_A holds 'c', and F
		 * and K hold uppercase letters despite the prefix, so code must use the value and not the
		 * name. Suffixes A to K are defined here and S to Z below.
		 */
		public static final char LOWER_CHAR_A = 'c';
		public static final char LOWER_CHAR_B = 'o';
		public static final char LOWER_CHAR_C = 'n';
		public static final char LOWER_CHAR_D = 'b';
		public static final char LOWER_CHAR_E = 'd';
		public static final char LOWER_CHAR_F = 'D';
		public static final char LOWER_CHAR_G = 'e';
		public static final char LOWER_CHAR_H = 'w';
		public static final char LOWER_CHAR_I = 'f';
		public static final char LOWER_CHAR_J = 'g';
		public static final char LOWER_CHAR_K = 'F';
		
		public static final char LOWER_CHAR_S = 's';
		public static final char LOWER_CHAR_T = 'a';
		public static final char LOWER_CHAR_U = 'i';
		public static final char LOWER_CHAR_V = 'h';
		public static final char LOWER_CHAR_W = 't';
		public static final char LOWER_CHAR_X = 'r';
		public static final char LOWER_CHAR_Y = 'p';
		public static final char LOWER_CHAR_Z = 'l';
	}
}
