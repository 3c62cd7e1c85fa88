/*
 * Callbacks for list, detail and selection results; each runs on the fetch worker thread while the
 * listener lock is held, newest listener first.
 */
package com.welvavex.agmantra.picklist;

import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;

import java.util.Vector;

public interface PicklistItemListener extends Listener {
	public void onItemsLoaded(Vector<PicklistItem> result);
	public void onPicklistResult(PicklistResult result, boolean withContact);
	public void onFieldSelected(Client e,Farm p,Field2 fi);
	
}
