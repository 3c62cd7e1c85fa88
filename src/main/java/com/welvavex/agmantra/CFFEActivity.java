/*
 * Screen for choosing or creating the client, farm, field and crop season for a task, showing the
 * field's tillable and calculated area, and then handing the choice back or ending and sending the
 * job. Each resume asks dataStore for picklist data; the answer comes back through
 * onPicklistResult into applyPicklistResult, which sets the ids, labels, area values and create
 * rows. Label taps open picklist screens whose answers arrive in onActivityResult, while create
 * toggles turn a row into an edit box whose text is sent through a SyncTask and returned via
 * onResult. The ids (-1 meaning none), currentEntryMode and pendingAction are shared by all these
 * paths. Done and Discard end either in openFarmMap, which returns the selection as the result, or
 * in sendJobAsync, which finishes the job in the background.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.encode.thread.EncoderThread;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.picklist.PicklistItem;
import com.welvavex.agmantra.picklist.PicklistItemListener;
import com.welvavex.agmantra.sync.SyncListener;
import com.welvavex.agmantra.sync.SyncTask;
import com.welvavex.agmantra.view.KeyboardDetectorEditText;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.templates.TemplatingListActivity;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click, picklist and sync listener, so dataStore callbacks (registered in
 * loadFieldData) and syncManager callbacks (registered in submitNewEntry) arrive directly in this
 * activity.
 */
public class CFFEActivity extends ScoutBaseActivity implements View.OnClickListener, PicklistItemListener, SyncListener
{
    // intent and preference keys
    public static final String EXTRA_ENTRY_MODE = "entry_mode";
    public static final String EXTRA_CROP_SEASON_ID = "cropSeasonId";
    /**
     * Also the key in the default shared preferences that stores whether the client and farm rows
     * are shown, so renaming it would stop stored choices from being read.
     */
    public static final String EXTRA_CLIENT_FARM_VISIBLE = "clientfarmvisiable";
    public static final String EXTRA_FIELD_ID = "fieldid";
    public static final String EXTRA_FARM_ID = "farmid";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_SEND_JOB = "sendjob";
    public static final String EXTRA_TASK_CREATION_FLOW = "isTaskCreationFlow";
    public static final String EXTRA_TASK_NAME = "TaskName";
    public static final String EXTRA_PHOTO_TASK = "photoTask";
    public static final String EXTRA_FIELD_NAME = "fieldname";
    public static final String VALUE_FALSE = "false";
    public static final String EXTRA_CF_ON_OFF = "cf_on_off";
    public static final String EXTRA_SAVE_JOB = "saveJob";

    private static final String FIELD_AREA_THREAD_NAME = "FIELD AREA SET THREAD";
    private static final String AREA_UPDATE_THREAD_NAME = "Area Update Thread";
    private static final String LOG_TAG = CFFEActivity.class.getSimpleName();
    /**
     * The field, client and farm picklists all use this one request code, and the cffemode extra
     * tells the lists apart. The values 2, 5 and 6 are the same numbers passed as request codes to
     * the warning dialogs below.
     */
    private static final int REQUEST_PICK_FIELD = 0;
    private static final int REQUEST_PICK_FARM = 2;
    private static final int REQUEST_AREA_UPDATE = 6;
    private static final int REQUEST_SAVE_JOB = 5;
    private static final int REQUEST_UNUSED = 43;

    /**
     * CROP_SEASON_REQUEST serves as a request code, a pendingAction value and a currentEntryMode
     * value. DONE_REQUEST and DISCARD_REQUEST are only stored in pendingAction. All three lie
     * outside 0..2, so they cannot be mistaken for the TYPE_ constants.
     */
    public static final int CROP_SEASON_REQUEST = 1114;
    public static final int DONE_REQUEST = 1115;
    public static final int DISCARD_REQUEST = 1116;

    public static final int MAX_TEXT_LENGTH = 25;

    public static final int TYPE_FIELD = 0;
    public static final int TYPE_CLIENT = 1;
    public static final int TYPE_FARM = 2;
    /**
     * RESULT_SAVED is a result code, not an entry mode. It is checked for the answers to request
     * codes 2 and 5 in onActivityResult.
     */
    public static final int RESULT_SAVED = 3;

    public static final boolean ENABLE_FLAG = true;

    // UI components
    private TextView fieldText = null;
    private TextView clientText = null;
    private TextView farmText = null;
    private TextView cropSeasonText = null;

    private ToggleButton clientFarmToggle = null;
    private TextView areaValueText = null;
    private TextView calculatedAreaValueText = null;
    /**
     * Selected ids, where -1 means nothing is chosen at that level. Every display, picker and send
     * check compares against -1.
     */
    private long fieldId = -1;
    private long farmId = -1;
    private long clientId = -1;
    private long cropSeasonId = -1;
    private LinearLayout clientRow = null;
    private LinearLayout farmRow = null;
    private View divider1 = null;
    private View divider2 = null;
    private boolean sendJob = false;
    /**
     * jobType 1 marks a boundary job, as tested by isBoundaryJob. jobId -1 means no task is
     * attached, which changes the title, locks the task name and sends Done straight to
     * openFarmMap.
     */
    private transient int jobType = -1;
    private transient long jobId = -1;
    private transient String taskName = null;

    private transient ToggleButton createClientToggle = null;
    private transient ToggleButton createFarmToggle = null;
    private transient ToggleButton createFieldToggle = null;
    private transient ToggleButton createCropSeasonToggle = null;

    /**
     * Which create row is active. It decides what createEntity builds, which id applyLoadedEntity
     * fills in and which label the result toasts use.
     */
    private int currentEntryMode = TYPE_FIELD;
    private transient EditText clientEditText = null;
    private transient EditText farmEditText = null;
    private transient EditText fieldEditText = null;
    private boolean photoTask = false;
    /**
     * The last create toggle, Done or Discard tap, or -1 when there is none. applyPicklistResult
     * reads it to reopen a create row, CreateFocusListener reads it to skip auto-submit during
     * Done or Discard, and applyLoadedEntity reads it to continue the Done flow.
     */
    private transient int pendingAction = -1;
    private transient boolean taskCreationFlow = false;
    /**
     * Set when a create toggle for client, farm or field is tapped. If a row closes while it is
     * set, toggleCreateMode clears that level's id and the ids below it, then resets the flag.
     */
    private transient boolean creatingNewEntity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cffe_screen);
        
        findViewById(R.id.title_bar).setPadding(0, getResources().getDimensionPixelSize(R.dimen.app_bar_top_padding), 0, 0);

        // orgId comes from the base class. When it is null it is filled from the session, because
        // loadFieldData and every SyncTask need it.
        if (orgId == null)
        {
            orgId = Session.getInstance(getApplicationContext()).getOrgId();
        }
        final Intent startIntent = getIntent();
        final Bundle extras = startIntent.getExtras();
        // Arguments are read before the views are bound, because initTaskName and setTitleText
        // depend on jobId and jobType.
        readArguments(extras);
        bindViews();

        setAreaLabel(R.id.tv_area, R.string.tillable_area);
        setAreaLabel(R.id.tv_calculated_area, R.string.calculated_area);

        initTaskName();
        setTitleText();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The screen reloads on every resume, so the labels reflect picks returned from child
        // screens and entities created in the meantime. The data arrives later through
        // onPicklistResult, and a progress dialog covers the wait.
        loadFieldData();
    }

    private void readArguments(Bundle extras)
    {
        if (extras != null)
        {

            // A missing key reads as 0, false or null rather than -1, so callers must pass -1
            // explicitly for an id that is not set.
            fieldId = extras.getLong(EXTRA_FIELD_ID);
            farmId = extras.getLong(EXTRA_FARM_ID);
            clientId = extras.getLong(EXTRA_CLIENT_ID);
            cropSeasonId = extras.getLong(EXTRA_CROP_SEASON_ID);
            jobType = extras.getInt("jobtype");
            sendJob = extras.getBoolean(EXTRA_SEND_JOB);
            jobId = extras.getLong("jobid");
            taskName = extras.getString(EXTRA_TASK_NAME);
            photoTask = extras.getBoolean(EXTRA_PHOTO_TASK);
            taskCreationFlow = extras.getBoolean(EXTRA_TASK_CREATION_FLOW);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // onSaveInstanceState writes the same keys, so the intent parser is reused here. It runs
        // after onCreate and replaces the values read from the intent.
        readArguments(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match readArguments exactly, including the literal "jobid" and "jobtype"
        // keys.
        outState.putLong(CFFEActivity.EXTRA_FIELD_ID, fieldId);
        outState.putLong(CFFEActivity.EXTRA_FARM_ID, farmId);
        outState.putLong(CFFEActivity.EXTRA_CLIENT_ID, clientId);
        outState.putLong(CFFEActivity.EXTRA_CROP_SEASON_ID, cropSeasonId);
        outState.putLong("jobid", jobId);
        outState.putBoolean(CFFEActivity.EXTRA_SEND_JOB, sendJob);
        outState.putInt("jobtype", jobType);
        outState.putString(CFFEActivity.EXTRA_TASK_NAME, taskName);
        outState.putBoolean(EXTRA_PHOTO_TASK, photoTask);
        outState.putBoolean(EXTRA_TASK_CREATION_FLOW, taskCreationFlow);
    }

    @Override
    public String getScreenName()
    {
        return getString(R.string.ScoutScreen_SelectField);
    }

    /**
     * Set title text to 'Select' (Field / Client / Farm) or 'Scout Task' or
     * 'Boundary Task' based on field selection state and jobType.
     */
    private void setTitleText()
    {
        TextView titleTextView = (TextView) findViewById(R.id.titletext);

        String titleText = getString(R.string.cffe_field_Select);
        // With no job the title asks for a selection. A job shows the scout title, or the boundary
        // title when jobType is 1.
        if (jobId != -1)
        {
            titleText = getString(R.string.scout_task);

            if (jobType == 1)
            {
                titleText = getString(R.string.boundary_task);
            }
        }

        titleTextView.setText(titleText);
    }

    private void lockTaskName(String taskName)
    {
        EditText taskNameEditText = ((EditText) findViewById(R.id.et_task_name));
        taskNameEditText.setText(taskName);
        taskNameEditText.setTextColor(getResources().getColor(R.color.grey_thick));
        taskNameEditText.setEnabled(false);

        // setBackground only exists from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < 16)
        {
            taskNameEditText.setBackgroundDrawable(null);
        } else
        {
            taskNameEditText.setBackground(null);
        }

        ((TextView) findViewById(R.id.tv_taskname)).setTextColor(getResources().getColor(R.color.grey_thick));
        ((LinearLayout) findViewById(R.id.ll_taskname)).setEnabled(false);
        // The background is replaced with the sharp-edged white drawable, so the locked box keeps
        // a visible frame after the earlier reset.
        taskNameEditText.setBackgroundResource(R.drawable.button_white_sharpedge);
    }

    /**
     * The user provided task name if available. If not, a new task name
     * generated
     */
    private void initTaskName()
    {
        EditText taskNameEditText = (EditText) findViewById(R.id.et_task_name);
        if (jobId == -1)
        {
            // With no job there is no task name, so the box is locked and left empty.
            lockTaskName(null);
        } else
        {
            if (taskName == null)
            {
                // When the caller gave no name, a default title is built from a type label and the
                // current date. Boundary jobs use the boundary label instead.
                taskName = JobBaseActivity.buildJobTitle(this, getString(R.string.Scouting), new Date());

                if (jobType == 1)
                {
                    taskName = JobBaseActivity.buildJobTitle(this, getString(R.string.boundary), new Date());
                }
            }

            // Boundary task names are locked. Scout names stay editable, and sendJobAsync and
            // openFarmMap read the box back.
            if (jobType == 1)
            {
                lockTaskName(taskName);
            } else
            {
                taskNameEditText.setText(taskName);
            }
        }
    }

    private void setAreaLabel(int viewId, int labelResId)
    {
        TextView areaLabel = (TextView) findViewById(viewId);
        String areaUnit = ScoutSettingsActivity.getAreaUnit(getApplicationContext());
        // The label text is followed by the user's chosen area unit in parentheses.
        areaLabel.setText(getString(labelResId) + " (" + areaUnit + ")");
    }

    private void bindViews()
    {
        // instantiation
        fieldText = (TextView) findViewById(R.id.tv_field);
        clientText = (TextView) findViewById(R.id.tv_client);
        farmText = (TextView) findViewById(R.id.tv_farm);
        cropSeasonText = (TextView) findViewById(R.id.tv_crop_season);

        clientFarmToggle = (ToggleButton) findViewById(R.id.toggle_clientfram);
        clientRow = (LinearLayout) findViewById(R.id.tr_client);
        farmRow = (LinearLayout) findViewById(R.id.tr_farm);
        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);

        areaValueText = (TextView) findViewById(R.id.tv_area_value);
        calculatedAreaValueText = (TextView) findViewById(R.id.tv_calculated_area_value);

        View doneBtn = findViewById(R.id.done_btn);
        View discardBtn = findViewById(R.id.discard_btn);
        // event listeners

        doneBtn.setOnClickListener(this);
        discardBtn.setOnClickListener(this);

        // One editor listener and one focus listener are shared by all three create boxes. They
        // tell the boxes apart by view id and currentEntryMode.
        CreateEditorListener listener = new CreateEditorListener();

        CreateFocusListener focusListener = new CreateFocusListener();

        clientEditText = (EditText) findViewById(R.id.ed_create_client);
        clientEditText.setOnEditorActionListener(listener);
        clientEditText.setOnFocusChangeListener(focusListener);

        farmEditText = (EditText) findViewById(R.id.ed_create_farm);
        farmEditText.setOnEditorActionListener(listener);
        farmEditText.setOnFocusChangeListener(focusListener);

        fieldEditText = (EditText) findViewById(R.id.ed_create_field);
        fieldEditText.setOnEditorActionListener(listener);
        fieldEditText.setOnFocusChangeListener(focusListener);

        Typeface typeface = getAppTypeface();
        createCropSeasonToggle = (ToggleButton) findViewById(R.id.btn_create_cropseason);
        createCropSeasonToggle.setTypeface(typeface);

        createClientToggle = (ToggleButton) findViewById(R.id.btn_create_client);
        createClientToggle.setTypeface(typeface);

        createFarmToggle = (ToggleButton) findViewById(R.id.btn_create_farm);
        createFarmToggle.setTypeface(typeface);

        createFieldToggle = (ToggleButton) findViewById(R.id.btn_create_field);
        createFieldToggle.setTypeface(typeface);

        // This must run after the rows and dividers are bound, because setClientFarmVisible
        // changes their visibility.
        restoreClientFarmToggle();
    }

    private void restoreClientFarmToggle()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When no preference is stored, the default of true shows the client and farm rows.
        boolean show = prefs.getBoolean(EXTRA_CLIENT_FARM_VISIBLE, true);
        clientFarmToggle.setChecked(show);
        setClientFarmVisible(show);
    }

    private void saveClientFarmToggle()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(EXTRA_CLIENT_FARM_VISIBLE, clientFarmToggle.isChecked());
        // apply writes in the background. resetClientFarmVisibility uses commit instead, which
        // blocks until the value is stored.
        editor.apply();
    }

    /**
     * Clear client and farm visibility preferences: Use of client name and farm
     * name to be default selection.
     */
    public static void resetClientFarmVisibility(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(EXTRA_CLIENT_FARM_VISIBLE, true);
        editor.commit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The client/farm toggle is saved each time the screen leaves the foreground, so the next
        // visit restores it.
        saveClientFarmToggle();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press is handled; key repeats are ignored. Back follows the same
        // path as the Discard button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackOrDiscard();
            return true;
        }

        return false;
    }

    private void sendJobAsync(final boolean saveFirst)
    {
        EditText taskNameEditText = (EditText) findViewById(R.id.et_task_name);
        // The task name is read on the UI thread before the worker starts, because views must not
        // be touched from the worker.
        taskName = taskNameEditText.getText().toString();
        Thread syncThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // saveFirst is true only when the area dialog answered with result 2. The field's
                // label is then replaced by its current hectares before the job is stored.
                if (isBoundaryJob() && saveFirst)
                {
                    // override field area with tiller measured field area
                    syncFieldArea();
                }

                String jobName = taskName;
                long tempFieldId = fieldId;
                long tempJobId = jobId;
                int tempJobType = jobType;
                long tempCropSeasonId = cropSeasonId;

                // Every feature recorded in the job's transactions is moved to the chosen field
                // before the job itself is updated.
                List<JobTransaction> jobTransactions = orgStore.getJobTransactions(tempJobId);
                if (jobTransactions != null && jobTransactions.size() > 0)
                {
                    for (JobTransaction jobTransaction : jobTransactions)
                    {
                        Feature tempFeature = orgStore.getFeature(jobTransaction.getFeatureId());
                        tempFeature.setFieldId(tempFieldId);
                        orgStore.updateFeature(tempFeature);
                    }
                }
                saveJobToField(jobName, tempJobId, tempFieldId, tempCropSeasonId);
                trackEventRes(R.string.ScoutCategory_Task, R.string.CommonAction_Send, tempJobType == 1 ? R.string.Event_Task_Boundary
                        : R.string.Event_Task_Scout);
                // The encoder is started only after the job and its features are written, so it
                // sees the finished job.
                EncoderThread.getInstance(getApplicationContext()).start();
            }
        });
        // The activity does not wait for the worker. The toast, the result and finish happen at
        // once while the worker may still be writing.
        syncThread.start();

        Toast.makeText(this, getString(R.string.job_complete_msg), Toast.LENGTH_LONG).show();

        Intent newIntent = new Intent();
        // The caller gets the send flag and the chosen field and crop season ids with RESULT_OK.
        newIntent.putExtra(EXTRA_SEND_JOB, sendJob);
        newIntent.putExtra(EXTRA_FIELD_ID, fieldId);
        newIntent.putExtra(EXTRA_CROP_SEASON_ID, cropSeasonId);
        setResult(RESULT_OK, newIntent);
        finish();
    }

    /**
     * Switches a row between its label and its create field and sets the
     * create toggle.
     */
    private void updateCreateRow(ToggleButton createToggle, boolean toggleChecked, EditText createViewValue, TextView labelView, boolean newCreationRequested)
    {
        // When a new entity was requested, the toggle is forced on and the label hidden, whatever
        // the selection state says.
        boolean checked = toggleChecked;

        if (newCreationRequested)
        {
            checked = true;
        }

        int labelVisibility = newCreationRequested ? View.GONE : View.VISIBLE;

        if (labelView != null)
        {
            labelView.setVisibility(labelVisibility);
        }

        if (createToggle != null)
        {
            createToggle.setChecked(checked);
        }

        int createViewName = View.GONE;
        if (newCreationRequested)
        {
            createViewName = View.VISIBLE;

            // A requested row reopens its create flow: crop season launches the addition screen,
            // and the other modes show the edit box through toggleCreateMode.
            if (currentEntryMode == CROP_SEASON_REQUEST)
            {
                handleCropSeasonToggle(createToggle);
            } else
            {
                toggleCreateMode(currentEntryMode, createToggle, labelView, createViewValue);
            }
        }
        // The create box stays hidden unless creation was requested. The crop season row passes
        // null because it has no box.
        if (createViewValue != null)
        {
            createViewValue.setVisibility(createViewName);

        }
    }

    private void applyPicklistResult(PicklistResult result, boolean isCropSeasonreq)
    {
        // The load callback can arrive after finish() was called. Updating views then would be
        // pointless.
        if (this.isFinishing())
        {
            return;
        }
        if (result == null)
        {
            Log.i(LOG_TAG, "picklist result null");
            return;
        }

        // Both arrays are indexed 0 client, 1 farm, 2 field and 3 crop season. Index 3 is read
        // only when isCropSeasonreq is true.
        long[] ids = result.getIds();
        String[] names = result.getNames();
        double area = result.getArea();
        double calculatedArea = result.getCalculatedArea();
        this.fieldId = ids[2];
        this.farmId = ids[1];
        this.clientId = ids[0];

        // Showing the read-only area values and hiding the area input closes any open field-area
        // entry.
        areaValueText.setVisibility(View.VISIBLE);
        calculatedAreaValueText.setVisibility(View.VISIBLE);
        EditText areaValue = (EditText) findViewById(R.id.ed_field_area);
        if (areaValue != null)
        {
            areaValue.setVisibility(View.GONE);
        }

        boolean fieldToggle = false;
        if (-1 != fieldId)
        {
            fieldToggle = true;
            fieldText.setTextColor(getResources().getColor(R.color.welvavex_blue));
            areaValueText.setTextColor(getResources().getColor(R.color.welvavex_blue));
            calculatedAreaValueText.setTextColor(getResources().getColor(R.color.welvavex_blue));
            fieldText.setText(displayName(names[2]));
        } else
        {
            fieldText.setTextColor(getResources().getColor(R.color.grey_thick));
            areaValueText.setTextColor(getResources().getColor(R.color.grey_thick));
            calculatedAreaValueText.setTextColor(getResources().getColor(R.color.grey_thick));
            fieldText.setText(getString(R.string.select));
        }
        // The area is refreshed even when no field is set, so it shows the values this result
        // carries.
        updateAreaDisplay(area, calculatedArea);

        boolean farmToggle = false;
        if (-1 != farmId)
        {
            farmToggle = true;
            farmText.setTextColor(getResources().getColor(R.color.welvavex_blue));
            farmText.setText(displayName(names[1]));
        } else
        {
            farmText.setTextColor(getResources().getColor(R.color.grey_thick));
            farmText.setText(getString(R.string.select));
        }

        boolean clientToggle = false;
        if (-1 != clientId)
        {
            clientToggle = true;
            clientText.setTextColor(getResources().getColor(R.color.welvavex_blue));
            clientText.setText(displayName(names[0]));
        } else
        {
            clientText.setTextColor(getResources().getColor(R.color.grey_thick));
            clientText.setText(getString(R.string.select));
        }

        // currentEntryMode takes pendingAction so the row the user had open before the reload
        // comes back open. For example, with pendingAction TYPE_FARM the farm row shows its box
        // with the toggle on. The client and field rows show labels, with toggles on only where an
        // id is set.
        currentEntryMode = pendingAction;
        updateCreateRow(createClientToggle, clientToggle, clientEditText, clientText, pendingAction == TYPE_CLIENT);
        updateCreateRow(createFarmToggle, farmToggle, farmEditText, farmText, pendingAction == TYPE_FARM);
        updateCreateRow(createFieldToggle, fieldToggle, fieldEditText, fieldText, pendingAction == TYPE_FIELD);

        // onPicklistResult passes its singleFieldMode flag here, so crop season data is applied
        // only for those loads.
        if (isCropSeasonreq)
        {
            cropSeasonId = ids[3];
            boolean cropSeasonToggle = false;
            if (-1 != cropSeasonId)
            {
                cropSeasonToggle = true;
                cropSeasonText.setTextColor(getResources().getColor(R.color.welvavex_blue));
                cropSeasonText.setText(names[3]);
            } else
            {
                cropSeasonText.setTextColor(getResources().getColor(R.color.grey_thick));
                cropSeasonText.setText(getString(R.string.select));
            }
            updateCreateRow(createCropSeasonToggle, cropSeasonToggle, null, cropSeasonText, pendingAction == CROP_SEASON_REQUEST);
        }
    }

    private void setClientFarmVisible(boolean enableFlag)
    {
        if (enableFlag)
        {
            // Only visibility changes here and the ids are kept. createEntity sends -1 for the
            // farm and client of a new field while the toggle is off.
            clientRow.setVisibility(View.VISIBLE);
            farmRow.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
        } else
        {
            clientRow.setVisibility(View.GONE);
            farmRow.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }
    }

    private String displayName(String name)
    {
        // Only the literal "Unknown" is replaced by the localized word. Any other name, including
        // null, is shown as given.
        if (name != null && name.equals("Unknown"))
        {
            return getString(R.string.unknown);
        } else
        {
            return name;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_PICK_FIELD:
                if (resultCode == RESULT_OK && data != null)
                {
                    // The picklist screen returns a PicklistResult under "cff_picklist". It is
                    // applied like a reload but without crop season data.
                    applyPicklistResult((PicklistResult) data.getExtras().getParcelable("cff_picklist"), false);
                }
                break;

            case CROP_SEASON_REQUEST:
                // On RESULT_OK the chosen name and id arrive as extras, and the toggle shows
                // whether an id is now set.
                if (resultCode == RESULT_OK)
                {
                    Bundle extras = data.getExtras();
                    if (extras != null)
                    {
                        String cropSeason = extras.getString("picklist_item");
                        cropSeasonText.setTextColor(getResources().getColor(R.color.welvavex_blue));
                        cropSeasonId = extras.getLong("picklist_item_id");
                        createCropSeasonToggle.setChecked(cropSeasonId != -1);
                        cropSeasonText.setText(cropSeason);
                    }
                } else
                {
                    // A cancel unchecks the toggle so it does not stay on with nothing chosen.
                    createCropSeasonToggle.setChecked(false);
                }
                // Clearing pendingAction on either outcome stops a later reload from reopening
                // crop season creation.
                pendingAction = -1;
                break;

            case REQUEST_PICK_FARM:
                // Request code 2 is the one passed to the "select field" warning in
                // continueAfterDone. A RESULT_SAVED answer continues to the farm map without a
                // field.
                if (resultCode == RESULT_SAVED)
                {
                    openFarmMap(false);
                }

                break;
            case REQUEST_SAVE_JOB:
                // Request code 5 is the one passed to the warning in validateAndSend. RESULT_SAVED
                // returns to the farm map in save mode.
                if (resultCode == RESULT_SAVED)
                {
                    openFarmMap(true);
                }
                break;
            // Request code 6 is the one passed to the tillable-area dialog. Any answer sends the
            // job, and only result 2 also overwrites the label with the area.
            case REQUEST_AREA_UPDATE:
                // user has shown his intention to save the field area
                boolean saveFirst = resultCode == 2;
                // Send now in background thread.
                sendJobAsync(saveFirst);
                break;
            default:
                break;
        }
    }

    private void syncFieldArea()
    {
        Field2 tempField = orgStore.getField(fieldId);

        if (tempField != null)
        {
            // The field's current hectares are stored as text in its label; for example, 12.5
            // becomes "12.5". checkTillableAreaUpdate parses that label back as a number.
            tempField.setLabel(String.valueOf(tempField.getAreaHectares()));
            orgStore.updateField(tempField);
        }
    }

    private void validateAndSend()
    {
        if (-1 == fieldId)
        {
            // Photo tasks get only a Continue choice. Other tasks are also offered saving for
            // later.
            if (photoTask)
            {
                showAlertDialogRes(5, R.string.warning, R.string.Select_Field_On_Send_Msg, R.string.Continue);
            } else
            {
                showAlertDialogRes(5, R.string.warning, R.string.Select_Field_On_Send_Msg, R.string.Continue, R.string.saveforlate);
            }
        } else
        {
            // Non-boundary jobs are sent at once. A boundary job is sent here only when
            // checkTillableAreaUpdate allows it; otherwise the dialog answer sends it through
            // REQUEST_AREA_UPDATE.
            if (!isBoundaryJob() || checkTillableAreaUpdate())
            {
                sendJobAsync(false);
            }
        }
    }

    protected final boolean isBoundaryJob()
    {
        return jobType == 1;
    }

    private boolean checkTillableAreaUpdate()
    {
        boolean sendNow = true;
        boolean result = false;
        if (isBoundaryJob())
        {
            // show the confirmation message that the area will be updated with
            // tiller
            // measured area.
            addPendingAreaToField();

            Field2 tempField = orgStore.getField(fieldId);
            if (tempField != null)
            {
                // A null or zero label counts as never set: it is overwritten with the area and
                // sending goes ahead. A label that is not a number makes parseDouble throw.
                if (tempField.getLabel() == null || Double.parseDouble(tempField.getLabel()) == 0)
                {
                    tempField.setLabel(String.valueOf(tempField.getAreaHectares()));
                    orgStore.updateField(tempField);
                } else
                {
                    String message = String.format(getString(R.string.msg_tillable_area_update_ios), tempField.getName());
                    showAlertDialog(REQUEST_AREA_UPDATE, R.string.warning, message, R.string.Yes, R.string.No);
                    // A label that is already set needs confirmation first, so this returns false
                    // and the dialog answer decides what happens next.
                    sendNow = false;
                }
                result = sendNow;
            }
        }

        // It also returns false when the job is not a boundary job or the field is not found, and
        // then nothing is sent from validateAndSend.
        return result;
    }

    private void addPendingAreaToField()
    {
        // The job's area is added to the field's hectares, with a null area counted as 0. For
        // example, a 10.0 ha field and a 2.5 ha job give 12.5, which is saved.
        double sum = orgStore.getJobArea(jobId);

        Field2 tempField = orgStore.getField(fieldId);
        if (tempField != null)
        {
            double fieldArea = tempField.getAreaHectares() != null ? tempField.getAreaHectares() : 0;
            fieldArea += sum;
            tempField.setAreaHectares(fieldArea);

            // Save field with combined area.
            orgStore.updateField(tempField);
        }
    }

    /**
     * Discard (or Back) Button tapped
     */
    private void onBackOrDiscard()
    {
        // Back and Discard send only a job that is marked for sending. Otherwise the screen closes
        // without setting a result, so the caller sees a cancel.
        if (jobId != -1 && sendJob)
        {
            // send the job or exit as per the user's choice
            validateAndSend();
        } else
        {
            finish();
        }

    }

    /**
     * Done Button tapped
     */
    private void continueAfterDone()
    {
        // Without a job, Done always returns the selection. With a job, it either sends or saves
        // depending on sendJob.
        if (jobId != -1)
        {
            if (sendJob)
            {
                // send the job
                validateAndSend();
            } else
            {
                // save the job
                // if field is null then show the warning
                if (fieldId == -1)
                {
                    // Saving without a field asks first. The dialog's request code 2 brings the
                    // answer back to the REQUEST_PICK_FARM case.
                    showAlertDialogRes(2, R.string.warning, R.string.Select_Field_Msg, R.string.Yes, R.string.No);
                } else
                {
                    // else open the farm map screen
                    openFarmMap(false);
                }
            }
        } else
        {
            openFarmMap(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_field:
                // Tapping a label opens its picker only when that level has no id. Once chosen, a
                // level is changed through its create toggle.
                if (fieldId == -1)
                {
                    openPicklist(TYPE_FIELD);
                }
                break;
            case R.id.tv_client:
                if (clientId == -1)
                {
                    openPicklist(TYPE_CLIENT);
                }
                break;
            case R.id.tv_farm:
                if (farmId == -1)
                {
                    openPicklist(TYPE_FARM);
                }

                break;
            case R.id.tv_crop_season:
                if (cropSeasonId == -1)
                {
                    openPicklist(CROP_SEASON_REQUEST);
                }
                break;
            case R.id.btn_create_field:
                // A ToggleButton has already flipped when onClick runs. Unchecked therefore means
                // the user just closed the row, which toggleCreateMode handles, clearing ids
                // because creatingNewEntity is set. Checked means the row is opening, and
                // handleCreateToggle first deals with any other open row.
                pendingAction = TYPE_FIELD;
                creatingNewEntity = true;
                if (!createFieldToggle.isChecked())
                {
                    currentEntryMode = TYPE_FIELD;
                    toggleCreateMode(pendingAction, createFieldToggle, fieldText, fieldEditText);
                    pendingAction = -1;
                } else
                {
                    handleCreateToggle();
                }
                break;
            case R.id.btn_create_client:
                pendingAction = TYPE_CLIENT;
                creatingNewEntity = true;
                if (!createClientToggle.isChecked())
                {
                    currentEntryMode = TYPE_CLIENT;
                    toggleCreateMode(pendingAction, createClientToggle, clientText, clientEditText);
                    pendingAction = -1;
                } else
                {
                    handleCreateToggle();
                }
                break;
            case R.id.btn_create_farm:
                pendingAction = TYPE_FARM;
                creatingNewEntity = true;
                if (!createFarmToggle.isChecked())
                {
                    currentEntryMode = TYPE_FARM;
                    toggleCreateMode(pendingAction, createFarmToggle, farmText, farmEditText);
                    pendingAction = -1;
                } else
                {
                    handleCreateToggle();
                }
                break;
            case R.id.btn_create_cropseason:
                // Crop season does not set creatingNewEntity. Turning it off clears only the crop
                // season id and label.
                pendingAction = CROP_SEASON_REQUEST;
                if (!createCropSeasonToggle.isChecked())
                {
                    handleCropSeasonToggle(createCropSeasonToggle);
                    pendingAction = -1;
                } else
                {
                    handleCreateToggle();
                }
                break;
                
            case R.id.toggle_clientfram:
                // The new toggle state is reported as 1 or 0 before the rows are shown or hidden.
                trackTimingEventRes(R.string.ScoutCategory_Resource, R.string.CommonAction_UI, R.string.Event_Field_UseClientFarm,
                        clientFarmToggle.isChecked() ? 1L : 0L);
                setClientFarmVisible(clientFarmToggle.isChecked());
                break;
            case R.id.done_btn:
                // When a create row is open with text, that entry is created first.
                // applyLoadedEntity then sees DONE_REQUEST and calls continueAfterDone. Otherwise
                // Done continues directly.
                pendingAction = DONE_REQUEST;

                CreateFormState formState = getFormState();
                boolean hasValue = formState.hasValue;
                EditText tv = formState.editText;
                boolean hasText = hasText(tv);
                hideKeyboard();
                if (!hasValue || !hasText)
                {
                    continueAfterDone();
                } else
                {
                    submitNewEntry((TextView) tv);
                }

                break;
            case R.id.discard_btn:
                // pendingAction is set before the keyboard hides, so CreateFocusListener does not
                // submit a half-typed client or farm name when focus leaves the box.
                pendingAction = DISCARD_REQUEST;
                onBackOrDiscard();
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    private void logAddAction(int label)
    {
        trackEventRes(R.string.ScoutCategory_Resource, R.string.CommonAction_Add, label);
    }

    private void showKeyboard(EditText tv)
    {
        InputMethodManager imm = (InputMethodManager) CFFEActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // SHOW_IMPLICIT asks for the keyboard without forcing it on. The system may ignore the
            // request.
            imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(EditText tv)
    {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null)
        {
            // The keyboard is closed through the box's window token, so the box must still be
            // attached.
            keyboard.hideSoftInputFromWindow(tv.getWindowToken(), 0);
        }
    }

    private void toggleCreateMode(int requestCode, ToggleButton toggle, TextView label, EditText editText)
    {
        // Nothing happens unless all three views exist, as with a create row.
        if (editText != null && label != null && toggle != null)
        {

            // The toggle's current checked state decides whether the row opens or closes.
            if (toggle.isChecked())
            {
                label.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                // An opening row starts empty, so text from an earlier attempt is not submitted
                // again.
                editText.setText(null);

                switch (requestCode)
                {
                    case TYPE_FIELD:
                        areaValueText.setVisibility(View.GONE);
                        KeyboardDetectorEditText fieldArea = (KeyboardDetectorEditText) findViewById(R.id.ed_field_area);
                        if (fieldArea != null)
                        {
                            fieldArea.setVisibility(View.VISIBLE);
                            fieldArea.setMaxAllowedCharacter("18.2", 3);
                            fieldArea.setText(null);
                            // A new editor listener on the area input lets its keyboard action
                            // submit the field name.
                            fieldArea.setOnEditorActionListener(new CreateEditorListener());
                        }
                        break;
                    default:
                        break;
                }
                editText.requestFocus();
                showKeyboard(editText);
            } else
            {
                // The keyboard is hidden before the box is hidden, while the box still has a
                // window token.
                hideKeyboard(editText);

                label.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);

                EditText areaView;
                switch (requestCode)
                {
                    case TYPE_FIELD:
                        areaView = (EditText) findViewById(R.id.ed_field_area);
                        if (areaView == null)
                        {
                            return;
                        }

                        areaView.setVisibility(View.GONE);
                        areaValueText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                if (creatingNewEntity)
                {
                    // clearing a level also clears the levels below it
                    switch (requestCode)
                    {
                        // For example, closing the client row clears clientId, farmId and fieldId,
                        // while closing the farm row clears farmId and fieldId.
                        case TYPE_CLIENT:
                            clientId = -1;
                        case TYPE_FARM:
                            farmId = -1;
                        case TYPE_FIELD:
                            fieldId = -1;
                            break;
                        default:
                            break;
                    }

                }
                // A reload after closing makes the labels reflect the cleared ids.
                loadFieldData();
            }
            creatingNewEntity = false;
        }
    }

    private void handleCropSeasonToggle(ToggleButton createCropSeasonToggle)
    {
        if (createCropSeasonToggle.isChecked())
        {
            Intent intent = new Intent(this, CropSeasonAdditionActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing addition screen. Its answer comes back
            // through the CROP_SEASON_REQUEST case.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, CROP_SEASON_REQUEST);
        } else
        {
            // Turning the toggle off drops the crop season choice at once, with no confirmation.
            cropSeasonId = -1;
            cropSeasonText.setText(null);
        }
    }

    /**
     * Return the selection to the farm map. also set the save or simple done flow.
     * 
     * @param isSave
     */
    private void openFarmMap(boolean isSave)
    {
        // The intent is handed back as this screen's result rather than started. The target class
        // only names the component.
        Intent intent = new Intent(this, FarmMapActivity.class);
        intent.putExtra(EXTRA_FIELD_ID, fieldId);
        intent.putExtra(EXTRA_FARM_ID, farmId);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_CROP_SEASON_ID, cropSeasonId);
        // The task name is read from the box even when it is locked, so boundary names pass
        // through unchanged.
        intent.putExtra(EXTRA_TASK_NAME, ((EditText) findViewById(R.id.et_task_name)).getText().toString());
        intent.putExtra(EXTRA_SAVE_JOB, isSave);
        intent.putExtra(EXTRA_TASK_CREATION_FLOW, taskCreationFlow);

        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean saveJobToField(String jobName, long tempJobId, long tempFieldId, long tempCropSeasonId)
    {
        boolean slowJobSave = false;
        // The AgJob is linked to the field, crop season and name only when a field is chosen. The
        // Job is ended and given status 2 in every case. The return value is true only when the
        // AgJob was updated.
        if (tempFieldId != -1)
        {
            AgJob tempAgJob = orgStore.getAgJob(tempJobId);
            if (tempAgJob != null)
            {
                tempAgJob.setFieldId(tempFieldId);
                tempAgJob.setCropSeasonId(tempCropSeasonId);

                tempAgJob.setName(jobName);
                orgStore.updateAgJob(tempAgJob);
                slowJobSave = true;
            }
        }
        Job tempJob = orgStore.getJob(tempJobId);
        tempJob.setEndTime(new Date());
        tempJob.setJobStatus(2);
        orgStore.updateJob(tempJob);
        return slowJobSave;
    }

    protected void openPicklist(int listType)
    {
        // Field, client and farm use the same list screen and request code, with cffemode 0, 1 or
        // 2 choosing the list. Crop season switches to the template list with its own request code
        // and passes the current crop season id.
        int requestCode = REQUEST_PICK_FIELD;
        Intent pickLIstIntent = new Intent(this, CFFEListActivity.class);
        switch (listType)
        {
            case TYPE_FIELD:
                requestCode = REQUEST_PICK_FIELD;
                pickLIstIntent.putExtra("cffemode", 0);
                break;
            case TYPE_CLIENT:
                requestCode = REQUEST_PICK_FIELD;
                pickLIstIntent.putExtra("cffemode", 1);
                break;
            case TYPE_FARM:
                requestCode = REQUEST_PICK_FIELD;
                pickLIstIntent.putExtra("cffemode", 2);
                break;
            case CROP_SEASON_REQUEST:
                requestCode = CROP_SEASON_REQUEST;
                pickLIstIntent = new Intent(this, TemplatingListActivity.class);
                pickLIstIntent.putExtra("picklist_type", 1114);
                pickLIstIntent.putExtra("picklist_title", getString(R.string.Crop_Season_Plural));
                pickLIstIntent.putExtra("picklist_item_id", cropSeasonId);
                break;
        }

        // Every picker receives the client/farm toggle state and the current ids.
        pickLIstIntent.putExtra(EXTRA_CF_ON_OFF, clientFarmToggle.isChecked());

        pickLIstIntent.putExtra(EXTRA_FIELD_ID, fieldId);
        pickLIstIntent.putExtra(EXTRA_FARM_ID, farmId);
        pickLIstIntent.putExtra(EXTRA_CLIENT_ID, clientId);
        startActivityForResult(pickLIstIntent, requestCode);

    }

    private void updateAreaDisplay(final double tillableArea, final double calculatedArea2)
    {
        // Negative areas are shown as 0.
        final double tempTillableArea = tillableArea < 0 ? 0 : tillableArea;
        final double calculatedArea = calculatedArea2 < 0 ? 0 : calculatedArea2;

        // With no job, or for a job that is not a boundary job, the values are shown as given.
        if (jobId == -1 || jobType != 1)
        {
            showAreas(calculatedArea, tempTillableArea);
        } else
        {
            // a boundary job adds its pending area, read off the UI thread
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    // For a boundary job, the job's area is added to the calculated area on a
                    // worker thread and the sum is posted back to the UI. For example, 4.0 plus a
                    // job area of 1.5 shows 5.5, while the tillable value is unchanged.
                    final double sum = calculatedArea + orgStore.getJobArea(jobId);
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            showAreas(sum, tempTillableArea);
                        }
                    });
                }
            };
            t.setName(FIELD_AREA_THREAD_NAME);
            t.start();
        }
    }

    private void showAreas(double sum, final double tempTillableArea)
    {
        // Each value is converted to the chosen area unit, formatted with two decimals and passed
        // through localizeDecimal before display. The tillable value goes to the area text and the
        // sum to the calculated area text.
        double tempArea = ScoutSettingsActivity.convertAreaValue(CFFEActivity.this, tempTillableArea, 2);
        String temp = String.format("%.02f", tempArea);
        String localizedString = DateFormatter.localizeDecimal(temp);
        areaValueText.setText(String.valueOf(localizedString));
        
        tempArea = sum;
        tempArea = ScoutSettingsActivity.convertAreaValue(CFFEActivity.this, tempArea, 2);
        temp = String.format("%.02f", tempArea);
        localizedString = DateFormatter.localizeDecimal(temp);
        calculatedAreaValueText.setText(String.valueOf(localizedString));
    }

    @Override
    protected int getRootViewId()
    {
        return R.id.rootview;
    }
    
    
    
    private void loadFieldData()
    {
        // The listener is added on every load. The progress dialog opened here is closed in
        // onPicklistResult.
        dataStore.addListener(this);
        showProgressDialogRes(R.string.Loading);
        dataStore.fetchPicklistForFields(1001, orgId, clientId, farmId, fieldId, cropSeasonId);
    }

    @Override
    public void onItemsLoaded(Vector<PicklistItem> picklistItems)
    {

    }

    @Override
    public void onPicklistResult(PicklistResult result, boolean singleFieldMode)
    {
        // This may be called off the UI thread, so the dialog is dismissed and views are updated
        // through runOnUiThread. A null result leaves the display unchanged but still closes the
        // dialog.
        dismissProgress();
        final PicklistResult finalResult = result;
        final boolean sFM = singleFieldMode;
        
        runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (finalResult != null)
                    {
                        applyPicklistResult(finalResult, sFM);
                    }
                }
            });
        
    }

    @Override
    public void onFieldSelected(Client selectedClient, Farm selectedFarm, Field2 field2)
    {

    }
    
    private Drawable buildButtonDrawable(int disabledColor, int idleColor, int enabledColor, int selectedColor, float fontSize, int customWidth, int labelRes,
            int customHeight)
    {
        return createButtonDrawable(disabledColor, labelRes, customWidth, customHeight, getAppTypeface(), getResources().getColor(android.R.color.white),
                getResources().getColor(idleColor), selectedColor, false, 0, fontSize, 2, getResources().getColor(enabledColor), getResources().getColor(R.color.others_blue),
                getResources().getColor(R.color.grey_03), selectedColor);
    }
    
    private void submitNewEntry(TextView textView)
    {
        if (textView != null)
        {
            String text = textView.getText().toString();
            // Blank text, or "Not Assigned" in any letter case, is rejected with a toast and no
            // sync starts.
            if (isBlank(text))
            {
                showToastRes(R.string.Cffe_Enter_Valid);
            } else
            {
                // The listener is removed again in onSyncComplete or onResult. If createEntity
                // throws, the listener is removed and the progress dialog closed here.
                syncManager.addListener(CFFEActivity.this);
                showProgressDialogRes(R.string.Processing);
                try
                {
                    // create field, farm or client depending on which is active
                    createEntity(text);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    syncManager.removeListener(CFFEActivity.this);
                    dismissProgress();
                    showToastRes(R.string.entervalid);
                }
            }
        }
    }
    /**
     * True for text that is empty after trimming or equals "Not Assigned" ignoring case.
     */
    private boolean isBlank(String trim)
    {
        return trim.trim().length() == 0 || trim.equalsIgnoreCase("Not Assigned");
    }
    private void createEntity(String text) throws Exception
    {
        SyncTask st;
        switch (currentEntryMode)
        {
            case TYPE_FIELD:// create field

                // The area is optional, and a blank value means 0. A value is parsed, formatted to
                // three places with formatAreaString and parsed again before use.
                EditText fieldArea = (EditText) findViewById(R.id.ed_field_area);
                String areaString = fieldArea.getText().toString();
                double area = 0;

                if (!isBlank(areaString))
                {
                    areaString = ScoutSettingsActivity.formatAreaString(CFFEActivity.this, parseArea(areaString), 3);
                    area = parseArea(areaString);
                }
                // With the client and farm rows hidden, the new field gets -1 for farm and client
                // even if ids are set.
                FieldRecord fieldRecord = new FieldRecord(null, text, clientFarmToggle.isChecked() ? farmId : -1, clientFarmToggle.isChecked() ? clientId : -1, -1,
                        1);
                fieldRecord.setArea(area);
                st = new SyncTask(syncManager, fieldRecord, orgId);
                st.start(ENABLE_FLAG);
                logAddAction(R.string.Event_Resource_NewField);
                break;
            case TYPE_CLIENT:// create client
                // A new client has no parent. A new farm takes clientId as it is, which is -1 when
                // no client is chosen.
                FieldSummary clientRecord = new FieldSummary(null, text, -1, 1);
                st = new SyncTask(syncManager, clientRecord, orgId);
                st.start(ENABLE_FLAG);
                logAddAction(R.string.Event_Resource_NewClient);
                break;
            case TYPE_FARM:// create farm
                FieldDetails farmRecord = new FieldDetails(null, text, clientId, -1, 1);
                st = new SyncTask(syncManager, farmRecord, orgId);
                st.start(ENABLE_FLAG);
                logAddAction(R.string.Event_Resource_NewFarm);
                break;
            default:
                break;
        }
        
    }
    @Override
    public void onSyncComplete()
    {
        syncManager.removeListener(CFFEActivity.this);
        dismissProgress();
        pendingAction = -1;
        // Ends the create request with the "already exists" message for the current entry type. No
        // ids change.
        CFFEActivity.this.showToast(formatLabel(getEntityLabelRes(), R.string.resource_already_exists));
    }

    @Override
    public void onStatus(boolean success, int result)
    {
        // Ignore these callbacks.
    }

    private EditText getActiveEditText()
    {
        // Returns the box for the active field, client or farm row, and null for any other mode.
        EditText tempEditText = null;
        switch (currentEntryMode)
        {
            case TYPE_FIELD:
                tempEditText = fieldEditText;
                break;
            case TYPE_CLIENT:
                tempEditText = clientEditText;
                break;
            case TYPE_FARM:
                tempEditText = farmEditText;
                break;
        }
        return tempEditText;
    }

    @Override
    public void onResult(final Object sob, int type)
    {
        syncManager.removeListener(CFFEActivity.this);
        dismissProgress();
        // applyLoadedEntity runs before the toast, and it may already return the selection and
        // finish the screen when Done was pending.
        hideKeyboard(getActiveEditText());
        applyLoadedEntity(sob);
        // Type 0 with an entity shows the added toast, type 2 the response error, and type 1 the
        // locally updated message.
        if (sob != null && type == 0)
        {
            CFFEActivity.this.showToast(formatLabel(getEntityLabelRes(), R.string.resource_sucessfully_added));
        } else if (type == 2)
        {
            CFFEActivity.this.showToastRes(R.string.error_getting_response);
        } else if (type == 1)
        {
            CFFEActivity.this.showToast(formatLabel(getEntityLabelRes(), R.string.resource_locally_updated));
        }
    }
    
    private double parseArea(String areaS)
    {
        // normalizeDecimal runs before parseDouble so a localized decimal separator can be parsed.
        // Text that is not a number throws, and submitNewEntry catches it during creation.
        return Double.parseDouble(DateFormatter.normalizeDecimal(areaS));
    }
    
    private void dismissProgress()
    {
        // Posted to the UI thread because sync and load callbacks may arrive on other threads.
        runOnUiThread(new Runnable()
            {
                public void run()
                {
                    CFFEActivity.this.dismissProgressDialog();
                }
            });
    }
    
    private void applyLoadedEntity(Object sob)
    {
        if (sob != null)
        {
            // Which ids are taken depends on currentEntryMode, and each case checks the object's
            // type first. A new field also sets farmId from getCropId and clientId from the farm
            // returned by getCrop when that is not null.
            switch (currentEntryMode)
            {
                case TYPE_FIELD:
                    if (sob instanceof Field2)
                    {
                        Field2 field = (Field2) sob;
                        fieldId = field.getFieldId();
                        farmId = field.getCropId();
                        
                        Farm farmO = field.getCrop();
                        if (farmO != null)
                        {
                            clientId = farmO.getClientId();
                        }
                    }
                    break;
                case TYPE_CLIENT:
                    if (sob instanceof Client)
                    {
                        Client record = (Client) sob;
                        clientId = record.getId();
                    }
                    break;
                case TYPE_FARM:
                    if (sob instanceof Farm)
                    {
                        Farm farm = (Farm) sob;
                        farmId = farm.getId();
                        clientId = farm.getClientId();
                    }
                    break;
            }

            // After Done the flow continues with the new id. Otherwise a reload shows the new
            // entity as selected.
            if (pendingAction == DONE_REQUEST)
            {
                continueAfterDone();
            } else
            {
                loadFieldData();
            }
        }
    }
    
    private int getEntityLabelRes()
    {
        // Gives -1 for crop season or any other mode.
        int res = -1;
        switch (currentEntryMode)
        {
            case TYPE_FIELD:
                res = R.string.cffe_field;
                break;
            case TYPE_CLIENT:
                res = R.string.cffe_Client;
                break;
            case TYPE_FARM:
                res = R.string.cffe_farm;
                break;
        }
        return res;
    }
    protected String formatLabel(int resString, int mainMessageRes)
    {
        // The entity label and the message are joined with a single space.
        return getString(resString) + " " + getString(mainMessageRes);
    }
    
    private void handleCreateToggle()
    {
        EditText tv;
        TextView label;
        ToggleButton empty;
        
        // state describes the row that is open now, and pendingAction holds the row whose toggle
        // was just checked.
        CreateFormState state = getFormState();
        boolean hasValue = state.hasValue;
        tv = state.editText;
        label = state.labelView;
        empty = state.toggle;

        int source = state.entryType;

        ToggleButton createToggleButton = null;
        TextView textView = null;
        EditText editText = null;
        
        if (pendingAction == TYPE_CLIENT)
        {
            createToggleButton = createClientToggle;
            textView = clientText;
            editText = clientEditText;
        } else if (pendingAction == TYPE_FARM)
        {
            createToggleButton = createFarmToggle;
            textView = farmText;
            editText = farmEditText;
        } else if (pendingAction == TYPE_FIELD)
        {
            createToggleButton = createFieldToggle;
            textView = fieldText;
            editText = fieldEditText;
        }
        else if (pendingAction == CROP_SEASON_REQUEST)
        {
            createToggleButton = createCropSeasonToggle;
        }
        
        // An open row without text is simply closed, showing its label again, and for the field
        // row the area value returns. Its text no longer counts as a value.
        if (!hasText(tv))
        {
            updateCreateRow(empty, false, tv, label, false);
            if (source == TYPE_FIELD)
            {
                areaValueText.setVisibility(View.VISIBLE);
                EditText areaView = (EditText) findViewById(R.id.ed_field_area);
                if (areaView != null)
                {
                    areaView.setVisibility(View.GONE);
                }
            }
            hasValue = false;
        }
        
        // When no open row has text, or the open row is the field row, the tapped row becomes the
        // entry mode and opens. A field row with text is not submitted first.
        if (!hasValue || source == TYPE_FIELD)
        {
            currentEntryMode = pendingAction;
            pendingAction = -1;
            if (currentEntryMode == CROP_SEASON_REQUEST)
            {
                handleCropSeasonToggle(createToggleButton);
            } else
            {
                toggleCreateMode(currentEntryMode, createToggleButton, textView, editText);
            }
        } else
        {
            // When another client or farm row holds text, the tapped toggle is turned back off and
            // the open box loses focus. CreateFocusListener then submits that text. For example,
            // typing "North" in the client row and tapping the farm toggle creates client "North"
            // first.
            createToggleButton.setChecked(false);
            tv.clearFocus();
        }
        
    }
    private boolean hasText(EditText tv)
    {
        String fieldCreateText = null;
        if (tv != null)
        {
            // True only for a box that exists and contains non-whitespace text.
            fieldCreateText = tv != null ? tv.getText().toString() : null;
        }
        if (fieldCreateText == null || fieldCreateText.trim().length() == 0)
        {
            return false;
        }
        return true;
    }
    
    private CreateFormState getFormState()
    {
        EditText editText = null;
        TextView label = null;
        ToggleButton toggle = null;
        boolean hasValue = false;
        int type = -1;
        
        // Client is checked first, then farm, then field, and the first visible box wins.
        if (clientEditText.getVisibility() == View.VISIBLE)
        {
            hasValue = true;
            editText = clientEditText;
            label = clientText;
            toggle = createClientToggle;
            type = TYPE_CLIENT;
        }
        else if (farmEditText.getVisibility() == View.VISIBLE)
        {
            hasValue = true;
            editText = farmEditText;
            label = farmText;
            toggle = createFarmToggle;
            type = TYPE_FARM;
        }
        else if (fieldEditText.getVisibility() == View.VISIBLE)
        {
            hasValue = true;
            editText = fieldEditText;
            label = fieldText;
            toggle = createFieldToggle;
            type = TYPE_FIELD;
        }
        CreateFormState state = new CreateFormState();
        state.editText = editText;
        state.labelView = label;
        state.toggle = toggle;
        state.hasValue = hasValue;
        state.entryType = type;
        return state;
    }
    
    /**
     * hasValue means a create box is visible, not that it contains text.
     */
    private static class CreateFormState
    {
        private TextView labelView;
        private EditText editText;
        private ToggleButton toggle;
        private int entryType = -1;
        private boolean hasValue = false;
    }
    
    private class CreateFocusListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            final int id = view.getId();
            // Only the client and farm boxes submit on losing focus. The field box needs an
            // explicit editor action.
            if (id == R.id.ed_create_client || id == R.id.ed_create_farm)
            {
                if (!hasFocus)
                {
                    // No submit happens while Done or Discard is pending, when the box is already
                    // hidden, or when its toggle is off.
                    if (view.getVisibility() == View.VISIBLE && pendingAction != DONE_REQUEST && pendingAction != DISCARD_REQUEST)
                    {
                        ToggleButton toggleButton = createClientToggle;
                        if (id == R.id.ed_create_farm)
                        {
                            toggleButton = createFarmToggle;
                        } 
                        if (toggleButton.isChecked())
                        {
                            submitNewEntry((EditText) view);
                        }
                    }
                    
                }
            }
        }
        
    }
    
    
    private class CreateEditorListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // && binds tighter than ||, so this accepts the search or done IME actions, or any key
            // event that is a key-down or an Enter key.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && (event.getAction() == KeyEvent.ACTION_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                // In field mode, an action on the name box moves the keyboard to the area input
                // instead of submitting. An action from the area input submits the name box.
                if (currentEntryMode == TYPE_FIELD)
                {
                    if (v.getId() == R.id.ed_create_field )
                    {
                        EditText fieldAreaVal = (EditText) findViewById(R.id.ed_field_area);
                        showKeyboard(fieldAreaVal);
                        return false;
                    }
                    else
                    {
                        v = fieldEditText;
                    }
                }
                    // Clearing pendingAction makes applyLoadedEntity reload instead of running the
                    // Done flow. Returning false lets the editor's default action still run.
                    pendingAction = -1;
                    submitNewEntry(v);
            }
            return false;
        }
    }
   
    
}
