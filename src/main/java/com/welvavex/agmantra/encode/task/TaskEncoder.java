/*
 * Turns one stored job into task JSON files on device storage and marks the job as encoded. encode
 * loads the job's records. When the job points at a field or crop season that isSynced rejects,
 * that record is first pushed through a SyncTask, after waiting for any named background sync
 * thread, and the id the sync returns is carried in the JSON. Job type 1 builds boundary GeoJSON
 * from the field's features fetched with 1L, plus feature JSON when the job has features of its
 * own; type 2 builds only the feature JSON. writeTaskFiles then writes the text under the storage
 * path's Tasks folder, and the job is saved with status 5.
 */
package com.welvavex.agmantra.encode.task;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.boundary.service.BoundaryGeoJsonBuilder;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.agmantra.feature.json.FeatureJsonBuilder;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.SyncTask;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TaskEncoder {
	public static final String TASKS_DIR = "Tasks";
	public static final String JSON_EXTENSION = ".json";
	public static final String BOUNDARY_FLAGS_SUFFIX = "_BoundaryFlags";
	public static final String POLYGON = "Polygon";
	public static final String MULTI_POLYGON = "MultiPolygon";
	public static final String POINT = "Point";
	public static final String LINE_STRING = "LineString";

	private static final String TAG = TaskEncoder.class.getSimpleName();

	protected transient AgDatabase database = null;
	protected transient Context context = null;
	/**
	 * -1 until the constructor sets it; encode uses this one id to load both the Job and the AgJob
	 * rows.
	 */
	private long jobId = -1;
	private transient String username = null;

	protected transient SyncManager syncManager = null;

	public TaskEncoder(Context context, long jobId, String username) {
		this.context = context;
		this.jobId = jobId;
		this.username = username;
		syncManager = SyncManager.getInstance(context);
		database = AgDatabase.getInstance(context);
	}

	/**
	 * Returns false only when no AgJob row exists for jobId. Otherwise it writes and saves even
	 * for a job type other than 1 or 2: both JSON strings stay null, no file is written, and the
	 * job name becomes the path of the unwritten timestamped file. Sync and IO failures propagate
	 * as exceptions.
	 */
	public boolean encode() throws Exception {
		String boundaryFileName = null;
		String boundaryFlagsFileName = null;
		boolean status = false;

		Job job = this.database.getJob(this.jobId);
		AgJob agJob = this.database.getAgJob(this.jobId);
		if (agJob != null) {
			long jobType = agJob.getJobTypeId();
			long fieldId = agJob.getFieldId();
			String taskName = agJob.getName();
			long cropSeasonId = -1;
			long seasonId = -1;
			// A fieldId of -1 means no field, so seasonId stays -1 and no field sync is attempted.
			if (fieldId != -1) {
				Field2 field = this.database.getField(fieldId);
				seasonId = field.getSeasonId();
				int sequence = field.getStatus().intValue();
				// An unsynced field is synced now, and seasonId becomes what syncField returns (-1
				// if that sync fails); that value goes to both JSON builders.
				if (!isSynced(seasonId, sequence)) {
					seasonId = syncField(field, this.username);
				}
			}

			if (jobType == 1) {
				List<Feature> boundary = this.database.getFeaturesByField(
						fieldId, 1L);

				String json = new BoundaryGeoJsonBuilder(this.context,
						seasonId, boundary, this.username).toJson();
				List<Feature> boundaryFlags = this.database
						.getFeaturesByJob(this.jobId);
				String json2 = null;
				// The crop season is resolved only when job features exist, so a type 1 job
				// without them triggers no crop season sync.
				if (boundaryFlags != null && boundaryFlags.size() != 0) {
					cropSeasonId = resolveCropSeasonId(agJob.getCropSeasonId());
					json2 = new FeatureJsonBuilder(this.context, seasonId,
							boundaryFlags, this.username, taskName,
							this.jobId,  cropSeasonId).toJson();
				}
				// These locals carry JSON text rather than names; writeTaskFiles receives the text
				// and writes it to disk.
				boundaryFileName = json;
				boundaryFlagsFileName = json2;
			} else if (jobType == 2) {
				cropSeasonId = resolveCropSeasonId(agJob.getCropSeasonId());
				List<Feature> boundaryFlags = this.database
						.getFeaturesByJob(this.jobId);
				String json2 = new FeatureJsonBuilder(this.context, seasonId,
						boundaryFlags, this.username, taskName, this.jobId,
						cropSeasonId).toJson();
				boundaryFileName = json2;
			}
			// The job name is replaced by the absolute path of the main task file. Status 5 is set
			// only after both writes return, so an IOException leaves the stored job unchanged.
			job.setJobName(writeTaskFiles(boundaryFileName,
					boundaryFlagsFileName));
			job.setJobStatus(Integer.valueOf(5));
			this.database.saveJob(job);

			Log.i(TAG, "task json = " + boundaryFileName);
			status = true;
		}
		return status;
	}

	/**
	 * Both files share one timestamp in pattern yyyyMMdd_HHmmss, giving <stamp>.json and
	 * <stamp>_BoundaryFlags.json in the same Tasks folder. The main path is returned even when
	 * writeFile skipped that file for empty content.
	 */
	private String writeTaskFiles(String boundary, String boundaryFlags)
			throws IOException {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fTimestamp = sdf.format(Long.valueOf(now.getTime()));

		String storagePath = DateFormatter.getStoragePath(this.context);
		File storageDir = new File(storagePath);
		File taskDir = new File(storageDir.getAbsolutePath() + File.separator
				+ TASKS_DIR + File.separator);
		File taskFile = new File(taskDir, fTimestamp + JSON_EXTENSION);
		writeFile(taskDir, taskFile, boundary);

		String filePath = taskFile.getAbsolutePath();

		File boundaryFlagsFile = new File(taskDir, fTimestamp
				+ BOUNDARY_FLAGS_SUFFIX + JSON_EXTENSION);
		writeFile(taskDir, boundaryFlagsFile, boundaryFlags);

		return filePath;
	}

	/**
	 * Null, empty or whitespace-only content writes nothing and creates no folder. The folder is
	 * created on first use, an existing file is overwritten because the stream opens without
	 * append, and the platform default charset is used.
	 */
	private void writeFile(File dir, File file, String content)
			throws IOException {
		if (content == null || content.trim().length() == 0) {
			return;
		}
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		Writer o = null;
		try {
			if (!dir.exists()) {
				dir.mkdirs();
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			writer = new OutputStreamWriter(fos);
			o = new BufferedWriter(writer);
			o.write(content);
		} finally {
			// Closing the outermost writer first flushes the buffered text into the file.
			if (o != null) {
				o.close();
			}
			if (writer != null) {
				writer.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Maps a crop season row id to the id the feature JSON needs. An input of -1, or no matching
	 * row, gives -1; a synced season gives its getFieldId value; an unsynced one is synced and
	 * gives what syncCropSeason returns. Example: id 7 with sequence 3 and getFieldId 4410 returns
	 * 4410 with no sync.
	 */
	private long resolveCropSeasonId(long cropSeasonId) throws Exception {
		long seasonId = -1;
		if (cropSeasonId != -1) {
			CropSeason cropSeason = this.database
					.getCropSeason(cropSeasonId);
			if (cropSeason != null) {
				seasonId = cropSeason.getFieldId();
				int sequence = cropSeason.getSequence().intValue();
				if (!isSynced(seasonId, sequence)) {
					seasonId = syncCropSeason(cropSeason, this.username);
				}
			}
		}
		return seasonId;
	}

	// A record counts as synced once it has a server id and sequence 3
	public boolean isSynced(long seasonId, int sequence) {
		// Example: sequence 3 with seasonId 88 counts as synced; sequence 3 with -1, or any other
		// sequence, does not.
		return (sequence == 3) && (seasonId != -1);
	}

	/**
	 * After the join the field is reread, because the background thread may have synced it;
	 * without that reread the field could be created twice.
	 */
	private long syncField(Field2 field, String userName) throws Exception {
		long seasonId = field.getSeasonId();
		// Wait for a running background field sync before creating the field here
		if (DateFormatter.isThreadRunning("CFF sync thread")) {
			Log.i(TAG, "syncField thread running");
			DateFormatter.getThread("CFF sync thread").join();
			field = this.database.getField(field.getFieldId());
			seasonId = field.getSeasonId();
			if (!isSynced(seasonId, field.getStatus().intValue())) {
				seasonId = createField(field, userName);
			} else {
				Log.i(TAG, "Field synced in background thread");
			}
		} else {
			seasonId = createField(field, userName);
		}
		return seasonId;
	}

	/**
	 * The farm is looked up through the field's crop id. The label is parsed as the area, so
	 * "12.5" gives 12.5, a blank label gives 0.0, and non-numeric text throws
	 * NumberFormatException out of encode. On success the record's modified time is returned as
	 * the new seasonId; otherwise -1.
	 */
	private long createField(Field2 field, String userName) throws Exception {
		Farm farm = this.database.getFarm(field.getCropId());
		FieldRecord fr = new FieldRecord(userName, field.getName(), farm
				.getId(), farm.getClient().getId(), farm.getId(), 1);
		String label = field.getLabel();
		double area = 0.0D;
		if ((label != null) && (label.trim().length() != 0)) {
			area = Double.valueOf(label).doubleValue();
		}
		fr.setArea(area);
		fr.setSourceId(field.getFieldId());
		SyncTask task = new SyncTask(this.syncManager, fr, userName);

		boolean isSynced = task.start(false);
		if (isSynced) {
			return fr.getModifiedTime();
		} else {
			Log.e(TAG, "createField - " + field.getName()
					+ "field not synced");
		}
		return -1L;
	}

	/**
	 * Follows the same wait-then-reread pattern as syncField, keyed on the crop season sync
	 * thread's name.
	 */
	private long syncCropSeason(CropSeason cropSeason, String userName)
			throws Exception {
		long seasonId = cropSeason.getFieldId();
		// Wait for a running background crop season sync before creating it here
		if (DateFormatter.isThreadRunning("CropSeason sync thread")) {
			Log.i(TAG, "syncCropSeason thread running");
			DateFormatter.getThread("CropSeason sync thread").join();
			cropSeason = this.database.getCropSeason(cropSeason.getId());
			seasonId = cropSeason.getFieldId();
			if (!isSynced(seasonId, cropSeason.getSequence().intValue())) {
				seasonId = createCropSeason(cropSeason, userName);
			} else {
				Log.i(TAG, "CropSeason synced in background thread");
			}
		} else {
			seasonId = createCropSeason(cropSeason, userName);
		}
		return seasonId;
	}

	/**
	 * Start and end dates are sent as epoch milliseconds. A successful sync returns the model's
	 * update time and a failed one -1, which resolveCropSeasonId passes on.
	 */
	private long createCropSeason(CropSeason cropSeason, String userName)
			throws Exception {
		CropSeasonModel csr = new CropSeasonModel(cropSeason.getCropId(),
				cropSeason.getStartDate().getTime(), cropSeason.getEndDate()
						.getTime(), cropSeason.getSeasonYear(), cropSeason
						.getId(), userName);
		SyncTask task = new SyncTask(this.syncManager, csr, userName);

		boolean isSynced = task.start(false);
		if (isSynced) {
			return csr.getUpdateUtc();
		} else {
			Log.e(TAG, "createCropSeason - " + cropSeason.getId()
					+ "cropseason not synced");
		}
		return -1L;
	}

}
