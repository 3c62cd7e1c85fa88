package com.welvavex.agmantra.sync.receiver;

/**
 * Receive notification from back ground service on completion of update data
 * This interface is implemented by activity requesting for data update by 
 * starting back ground service
 */
public interface DataUpdateListener {

	/**
	 * Invoked on receiving notification from back ground service
	 * 
	 * @param success
	 *            int, 1 to indicate success to update data from network
	 * @param serviceType
	 *            type of the background service that sent the notification
	 */
	void onDataUpdated(int success, int serviceType);

	/**
	 * Unlike onDataUpdated, this carries no status or service type, so an implementer cannot tell
	 * which sync finished.
	 */
	void onUpdateComplete();
}
