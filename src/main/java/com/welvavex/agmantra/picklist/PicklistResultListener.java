/*
 * Receives single-value lookups: PicklistResult queries and raw entities fetched by id.
 */
package com.welvavex.agmantra.picklist;

import com.welvavex.agmantra.dbutil.PicklistResult;

public interface PicklistResultListener extends Listener {
	public void onPicklistResult(PicklistResult result);
	public void onObjectLoaded(Object object);
}
