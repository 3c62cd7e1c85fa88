package com.welvavex.agmantra.view.state;

import java.util.Date;

/**
 * Holds the state of a view.
 */
public class ViewState {

	/**
	 * Every id, type and offset starts at -1, status and counts at 0, and text and startTime at
	 * null; all fields are public.
	 */
	public long jobId = -1;

	public long fieldId = -1;

	public int status = 0;

	public String fieldName = null;

	public long farmId = -1;

	public String farmName = null;

	public long clientId = -1;

	public String clientName = null;

	public long jobType = -1;

	public long referenceId = -1;

	public long lastOffset = -1;

	public String jobName = null;

	public int flagCount = 0;

	public int lineCount = 0;

	public int areaCount = 0;

	public Date startTime = null;

	public boolean editable = false;
}
