/*
 * Runs one background worker that encodes queued jobs one at a time through TaskEncoder and starts
 * the upload thread after each success. start either launches the worker, whose run begins by
 * loading jobs, or, when a worker is alive, only merges newly loaded jobs into the queue.
 * pendingJobs and queuedJobIds are shared by callers and the worker and are touched only under the
 * instance lock. The worker leaves when the queue is empty, a login is needed, stop is called or
 * the thread is interrupted; it broadcasts a status intent around each job.
 */
package com.welvavex.agmantra.encode.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.encode.task.TaskEncoder;
import com.welvavex.agmantra.upload.UploadThread;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EncoderThread implements Cloneable,Runnable {
	
	public static final String THREAD_NAME = "encode_Thread";
	private static EncoderThread instance = null;
	private static final String TAG = EncoderThread.class.getSimpleName();

	private Context context = null;
	private AgDatabase database = null;
	private Thread thread = null;
	private transient boolean isStopWorking = false;
	private transient List<Job> pendingJobs = null;
	/**
	 * Ids of jobs that are queued or being encoded; loadPendingJobs skips these so a job in flight
	 * is not queued a second time.
	 */
	private transient HashSet<Long> queuedJobIds = null;
	private transient Session session = null;

	private EncoderThread(Context context){
		if (instance != null) {
			throw new IllegalAccessError("Use getInstance to obtain instance");
		}
		this.context = context;
		database = AgDatabase.getInstance(context);
		pendingJobs = new ArrayList<Job>();
		queuedJobIds = new HashSet<Long>();
		session = Session.getInstance(context);
	}
	
	public synchronized static EncoderThread getInstance(Context context) {
		if (instance == null) {
			instance = new EncoderThread(context);
		}
		return instance;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public void start() {
		// The stop flag is reset here so that an earlier stop does not end the next worker at
		// once.
		this.isStopWorking = false;

		// If the encoder is already running, only queue the new jobs (off the main thread)
		Thread current = thread;
		if((current!=null && current.isAlive() ) || DateFormatter.isThreadRunning(THREAD_NAME)){
			// loadPendingJobs reads the database, so on the main looper thread it runs on a
			// short-lived thread instead.
			if(Looper.getMainLooper().getThread()== Thread.currentThread()){
				new Thread(){
					@Override
					public void run() {
						loadPendingJobs();
					}
				}.start();
			}else {
				loadPendingJobs();
			}
		} else {
			synchronized (this) {
				// The check is repeated under the lock so two callers cannot both start a worker.
				if(thread == null || !thread.isAlive()) {
					thread = new Thread(this,THREAD_NAME);
					thread.start();
					Log.i(TAG, "starting encode thread");
				}
			}
		}
	}

	private void loadPendingJobs() {
		String userName = session.getUserName();
		List<Job> jobList = database.loadJobs(userName);
		if(jobList!=null){
			int iJobListSize = jobList.size();
			Log.i(TAG, "encoder - iJobListSize = "+iJobListSize);
			if(iJobListSize!=0) {
				synchronized (this) {
					// Walking backwards and inserting at index 0 puts the loaded jobs ahead of
					// older queued ones, in their list order: loading [A,B,C] onto [X] gives
					// [A,B,C,X].
					for(int i = iJobListSize - 1; i >= 0; i--) {
						Job currentJob = jobList.get(i);
						if(!queuedJobIds.contains(currentJob.getJobId())) {
							pendingJobs.add(0, currentJob);
							queuedJobIds.add(currentJob.getJobId());
						}
					}
					// The encoder has already left its loop, so a new one takes these jobs
					if(thread == null && !pendingJobs.isEmpty()) {
						thread = new Thread(this,THREAD_NAME);
						thread.start();
					}
				}
			}
		}	
	}
	
	private boolean checkInterrupted() {
		if(Thread.currentThread().isInterrupted()) {
			Log.i(TAG, "Encoding Thread interrupted");
			return true;
		}
		return false;
	}
	
	@Override
	public void run() {
		loadPendingJobs();
		UploadThread uploadThread = UploadThread.getInstance(context);
		Log.i(TAG, "isStopWorking = "+isStopWorking);
		while(isStopWorking == false){
			if(checkInterrupted()) {
				return;
			}
			Job job;
			synchronized (this) {
				if(pendingJobs.isEmpty()){
					// thread is cleared under the same lock loadPendingJobs uses, so a later load
					// sees the worker as gone and starts a new one rather than leaving jobs
					// unprocessed.
					thread = null;
					break;
				}
				job = pendingJobs.remove(0);
			}
			if (job == null) {
				Log.e(TAG, "Record null");
				continue;
			}
			// When a login is needed, stop drops the whole queue, so the jobs must be loaded again
			// after login.
			if(session.needsLogin()) {
				synchronized (this) {
					queuedJobIds.remove(job.getJobId());
				}
				stop();
				break;
			}else if(DateFormatter.isNetworkAvailable(context)) {
				TaskEncoder encoder = new TaskEncoder(this.context, job.getJobId(), job.getProductCode());
				try {
					// Status 2 is saved and broadcast before encoding; the failure and exception
					// paths save status 2 again, so the job keeps that status.
					job.setJobStatus(Integer.valueOf(2));
					this.database.saveJob(job);
					sendStatusBroadcast();
					boolean flag = encoder.encode();
					if(flag){
						Log.i(TAG, "encode success");
						// Prevent from starting a new thread
						if(checkInterrupted()) {
							return;
						}
						uploadThread.start();						
					}else{
						Log.i(TAG, "encode failed");
						job.setJobStatus(Integer.valueOf(2));
						this.database.saveJob(job);
					}
				} catch (Exception e) {
					Log.i(TAG, "exception while encoding");
					job.setJobStatus(Integer.valueOf(2));
					this.database.saveJob(job);
					Log.e(TAG, e.getMessage(),e);
				}
			}else{
				// Without a network the job leaves the queue and its id is released, so the next
				// loadPendingJobs can queue it again.
				synchronized (this) {
					queuedJobIds.remove(job.getJobId());
				}
				Log.i(TAG, "No network while encoding record");
				continue;
			}
			synchronized (this) {
				queuedJobIds.remove(job.getJobId());
			}
			sendStatusBroadcast();		
		}
	}
	
	/**
	 * Releases the ids of jobs still queued; the job being encoded keeps its id until the worker
	 * finishes with it.
	 */
	public synchronized void stop() {
		this.isStopWorking = true;
		for (Job pendingJob : pendingJobs) {
			queuedJobIds.remove(pendingJob.getJobId());
		}
		pendingJobs.clear();
	}
	
	private void sendStatusBroadcast(){
		Intent intent = new Intent(DataBackgroundReceiever.ACTION);
		intent.putExtra("service_type", 1003);
		intent.putExtra("success_status", 1);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.context.sendBroadcast(intent);
		Log.i(TAG, "sendBroatCast in encoder");
	}

}
