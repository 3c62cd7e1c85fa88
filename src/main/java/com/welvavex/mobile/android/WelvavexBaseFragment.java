package com.welvavex.mobile.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class WelvavexBaseFragment extends Fragment
{
	
	/** Activity of the last known paused, stopped or running state. */
	protected transient WelvavexBaseActivity activity = null;
	
	/**
	 * Stores the Activity the Fragment is attached to.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host activity extends WelvavexBaseActivity.
		setActivity((WelvavexBaseActivity) activity);
	}

    /**
     * Set activity
     *
     * @param activity
     */
	public void setActivity(WelvavexBaseActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Additional getActivity() method for casted activity.
	 * 
	 * @return the associated activity
	 */
	public WelvavexBaseActivity getWelvavexActivity()
	{
		return activity;
	}

}
