package com.welvavex.dealer;

/**
 * Called on the fetch thread after new dealers have been stored.
 */
public interface DealerUpdateListener {
	//will be called when new dealers data is ready to use
	public void onDealerDataUpdated();
}
