/*
 * Drives the map screen's record, pause, stop and side-offset controls for recording a feature
 * through a JobRecorder. bindViews must run first: it looks up every view, attaches one shared
 * click listener and loads the saved offset, and it also sets mapTemplate, which finishRecording
 * reads. Record and stop taps do their work on a named background task and push view changes back
 * with runOnUiThread. The offset panel keeps a signed offsetValue (negative for left) and stores
 * distance and direction in default shared preferences. The flags isRecordingActive (set while
 * paused) and recordingDataActive (set while a feature is being recorded) together decide what
 * each tap does.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.location.LocationTracker;
import com.welvavex.agmantra.recorder.JobRecorder;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.templates.TemplateManager;

import org.osmdroid.util.GeoPoint;

public class OffsetController
{
	private FarmMapActivity mapActivity = null;
	private ToggleButton recordButton = null;
	private ImageView stopButton = null;
	
	public RelativeLayout offsetPanel = null;
	
	private View rootView = null;
	
	/**
	 * Copied from the activity's new-task mode by loadRecordingState; when set, a new recording
	 * gets type 1, a record tap does not hide the panel, and finishing does not open the feature
	 * editor.
	 */
	private boolean isAutoMode = false;
	/**
	 * Recorder taken from the activity in loadRecordingState; startRecording does nothing while it
	 * is null, but pause, resume, stop and configureAux call it directly.
	 */
	private JobRecorder recordingSession = null;
	/**
	 * Despite its name, true while a started recording is paused: onRecordClick sets it on pause
	 * and clears it on resume, and stopRecording resumes the job first when it is set.
	 */
	private boolean isRecordingActive = false;
	/**
	 * Feature type of the recording; 0 means unknown, in which case resetRecordingData fills it
	 * from the stored feature.
	 */
	private int recordingType = 0;
	/**
	 * True from startRecording until resetRecordingData; it gates the stop action and keeps the
	 * offset button disabled.
	 */
	private boolean recordingDataActive = false;
	/**
	 * Feature id of the recording, or -1 for none; startRecording replaces it with the recorder's
	 * findFeature result.
	 */
	private long recordingId = -1;
	/**
	 * Held for callers through getAuxStatus and setAuxStatus; no method in this class changes it
	 * on its own.
	 */
	private int auxStatus = 0;

	private ToggleButton leftButton = null;
	private ToggleButton rightButton = null;
	private TextView unitLabel = null;
	
	private GeoPoint offsetPoint = null;
	/**
	 * Signed offset in the unit returned by convertDistanceToUnitInt: negative when left is
	 * chosen, positive for right.
	 */
	private int offsetValue = 0;
	/**
	 * Offset as typed, unsigned and in the user's display unit; this is the value saved under
	 * PREF_OFFSET_KEY.
	 */
	private int offsetDistance = 0; 
	private EditText offsetInput = null;
	private FloatingActionsMenu actionMenu =  null;
	private TextView distanceView = null;
	private ImageView offsetButton = null;
	private static final String PREF_OFFSET_KEY = "offset";
	private static final int DEFAULT_OFFSET = 0;
	private static final String PREF_OFFSET_DIR_KEY = "offsetDir";
	private static final boolean ENABLED_DEFAULT = false;
	
	/**
	 * Set in updateOffsetViews; finishRecording reads its stage, so it stays null until bindViews
	 * has run.
	 */
	TemplateManager mapTemplate = null;
	
	/**
	 * Rebuilds the offset views from saved preferences: the stored distance goes into the input,
	 * is read back through readOffsetText so blank text counts as 0, and is converted into
	 * offsetValue. The saved direction then checks one toggle, turns the other's text white, picks
	 * the offset button icon and, for left, negates offsetValue; a saved 5 with left saved yields
	 * the negated conversion of 5.
	 */
	private void updateOffsetViews(){

		if (mapActivity != null)
		{
			loadOffsetDistance();
			unitLabel.setText(ScoutSettingsActivity.getDistanceAbbreviation(mapActivity));
			distanceView.setText(String.valueOf(offsetDistance));
	
			offsetInput.setText(String.valueOf(offsetDistance));
	
			String offstrVal = readOffsetText(offsetInput);
			offsetDistance = Integer.parseInt(offstrVal);
			distanceView.setText(String.valueOf(offstrVal));
			offsetValue = ScoutSettingsActivity.convertDistanceToUnitInt(mapActivity,offsetDistance);
	
			mapTemplate = TemplateManager.getInstance(mapActivity.getApplicationContext());
			if(true == loadOffsetDirection()){
	
				leftButton.setChecked(true);
				rightButton.setTextColor(mapActivity.getResources().getColor(
						android.R.color.white));
				setButtonIcon(offsetButton, R.string.f_left_offset);
	
				// Left is the negative side; the right branch keeps the positive conversion.
				offsetValue = -offsetValue;
	
			}else{

				rightButton.setChecked(true);
				leftButton.setTextColor(mapActivity.getResources().getColor(
						android.R.color.white));
				setButtonIcon(offsetButton, R.string.f_right_offset);
	
			}
		}
		// Runs after unitLabel was reset to the bare abbreviation, so the abbreviation is wrapped
		// in parentheses again.
		updateUnitLabel();
	}
	/**
	 * Load the recorder and the auto mode flag from the map activity if it is not null
	 */
	public void loadRecordingState()
	{
		// The recorder and auto flag read here are used directly by the pause, resume and stop
		// paths.
		if (mapActivity != null)
		{
			recordingSession = mapActivity.getJobManager();
			isAutoMode = mapActivity.isNewTaskMode();
		}
	}
	
	/** Button listener */
	private class OffsetClickListener implements View.OnClickListener 
	{

	    /**
	     * Dispatches by view id; the same listener instance is attached to all six buttons in
	     * bindViews.
	     */
	    @Override
		public void onClick(View v) 
		{
	        switch(v.getId())
	        {
	        	case R.id.button_record:
	        		// Lets the activity save pending data before the record state changes.
	        		mapActivity.saveRecordingIfNeeded();
	        			
	        		// The panel is hidden only when starting a fresh manual recording: no job
	        		// selection pending, nothing being recorded and not in auto mode.
	        		if( false == mapActivity.jobSelectPending && false == recordingDataActive &&
	        		        !isAutoMode){
	        		        offsetPanel.setVisibility(View.GONE);
	        		}

	        		onRecordClick();
	        		break;

	        	case R.id.button_stop:
	        		// The panel always closes, but the background stop runs only while a feature
	        		// is being recorded, so with nothing recorded the tap does nothing else.
	        		offsetPanel.setVisibility(View.GONE);
	        		if(isRecordingDataActive()){
	        		    onStopClick();
	        		}
	        		break;
				case R.id.button_offset:
					// Opening focuses the distance input and shows the keyboard; closing in
					// setPanelVisibility applies the typed value.
					setPanelVisibility(View.VISIBLE);
					break;

				case R.id.btOffsetDone:	
					setPanelVisibility(View.GONE);
					break;
					
				case R.id.btoffsetleft:
				case R.id.btoffsetright:
					ToggleButton btToggleButton;
					ToggleButton btToggleButtonClosed;
					
					// A ToggleButton flips its own checked state before the click listener runs,
					// so btToggleButton already shows the state after the tap.
					btToggleButton =
							(ToggleButton)mapActivity.findViewById(v.getId());
					btToggleButtonClosed =
						(btToggleButton == rightButton) ? leftButton : rightButton;

					// Both checked means the user switched sides, so the other button is
					// unchecked; otherwise the tap unchecked the active side, and re-checking it
					// keeps that side selected.
					if (btToggleButton.isChecked() && btToggleButtonClosed.isChecked())
					{
						// Handle the special case where the first button is enabled
						// and now the second button is pressed -> Deselect the first
						// button.
						btToggleButton.setTextColor(mapActivity.getResources().
							getColor(R.color.black));
						
						btToggleButtonClosed.setTextColor(mapActivity.getResources().
								getColor(android.R.color.white));
						btToggleButtonClosed.setChecked(false);
					}
					else
					{
						btToggleButton.setChecked(true);
					}

					// Saves the typed distance and the new direction before updateOffsetViews
					// reloads both from preferences; the distance is also reported as the event
					// value.
					int iOffset = saveOffsetDistance();
					mapActivity.trackTimingEventRes(
						R.string.ScoutCategory_Map,
						R.string.CommonAction_Offset,
						(v.getId() == R.id.btoffsetleft ? 
							R.string.Event_Map_Offset_Left : R.string.Event_Map_Offset_Right),
						(long) iOffset
					);
    				
					// Re-derives the sign of offsetValue and the offset icon from the direction
					// just saved.
					updateOffsetViews();
    				
	        		break;
	        	default:
	        		break;
	        }
		}
	};
	
	/**
	 * Stop is enabled only while a feature is being recorded.
	 */
	public void updateStopButton()
	{
		stopButton.setEnabled(isRecordingDataActive());
	}
	
	/**
	 * All view fields stay null until this has run. Nothing is bound when either argument is null
	 * or the layout has no rootview, though in the latter case mapActivity is already set.
	 */
	public void bindViews(RelativeLayout layout, FarmMapActivity act){
	
		if (act == null || layout == null)
		{
			return;
		}
		
		mapActivity = act;
		rootView = layout.findViewById(R.id.rootview);
		
		if (rootView == null)
		{
			return;
		}
		
		OffsetClickListener onClickListener = new OffsetClickListener();
		
		offsetPanel = (RelativeLayout)layout.findViewById(R.id.offsetpanel);
		// The panel starts hidden; the offset button opens it.
		offsetPanel.setVisibility(View.GONE);
		
		actionMenu = (FloatingActionsMenu)rootView.findViewById(R.id.btn_flag);
		
		FarmMapMenuController menuController = mapActivity.getMenuController();
		FrameLayout frameLayout =
			(FrameLayout)mapActivity.findViewById(R.id.bottombar);
		menuController.bindMenuToggle(
			actionMenu, 
			frameLayout, 
			mapActivity
		);
		menuController.styleMenuButton(
			actionMenu, 
			true, 
			false, 
			false
		);
		offsetButton = (ImageView)rootView.findViewById(R.id.button_offset);	        

		recordButton = (ToggleButton)rootView.findViewById(R.id.button_record);
		// Keeps Android from restoring the toggle's checked state when the view is recreated, so
		// that state comes only from this class.
		recordButton.setSaveEnabled(false);

		stopButton = (ImageView)rootView.findViewById(R.id.button_stop);

		setButtonIcon(stopButton, R.string.f_stop_btn);

		// Enable/Disable the stop button
		updateStopButton();

		// The record toggle shows the play label and the pause label across its states.
		recordButton.setBackgroundDrawable(
			createDualIcon(
				R.string.f_play_btn, 
				R.string.f_pause_btn
			)
		);

		leftButton = (ToggleButton)rootView.findViewById(R.id.btoffsetleft);
		rightButton = (ToggleButton)rootView.findViewById(R.id.btoffsetright);
		ImageView offsetDone = (ImageView)rootView.findViewById(R.id.btOffsetDone);

		leftButton.setBackgroundDrawable(createSideIcon(R.string.f_left_offset));
		rightButton.setBackgroundDrawable(createSideIcon(R.string.f_right_offset));
		offsetDone.setImageDrawable(createDoneIcon(R.string.f_done_btn));

		unitLabel = (TextView)rootView.findViewById(R.id.tvUnit);
		offsetInput = (EditText)rootView.findViewById(R.id.offsetvalue);
		distanceView = (TextView)rootView.findViewById(R.id.dis_offet_value);

		offsetButton.setOnClickListener(onClickListener);
		recordButton.setOnClickListener(onClickListener);
		stopButton.setOnClickListener(onClickListener);
		leftButton.setOnClickListener(onClickListener);
		rightButton.setOnClickListener(onClickListener);
		offsetDone.setOnClickListener(onClickListener);
		
		// Loads the saved offset into the freshly bound views.
		updateOffsetViews();
	}
	
	/**
	 * Builds the record button's four-state background from two labels, square at
	 * action_outer_icon size with text sized by dealer_close_txt.
	 */
	private Drawable createDualIcon(int leftTextId, int rightTextId)
	{
		int iOuterIconSize =
			(int)mapActivity.getResources().getDimension(
				R.dimen.action_outer_icon
			);
		int iTextSizeCircle =
			(int)mapActivity.getResources().getDimension(R.dimen.dealer_circle_txt);
		int iTextSizeClose =
			(int)mapActivity.getResources().getDimension(R.dimen.dealer_close_txt);
		Typeface t = mapActivity.getAppTypeface();
		
		return 
			mapActivity.createFourStateDrawable(
				leftTextId,
				rightTextId,
				iOuterIconSize,
				iOuterIconSize,
				iTextSizeClose,
				t,
				mapActivity.getResources().getColor(R.color.welvavex_blue),
				mapActivity.getResources().getColor(R.color.welvavex_yellow),
				Color.WHITE,
				mapActivity.getResources().getColor(R.color.welvavex_blue),
				0,
				mapActivity.getResources().getColor(R.color.grey_thick),
				-1258431,
				false,
				mapActivity.getResources().getDimension(R.dimen.circle_border_width)
			);
	}
	
	/**
	 * A missing button is skipped.
	 */
	private void setButtonIcon(ImageView button, int textId)
	{
		if (button == null)
		{
			return;
		}
		button.setImageDrawable(createOffsetIcon(textId));
	}
	
	/**
	 * Square icon at action_outer_icon size whose inner size depends on the label: the two offset
	 * arrows use offset_innertext_size, stop uses stoprec_icon_size, and any other label uses
	 * dealer_circle_txt.
	 */
	private Drawable createOffsetIcon(int textId)
	{
		int iOuterIconSize =
			(int)mapActivity.getResources().getDimension(
				R.dimen.action_outer_icon
			);
		int iIconSize;

		switch (textId)
		{
		case R.string.f_left_offset:
		case R.string.f_right_offset:
			{
				iIconSize =
					(int)mapActivity.getResources().getDimension(
						R.dimen.offset_innertext_size
					);
			}
			break;
		case R.string.f_stop_btn:
			{
				iIconSize =
					(int)mapActivity.getResources().getDimension(
						R.dimen.stoprec_icon_size
					);
			}
			break;
		default:
			{
				iIconSize =
					(int)mapActivity.getResources().getDimension(
						R.dimen.dealer_circle_txt
					);
				break;
			}
		}
		
		Typeface t = mapActivity.getAppTypeface();
		
		return 
			mapActivity.createButtonDrawable(
				textId, 
               	iOuterIconSize,
                iOuterIconSize,
                iIconSize,
                t,
                mapActivity.getResources().getColor(R.color.welvavex_blue),
                mapActivity.getResources().getColor(android.R.color.white),
                0, 
                false,
                0,
                0.0f,
                2,
                mapActivity.getResources().getColor(R.color.welvavex_yellow),
                mapActivity.getResources().getColor(R.color.others_blue),
                mapActivity.getResources().getColor(R.color.grey_03), 0 
        );
	}
	
	/**
	 * Done icon whose outer and inner sizes all come from dealer_close_txt.
	 */
	private Drawable createDoneIcon(int id){
		
		
		int iOuterIconSize = (int) mapActivity.getResources().getDimension(
	                R.dimen.dealer_close_txt);
		Typeface t = mapActivity.getAppTypeface();
		        
		return mapActivity.createButtonDrawable(
                id,
                iOuterIconSize,
                iOuterIconSize,
                iOuterIconSize,
                t,
               mapActivity.getResources().getColor(R.color.welvavex_blue),
                mapActivity.getResources().getColor(android.R.color.white),
                0, 
                false,
                0,
                0.0f,
                2,
                mapActivity.getResources().getColor(R.color.welvavex_yellow),
                mapActivity.getResources().getColor(R.color.others_blue),
                mapActivity.getResources().getColor(R.color.grey_03), 0 );
	}
	
	/**
	 * Direction toggle background in an offset_size box with offset_innertext_size text, blue fill
	 * and white text when unselected.
	 */
	private Drawable createSideIcon(int textId){
		
		int iOuterIconSize = (int) mapActivity.getResources().getDimension(
				R.dimen.offset_size);
		int iIconSize = (int) mapActivity.getResources().getDimension(
				R.dimen.offset_innertext_size);
		Typeface t = mapActivity.getAppTypeface();
		return createIconSet(textId, iOuterIconSize, iOuterIconSize, iIconSize,
			t, mapActivity.getResources().getColor(R.color.welvavex_blue),
			mapActivity.getResources().getColor(android.R.color.white));
	}
	
	/**
	 * Closing applies the typed distance to whichever side is checked: typed 10 with left checked
	 * gives offsetValue as the negated conversion of 10, offsetDistance 10 and the label Left.
	 * With neither side checked offsetValue keeps its old value and the label stays empty.
	 * Preferences are not written here; saveOffsetDistance does that on a direction tap.
	 */
	private void setPanelVisibility(int visibility){

		offsetPanel.setVisibility(visibility);
		updateUnitLabel();

		String computeOffsetDir = "";
		if(visibility == View.GONE){

			if(leftButton.isChecked()){

				int offst = 0;
				String strValue = readOffsetText(offsetInput);
				offst = Integer.parseInt(strValue);
				// Negates before converting, where updateOffsetViews negates after converting.
				offst = -offst;
				offsetValue = ScoutSettingsActivity.convertDistanceToUnitInt(mapActivity,offst);
				computeOffsetDir = mapActivity.getString(R.string.Left);
				offsetDistance = Integer.parseInt(strValue);
				distanceView.setText(String.valueOf(offsetDistance));

			}else if(rightButton.isChecked()){

				int offst = 0;
				String strValue = readOffsetText(offsetInput);
				offst = Integer.parseInt(strValue);
				offsetValue = ScoutSettingsActivity.convertDistanceToUnitInt(mapActivity,offst);
				computeOffsetDir = mapActivity.getString(R.string.Right);
				offsetDistance = Integer.parseInt(strValue);
				distanceView.setText(String.valueOf(offsetDistance)); 

			}
			// The keyboard is hidden whenever the panel closes.
			hideKeyboard();

			// get the user selected Measuring system
			String distanceAbbreviation =
					ScoutSettingsActivity.getDistanceAbbreviation(mapActivity);

			// A toast confirms only non-zero offsets, showing the distance, the unit abbreviation
			// and the side in parentheses.
			if (offsetDistance != 0){

				Toast toast = Toast.makeText(mapActivity, mapActivity.
						getString(R.string.offset_mesg)+" "+ offsetDistance + " "+distanceAbbreviation+ " ("+ computeOffsetDir + ") ",Toast.LENGTH_SHORT);
			    toast.show();
			}

		}else{

			// Focus comes first so the soft keyboard targets the offset input.
			offsetInput.requestFocus();
			showKeyboard();

		}
	}

	/**
	 * This method is used to show the keyboard for the offset input.
	 * */
	public void showKeyboard()
	{
		InputMethodManager mgr = (InputMethodManager) 
			mapActivity.getSystemService(
				Context.INPUT_METHOD_SERVICE
			);

		if (mgr != null)
		{
			// SHOW_IMPLICIT makes this an implicit request, which the system may decline.
			mgr.showSoftInput(offsetInput, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * This method is used to hide the keyboard. 
	 */
	public void hideKeyboard()
	{
		InputMethodManager mgr = (InputMethodManager) 
			mapActivity.getSystemService(
				Context.INPUT_METHOD_SERVICE
			);

		if (mgr != null)
		{
			// Uses the input's window token, so it has an effect only while the input is attached
			// to a window.
			mgr.hideSoftInputFromWindow(
					offsetInput.getWindowToken(), 0);
		}
	}
	
	/**
	 * Runs pause, resume or start off the UI thread under the task name recordBtnClick; a tap
	 * while that task is running is dropped, and the progress dialog shown here is dismissed at
	 * the end of onExecute.
	 */
	private void onRecordClick()
	{
		if (!DateFormatter.isThreadRunning("recordBtnClick"))
		{
	        mapActivity.showProgressDialogRes(R.string.Loading);

			BackgroundTaskRunner.getInstance().runInBackground(
				"recordBtnClick", 
				new BackgroundTaskRunner.TaskCallback()
				{
					// Becomes the stop button's enabled state: false after a pause, true after a
					// start or resume.
					boolean button = false;
					
					@Override
					public void onPrepare()
					{
					}
					
					@Override
					public int onExecute()
					{
						button = true;

						// an unchecked record button means pause
						if (!recordButton.isChecked())
						{
							// pause flag button on pause
							isRecordingActive = true;
							// setGpsEnabled takes a paused state, so pausing the recording also
							// pauses the location tracker.
							setGpsEnabled(isRecordingActive);
							pauseRecording();

							button = false;
						}
						else
						{
							// record button is pressed
							if (isRecordingActive)
							{
								// resume flag button on resume
								isRecordingActive = false;
								resumeRecording();
								// The tracker is unpaused only after resumeRecording has resent a
								// fix.
								setGpsEnabled(isRecordingActive);
							}
							else
							{
								// start flag button
								int type = 0;

								// A known feature id keeps that feature's own type, for example
								// when continuing a feature chosen on the map.
								if (recordingId != -1)
								{
									type = getRecordCount();
								}

								// no previous value: pick the type from the current mode
								if (type == 0)
								{
									// Default type is 3; area recording makes it 2, and auto mode
									// makes it 1 even when area recording is on.
									type = 3;

									if (mapActivity.isAreaRecording())
									{
										type = 2;
									}

									if (isAutoMode)
									{
										type = 1;
									}
								}
								startRecording(type);
							}
						}

						// View changes must run on the UI thread: a running recording disables the
						// offset button and hides the panel, and a paused one re-enables the
						// button.
						mapActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								stopButton.setEnabled(button);
								if (recordingDataActive)
								{
									offsetButton.setEnabled(false);
									offsetPanel.setVisibility(View.GONE);
								}
								if (isRecordingActive)
								{
									offsetButton.setEnabled(true);
								}
								mapActivity.dismissProgressDialog();
							}
						});
						
						return 0;
					}
				});
		}
	}
	/**
	 * Same pattern as onRecordClick under the task name stopBtnClick; the progress dialog shown
	 * here is dismissed by stopRecording.
	 */
	private void onStopClick()
	{
		if (!DateFormatter.isThreadRunning("stopBtnClick"))
		{
	        mapActivity.showProgressDialogRes(R.string.Loading);

			BackgroundTaskRunner.getInstance().runInBackground(
				"stopBtnClick", 
				new BackgroundTaskRunner.TaskCallback()
				{
					
					@Override
					public void onPrepare()
					{
					}
					
					@Override
					public int onExecute()
					{
						stopRecording();
						return 0;
					}
				});
		}
	}
	/**
	 * Called on the background task from onStopClick. A paused job is resumed first and tracking
	 * stops; then an unlocked recorder shows the invalid-points dialog, a locked but empty one the
	 * insufficient-data dialog, and otherwise the job is finished. Only the finish path refreshes
	 * the job view and resets state, while the progress dialog is dismissed in all three cases.
	 */
	public void stopRecording()
	{
		boolean finish = false;

		if (true == isRecordingActive)
		{
			recordingSession.resumeJob(recordingId);
		}

		mapActivity.stopTracking();
		
		if (!recordingSession.isLocked())
	    {
	        mapActivity.showInvalidPointsDialog();
	    }
	    else
	    {
			if (true == recordingSession.isEmpty())
	    	{
				mapActivity.showInsufficientDataDialog();
	        }
			else
			{
				finishRecording(false);
				finish = true;
			}
	
		}
		// Copied into a final local because the anonymous Runnable can only capture effectively
		// final values.
		final boolean finishNow = finish;
		
		mapActivity.runOnUiThread
	    (
	        new Runnable()
	        {
	
	            @Override
				public void run()
	            {
	                if(finishNow)
	                {
			    mapActivity.refreshJobView();
	                    resetRecordingData();
	                }
	                mapActivity.dismissProgressDialog();
	            }
	        }
	    );

	}
	
	/**
	 * Get the type value of the saved feature, or zero if no job transaction was found.
	 * @return 		type value of the saved feature
	 */
   	public int getRecordCount()
   	{
		// Despite its name, returns the feature type id of the job transaction for the current job
		// and recordingId, or 0 when there is none; callers treat 0 as no known type.
		int count = 0;
		
   		JobTransaction pTransaction = mapActivity.orgStore.getJobTransaction(
   				mapActivity.getJobId(), recordingId);
		
        if (pTransaction != null) 
        {
        	count =
        		pTransaction.getFeature().getTypeId().intValue();
        }
        
        return count;
   	}

	
	/** Reset the offset and offsetValue */
	private void resetOffset(){
		
		// Zeroes both the signed and the typed offset and their views; the saved preferences keep
		// their values.
		offsetValue = Integer.parseInt("0");
		offsetDistance = Integer.parseInt("0");
		distanceView.setText(String.valueOf(offsetValue));
		offsetInput.setText("0");
	}

	public int getOffsetValue(){
		
		return offsetValue;
	}
	/**
	 * This method is used to store the offset distance value into shared
	 * preferences. This is used as default value next time the offset views are updated.
	 * @return offset value.
	 */
	public int saveOffsetDistance()
	{
		// Without an activity nothing is read or saved and the current offsetDistance is returned.
		if (mapActivity != null)
		{
			final SharedPreferences.Editor pref = 
				PreferenceManager.getDefaultSharedPreferences(
					mapActivity).edit();

			offsetDistance = Integer.parseInt(readOffsetText(offsetInput));
			pref.putInt(PREF_OFFSET_KEY, offsetDistance);
			// Direction is stored as true for left, the meaning loadOffsetDirection reads back.
			pref.putBoolean(PREF_OFFSET_DIR_KEY, leftButton.isChecked());
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// values that the following updateOffsetViews reads.
			pref.apply();
		}
		return offsetDistance;
	}
	
	/**
	 * Read the saved offset distance value from shared preferences.
	 * */
	private void loadOffsetDistance(){
		
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(mapActivity);
		// Defaults to 0 when nothing was saved.
		offsetDistance =  
				pref.getInt(PREF_OFFSET_KEY, DEFAULT_OFFSET);
	}
	
	/** Read the saved offset direction
	 * @return  true if the offset direction is left */
	private boolean loadOffsetDirection(){
		
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(mapActivity);
		// Defaults to false, meaning right, when nothing was saved.
		boolean enabled =  
				pref.getBoolean(PREF_OFFSET_DIR_KEY, ENABLED_DEFAULT);
		
		return enabled;
	}
	/**
	 * Returns the trimmed offset text, or "0" if there is none.
	 * */
	private String readOffsetText(EditText editBox){
		
		String strOffsetValue;
		// A null box or blank text both yield "0"; otherwise surrounding whitespace is removed, so
		// " 12 " becomes "12".
		if(null == editBox || editBox.getText().toString().trim().length()==0){

			strOffsetValue = Integer.toString(DEFAULT_OFFSET);
		}
		else
			strOffsetValue = editBox.getText().toString().trim();
		return strOffsetValue;
	}

	/**
	 * Start New marker record 
	 * @param type record type
	 */
	private void startRecording(int type){

		// Does nothing without a recorder. The type is stored, the recorder maps type and previous
		// id to the feature id to record, the tracker is unpaused and a fix is resent, and only
		// then is the recording marked active.
		if (recordingSession != null)
		{
			setRecordingType(type);
			recordingId = recordingSession.findFeature(type, recordingId);
			
			setGpsEnabled(false);
        
			ScoutApplication application =
				(ScoutApplication)mapActivity.getApplication();
		
			LocationTracker session = application.getLocationTracker();
			
			if (session != null)
			{
		        // GPS mode resends the last fix; other modes resend the cached one.
		        if (mapActivity.isGpsLocationMode(mapActivity))
		        {
		            session.resendLastFix();
		        }
		        else
		        {
		            session.resendCachedFix();
		        }
			}
	        setRecordingDataActive(true);
		}
	
	}


	public int getRecordingType(){
		return recordingType;
	}
	/**
	 * Set the current recording Id
	 * @param id recording Id
	 */
	public void setRecordingId(long id){
		
		recordingId = id;
	}
	/**
	 * return Recording Id 
	 * @return recording Id
	 */
	public long getRecordingId(){
		
		return recordingId;
	}
	/**
	 * check if recording data is active or not
	 * @return true if recording data is active
	 */
	public boolean isRecordingDataActive(){
		return recordingDataActive; 
	}
	/**
	 * Reset the recordingDataActive and unchecks the flag button.
	 */
	protected void resetRecordingData(){

		// Acts only while a recording is active, so a second call does nothing.
		if (isRecordingDataActive())
		{
			// Fills a missing type from the stored feature before the state below is cleared.
			if (getRecordingType() == 0)
			{
				setRecordingType(getRecordCount());
			}
			
			recordButton.setChecked(false);
			offsetPanel.setVisibility(View.GONE);
			mapActivity.jobSelectPending = false;
			setGpsEnabled(true);
			
	        isRecordingActive = false;
			setRecordingDataActive(false);
			
			// In new-task mode type and id are kept, so the next record tap reuses that feature's
			// type through getRecordCount.
			if (!mapActivity.isNewTaskMode())
	        {
	            recordingType = 0;
				recordingId = -1;
	        }
			
			offsetButton.setEnabled(true);

			mapActivity.lastFix = null;
	        recordingDataActive =
	            false;
	        Log.i("test", "resetRecordingData");
		}
	}

	/**
	 * Asks the recorder to finish the job; on success outside auto mode it opens the feature
	 * editor for recordingId with its type and the template's stage. Otherwise, if the activity
	 * has a dialog pending, it clears that flag and asks to close the job.
	 */
	protected void finishRecording(boolean completionPending){
		boolean finish = false;
	
		if (recordingSession != null)
		{
			finish = recordingSession.finishJob(recordingId, completionPending);
		}
		
        if (finish && !isAutoMode)
        {
        	mapActivity.openFeatureEditor(
    			recordingId, 
    			0.0, 
    			0.0,
    			false, 
    			null, 
    			getRecordingType(), 
    			mapTemplate.getStage(), 
    			false,
    			null);
        }
        else if (mapActivity.isDialogPending())
        {
        	mapActivity.setDialogPending(false);
        	mapActivity.confirmCloseJob();
        }
	}


	private void pauseRecording(){

		recordingSession.pauseJob(0);
	}

	/**
	 * Resumes the recorder and resends a fix the same way startRecording does, leaving the
	 * tracker's paused state to the caller.
	 */
	public void resumeRecording(){

		recordingSession.resumeJob(0);

        ScoutApplication application =
            (ScoutApplication)mapActivity.getApplication();
		
        LocationTracker session = application.getLocationTracker();
        
		if (session != null)
		{
	        if (mapActivity.isGpsLocationMode(mapActivity))
	        {
	            session.resendLastFix();
	        }
	        else
	        {
	            session.resendCachedFix();
	        }
		}
	}	
	
	/**
	 * Pauses or resumes the GPS tracker session.
	 * @param isRecordPaused value passed to the session's pause state
	 */
	private void setGpsEnabled(boolean isRecordPaused)
	{
        ScoutApplication application =
            (ScoutApplication)mapActivity.getApplication();
        
        LocationTracker session = application.getLocationTracker();
        
    	if(session != null)
    	{
    		// true pauses the tracker; a missing tracker is ignored.
    		session.setPaused(isRecordPaused);
    	}
	}

	/**
	 * Store the offset point.
	 * @param offsetPoint
	 */
	public void setOffsetPoint(GeoPoint offsetPoint){

		this.offsetPoint = offsetPoint;
	}

	public GeoPoint getOffsetPoint(){

		return offsetPoint;
	}
	
	/**
	 * This method is used to tell whether recoding process
	 * is paused or not.
	 * @return true if flag recorder is in pause state
	 * otherwise returns false.
	 */
	public boolean isRecordingActive(){
		return isRecordingActive;
	}
	/**
	 * Set the current recording type
	 * @param type recording type
	 */
	public void setRecordingType(int type){
		recordingType = type;
	}
	
	/**
	 * Set whether the flag recording is going on
	 */
	public void setRecordingDataActive(boolean isActive){
		recordingDataActive = isActive;	
	}
	/**
	 * Builds four text drawables that differ only in text colour: selectorColor when normal, the
	 * yellow resource when pressed, and fixed colours for selected and disabled;
	 * createStateDrawable combines them in that order.
	 */
	private Drawable createIconSet(int text,
										int width,
										int height,
										int fontsize,
			                			Typeface t,
										int color,
										int selectorColor) {

        Drawable okIcon = mapActivity.createTextDrawable(
        new String[] {
        		mapActivity.getString(text)
        }, mapActivity, width, height,
            new int[] { fontsize},
            new int[] { selectorColor }, t, new int[] { 2 }, color,
            0, Color.WHITE, false, 0, 0.0F);
        Drawable okIconPress = mapActivity.createTextDrawable(
            new String[] {  mapActivity.getString(text) }, mapActivity, width,
            height, new int[] { fontsize},
            new int[] { mapActivity.getResources().getColor(R.color.welvavex_yellow )}, t,
            new int[] { 2 }, color, 0, Color.WHITE, false, 0, 0.0F);
        Drawable okIconSelect = mapActivity.createTextDrawable(
            new String[] {  mapActivity.getString(text) }, mapActivity, width,
            height, new int[] { fontsize},
            new int[] { -1258431 }, t,
            new int[] { 2 }, color, 0, Color.WHITE, false, 0, 0.0F);
        Drawable okIconDisable = mapActivity.createTextDrawable(
            new String[] { mapActivity.getString(text) }, mapActivity, width,
            height, new int[] { fontsize},
            new int[] { -4232448 }, t,
            new int[] { 2 }, color, 0, Color.WHITE, false, 0, 0.0F);

        return mapActivity.createStateDrawable(okIcon, okIconPress, okIconSelect,
            okIconDisable);

    }
	
	/** The points of the shape being recorded; 0 while none is. */
	public int getRecordedPoints(){
		// A session holding 7 points still reports 0 while no feature is being recorded.
		return recordingDataActive && recordingSession != null ? recordingSession.getPointCount() : 0;
	}

	/** 1 once configureAux has paused the recording for a stop prompt, else 0. */
	public int getAuxStatus(){
		return auxStatus;
	}

	public void setAuxStatus(int status){
		auxStatus = status;
	}

	/** Pauses the recorder while the stop prompt waits for an answer; resumeRecording goes on. */
	public int configureAux(){
		// Pauses by recordingId and always returns 1, the value getAuxStatus documents for a
		// paused prompt.
		recordingSession.pauseJob(recordingId);
		return 1;
	}

	/** Forgets the feature selected on the map, unless it is being recorded. */
	public void clearSelection(){
		// An active recording keeps its id.
		if (!recordingDataActive) {
			recordingId = -1;
		}
	}

	/** Goes on recording the feature selected when the job was opened (see setRecordingId). */
	public void startSelected(){
		// Checking first makes onRecordClick take the start or resume path instead of pause.
		recordButton.setChecked(true);
		onRecordClick();
	}

	/**
	 * Wraps the unit label in parentheses unless it already starts with one: "m" becomes "(m)",
	 * while "(m)" stays as it is. The view is found through the activity, not through rootView.
	 */
	public void updateUnitLabel(){
		
		String lable;
		TextView dist = (TextView) mapActivity.findViewById(R.id.tvUnit);
		lable = dist.getText().toString();
		String char1 = lable.substring(0, 1);
		if(!char1.matches("[()]")){
			
			lable = "("+lable+")";
		}
		dist.setText(lable);

	}


}
