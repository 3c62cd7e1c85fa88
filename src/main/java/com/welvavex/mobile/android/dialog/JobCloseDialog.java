/*
 * A dialog at the top of the screen, full width, that offers send, save for later, delete and
 * cancel for the job activity it belongs to. A single listener handles all four buttons. Each
 * press dismisses the dialog, and send, save and delete then call the matching job method. Save,
 * delete and cancel are also recorded through trackEventRes, with a label chosen by job type. The
 * job must be set, through the three-argument constructor or setJob, before send, save or delete
 * is pressed, because those paths call methods on it.
 */
package com.welvavex.mobile.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.JobBaseActivity;
import com.welvavex.agmantra.PhotoActivity;
import com.welvavex.agmantra.R;

public class JobCloseDialog extends Dialog {

	private JobBaseActivity job = null;
	private Context context = null;

	public JobCloseDialog(Context context) {
		super(context);
		this.context = context;
	}

	public JobCloseDialog(Context context, int theme, Activity job) {
		super(context, theme);
		this.context = context;
		// The cast throws ClassCastException unless the activity is a JobBaseActivity.
		this.job = (JobBaseActivity) job;
	}

	public void setJob(JobBaseActivity job) {
		this.job = job;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setGravity(Gravity.TOP);

		this.setContentView(R.layout.jobclosedialog);

		// Called after setContentView, so the window spans the full width while its height follows
		// the content.
		this.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		JobCloseClickListener btnListener = new JobCloseClickListener();

		Button jobsend = (Button) findViewById(R.id.jobsend);
		jobsend.setOnClickListener(btnListener);

		Button saveforlater = (Button) findViewById(R.id.saveforlater);
		saveforlater.setOnClickListener(btnListener);

		Button jobdelete = (Button) findViewById(R.id.jobdelete);
		jobdelete.setOnClickListener(btnListener);

		Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(btnListener);

		// Photo jobs offer no save-for-later.
		if (job instanceof PhotoActivity) {
			saveforlater.setVisibility(View.GONE);
		}
	}

	private void showStopRecordingPrompt(FarmMapActivity farmMapActivity) {
		// Marks a dialog as pending, then shows the Yes/No alert under request code 93.
		farmMapActivity.setDialogPending(true);
		farmMapActivity.showAlertDialogRes(93, 
				R.string.stopRecMsg_Title, R.string.stopRecMsg,
				R.string.Yes, R.string.No);
	}

	private class JobCloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// -1 means nothing is tracked; the send branch leaves it at -1.
			int actionRes = -1;
			// Jobs other than map jobs keep 0 and are tracked as scout events.
			int jobType = 0;
			if (job instanceof FarmMapActivity) {
				jobType = ((FarmMapActivity)job).getJobType();
			}
			switch (v.getId()) {
			case R.id.jobsend:
				dismiss();
				if (job instanceof FarmMapActivity) {
					final FarmMapActivity farmMapActivity = (FarmMapActivity) job;
					
					// With recorded points, a job that is recording and complete reloads, and one
					// that is not locked refreshes its view. A locked job with aux status 0
					// configures aux before prompting, and any other case prompts at once. With no
					// points, an active recording prompts, and otherwise the job reloads.
					if (farmMapActivity.offsetController.getRecordedPoints() > 0) {
						if (farmMapActivity.getJobManager().isRecording() && farmMapActivity.getJobManager().isComplete()) {
							job.reloadJob();
						} else if (!farmMapActivity.getJobManager().isLocked()) {
							farmMapActivity.refreshJobView();
						} else if (farmMapActivity.offsetController.getAuxStatus() == 0) {
							// configureAux runs off the UI thread, and the prompt is then
							// requested from that same thread.
							Thread stopRecThread = new Thread() {
								@Override
								public void run() {
									int configureAUXStatus = farmMapActivity.offsetController.configureAux();
									farmMapActivity.offsetController.setAuxStatus(configureAUXStatus);
									showStopRecordingPrompt(farmMapActivity);
								}
							};
							stopRecThread.start();
						} else {
							showStopRecordingPrompt(farmMapActivity);
						}
					} else if (true == farmMapActivity.offsetController.isRecordingDataActive()) {
						showStopRecordingPrompt(farmMapActivity);
					} else {
						job.reloadJob();
					}
				} else {
					job.reloadJob();
				}
				break;
			case R.id.saveforlater:
				dismiss();
				job.saveJob();
				actionRes = com.welvavex.agcore.R.string.CommonAction_Save;
				
				break;
			case R.id.jobdelete:
				dismiss();
				job.deleteJob();
				actionRes = com.welvavex.agcore.R.string.CommonAction_Delete;
				break;
			case R.id.cancel:
				dismiss();
				actionRes = com.welvavex.agcore.R.string.CommonAction_Cancel;
				break;
			}
			
			if (actionRes != -1) {
				job.trackEventRes(R.string.ScoutCategory_Task, actionRes, 
						(jobType == 1) ? 
								R.string.Event_Task_Boundary :
								R.string.Event_Task_Scout);
			}
		}
	}
}
