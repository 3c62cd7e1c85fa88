package com.welvavex.dealer;

import java.util.Comparator;

/**
 * Comparator class used to sort Nearby Dealers.
 * 
 * Dealers Will be sorted by:
 * <ul>
 * <li>favorite preference</li>
 * <li>Distance from current location</li> 
 * </ul>
 */
public class DealerComparator implements Comparator {

	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Object o1, Object o2) {
		return compareDealers((NearbyDealer) o1, (NearbyDealer) o2);
	}

	/**
	 * Compares two Dealers
	 * 
	 * @param d1
	 *            Dealer o1
	 * @param d2
	 *            Dealer o2
	 * @return the favorite comparison, or the distance comparison when both
	 *         favorites are equal
	 */
	public int compareDealers(NearbyDealer d1, NearbyDealer d2) {
		float o1DisFromCurr = d1.getDistance();
		float o2DisFromCurr = d2.getDistance();
		// Float.compareTo orders NaN after every number, so a dealer with a NaN distance sorts
		// last among equal favorites.
		int distance = Float.valueOf(o1DisFromCurr).compareTo(
				Float.valueOf(o2DisFromCurr));
		// Arguments are swapped so greater favorite values sort first; distance only breaks ties,
		// nearest first.
		int favorite = d2.getFavorite().compareTo(d1.getFavorite());
		return (favorite == 0) ? distance : favorite;
	}
}
