/*
 * Callback interface whose single method receives a PicklistResult; extending Listener lets
 * picklist notifiers accept it.
 */
package com.welvavex.agmantra.boundary;

import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.picklist.Listener;

/**
 * Interface for receiving picklist results
 * 
 *
 */
public interface PicklistListener extends Listener {
    public void onPicklistResult(PicklistResult result);

}
