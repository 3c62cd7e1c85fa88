/*
 * Shared base for activities that record a scouting or boundary job. It holds the job id, the job
 * type and the selected client, farm, field and crop season ids, and it creates the job record in
 * the background. loadJob checks the stored job and then opens a confirmation dialog or the CFFE
 * picker. The answers come back through onActivityResult, which updates the job, re-opens the
 * picker or finishes the job. For boundary jobs, finishing first adds the job area to the field
 * and may copy it into the field label. Selected ids are mirrored into default SharedPreferences
 * and the instance-state bundle, so later pickers and restarts begin from the last choice.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welvavex.agmantra.boundary.BoundaryManager;
import com.welvavex.agmantra.boundary.PicklistListener;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.encode.thread.EncoderThread;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.recorder.JobRecorder;
import com.welvavex.mobile.android.location.AndroidLocationProvider;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.geo.GeodeticCoordinate;
import com.welvavex.mobile.position.PositionProvider;

import java.util.Date;

/*
 * Base Guide Activity for Boundary and Scout
 */
public abstract class JobBaseActivity extends ScoutBaseActivity implements PicklistListener {

    /**
     * Sentinel for an unset job or selection id. It is also the default that getStoredLong and
     * onRestoreInstanceState return when nothing was saved.
     */
    public static final int NO_ID = -1;
    // extra params for finish result
    public static final String JOB_TYPE_KEY = "jobtype";

    // Menu Handling Constants
    public static final int REQUEST_CODE_CFFE = 0x1f;
    /**
     * Request codes 0x25 to 0x27 are given to showAlertDialogRes by loadJob, and the dialog's
     * result code returns through onActivityResult.
     */
    public static final int REQUEST_CODE_CROP_SEASON = 0x25;
    public static final int REQUEST_CODE_SELECT_FIELD_CROP_SEASON = 0x26;
    public static final int REQUEST_CODE_SELECT_FIELD = 0x27;

    /**
     * Each key names both a default SharedPreferences entry written by saveStoredIds and the
     * matching bundle entry used in onSaveInstanceState.
     */
    public static final String STORED_FIELD_ID_KEY = "StoredFieldId";
    public static final String STORED_FARM_ID_KEY = "StoredFarmId";
    public static final String STORED_CLIENT_ID_KEY = "StoredClientId";
    public static final String STORED_CROP_SEASON_ID_KEY = "StoredCropSeasonId";
    public static final String TASK_NAME_KEY = "TaskName";
    /**
     * Thread and task names. Each background step is skipped when DateFormatter.isThreadRunning
     * reports one by its name.
     */
    public static final String SET_UP_JOB_THREAD = "SetUpJob";

    public static final String DETECT_FIELD_THREAD = "detect field thread";
    public static final String UPDATE_JOB_THREAD = "UpdateJob";
    private static final int REQUEST_CODE_41 = 0x29;

    private static final String FIELD_AREA_UPDATE_THREAD = "Field Area update thread";
    private static final String TILLABLE_AREA_UPDATE_THREAD = "Tillable Area update Thread";
    
    /**
     * Request code for the dialog that asks whether a non-zero field label may be overwritten with
     * the field area.
     */
    private static final int REQUEST_CODE_TILLABLE_WARNING = 42;

    private static final int REQUEST_CODE_DETECTED_FIELD = 0x28;
    
    /**
     * NO_ID until createJobIfNeeded stores a new record's id, and again after resetJob.
     */
    protected transient long jobId = NO_ID;
    /**
     * 1 marks a boundary job (isBoundaryJob), 2 is the value resetJob restores, and 4 makes
     * needsNewJob false.
     */
    public transient int jobType = 2;
    /**
     * saveJob pauses this recorder, closeJobSession clears its suspended flag, and resetJob drops
     * the reference.
     */
    protected JobRecorder jobSession = null;

    // for storing intermediate job state
    protected transient long fieldId = NO_ID;
    /**
     * Unlike jobId, these ids survive resetJob. Only clearStoredIds, the CFFE result,
     * onPicklistResult and onRestoreInstanceState change them.
     */
    protected transient long farmId = NO_ID;
    protected transient long clientId = NO_ID;
    protected transient long cropSeasonId = NO_ID;

    /**
     * Job title, either built by buildJobTitle or returned from CFFE. resetJob replaces it with a
     * fresh scouting title.
     */
    protected transient String taskName = null;

    /**
     * Reloads the current job.
     */
    public void reloadJob() {
        loadJob();
    }

    /**
     * Loads current AgJob from database and checks whether field and crop season are set before sending
     */

    public void loadJob() {
        showProgressDialogRes(R.string.Loading);

        // The job is read in a background task and the dialog choice is made on the UI thread,
        // where every branch first dismisses the progress dialog shown above.
        BackgroundTaskRunner.getInstance().runInBackground("Get AgJob",
            new BackgroundTaskRunner.TaskCallback() {

                // onExecute writes these flags and the UI runnable reads them. Both stay false if
                // the store has no job for jobId.
                boolean fieldSet = false;
                boolean cropSeasonSet = false;

                @Override
                public int onExecute() {

                    AgJob currentJob = orgStore.getAgJob(jobId);
                    if (currentJob != null) {

                        Long fieldId = currentJob.getFieldId();
                        // A null or NO_ID field id counts as unset.
                        if (fieldId != null && fieldId != NO_ID) {
                            fieldSet = true;
                        }

                        if ((currentJob).getCropSeasonId() != NO_ID) {
                            cropSeasonSet = true;
                        } else {

                            // Boundary jobs need no crop season, so they count as having one. For
                            // example, a boundary job with field 17 and crop season NO_ID goes
                            // straight to the field area update.
                            if (isBoundaryJob()) {
                                cropSeasonSet = true;
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            dismissProgressDialog();

                            // With a field but no crop season, the crop season dialog follows. Its
                            // REQUEST_CODE_CROP_SEASON answer works like this: result 2 opens CFFE
                            // in send mode, and any other result finishes the job without a crop
                            // season.
                            if (fieldSet) {
                                // Proceed to send job
                                if (cropSeasonSet) {
                                    // Proceed to send job
                                    boolean boundaryJob = isBoundaryJob();
                                    // Boundary jobs update the field area before finishing; scout
                                    // jobs finish at once.
                                    if (boundaryJob) {
                                        // update field area
                                        proceedToFieldAreaUpdate();
                                    } else {
                                        finishJob();
                                    }
                                } else {
                                    // Show crop season selection

                                    showAlertDialogRes(REQUEST_CODE_CROP_SEASON, R.string.warning,
                                        R.string.Select_Cropseason_Msg, R.string.Yes,
                                        R.string.No);

                                }
                            } else {

                                // field is not set

                                int requestCode = REQUEST_CODE_SELECT_FIELD;
                                int messageResId = R.string.Select_Field_On_Send_Msg;
                                int negativeBtnResId = R.string.saveforlate;

                                // Without a field, boundary jobs and jobs that already have a crop
                                // season only ask for a field, with a save-for-later button;
                                // result 3 then saves the job. Otherwise both values are asked for
                                // with a cancel button, and only result 2 leads anywhere.
                                if (isBoundaryJob() || cropSeasonSet) {
                                    requestCode = REQUEST_CODE_SELECT_FIELD;
                                    messageResId = R.string.Select_Field_On_Send_Msg;
                                    negativeBtnResId = R.string.saveforlate;
                                } else {
                                    // field and cropseason not set , select both
                                    requestCode = REQUEST_CODE_SELECT_FIELD_CROP_SEASON;
                                    messageResId = R.string.Select_Field_CropSeason_On_Send_Msg;
                                    negativeBtnResId = R.string.cancel;
                                }

                                showAlertDialogRes(requestCode, R.string.warning, messageResId,
                                    R.string.Continue, negativeBtnResId);

                            }
                        }

                    });

                    return 0;
                }

                @Override
                public void onPrepare() {
                }
            });

    }

    /**
     * Checks if the AgJob for this Activity is a boundary job
     * @return
     */
    protected final boolean isBoundaryJob() {
        return jobType == 1;
    }

    /**
     * Finalizes the job and resets it
     */
    public void finishJob() {
        showToast(getString(R.string.job_complete_msg));

        // The type is read before resetJob sets jobType back to 2, so the tracked event still
        // names boundary jobs.
        boolean boundaryJob = isBoundaryJob();
        resetJob();

        // The encoder is obtained with only the application context and is started after the local
        // job state has been reset.
        EncoderThread encoderThread = EncoderThread.getInstance(getApplicationContext());
        trackEventRes(R.string.ScoutCategory_Task, R.string.CommonAction_Send, boundaryJob ? R.string.Event_Task_Boundary : R.string.Event_Task_Scout);
        encoderThread.start();
    }

    /**
     * proceed to update field area
     */
    private void proceedToFieldAreaUpdate() {
        startFieldAreaUpdate();
    }

    /**
     * Stores the selected field's area as its label
     */
    private void applyTillableArea() {
        // Runs on the tillable-area thread and changes nothing when the store has no field for
        // fieldId. The label becomes the decimal text of getAreaHectares, so 12.5 hectares gives
        // "12.5".
        Field2 field = orgStore.getField(fieldId);
        if (null != field) {
            field.setLabel(String.valueOf(field.getAreaHectares()));
            orgStore.updateField(field);
        }
    }

    /**
     * Runs on a background thread to update the label of the selected field, then finishes the job
     */
    private void startTillableAreaUpdate() {
        // Runs only for boundary jobs and only when no thread of this name is running; in any
        // other case finishJob is not reached from here.
        if (jobType == 1 && !DateFormatter.isThreadRunning(TILLABLE_AREA_UPDATE_THREAD)) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    applyTillableArea();
                    // finishJob shows a toast and resets the job state, so it is posted back to
                    // the UI thread after the store write.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishJob();
                        }
                    });
                }
            };
            t.setName(TILLABLE_AREA_UPDATE_THREAD);
            t.start();
        }
    }
    
    /**
     * Returns true when the caller may finish now: a boundary job whose field label is null or
     * parses to zero gets the area written at once. A non-zero label opens
     * REQUEST_CODE_TILLABLE_WARNING and returns false, which leaves finishing to the dialog
     * answer. With a non-boundary job or no field it returns false, and nothing follows.
     */
    private boolean checkTillableArea() {
        boolean update = false;
        if(isBoundaryJob())
        {
            Field2 field = orgStore.getField(fieldId);
            if(null != field)
            {
                update = true;
                // For example, the label "0.0" counts as empty and is overwritten, while the label
                // "8.2" brings up the warning that names the field.
                if (field.getLabel() != null && Double.parseDouble(field.getLabel()) != 0){
                    String message = String.format(getString(R.string.msg_tillable_area_update_ios), field.getName());
                    showAlertDialog(REQUEST_CODE_TILLABLE_WARNING, R.string.warning, message, R.string.Yes, R.string.No);
                    update = false;
                }
                else
                {
                    // In this branch the store write runs on the UI thread, inside the runnable
                    // from startFieldAreaUpdate.
                    field.setLabel(String.valueOf(field.getAreaHectares()));
                    orgStore.updateField(field);
                }
            }
        }
        
        return update;
    }

    /**
     * Updates the field area with area of the job
     */
    private void startFieldAreaUpdate() {

        // Order: applyFieldArea in the background, then checkTillableArea on the UI thread, then
        // finishJob, but only if that check returned true.
        if (!DateFormatter.isThreadRunning(FIELD_AREA_UPDATE_THREAD)) {
            // Thread to find the area of the job
            Thread t = new Thread() {
                @Override
                public void run() {

                    applyFieldArea();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkTillableArea())// update of area if necessary
                                finishJob();
                        }
                    });

                }
            };
            t.setName(FIELD_AREA_UPDATE_THREAD);
            t.start();
        }
    }

    private void applyFieldArea() {
        // The job area is added to the field's existing area, not substituted: a 2.5 ha job on a
        // 10.0 ha field stores 12.5. A field whose area is null takes the job area alone.
        double jobArea = orgStore.getJobArea(jobId);
        Field2 field = orgStore.getField(fieldId);

        // Update the field area
        if (null != field) {
            if (field.getAreaHectares() != null) {
                jobArea += field.getAreaHectares();
            }
            field.setAreaHectares(jobArea);
            orgStore.updateField(field);
        }
    }

    public void resetJob() {
        // Clears only the job itself. Field, farm, client and crop season stay selected for the
        // next job.
        jobId = NO_ID;
        jobType = 2;
        jobSession = null;
        // The new title always uses R.string.Scouting and the current date, even after a boundary
        // job.
        taskName = buildJobTitle(this, getString(R.string.Scouting), new Date());

    }

    /**
     * Clears only the in-memory ids. The SharedPreferences copies remain, so startCffeActivity
     * falls back to them.
     */
    protected void clearStoredIds(){
        fieldId = NO_ID;
        farmId = NO_ID;
        clientId = NO_ID;
        cropSeasonId = NO_ID;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        switch (requestCode) {
        case REQUEST_CODE_CFFE:
            // user has selected field and cropseason from CFFE

            long prevFieldId = fieldId;
            // The previous ids are kept so that onJobResult can report whether the picker changed
            // the field or the crop season.
            long prevCropSeasonId = cropSeasonId;
            boolean taskFieldCreationFlow = false;
            boolean showDetectField = false;
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    boolean sendJob;
                    try {

                        Bundle extras = data.getExtras();
                        // Missing extras read as false or 0, not as NO_ID.
                        sendJob = extras.getBoolean("sendjob");// send job
                        fieldId = extras.getLong("fieldid");
                        cropSeasonId = extras.getLong("cropSeasonId"); // crop season id
                        farmId = extras.getLong("farmid");// farm id
                        clientId = extras.getLong("clientid");
                        // The ids are written to preferences before any job update, so the next
                        // picker opens with this choice.
                        saveStoredIds();
                        if (!sendJob) {//save job or just select
                            // Without a job record there is nothing to update, so only the
                            // selection is kept.
                            if (jobId != NO_ID) {
                                taskName = extras.getString("TaskName");
                                updateJob(extras.getBoolean("saveJob"));
                            }
                            taskFieldCreationFlow = extras.getBoolean("isTaskCreationFlow");

                        } else {
                            // In send mode the local job state is cleared here, and onJobResult is
                            // told there is no task flow and no detection.
                            resetJob();// reset the job id
                        }

                    } catch (Throwable e) {
                        // If reading the result throws (for example on null extras), subclasses
                        // are still notified before the error propagates.
                        onJobResult(prevFieldId != fieldId, prevCropSeasonId != cropSeasonId, false, false);
                        throw e;
                    }
                    if (sendJob) {
                        onJobResult(prevFieldId != fieldId, prevCropSeasonId != cropSeasonId, false, false);
                        break;
                    }
                }
                // Detection is offered only outside the task creation flow. RESULT_OK with null
                // data therefore gives showDetectField true, and a non-OK result gives false.
                showDetectField = !taskFieldCreationFlow;
            }

            onJobResult(prevFieldId != fieldId, prevCropSeasonId != cropSeasonId, taskFieldCreationFlow, showDetectField);
            break;
        case REQUEST_CODE_CROP_SEASON:

            if (resultCode == 2) {
                // user has clicked "YES"
                startCffeActivity(true, false, true);

            } else {
                finishJob();
            }
            break;
        case REQUEST_CODE_SELECT_FIELD_CROP_SEASON:

            if (resultCode == 2) {
                startCffeActivity(true, false, true);
            }

            break;

        case REQUEST_CODE_SELECT_FIELD:

            if (resultCode == 2) {
                // user has clicked "YES"
                startCffeActivity(true, false, true);

            } else if (resultCode == 3) {
                // user clicked "Cancel"
                saveJob();
            }

            break;
        // Answer to the auto-detect dialog from onPicklistResult: result 2 keeps the detected ids
        // and writes them to the job, and result 3 drops them and opens the picker.
        case REQUEST_CODE_DETECTED_FIELD:
            if (resultCode == 2) {
                persistAndUpdateJob();
            } else if (resultCode == 3) {
                clearStoredIds();
                startCffeActivity(false, false, true);
            }

            break;
        case REQUEST_CODE_TILLABLE_WARNING:
            // Result 2 overwrites the label in the background and then finishes. Any other answer
            // finishes and keeps the existing label.
            if (resultCode == 2) {
                startTillableAreaUpdate();
            } else {
                finishJob();
            }

            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Notification that a cffe intent returned
     */

    protected void onJobResult(boolean fieldChanged, boolean cropSeasonChanged, boolean taskCreationFlow, boolean showDetectField) {

    }

    /**
     * Saves the ids to preferences, then writes them to the job record without saving the job.
     */
    protected void persistAndUpdateJob() {
        saveStoredIds();
        updateJob(false);
    }

    /**
     * Each id sent to the picker is the in-memory one, or the last saved preference when that id
     * is NO_ID. For example, after clearStoredIds a stored field 17 is still sent. The answer
     * returns as REQUEST_CODE_CFFE.
     */
    public void startCffeActivity(boolean sendJob, boolean photoTask, boolean showDetectField) {
        Intent cffeIntent = new Intent(this,CFFEActivity.class);
               
        cffeIntent.putExtra(JOB_TYPE_KEY, jobType);
        
                        
        cffeIntent.putExtra("jobid", jobId);
        cffeIntent.putExtra(TASK_NAME_KEY, taskName);
        
        long farmIdToSend = farmId;
        long clientIdToSend = clientId;
        long fieldIdToSend = fieldId;
        long cropSeasonIdToSend = cropSeasonId;
        if(fieldIdToSend == NO_ID)
        {
            fieldIdToSend = getStoredLong(STORED_FIELD_ID_KEY, this);
        }
        if(farmIdToSend == NO_ID)
        {
            farmIdToSend = getStoredLong(STORED_FARM_ID_KEY, this);
        }
        if(clientIdToSend == NO_ID)
        {
            clientIdToSend = getStoredLong(STORED_CLIENT_ID_KEY, this);
        }
        if(cropSeasonIdToSend == NO_ID)
        {
          cropSeasonIdToSend =   getStoredLong(STORED_CROP_SEASON_ID_KEY, this);
        }

        cffeIntent.putExtra("fieldid", fieldIdToSend);
        cffeIntent.putExtra("farmid", farmIdToSend);
        cffeIntent.putExtra("clientid", clientIdToSend);
        cffeIntent.putExtra("cropSeasonId", cropSeasonIdToSend);// crop season id
        cffeIntent.putExtra("sendjob", sendJob);// send job when press send
        cffeIntent.putExtra("photoTask", photoTask);
        // The third parameter travels under the isTaskCreationFlow key, which the CFFE result
        // branch reads back.
        cffeIntent.putExtra("isTaskCreationFlow", showDetectField);// user is in task creation flow
        startActivityForResult(cffeIntent, REQUEST_CODE_CFFE);
    }

    public static long getStoredLong(String key, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns NO_ID when the key was never written.
        return pref.getLong(key, NO_ID);
    }

    public static void putStoredLong(long id, String key, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, id);
        // apply writes to disk asynchronously, while readers of the same preferences see the new
        // value at once.
        editor.apply();
    }

    /**
     * Joins the title and the date from DateFormatter.formatDate with a comma and a space, so
     * "Boundary" gives "Boundary, " followed by the formatted date.
     */
    public static String buildJobTitle(Context context, String taskTitle, Date startDate) {

        StringBuilder sb = new StringBuilder();

        String taskTitleSegment = taskTitle;
        String dateSegment = DateFormatter.formatDate(startDate,context);

        sb.append(taskTitleSegment);
        sb.append(", ");
        sb.append(dateSegment);

        return sb.toString();

    }

    /**
     * The recorder is paused before the reset drops its reference. This method does not delete the
     * job record.
     */
    public void saveJob() {

        flushJobSession();
        showToastRes(R.string.job_save_message);
        resetJob();
    }

    protected void flushJobSession(){
        if (jobSession != null) {
            jobSession.pause();
        }
    }

    /**
     * Acts only when there is both a job id and a recorder, and it clears the suspended flag
     * rather than pausing.
     */
    protected void closeJobSession(){

        if (jobId != NO_ID && jobSession != null) {
            jobSession.setSuspended(false);
        }

    }

    /**
     * Delete a cached currently in progress job mid session
     */
    public void deleteJob() {
        closeJobSession();
        showToastRes(R.string.job_delete_msg);

        // delete the flags directory
        DateFormatter.deleteFile(GeoImageUtils.getFlagsDirectoryForId(jobId, this));

        // The reset comes last because the flags directory is found from jobId, which the reset
        // sets to NO_ID.
        resetJob();
    }

    public void setUpJob(final boolean refresh) {

        // createJobIfNeeded runs in the background task, followed by refreshAfterSetUp, whose base
        // version only dismisses the progress dialog on the UI thread.
        if (!DateFormatter.isThreadRunning(SET_UP_JOB_THREAD)) {

            showProgressDialogRes(R.string.Loading);
            BackgroundTaskRunner.getInstance().runInBackground(SET_UP_JOB_THREAD, new BackgroundTaskRunner.TaskCallback() {

                @Override
                public int onExecute() {

                    createJobIfNeeded();
                    refreshAfterSetUp(refresh);

                    return 0;
                }

                @Override
                public void onPrepare() {

                }

            });

        }

    }

    /**
     * Origin value stored with each new job record; this method can be overridden.
     */
    public int getJobOrigin() {
        return 0;
    }

    private void createJobIfNeeded() {
        // make sure that a job record has been created for this activity and stored on the device
        // saves jobid for future requests

        if (needsNewJob()) {
            String replacementJobTitle = getString(R.string.Scouting);

            // Boundary jobs take R.string.boundary as their title and all other jobs take
            // R.string.Scouting, each followed by the date.
            taskName = buildJobTitle(JobBaseActivity.this, isBoundaryJob() ? getString(R.string.boundary) : replacementJobTitle, new Date());

            // The new record's id is kept in jobId, so later setUpJob calls create no further
            // record until resetJob.
            jobId = orgStore.createAgJob(jobType, orgId, taskName, getJobOrigin()).getId();
        }
    }

    private boolean needsNewJob() {
        // Type 4 never gets a job record here.
        return jobId == NO_ID && jobType != 4;
    }

    protected void refreshAfterSetUp(final boolean refresh) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dismissProgressDialog();

            }
        });

    }

    public abstract void refreshJobView();

    protected void detectFieldAtLocation() {
        GeodeticCoordinate userLocation = ((AndroidLocationProvider) PositionProvider.getCurrentProvider()).getUserLocation();
        if (userLocation == null) {
            // show message when user location is null
            showToastRes(R.string.No_User_Location);
        } else {
            if (!DateFormatter.isThreadRunning(DETECT_FIELD_THREAD)) {
                BoundaryManager manager = BoundaryManager.getInstance(getApplicationContext());
                // The listener is registered before the lookup starts, so the result reaches
                // onPicklistResult. If a lookup thread is already running, neither step happens.
                manager.registerPicklistListener(this);
                // Coordinates are passed as integer millionths of a degree, truncated, so
                // longitude 8.5417312 becomes 8541731.
                BoundaryManager.BoundaryLookupThread detextFieldThread = BoundaryManager.getInstance(getApplicationContext()).new BoundaryLookupThread(this,
                        (int) (userLocation.getLongitude() * 1000000), (int) (userLocation.getLatitude() * 1000000));
                detextFieldThread.setName(DETECT_FIELD_THREAD);
                detextFieldThread.start();
             }
        }
    }

    @Override
    public void onPicklistResult(final PicklistResult boundaryPicklistResult) {
        // Unregistering comes first, so this listener is removed whatever the result is.
        BoundaryManager.getInstance(getApplicationContext()).unregisterPicklistListener(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissProgressDialog();
                
                if (boundaryPicklistResult != null && boundaryPicklistResult.hasResults()) {

                    long[] ids = boundaryPicklistResult.getIds();
                    String[] names = boundaryPicklistResult.getNames();
                    

                    // overwrite older values
                    fieldId = ids[2];
                    // Index 0 is the client, 1 the farm and 2 the field, matching names[2] in the
                    // message. The crop season id is left unchanged.
                    farmId = ids[1];
                    clientId = ids[0];

                    String msg = String.format(getString(R.string.Auto_Detect_Msg), names[2]);
                    // The detected ids stay in memory only, until result 2 of
                    // REQUEST_CODE_DETECTED_FIELD saves them.
                    showAlertDialog(REQUEST_CODE_DETECTED_FIELD, R.string.warning, msg, R.string.Yes, R.string.No);

                } else {

                    // no results. Start CFFE Activity
                    startCffeActivity(false, false, true);

                }
            }
        });

    }

    /**
     * NO_ID values are written too, so unset ids overwrite earlier stored choices.
     */
    protected void saveStoredIds() {
        putStoredLong(fieldId, STORED_FIELD_ID_KEY, this);
        putStoredLong(farmId, STORED_FARM_ID_KEY, this);
        putStoredLong(clientId, STORED_CLIENT_ID_KEY, this);
        putStoredLong(cropSeasonId, STORED_CROP_SEASON_ID_KEY, this);

    }

    /*
     * Persists the job's field, crop season and task name in the background and saves the job afterwards if requested.
     */

    protected void updateJob(final boolean save) {

        // If an update thread is already running, the whole call is skipped, including the save.
        if (!DateFormatter.isThreadRunning(UPDATE_JOB_THREAD)) {

            BackgroundTaskRunner.getInstance().runInBackground(UPDATE_JOB_THREAD, new BackgroundTaskRunner.TaskCallback() {

                @Override
                public int onExecute() {

                    persistJobFields();

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // saveJob runs after the store write, and on the UI thread because it
                            // shows a toast.
                            if (save)
                                saveJob();
                        }

                    });

                    return 0;
                }

                @Override
                public void onPrepare() {

                }

            });

        }

    }



    /**
     * Writes the in-memory field, crop season and task name onto the stored job; farm and client
     * ids are not written to it.
     */
    protected void persistJobFields() {
        AgJob job = orgStore.getAgJob(jobId);
        job.setFieldId(fieldId);
        job.setCropSeasonId(cropSeasonId);
        job.setName(taskName);
        orgStore.updateAgJob(job);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only the selection and the title are written to the bundle; jobId and jobType are not.
        outState.putLong(STORED_FIELD_ID_KEY, fieldId);
        outState.putLong(STORED_FARM_ID_KEY, farmId);
        outState.putLong(STORED_CLIENT_ID_KEY, clientId);
        outState.putLong(STORED_CROP_SEASON_ID_KEY, cropSeasonId);
        outState.putString(TASK_NAME_KEY, taskName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Absent keys fall back to NO_ID and to a null task name.
        fieldId = savedInstanceState.getLong(STORED_FIELD_ID_KEY, NO_ID);
        farmId = savedInstanceState.getLong(STORED_FARM_ID_KEY, NO_ID);
        clientId = savedInstanceState.getLong(STORED_CLIENT_ID_KEY, NO_ID);
        cropSeasonId = savedInstanceState.getLong(STORED_CROP_SEASON_ID_KEY, NO_ID);
        taskName = savedInstanceState.getString(TASK_NAME_KEY);
        onSelectionRestored();
    }

    /**
     * Notification that the field, farm, client and crop season ids were restored.
     */
    protected void onSelectionRestored() {
    }

    /**
     * Deletes the job's rows: its features and their attribute values, its job and task records.
     */
    protected void deleteJobData() {
        // Both store deletions use jobId, and jobId is not reset here.
        closeJobSession();
        orgStore.deleteJob(jobId);
        orgStore.deleteAgJob(jobId);
    }

    /**
     * A new job takes the selected field; without one, the field is detected at the GPS position
     * when field recognition is on, else picked.
     */
    protected void onNewJobReady() {
        dismissProgressDialog();
        // A known field is written to the job at once, without saving it.
        if (fieldId != NO_ID) {
            updateJob(false);
        } else if (ScoutSettingsActivity.isFieldRecognitionEnabled(this)) {
            detectFieldAtLocation();
        } else {
            startCffeActivity(false, false, true);
        }
    }

}
