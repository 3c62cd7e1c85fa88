/*
 * Lists the organisation's jobs and opens the editable ones for work. Each onResume starts a
 * background task that loads the jobs from the organisation store. It turns each job with an id
 * into a ViewState holding field, farm and client names plus counts of flag, area and line
 * features. It then posts to the UI thread, which installs a new PendingTaskAdapter. The activity,
 * account id and store are set in onActivityCreated and read from the background thread. A tap on
 * an editable row is forwarded to FarmMapActivity.startTask.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.view.state.ViewState;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PendingTaskListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Identifies the background load; a reload is skipped while a task under this key is still
	 * running.
	 */
	private static final String TASK_LIST_KEY = "GetPendingTaskList";
	
	private transient ScoutBaseActivity activity = null;
	private transient String accountId = null;
	private transient View rootView = null;
	private transient AgDatabase taskRepository = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so the UI-thread runnable can find the list view after a background load.
		rootView = inflater.inflate(R.layout.pending_list_fragment,
				container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ScoutBaseActivity) getActivity();
		accountId = activity.getOrgId();
		taskRepository = activity.getOrgStore();
	}
	
	private void refreshTaskList() {
		// Means background task for listing pending tasks is not fired already
		if (!DateFormatter.isThreadRunning(TASK_LIST_KEY)) {
			BackgroundTaskRunner.getInstance().runInBackground(TASK_LIST_KEY, new BackgroundTaskRunner.TaskCallback() {
				@Override
				public void onPrepare() {
				}

				@Override
				public int onExecute() {
					// Database reads and row building run off the UI thread; only the view updates
					// are posted back.
					final List<Job> tasks = taskRepository.getJobs(accountId);
					final List<ViewState> taskItems = buildTaskItems(tasks);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The fragment may have been detached while loading ran, in which case
							// the results are dropped.
							if (!PendingTaskListFragment.this.isAdded() || getView() == null || getActivity() == null)
								return;
							TextView no_result_label = ((TextView) getView().findViewById(R.id.no_result));
							// A null list (jobs null, or the fragment detached mid-build) and an
							// empty list both show the no-result label.
							if (taskItems == null || taskItems.size() == 0){
								no_result_label.setVisibility(View.VISIBLE);
							} else
								no_result_label.setVisibility(View.GONE);
							ListView listView = (ListView) rootView.findViewById(R.id.pending_list_items);
							// Each reload installs a fresh adapter rather than updating the
							// existing one.
							listView.setAdapter(new PendingTaskAdapter(
									activity, taskItems));
							listView.setOnItemClickListener(PendingTaskListFragment.this);
							activity.dismissProgressDialog();
						}
					});
					return 0;
				}
			});
		}
	}
	
	/**
	 * Acts only when the host is a FarmMapActivity; other hosts ignore the tap. Job type 1 is
	 * tracked as a boundary event and every other type as a scout event. startTask receives farmId
	 * before clientId, the reverse of this method's parameter order.
	 */
	private void openTask(long jobId, String jobName, long jobType,
			long fieldId, long referenceId, long clientId, long farmId) {
		if(activity instanceof FarmMapActivity) {
			((FarmMapActivity) activity).trackEventRes(R.string.ScoutCategory_Task, R.string.Event_Task_OpenPendingTask, jobType == 1 ? R.string.Event_Task_Boundary : R.string.Event_Task_Scout);
			((FarmMapActivity) activity).startTask((int) jobType, jobId, jobName, fieldId, referenceId, farmId, clientId);
		}
	}
	
	private void openTaskItem(ViewState item) {
		// Only editable rows, meaning status 0, open. A null item from an out-of-range position is
		// ignored.
		if (item != null && item.editable) {
			openTask(item.jobId, item.jobName,
					item.jobType, item.fieldId, item.referenceId,
					item.clientId, item.farmId);
		}
	}
	
	/**
	 * Returns null when jobs is null or when the fragment is no longer added partway through. Jobs without an id are
	 * left out. Names stay Not_Assigned when the field, farm or client is missing, and the client
	 * is reached only through the farm.
	 */
	private List<ViewState> buildTaskItems(List<Job> jobs) {		
		if (jobs == null) return null;
		List<ViewState> items = new ArrayList<ViewState>(jobs.size());
		for (Job job : jobs) {
			if (!isAdded())
				return null;
			ViewState item = new ViewState();
			// Editability is decided before the id check, but rows without an id are never added.
			item.editable = job.getJobStatus().intValue() == 0;  
			String fieldName = getString(R.string.Not_Assigned);
			String farmName = getString(R.string.Not_Assigned);
			String clientName = getString(R.string.Not_Assigned);
			Long jobId = job.getJobId();
			if (jobId != null) {
				item.jobId = jobId;
				item.status = job.getJobStatus();
				// When the AgJob lookup returns null, the row is still added with a null name,
				// zero counts and Not_Assigned names.
				AgJob agJob = taskRepository.getAgJob(jobId.longValue());
				int areaCount = 0;
				int flagCount = 0;
				int fieldLineCount = 0;
				if (agJob != null) {
					item.jobName = agJob.getName();
					item.referenceId = agJob.getCropSeasonId();
					Field2 field = agJob.getField();
					item.jobType = agJob.getJobTypeId();
					if (field != null) {
						item.fieldId = field.getFieldId();
						fieldName = field.getName();
						// The farm comes from the field's getCrop.
						Farm farm = field.getCrop();
						Client client = null;
						if (farm != null) {
							item.farmId = farm.getId();
							farmName = farm.getName();
							client = farm.getClient();
						}
						if (client != null) {
							item.clientId = client.getId();
							clientName = client.getName();
						}
					}
					// Feature type 4 is counted as flags, 2 as areas and 3 as field lines. A null
					// list counts as 0.
					List<Feature> flags = taskRepository.getFeatures(false, 4L, jobId.longValue());
					if (flags != null) flagCount = flags.size(); 
					List<Feature> areas = taskRepository.getFeatures(false, 2L, jobId.longValue());
					if (areas != null) areaCount = areas.size(); 
					List<Feature> fieldLines = taskRepository.getFeatures(false, 3L, jobId.longValue());
					if (fieldLines != null) fieldLineCount = fieldLines.size();	
				}
				item.areaCount = areaCount;
				item.flagCount = flagCount;
				item.lineCount = fieldLineCount;
				item.clientName = clientName;
				item.farmName = farmName;
				item.fieldName = fieldName;
				// The start time comes from the Job, not from the AgJob.
				item.startTime = job.getStartTime();
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * The list reloads every time onResume runs, before the superclass call.
	 */
	@Override
	public void onResume() {
		reload();
		super.onResume();
	}
	
	public void reload() {
		refreshTaskList();
	}
	
	protected int getRootViewId() {
		return R.id.rootview;
	}
	
	/**
	 * A first Back press, with repeat count 0, shows the exit confirmation with dialog id 29 and
	 * consumes the key. Repeats and other keys return false, leaving them to the caller.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			activity.showAlertDialogRes(29,
					R.string.Exit_Title, R.string.Exit_Message, R.string.Yes,
					R.string.No);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		// Only this fragment's adapter yields ViewState rows.
		Adapter adapter = adapterView.getAdapter();
		if (adapter instanceof PendingTaskAdapter) {
			ViewState item = (ViewState) (((PendingTaskAdapter) adapter)
					.getItem(index));
			openTaskItem(item);

		}
	}

	/**
	 * Renders ViewState rows. One rotation animation instance is shared by every row that shows a
	 * sync icon.
	 */
	public class PendingTaskAdapter extends BaseAdapter {
		private List<ViewState> items = null;
		private Activity context = null;
		private LayoutInflater inflater;
		private RotateAnimation syncAnimation;

		public PendingTaskAdapter(Activity context, List<ViewState> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
			// Turns from 0 to -360 degrees around the view's centre, once every 1500 ms,
			// restarting forever.
			syncAnimation = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			syncAnimation.setRepeatMode(Animation.RESTART);
			syncAnimation.setRepeatCount(Animation.INFINITE);
			syncAnimation.setDuration(1500);
			this.context = context;
		}

		@Override
		public int getCount() {
			if (items == null || items.size() == 0)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// A position at or past the end returns null, which openTaskItem ignores.
			if (items == null || items.size() <= 0
					|| items.size() <= position)
				return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; clicks are resolved by position through getItem.
			return 0;
		}

		public void setItems(List<ViewState> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate the layout and cache their child views in a holder set as the tag.
			// Recycled rows reuse that holder, and both paths bind through bindView.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pendinguploadlistitem, parent, false);
				TaskViewHolder holder = new TaskViewHolder();
				holder.jobType = (ImageView) convertView.findViewById(R.id.upl_img_job_type);
				holder.jobName = (TextView) convertView.findViewById(R.id.upl_jobname);
				holder.jobIdDate = (TextView) convertView.findViewById(R.id.upl_jobid_date);
				holder.status = (ImageView) convertView.findViewById(R.id.status);
				holder.jobField = (TextView) convertView.findViewById(R.id.upl_jobfield);
				holder.jobClient = (TextView) convertView.findViewById(R.id.upl_jobclient);
				holder.jobFarm = (TextView) convertView.findViewById(R.id.upl_jobfarm);
				holder.jobArea = (TextView) convertView.findViewById(R.id.upl_jobarea);
				holder.jobFlags = (TextView) convertView.findViewById(R.id.upl_jobflags);
				holder.jobLine = (TextView) convertView.findViewById(R.id.upl_jobline);
				convertView.setTag(holder);
				bindView(holder, position, convertView);
			} else {
				TaskViewHolder holder = (TaskViewHolder) (convertView.getTag());
				bindView(holder, position, convertView);
			}
			return convertView;
		}
		
		private void bindView(TaskViewHolder holder, int index, View sessionView) {
			if (items == null || items.size() == 0)
				return;
			ViewState item = items.get(index);
			if (item == null || items.size() < index)
				return;
			Date date = item.startTime;
			if (date != null)
				holder.jobIdDate.setText(DateFormatter.formatDateTime(date, context));
			holder.jobField.setText(item.fieldName);
			holder.jobFarm.setText(item.farmName);
			holder.jobClient.setText(item.clientName);
			holder.jobName.setText(item.jobName);
			holder.jobArea.setText(String.valueOf(item.areaCount));
			holder.jobFlags.setText(String.valueOf(item.flagCount));
			holder.jobLine.setText(String.valueOf(item.lineCount));
			// The image level is one less than the job type, so type 1 shows level 0.
			holder.jobType.setImageLevel((int) item.jobType - 1);
			int status = item.status;
			// The animation and drawable are cleared first so a recycled row does not keep a
			// previous row's spinner.
			holder.status.clearAnimation();
			holder.status.setImageDrawable(null);
			// Editable rows hide the status icon. Otherwise status 6 shows dirty, 4 done and 3
			// fail, while 5 and 2 show the sync icon spinning. Any other value leaves the icon
			// visible but empty.
			if (item.editable) {
				holder.status.setVisibility(View.GONE);
			} else {
				holder.status.setVisibility(View.VISIBLE);
				if (status == 6) {
					holder.status.setImageResource(R.drawable.ic_job_upload_dirty);
				} else if (status == 5) {
					holder.status.setImageResource(R.drawable.ic_job_upload_sync);
					holder.status.startAnimation(syncAnimation);
				} else if (status == 4) {
					holder.status.setImageResource(R.drawable.ic_job_upload_done);
				} else if (status == 3) {
					holder.status.setImageResource(R.drawable.ic_job_upload_fail);
				} else if (status == 2) {
					holder.status.setImageResource(R.drawable.ic_job_upload_sync);
					holder.status.startAnimation(syncAnimation);
				}		
			}
		}

		/**
		 * Holds one row view's child views so that binding skips repeated findViewById lookups.
		 */
		private class TaskViewHolder {
			private ImageView jobType = null;
			private TextView jobName = null;
			private TextView jobIdDate = null;
			private ImageView status = null;
			private TextView jobClient = null;
			private TextView jobFarm = null;
			private TextView jobField = null;
			private TextView jobArea = null;
			private TextView jobFlags = null;
			private TextView jobLine = null;
		}
	}
}
