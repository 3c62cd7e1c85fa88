package com.welvavex.dealer.fragment;

import android.location.Location;

import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.DealerManager.DealerListener;
import com.welvavex.mobile.android.util.BoundingBox;

/**
 * The dealer list's searches, run by the DealerManager that the dealer screen's base activity
 * created. Results reach the listener on a worker thread, sorted by distance (favorites first).
 */
public final class DealerSearcher {

	private DealerSearcher() {
	}

	/** The nearest dealers to the map center (the box is not used by the manager). */
	public static void searchInBox(BoundingBox box, DealerListener listener) {
		DealerManager.getInstance(null).loadNearestDealers(box, listener);
	}

	/** Dealers whose name holds text, by distance from location. */
	public static void searchByText(String text, Location location, boolean favoritesOnly, DealerListener listener) {
		DealerManager.getInstance(null).searchByName(text, location, favoritesOnly, listener);
	}

	/** The favorites, by distance from location. */
	public static void searchNearby(Location location, boolean favoritesOnly, DealerListener listener) {
		DealerManager.getInstance(null).searchNearbyAsync(location, favoritesOnly, listener);
	}
}
