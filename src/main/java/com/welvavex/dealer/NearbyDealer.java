/*
 * A copy of a DealerInfo with a distance attached. DealerManager fills in the distance in meters
 * from Location.distanceTo and then sorts lists of these.
 */
package com.welvavex.dealer;

import com.welvavex.dealer.model.DealerInfo;

public class NearbyDealer extends DealerInfo {
	
	/**
	 * Stays zero until setDistance is called.
	 */
	private float distance;

	public NearbyDealer(DealerInfo source) {
		this.setId(source.getId());
		this.setName(source.getName());
		this.setCity(source.getCity());
		this.setCountry(source.getCountry());
		this.setEmail(source.getEmail());
		this.setLatitude(source.getLatitude());
		this.setLine1(source.getLine1());
		this.setLine2(source.getLine2());
		this.setLongitude(source.getLongitude());
		this.setHours(source.getHours());
		this.setPhone(source.getPhone());
		this.setFax(source.getFax());
		this.setState(source.getState());
		this.setPostalCode(source.getPostalCode());
		this.setWebsite(source.getWebsite());
		// A null favorite becomes false, so copies never carry null here.
		this.setFavorite(source.getFavorite() == null ? false : source.getFavorite());
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
	
	@Override
	public String toString() {
		return getName() + " =" + getDistance();
	}
	
}
