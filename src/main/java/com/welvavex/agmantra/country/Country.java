/*
 * Holds one country's id, name, ISO code and region behind getters only, and orders countries by
 * name so a list of them can be sorted.
 */
package com.welvavex.agmantra.country;

/**
 * Country entity
 * 
 */
public class Country implements Comparable
{

	@Override
	public int compareTo(Object another) 
	{
		// The cast throws ClassCastException for a non-Country argument, and the name order is
		// case-sensitive String order.
		return compareByName((Country)another);
	}

	private int region = -1;

	private int id = -1;

	private String name = null;

	private String isoCode = null;

	public Country(int id, String name, String isoCode, int region)
	{
		this.id = id;
		this.name = name;
		this.isoCode = isoCode;
		this.region = region;
	}

	public int getId()
	{
		return id;
	}

	public String getIsoCode()
	{
		return isoCode;
	}

	public String getName()
	{
		return name;
	}

	public int getRegion()
	{
		return region;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
	
	public int compareByName(Country another) {
		return this.getName().compareTo(another.getName());
	}
}
