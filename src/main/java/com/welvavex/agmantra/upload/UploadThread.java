package com.welvavex.agmantra.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.welvavex.ag.imagecache.DiskCache;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.util.DateFormatter;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * This class is responsible for uploading tasks.
 * 
 */
public class UploadThread implements Cloneable, Runnable {

	// private field declarations
	private static final String TAG = UploadThread.class.getSimpleName();
	/**
	 * Single uploader per process: the constructor is private and refuses to run once an instance
	 * exists, and clone always throws.
	 */
	private Context context = null;
	private AgDatabase jobDatabase = null;
	private Thread thread = null;
	private transient boolean stopped = false;
	private transient List<Job> pendingJobs = null;
	private transient HashSet<Long> queuedJobIds = null;
	private transient Session ticket = null;

	private UploadThread(Context ctx) {
		if (instance != null) {
			throw new IllegalAccessError("Use getInstance to obtain instance");
		}
		context = ctx;
		jobDatabase = AgDatabase.getInstance(context);
		pendingJobs = new ArrayList<Job>();
		queuedJobIds = new HashSet<Long>();
		ticket = Session.getInstance(context);
	}

	/**
	 * Returns instance of the class
	 */
	public static synchronized UploadThread getInstance(Context ctx) {
		if (instance == null) {
			instance = new UploadThread(ctx);
		}
		return instance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); // make it singleton
	}

    /**
     * Starts the upload thread if it is not running yet. Otherwise loads the pending
     * jobs into the running thread's queue, on a separate thread when called on the UI thread.
     * {@link #loadPendingJobs()}
     */
    public void start() {
        // Cleared first so that an earlier stop() does not end the new run at its first check.
        stopped = false;

        // start the uploading thread
        Thread current = thread;
        if ((current == null || !current.isAlive()) && !DateFormatter.isThreadRunning(THREAD_NAME)) {
            synchronized (this) {
                if (thread == null || !thread.isAlive()) {
                    thread = new Thread(this, THREAD_NAME);
                    thread.start();

                    Log.i(TAG, "starting upload thread");
                }
            }
        } else {
            // load the pending jobs off the UI thread
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Thread uiThread = new Thread() {
                    public void run() {
                        loadPendingJobs();
                    }
                };
                uiThread.start();
            } else {
                loadPendingJobs();
            }
        }
    }

	/**
	 * Load pending jobs of the active user from jobdatabase into the queue.
	 */
	private void loadPendingJobs() {
		// The queue is changed under the lock, so that concurrent loads cannot queue the same job
		// twice.
		String userName = ticket.getUserName();
		List<Job> jobList = jobDatabase.loadJobs(userName);

		if (jobList != null) {

			int iJobListSize = jobList.size();
			Log.i(TAG, "uploader - iJobListSize = " + iJobListSize);
			if (iJobListSize != 0) {
				// Walking from last to first while inserting at index 0 keeps the database order
				// and puts new jobs ahead of already queued ones: loading [A,B,C] into [X] gives
				// [A,B,C,X].
				synchronized (this) {
					for (int iCount = iJobListSize - 1; iCount >= 0; iCount--) {
						Job oUploadRecord = jobList.get(iCount);
						// check if the job is already added; a job still waiting for the encoder (status 2)
						// has no task file yet, and the encoder starts the upload once it has written it
						if (!queuedJobIds.contains(oUploadRecord.getJobId()) && oUploadRecord.getJobStatus() != 2) {
							pendingJobs.add(0, oUploadRecord);
							queuedJobIds.add(oUploadRecord.getJobId());
						}
					}
					// The uploader has already left its loop, so a new one takes these jobs
					if (thread == null && !pendingJobs.isEmpty()) {
						thread = new Thread(this, THREAD_NAME);
						thread.start();
					}
				}
			}
		}
	}

	/**
	 * Merge duplicate jobs.
	 * 
	 * @param oUploadRecord
	 *            Instance of job
	 */
	private void mergeDuplicateJobs(Job oUploadRecord) {

		// if there are duplicate records for the current recorded job
		// merge them
		if (oUploadRecord != null) {
			// Merges only when the database finds exactly two jobs with the same field, name,
			// crop, end time and product code: this job's transactions and end time move to the
			// job at index 1, then this job and its AgJob are deleted. One match or null does
			// nothing; more than two is only logged.
			AgJob currentAgJob = jobDatabase.getAgJob(oUploadRecord.getJobId()
					.longValue());
			if (currentAgJob != null) {
				long jobId = oUploadRecord.getJobId();
				long fieldId = currentAgJob.getFieldId();
				long cropId = currentAgJob.getCropId();
				String jobName = currentAgJob.getName();
				String productCode = oUploadRecord.getProductCode();
				Date jobEndTime = oUploadRecord.getEndTime();
				List<Long> jobIds = jobDatabase.findJobs(fieldId, jobName,
						cropId, jobEndTime, productCode);

				// if it does not have duplicate jobs just return since
				// this means it is the only job
				if (null != jobIds && jobIds.size() != 1) {
					if (jobIds.size() == 2) {
						long mergeJobId = jobIds.get(1).longValue();
						List<JobTransaction> transctions = jobDatabase
								.getJobTransactions(jobId);

						// first update the transactions
						for (JobTransaction jobTransaction : transctions) {
							jobTransaction.setJobId(mergeJobId);
						}

						Job mergeJob = jobDatabase.getJob(mergeJobId);
						mergeJob.setEndTime(jobEndTime);

						// second update the end time
						jobDatabase.updateJob(mergeJob);

						// Transactions are saved under the kept job before the current job is
						// deleted, so they already belong to the kept job by then.
						jobDatabase.saveJobTransactions(transctions);

						// third delete the current job and agjob
						jobDatabase.deleteJob(jobId);
						jobDatabase.deleteAgJob(currentAgJob.getId());
					} else {
						Log.i(TAG, "More then 2 job with same name:" + jobName
								+ ", on :" + jobEndTime);
					}
				}
			}
		}
	}

	/**
	 * Implement this method for runnable interface.
	 * 
	 * To run on separate task thread.
	 */
	public void run() {

		// The queue is filled once before the loop; later jobs arrive through start().
		loadPendingJobs();

		TaskSender oTaskSender = new TaskSender(context);

		// The loop ends when stopped, when the queue is empty or when the session has expired; an
		// interrupt returns at once.
		do {
			if (stopped) {
				break;
			}

			if (Thread.currentThread().isInterrupted()) {
				Log.i(TAG, "Uploading Thread interrupted");
				return;
			}

			Job oUploadRecord;
			synchronized (this) {
				if (pendingJobs.isEmpty()) {
					thread = null;
					break;
				}

				oUploadRecord = pendingJobs.remove(0);
			}

			if (oUploadRecord == null) {
				Log.e(TAG, "Record null");
				continue;
			}

			// An expired session stops the whole uploader and clears the rest of the queue.
			if (ticket.needsLogin()) {
				synchronized (this) {
					queuedJobIds.remove(oUploadRecord.getJobId());
				}
				stop();
				break;
			}
			// if we have a jobname but not connected we need to try later
			if (!DateFormatter.isNetworkAvailable(context)) {
				Log.i(TAG, "No network while uploading record");
				// Without network the job goes back to status 6 and its id is released so a later
				// load can queue it again; the loop then does the same for each remaining job.
				synchronized (this) {
					queuedJobIds.remove(oUploadRecord.getJobId());
				}
				// set the job status back to queued

				oUploadRecord.setJobStatus(Integer.valueOf(6));

				// save the status
				jobDatabase.updateJob(oUploadRecord);

				broadcastStatus();

				continue;
			}

			try {
				// Status 5 is saved and broadcast before the send, so listeners see the job in
				// progress.
				markJobStatus(5, oUploadRecord);
				// attempt to send the record we got
                boolean jobSentPass = oTaskSender.sendTask(ticket, oUploadRecord.getProductCode(), oUploadRecord, jobDatabase);
                if (!jobSentPass) {
                    markJobStatus(3, oUploadRecord);
                } else {
                    // delete the files for it
                    deleteJobFiles(oUploadRecord);
                    // Files are deleted and duplicates merged only after a successful send.
                    mergeDuplicateJobs(oUploadRecord);
				}
			} catch (IOException e) {
                // IOException, including UnknownHostException, gets status 6, the same as the
                // no-network case; any other exception gets status 3.
                markJobStatus(6, oUploadRecord);
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
                // any other error, e.g. a json parsing error,
                // marks the send as failed
                markJobStatus(3, oUploadRecord);
				Log.e(TAG, e.getMessage(), e);
			}

			// The id is released whether the send passed or failed, so a later load can queue the
			// job again if the database still lists it.
			synchronized (this) {
				queuedJobIds.remove(oUploadRecord.getJobId());
			}

			broadcastStatus();
		} while (true);

	}

	/**
	 * Delete all the files associated with Job.
	 * 
	 * @param oUploadRecord
	 *            Instance of Job
	 */
	private void deleteJobFiles(Job oUploadRecord) {

		// Only type 1 jobs with a known season id have files deleted: the field cache directory
		// for that season and the recorded boundary file.
		AgJob currentAgJob = jobDatabase.getAgJob(oUploadRecord.getJobId()
				.longValue());

		if (currentAgJob != null) {
			if (currentAgJob.getJobTypeId().longValue() == 1L) {
				Field2 field = currentAgJob.getField();
				if (field != null && (field.getSeasonId() != null)) {
					// delete the field cache directory
					String sCacheDir = DiskCache.getCacheDirectory(context,
                            "Field" + File.separator +field.getSeasonId())
							.getAbsolutePath();
					DateFormatter.deleteFile(sCacheDir);
					// delete the recorded boundary files
					sCacheDir = OpenStreetMapTileProviderConstants.getBasePath().getAbsolutePath() + File.separator + oUploadRecord.getProductCode() + "_" + "boundary" + "boundary";
					DateFormatter.deleteFile(sCacheDir);
				}
			}
		}
	}

    /**
     * change job status and broadcast.
     *
     * @param status
     */
    private void markJobStatus(int status,Job job){
        // The status is saved before the broadcast, so a receiver reading the database sees the
        // new value.
        job.setJobStatus(status);
        jobDatabase.updateJob(job);
        broadcastStatus();
    }


	/**
	 * Stop upload thread.
	 */
	public synchronized void stop() {
		// A job already being sent finishes; the loop exits at its next check.
		stopped = true;
		for (Job pendingJob : pendingJobs) {
			queuedJobIds.remove(pendingJob.getJobId());
		}
		pendingJobs.clear();
	}

	/**
	 * Broadcast status void.
	 */
	private void broadcastStatus() {
		Intent intent = new Intent(DataBackgroundReceiever.ACTION);
		// The broadcast carries no job id or status, so a receiver cannot tell from it which job
		// changed.
		intent.putExtra("success_status", 1);
		intent.putExtra("service_type", 1003);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(intent);
		Log.i(TAG, "sendBroatCast in uploader");
	}

	private static UploadThread instance = null;

	public static final String THREAD_NAME = "upload_Thread";

}
