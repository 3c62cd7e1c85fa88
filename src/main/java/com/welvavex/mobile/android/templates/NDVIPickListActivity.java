/*
 * Lets the user pick one item from a list and edit a numeric value for each item, then saves the
 * edited values and returns them to the caller. onCreate reads the title, items, values, ids, type
 * and initial selection from the intent extras. populateViews then builds one row per item: a
 * label, an EditText tagged with the item's Long id, and a RadioButton tagged with its Integer
 * position. Tapping done runs sendResult, which writes each value into its PickList through
 * orgStore and then, on the UI thread, finishes with RESULT_OK and an intent. That intent carries
 * the selected item, the updated values, the selected position and the type. One shared listener
 * keeps the radio buttons exclusive by unchecking the others.
 */
package com.welvavex.mobile.android.templates;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.entity.PickList;
import com.welvavex.mobile.android.util.DateFormatter;

import java.text.DecimalFormat;

public class NDVIPickListActivity extends ScoutBaseActivity {
    /**
     * Task tag given to BackgroundTaskRunner; sendResult checks it with
     * DateFormatter.isThreadRunning and does nothing while that check reports the tag running.
     */
    private static final String SEND_RESULT_TAG = "SendResult";
    private int pendingIndex = 0;
    /**
     * pickItems, nperItems and nperItemIds are parallel, indexed by row position, so the last two
     * need at least pickItems.length entries.
     */
    private String[] pickItems = null;
    private String[] nperItems = null;
    private long[] nperItemIds = null;
    private String pickTitle = null;
    /**
     * Echoed back unchanged in the result intent.
     */
    private int pickType = 1;
    /**
     * Row whose radio starts checked; the radio listener updates it and the done button sends it.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ndvipicklist);
        findViewById(R.id.picklist_headertoolbar)
                .setPadding(
                        0,
                        getResources()
                                .getDimensionPixelSize(
                                        com.welvavex.agcore.R.dimen.app_bar_top_padding),
                        0, 0);
        // pickItems, nperItems and nperItemIds come only from these extras, and populateViews
        // needs all three.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pickTitle = bundle.getString("picklist_title");
            pickItems = bundle
                    .getStringArray("picklist_arr_items");
            // If the extra is missing, getInt yields 0 and replaces the field's default of 1.
            pickType = bundle
                    .getInt("picklist_type");
            selectedIndex = bundle
                    .getInt("selection_index");
            nperItems = bundle
                    .getStringArray("picklist_nper_items");
            nperItemIds = bundle
                    .getLongArray("picklist_nper_items_id");
        }
        populateViews();
    }

    /**
     * Resolves the colour resource ids to colours and forwards them, passing padding to
     * createButtonDrawable as right, top/bottom, left, with borderWidth given in two places.
     */
    private Drawable buildButtonDrawable(int radius, int backgroundColor,
            int borderColor, int borderWidth, float elevation,
            int paddingTopBottom, int paddingRight, int paddingLeft) {
        return createButtonDrawable(radius, paddingRight, paddingTopBottom, paddingLeft, getAppTypeface(),
                getResources().getColor(android.R.color.white), getResources()
                        .getColor(backgroundColor), borderWidth, false, 0,
                elevation, 2, getResources().getColor(borderColor), getResources()
                        .getColor(R.color.others_blue), getResources().getColor(
                                com.welvavex.agcore.R.color.grey_03), borderWidth);
    }

    private void populateViews() {
        TextView titleTextView = (TextView) findViewById(R.id.picklist_title);
        titleTextView.setText(pickTitle);

        // One dimension value serves as every padding of both buttons.
        int dimensionPixelSize = (int) getResources().getDimension(
                com.welvavex.agcore.R.dimen.dealer_close_txt);
        ((ImageView) findViewById(com.welvavex.agcore.R.id.done_btn))
                .setImageDrawable(buildButtonDrawable(
                        com.welvavex.agcore.R.string.f_done_btn,
                        android.R.color.white, R.color.welvavex_yellow, -1, 0,
                        dimensionPixelSize, dimensionPixelSize,
                        dimensionPixelSize));

        ((ImageView) findViewById(R.id.discard_btn))
                .setImageDrawable(buildButtonDrawable(
                        com.welvavex.agcore.R.string.f_cancel_btn,
                        android.R.color.white, R.color.welvavex_yellow, -1, 0,
                        dimensionPixelSize, dimensionPixelSize,
                        dimensionPixelSize));

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear);
        LayoutInflater inflater = LayoutInflater.from(this);

        // On a check, walks each row's RadioButton by its Integer tag, checks the tapped one,
        // unchecks the rest and records the tapped position. Uncheck events skip the whole body,
        // so the setChecked(false) calls it makes do not trigger further work.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (true == isChecked) {
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear);
                    Integer selectedPosition = (Integer) buttonView.getTag();
                    buttonView.setChecked(isChecked);

                    for (int i = 0; i < pickItems.length; i++) {
                        // findViewWithTag compares tags with equals, so the boxed Integer i
                        // matches only RadioButton tags; the EditTexts carry Long tags and never
                        // match.
                        RadioButton rb1 = (RadioButton) linearLayout
                                .findViewWithTag(i);
                        if (rb1 != null) {
                            if (selectedPosition.intValue() == i) {
                                rb1.setChecked(isChecked);
                                selectedIndex = selectedPosition;
                            } else {
                                rb1.setChecked(false);
                            }
                        }
                    }
                }
            }
        };
        // Shared by row display and filter1: at most two decimals with the locale's separator, so
        // a stored 12.50 shows as 12.5.
        final DecimalFormat format = new DecimalFormat("#.##");
        // Learns the locale's decimal separator by formatting 0.45, then rejects any input that
        // adds a second separator or uses the other one. With a dot locale, typing "," anywhere,
        // or "." into "3.5", returns an empty string.
        InputFilter filter1 = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                try {
                    String format2 = format.format(0.45);
                    boolean hasDottFormat = format2.contains(".");
                    boolean hasCommaFormat = format2.contains(",");
                    String destString = dest.toString();
                    String srcString = source.toString();
                    if (hasDottFormat) {
                        if ((destString.contains(".")
                                && srcString.contains("."))
                                || srcString.contains(",")) {
                            return "";
                        }
                    } else if (hasCommaFormat) {
                        if ((destString.contains(",")
                                && srcString.contains(","))
                                || srcString.contains(".")) {
                            return "";
                        }
                    }

                } catch (NumberFormatException nfe) {
                }
                // Returning null keeps the typed characters as they are.
                return null;
            }
        };
        // Parses the current text with the new characters appended at the end. It rejects values
        // above 100 or below 0, and values whose Double string exceeds six characters: 99.999
        // gives "99.999" (6) and passes, while 99.9999 (7) and 100.5 are rejected. Text that fails
        // to parse, such as "3,5", is let through.
        InputFilter filter2 = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                try {
                    String destString = dest.toString();
                    String srcString = source.toString();
                    double input = Double.parseDouble(destString + srcString);
                    if ((input > 100) || (input < 0)) {
                        return "";
                    }
                    String string = String.valueOf(input);
                    if (string.length() > 6) {
                        return "";
                    }
                } catch (NumberFormatException nfe) {
                }
                return null;
            }
        };

        int index = 0;
        for (String item : pickItems) {
            View onScreenView = inflater.inflate(R.layout.nperitem, null);
            TextView cropname = (TextView) onScreenView
                    .findViewById(R.id.tvcropname);
            cropname.setText(item);
            EditText nperEditText = (EditText) onScreenView
                    .findViewById(R.id.ednpre);
            // The Long id tag lets sendResult find this EditText again by id.
            nperEditText.setTag(nperItemIds[index]);
            // The stored value is normalized, then reformatted with #.##; text that still does not
            // parse throws NumberFormatException here.
            nperEditText.setText(format.format(Double.parseDouble(DateFormatter
                    .normalizeDecimal(nperItems[index]))));
            // restrict the range to 0 to 100 and length to 6 characters with
            // a single decimal separator
            nperEditText.setFilters(new InputFilter[] { filter2, filter1 });

            RadioButton selectedButton = (RadioButton) onScreenView
                    .findViewById(R.id.selected);
            // A row layout without the radio button stops the loop, so index counts only complete
            // rows.
            if (null != selectedButton) {
                if (selectedIndex == index) {
                    selectedButton.setChecked(true);
                }
                selectedButton.setTag(index++);
                selectedButton.setOnCheckedChangeListener(listener);
                // index was just incremented, so this hides the divider under the last item only.
                if (index == pickItems.length) {
                    onScreenView.findViewById(R.id.line).setVisibility(View.GONE);
                }
                linearLayout.addView(onScreenView);
            } else {
                break;
            }
        }
    }

    /**
     * position is selectedIndex at the moment done was tapped.
     */
    private void sendResult(final int position) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.linear);
        if (!DateFormatter.isThreadRunning(SEND_RESULT_TAG)) {
            showProgressDialogRes(com.welvavex.agcore.R.string.Loading);

            // The store work runs through BackgroundTaskRunner under SEND_RESULT_TAG, while the
            // result intent is built inside runOnUiThread.
            BackgroundTaskRunner.getInstance().runInBackground(SEND_RESULT_TAG,
                    new BackgroundTaskRunner.TaskCallback() {
                        @Override
                        public void onPrepare() {
                        }

                        @Override
                        public int onExecute() {
                            // Walks ids rather than rows and skips ids with no matching EditText.
                            // An empty field stops with a warning, after the values for earlier
                            // ids have already been saved.
                            for (int index = 0; index < nperItemIds.length; index++) {
                                long columnId = nperItemIds[index];
                                EditText view = (EditText) layout
                                        .findViewWithTag(columnId);
                                if (view == null) {
                                    continue;
                                }
                                String nper = view.getText().toString().trim();

                                if (nper.length() == 0) {
                                    showToast(getString(R.string.ndvi_warning_nper_enter));
                                    dismissProgressDialog();
                                    return 0;
                                }

                                // Read-modify-write of the stored PickList; both the value and the
                                // default value become the normalized text.
                                PickList nperData = orgStore
                                        .getPickList(Long.valueOf(columnId));
                                nperData.setValue(DateFormatter.normalizeDecimal(nper));
                                nperData.setDefaultValue(DateFormatter.normalizeDecimal(nper));
                                orgStore
                                        .updatePickList(nperData);
                                // Keeps nperItems in step with what was saved, so the result
                                // intent carries the edited values.
                                nperItems[index] = DateFormatter.normalizeDecimal(nper);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent resultData = new Intent(
                                            NDVIPickListActivity.this,
                                            XMLToUITemplatingActivity.class);
                                    resultData
                                            .putExtra(
                                                    "picklist_item",
                                                    pickItems[position]);
                                    resultData
                                            .putExtra(
                                                    "picklist_nper_items",
                                                    nperItems);
                                    resultData
                                            .putExtra(
                                                    "picklist_nper_selected_id",
                                                    position);
                                    resultData
                                            .putExtra(
                                                    "picklist_type",
                                                    pickType);
                                    // The result is set before finish, so the caller receives
                                    // RESULT_OK with these extras.
                                    setResult(RESULT_OK, resultData);
                                    finish();
                                    dismissProgressDialog();
                                }
                            });
                            return 0;
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Skipping super means Activity does not restore the saved view state here; the rows come only
     * from the intent extras through onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected int getRootViewId() {
        return R.layout.ndvipicklist;
    }

    /**
     * Discard closes without setting a result, so the caller sees the default RESULT_CANCELED;
     * done sends the current selection through sendResult.
     */
    public void onClick(View viewClicked) {
        switch (viewClicked.getId()) {
        case R.id.discard_btn:
            finish();
            break;
        case com.welvavex.agcore.R.id.done_btn:
            int index = selectedIndex;
            sendResult(index);
            break;
        default:
        }
    }
}
