package com.welvavex.agmantra.view.state;

import java.util.Date;

/**
 * Holds the state of a view.
 */
public class ViewState {

	/**
	 * Every id and offset starts at -1, counts, size, flags and primaryKind at 0, and text and
	 * timestamp at null; all fields are public.
	 */
	public long primaryId = -1;

	public long secondaryId = -1;

	public int primaryKind = 0;

	public String primaryLabel = null;

	public long thirdId = -1;

	public String thirdLabel = null;

	public long fourthId = -1;

	public String fourthLabel = null;

	public long startOffset = -1;

	public long endOffset = -1;

	public long lastOffset = -1;

	public String title = null;

	public int count = 0;

	public int size = 0;

	public int flags = 0;

	public Date timestamp = null;

	public boolean enabled = false;
}
