/*
 * Holds a grid coordinate as zone, easting and northing strings. The zone is either digits only or
 * digits followed by one band letter. Easting and northing are left-padded with zeros to seven
 * characters when printed.
 */
package com.welvavex.mobile.geo;

/**
 * This class is the representation of an MGRS coordinate
 */
public class MgrsCoordinate {
	
	private String easting;
	
	private String northing;
	
	private String zone;

	public MgrsCoordinate(String e, String n, String z)
	{
		this.easting = e;
		this.northing = n;
		this.zone = z;
	}
	
	public String getEasting() {
		return easting;
	}
	
	public String getZone() {
		return zone;
	}
	
	/**
	 * "18S" gives "S"; a digits-only zone such as "18" gives null.
	 */
	public String getBand() {
		String rc = null;
		if(!this.zone.matches("^\\d+$")) {
			rc = String.valueOf(zone.charAt(zone.length() - 1));
		}
		return rc;
	}
	
	/**
	 * Drops the last character only when the zone is not all digits: "18S" gives 18.
	 */
	public int getZoneNumber() {
		int rc = 1;
		if(this.zone.matches("^\\d+$")) {
			rc = Integer.parseInt(zone);
		} else {
			rc = Integer.parseInt(zone.substring(0, zone.length() - 1));
		}
		return rc;
	}

	public String getNorthing() {
		return northing;
	}
	
	public String toString() {
		return zone + " " + padWithZeros(easting, 7) + "E " + padWithZeros(northing, 7) + "N";
	}
	
	/**
	 * Never truncates: "1234" becomes "0001234", and strings of seven or more characters are
	 * returned unchanged.
	 */
	public static String padWithZeros(String str, int len) {
		String ret = str;
		while(ret.length() < len) {
			ret = "0" + ret;
		}
		return ret;
	}
	
	public String formatWithSeparator(String separator) {
		return zone + separator + 
			padWithZeros(easting, 7) + "E" + separator +
			padWithZeros(northing, 7) + "N";		
	}
	
	public String toMultiLineString() {
		return this.formatWithSeparator("\n");
	}
}
