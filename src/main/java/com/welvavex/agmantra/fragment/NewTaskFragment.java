/*
 * Shows a full-width panel of radio buttons for picking the type of a new task, sized to 70
 * percent of the screen height. Choosing a button maps it to a numeric task type, logs an
 * analytics event and passes the type to the host FarmMapActivity. Touching the dummy view removes
 * this fragment from the activity's fragment manager. refreshPendingTasks reloads a nested
 * pending-task list found through the child fragment manager.
 */
package com.welvavex.agmantra.fragment;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;

/**
 *
 * Displays radio buttons with possible types of new tasks.
 *
 */
public class NewTaskFragment extends Fragment{

	/**
	 * Inflated view, kept so onActivityCreated can find child views.
	 */
	View fragmentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_new_task, container, false);
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RadioGroup radio = (RadioGroup) fragmentView.findViewById(R.id.radioGroup1);
		
		//set the layout height to 70 % of the screen height.
		android.view.ViewGroup.LayoutParams params = getView().getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width, height;
        // getSize exists from HONEYCOMB_MR2 on; older releases fall back to the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }

		// Example: a screen height of 1920 gives a panel height of (int) 1344.0 = 1344.
		params.height = (int) (height * 0.70f);
		getView().setLayoutParams(params);
		
		
		// Touches on the dummy view close the panel by removing this fragment in a transaction.
		fragmentView.findViewById(R.id.dummyview).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean processed = false;
				// The touch is consumed only while the fragment is added and has its activity;
				// otherwise false lets the event pass through.
				if(isAdded()){
					if(getActivity() != null){
						getActivity().getSupportFragmentManager().beginTransaction().remove(NewTaskFragment.this).commit();
						processed = true;
					}
				}
		        return processed;
			}
		});
		
        // clearCheck runs before the listener is attached, so clearing a checked button does not
        // trigger a task selection.
        radio.clearCheck();
		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The listener also fires when a button is unchecked, so the found button must
				// exist and be checked before anything happens.
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				if(button !=null && button.isChecked()){
					// boundary gives 1 and map_scout gives 2; any other id keeps -1.
					int taskType = -1;
					
					if(checkedId == R.id.boundary){
						taskType = 1;
					}
					else if(checkedId == R.id.map_scout){
						taskType = 2;
					}
					
					// The event label is Boundary only for type 1 and Scout for every other value,
					// including -1.
					if(getActivity() instanceof FarmMapActivity){
						((FarmMapActivity) getActivity()).trackEventRes(R.string.ScoutCategory_Task, 
								R.string.CommonAction_NewFromMenu, taskType == 1 ? R.string.Event_Task_Boundary : R.string.Event_Task_Scout);
						((FarmMapActivity) getActivity()).setJobType(taskType);
					}
				}
			}
		});
	}
	

	/**
	 * Reloads the pending task list fragment, if it is present.
	 */
	public void refreshPendingTasks() {
		// findFragmentById returns null when no such child exists, and null fails the instanceof
		// check, so nothing is reloaded.
		Fragment pendingFragment = getChildFragmentManager().findFragmentById(R.id.pending_list_fragment);
		
		if(pendingFragment instanceof PendingTaskListFragment) {
			((PendingTaskListFragment) pendingFragment).reload();
		}
	}
}
