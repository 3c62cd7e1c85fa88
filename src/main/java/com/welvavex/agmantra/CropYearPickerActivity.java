/*
 * Bottom-anchored picker with two wheels, one for a crop loaded from the data store and one for a
 * harvest year, that returns the chosen crop id, name and year. onCreate reads the preselected
 * crop id and year, wires the buttons, requests the crop picklist and builds the year wheel at
 * once. onPicklistResult stores names and ids and posts message 1 to updateHandler, which fills
 * the crop wheel and preselects the incoming crop. Done returns RESULT_OK with the three extras;
 * discard returns RESULT_CANCELED.
 */
package com.welvavex.agmantra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.picklist.Listener;
import com.welvavex.agmantra.picklist.PicklistResultListener;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CropYearPickerActivity extends ScoutBaseActivity implements View.OnClickListener, PicklistResultListener
{

    private static final int REQUEST_CODE = 1;
    /**
     * Years shown run from current year minus this value to current year plus it, eleven entries
     * in all.
     */
    public static final int YEAR_RANGE = 5;
    public static final String EXTRA_CROP_NAME = "cropName";
    public static final String EXTRA_CROP_ID = "cropId";
    public static final String EXTRA_HARVEST_YEAR = "harvestYear";

    /**
     * Parallel arrays from the picklist result: cropNames[i] is the label for cropIds[i].
     */
    private String[] cropNames = null;
    private long[] cropIds = null;
    private transient long selectedCropId = -1;
    private transient int selectedYear = -1;

    /**
     * onPicklistResult may run off the UI thread, so wheel setup is posted through this handler.
     * The handler is bound to the looper of the thread that constructs the activity.
     */
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // 1: crop picklist loaded
            if (message.what == 1 && cropNames != null)
            {
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
                        CropYearPickerActivity.this, cropNames);
                adapter.setItemResource(R.layout.wheel_text_item);
                adapter.setItemTextResource(R.id.text);

                WheelView cropWheel = (WheelView)findViewById(R.id.wheel_crop);
                cropWheel.setViewAdapter(adapter);

                // Counts positions until the incoming crop id is found. Example: cropIds {7, 9,
                // 12} with selectedCropId 9 stops at index 1.
                int selectedIndex = 0;
                if (cropIds != null && cropIds.length != 0)
                {
                    for (long id : cropIds)
                    {
                        if (id == selectedCropId)
                        {
                            break;
                        }
                        selectedIndex++;
                    }
                }
                cropWheel.setCurrentItem(selectedIndex);
                cropWheel.addScrollingListener(scrollListener);
            }
        }
    };

    /**
     * When a wheel stops scrolling, stopWheel redraws that wheel with invalidateWheel(true).
     */
    private final OnWheelScrollListener scrollListener = new OnWheelScrollListener()
    {
        @Override
        public void onScrollingStarted(WheelView wheel)
        {
            // nothing to do
        }

        @Override
        public void onScrollingFinished(WheelView wheel)
        {
            switch (wheel.getId())
            {
            case R.id.wheel_crop:
                stopWheel(R.id.wheel_crop);
                break;

            case R.id.wheel_year:
                stopWheel(R.id.wheel_year);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_year_picker);

        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Intent intent = getIntent();
        // Defaults of -1 mean no crop or year was passed in.
        selectedCropId = intent.getLongExtra(EXTRA_CROP_ID, -1L);
        selectedYear = intent.getIntExtra(EXTRA_HARVEST_YEAR, -1);

        attachClickListener(R.id.discard_btn);
        attachClickListener(R.id.done_btn);

        registerPicklist();

        setupYearWheel();
    }

    private void attachClickListener(int buttonId)
    {
        View button = findViewById(buttonId);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
    }

    private void setupYearWheel()
    {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int startYear = currentYear - YEAR_RANGE;
        int endYear = currentYear + YEAR_RANGE;

        NumericWheelAdapter adapter = new NumericWheelAdapter(this, startYear, endYear);
        adapter.setItemResource(R.layout.wheel_text_item);
        adapter.setItemTextResource(R.id.text);

        // Defaults to the middle entry, the current year: with range Y-5 to Y+5 there are 11 items
        // and 11 / 2 = 5. A selectedYear of Y-2 moves it to index 3.
        int currentIndex = adapter.getItemsCount() / 2;
        int index = 0;
        for (int year = startYear; year <= endYear; year++)
        {
            if (year == selectedYear)
            {
                currentIndex = index;
                break;
            }

            index++;
        }

        WheelView yearWheel = (WheelView)findViewById(R.id.wheel_year);
        yearWheel.setViewAdapter(adapter);
        yearWheel.setCyclic(false);
        yearWheel.setCurrentItem(currentIndex);
        yearWheel.addScrollingListener(scrollListener);
    }

    private void registerPicklist()
    {
        dataStore.addListener((Listener) this);
        dataStore.fetchPicklist(1002, orgId);
    }

    @Override
    public void onObjectLoaded(Object obj)
    {
        // Nothing to do
    }

    @Override
    public void onPicklistResult(PicklistResult result)
    {
        // Removed first so this screen handles one picklist result.
        dataStore.removeListener(this);

        if (result != null)
        {
            PicklistResult cropResult = result;
            cropNames = cropResult.getNames();
            cropIds = cropResult.getIds();
        }
        // Sent even when result is null; handleMessage then skips the wheel because cropNames
        // stays null.
        updateHandler.sendEmptyMessage(1);
    }

    private void stopWheel(int id)
    {
        WheelView wheel = (WheelView)findViewById(id);
        if (wheel != null)
        {
            wheel.invalidateWheel(true);
        }
    }

    @Override
    public void onClick(View sourceView)
    {
        if (sourceView.getId() == R.id.done_btn)
        {
            WheelView cropWheel = (WheelView)findViewById(R.id.wheel_crop);
            int cropPosition = cropWheel.getCurrentItem();
            // Done does nothing until the crop list has loaded and the wheel position falls inside
            // both arrays.
            if (cropIds == null || cropNames == null
                    || cropPosition >= cropIds.length || cropPosition >= cropNames.length)
            {
                return;
            }

            WheelView yearWheel = (WheelView)findViewById(R.id.wheel_year);
            NumericWheelAdapter yearAdapter = (NumericWheelAdapter)yearWheel.getViewAdapter();
            // The year is parsed from the wheel's own label text rather than computed from the
            // position.
            String yearString = yearAdapter.getItemText(yearWheel.getCurrentItem()).toString();
            int year = -1;
            if (yearString != null)
            {
                year = Integer.parseInt(yearString);
            }

            Intent data = new Intent();
            data.putExtra(EXTRA_CROP_ID, cropIds[cropPosition]);
            data.putExtra(EXTRA_CROP_NAME, cropNames[cropPosition]);
            data.putExtra(EXTRA_HARVEST_YEAR, year);

            setResult(RESULT_OK, data);
            finish();
        }
        else if (sourceView.getId() == R.id.discard_btn)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
