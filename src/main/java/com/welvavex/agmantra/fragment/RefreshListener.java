/*
 * Declares one callback, refresh, with no arguments and no result.
 */
package com.welvavex.agmantra.fragment;

public interface RefreshListener {

	public abstract void refresh();
}
