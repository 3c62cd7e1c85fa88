package com.welvavex.dealer;

/**
 * Callback interface for Dealer data updates.
 */
public interface DealerCallback {

	/**
	 * Refresh Dealer listings.
	 */
	void onUpdate();
}
