/*
 * Shows a popup list of task categories and saves the checked ones in the default
 * SharedPreferences under FILTER_FLAGS_KEY, as a comma-separated string of category ids. ALL_FLAG
 * "0" stands for every category. onCreate starts a background thread that loads templates, and the
 * rows are then built on the UI thread. The done button writes the checked values back and returns
 * them in the result intent. Static helpers let other code read, reset and describe the saved
 * string.
 */
package com.welvavex.agmantra.history.filter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Category;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.templates.TemplateManager;
import com.welvavex.mobile.android.templates.XMLToUITemplatingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pop up app to filter the history list as per task type
 * 
 */
public class HistoryFeatureFilter extends ScoutBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * This is the All row's value. collectAndSaveSelection stops at it, so a saved string
	 * containing it is exactly "0".
	 */
	public static final String ALL_FLAG = "0";
	public static final String SEPARATOR = ",";

	public static final String FILTER_FLAGS_KEY = "filter_flags";

	/**
	 * Passed, with 2, both to loadTemplates and to AgDatabase.getCategories, so the popup rows and
	 * getSelectedNames draw on the same category set.
	 */
	private static int TEMPLATE_ID = 4;

	private static final String TEMPLATE_THREAD_NAME = "template fetcher";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_pop_up);
		((TextView) findViewById(R.id.titletext))
				.setText(R.string.filter_task_title);

		((Button) findViewById(R.id.done_fbtn)).setOnClickListener(this);
		// Rows appear only once the fetch finishes. Until then the list has no adapter, and done
		// returns the saved flags unchanged.
		startTemplateFetch();

	}

	// fetch templates dynamically.
	private void startTemplateFetch() {

		// Each activity instance starts its own fetch, so the result fills this instance's list.
		{
			Thread templateThread = new Thread() {
				public void run() {
					fetchTemplates();
				}
			};
			templateThread.setName(TEMPLATE_THREAD_NAME);
			templateThread.start();
		}
	}

	private void fetchTemplates() {
		TemplateManager templateMgr = TemplateManager
				.getInstance(getApplicationContext());
		String defaultLanguage = Locale.getDefault().getLanguage();

		if (!templateMgr.isLanguageSupported(defaultLanguage)) {
			// fall back to English when the device language is not supported
			defaultLanguage = "en";
		}

		// Make sure to call loadTemplates, prior to calling getTemplateList.
		templateMgr.loadTemplates(TEMPLATE_ID,
				2, defaultLanguage);
		final ArrayList<Category> templates = (ArrayList<Category>) templateMgr
				.getTemplateList();

		// Views may only be changed on the UI thread, so the list is built there.
		this.runOnUiThread(new Runnable() {

			public void run() {
				populateFilterList(templates);
			}
		});

	}

	private void populateFilterList(List<Category> categories) {
		ListView listView = (ListView) findViewById(R.id.filterlist1);
		FilterAdapter filteradapter = new FilterAdapter(
				HistoryFeatureFilter.this, buildFilterItems(categories),
				listView);
		listView.setAdapter(filteradapter);
		listView.setOnItemClickListener(this);

	}

	/**
	 * Returns null for a null or empty category list, and FilterAdapter.getCount treats that as
	 * zero rows. The All row is always first. defaultCheck stays false for a blank saved string;
	 * otherwise it tells whether "0" is saved.
	 */
	private ArrayList<FilterItem> buildFilterItems(List<Category> categories) {

		ArrayList<FilterItem> filterItems = null;
		if (categories != null && categories.size() != 0) {
			filterItems = new ArrayList<FilterItem>();
			int index = 0;
			boolean defaultCheck = false;
			String allFlag = this.getString(R.string.All);
			if (!isFilterEmpty(this)) {
				defaultCheck = isAllFlagSet(this);
			}
			filterItems.add(new FilterItem(allFlag, defaultCheck, index++,
					ALL_FLAG, false, true));
			String filterFlags = getSavedFilterFlags(this);
			String[] splittedFlags = filterFlags.split(SEPARATOR);

			for (Category cat : categories) {

				// Only ids below 1000 become rows. A saved "0" ticks every category. Otherwise a
				// saved "3,5" ticks ids 3 and 5 and leaves All unticked.
				if (cat.getId().intValue() < 1000) {
					boolean isChecked = containsFlag(cat.getId().intValue(),
							splittedFlags);
					if (defaultCheck) {
						isChecked = defaultCheck;
					}
					filterItems.add(new FilterItem(cat.getName(), isChecked,
							index++, String.valueOf(cat.getId()), false, true));
				}
			}
		}
		return filterItems;
	}

	/**
	 * Blank pieces, such as the one from splitting an empty string, are skipped. Other pieces are
	 * parsed untrimmed, and a non-numeric piece throws NumberFormatException.
	 */
	private static boolean containsFlag(long flag, String[] splittedFlags) {
		boolean contains = false;
		for (String splittedFlag : splittedFlags) {
			if (splittedFlag.trim().length() == 0) {
				continue;
			}
			if (Long.parseLong(splittedFlag) == flag) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	public static boolean isAllFlagSet(Context context) {
		boolean isAllFlagSet;
		// A blank saved string counts as All, so a selection saved with nothing checked later
		// reads as every category.
		if (isFilterEmpty(context)) {
			isAllFlagSet = true;
		} else {
			String filterFlags = getSavedFilterFlags(context);
			String[] splittedFlags = filterFlags.split(SEPARATOR);
			long allFlagValue = Long.parseLong(ALL_FLAG);
			isAllFlagSet = containsFlag(allFlagValue, splittedFlags);
		}
		return isAllFlagSet;

	}

	/**
	 * For example, "3,5" gives [3, 5], the default "0" gives [0], and a blank string gives an
	 * empty list.
	 */
	public static List<Long> getSelectedFlags(Context context) {
		String filterFlags = getSavedFilterFlags(context);
		String[] splittedFlags = filterFlags.split(SEPARATOR);
		List<Long> flags = new ArrayList<Long>(splittedFlags.length);
		for (String f : splittedFlags) {
			if (f == null || f.trim().length() == 0) {
				continue;
			}
			flags.add(Long.valueOf(Long.parseLong(f)));

		}

		return flags;

	}

	private static boolean isFilterEmpty(Context context) {
		return getSavedFilterFlags(context).trim().length() == 0;

	}

	public static String getSavedFilterFlags(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// If nothing was ever saved, this falls back to "0", meaning All.
		String flags = preferences.getString(FILTER_FLAGS_KEY, "0");
		return flags;

	}

	/**
	 * Joins the checked values in row order. Because All is row 0 and the loop stops there, a
	 * ticked All yields "0". All unticked with ids 3 and 7 ticked yields "3,7", and nothing ticked
	 * yields an empty string.
	 */
	private String collectAndSaveSelection() {
		StringBuilder builder = new StringBuilder();
		ListView listView = (ListView) findViewById(R.id.filterlist1);
		if (listView.getAdapter() == null) {
			return getSavedFilterFlags(this);
		}

		for (int i = 0; i < listView.getAdapter().getCount(); i++) {

			FilterItem item = (FilterItem) listView.getAdapter().getItem(i);
			if (item != null && item.isChecked()) {
				if (builder.length() > 0) {
					builder.append(SEPARATOR);
				}
				builder.append(item.getValue());
				if (item.getValue().equals(ALL_FLAG)) {
					break;
				}
			}

		}
		String selectedFlags = builder.toString();
		saveFilterFlags(selectedFlags, this);
		return selectedFlags;
	}

	private static void saveFilterFlags(String selectedFlags, Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(FILTER_FLAGS_KEY, selectedFlags);
		editor.apply();
	}

	public static void resetFilterFlags(Context context) {
		saveFilterFlags(ALL_FLAG, context);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.done_fbtn:
			// Saves first, so the preferences and the returned extra carry the same string.
			String selectedFlags = collectAndSaveSelection();
			Intent result = new Intent();
			result.putExtra(FILTER_FLAGS_KEY, selectedFlags);
			setResult(RESULT_OK, result);
			finish();
			break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {

		case com.welvavex.agmantra.R.id.filterlist1:
			ListView aListView = (ListView) findViewById(com.welvavex.agmantra.R.id.filterlist1);
			FilterAdapter adapter = (FilterAdapter) aListView.getAdapter();
			FilterItem clickedItem = adapter
					.getFilterItem(position);
			// Clicks are ignored on a row that is both locked and checked, or not clickable.
			if (!clickedItem.isLocked() || !clickedItem.isChecked()) {
				if (!clickedItem.isClickable()) {
					// do nothing
				} else {
					FilterViewHolder holder = (FilterViewHolder) view.getTag();
					clickedItem.toggle();
					holder.getCheckBox().setChecked(clickedItem.isChecked());
					// Row 0 is All, and its new state goes to every other row. Unticking any other
					// row unticks All, but ticking one leaves All unchanged, even when every
					// category ends up ticked.
					if (position == 0) {
						adapter.setOthersChecked(clickedItem.isChecked(),
								aListView, position);
					} else {
						if (!clickedItem.isChecked()) {
							adapter.setAllOptionChecked(
									clickedItem.isChecked(), aListView);
						} else {
							// do nothing
						}
					}
				}
			} else {
				// do nothing
			}
			break;
		}

	}

	/**
	 * Null while All is in effect, including for a blank saved string. Otherwise this returns
	 * English names from the database, not the device language the popup uses, for saved ids below
	 * 1000.
	 */
	public static String[] getSelectedNames(Context context) {

		String selectedNames[] = null;
		if (!isAllFlagSet(context)) {

			List<String> selectedCategories;

			List<Category> categories;
			AgDatabase agDatabase = AgDatabase.getInstance(context);
			categories = agDatabase.getCategories(TEMPLATE_ID,
					2, "en");
			String filterFlags = HistoryFeatureFilter.getSavedFilterFlags(context);
			String[] splittedFlags = filterFlags.split(SEPARATOR);
			selectedCategories = new ArrayList<String>();
			for (Category cat : categories) {
				if (cat.getId().intValue() < 1000) {
					boolean isChecked = containsFlag(cat.getId().intValue(),
							splittedFlags);
					if (isChecked)
						selectedCategories.add(cat.getName());

				}
			}

			selectedNames = new String[selectedCategories.size()];
			selectedCategories.toArray(selectedNames);
		}
		return selectedNames;
	}

	/**
	 * Null for a null or blank argument. "0" expands to getDataTableName for 1 through 7.
	 * Otherwise each piece is mapped in turn, so "3,5" gives getDataTableName(3) and
	 * getDataTableName(5) joined by a comma. A non-int piece throws NumberFormatException.
	 */
	public static String describeFlags(final String selectedFlags) {
		String result = null;
		if (selectedFlags == null || selectedFlags.trim().length() == 0) {
			// no flags selected
		} else {
			StringBuilder builder = new StringBuilder();
			if (selectedFlags.equals(ALL_FLAG)) {
				for (int i = 1; i <= 7; i++) {
					if (builder.length() != 0) {
						builder.append(SEPARATOR);
					}
					builder.append(XMLToUITemplatingActivity
							.getDataTableName(i));
				}

			} else {
				String[] selectedFlagArr = selectedFlags.split(SEPARATOR);

				for (String s : selectedFlagArr) {
					if (builder.length() != 0) {
						builder.append(SEPARATOR);
					}
					builder.append(XMLToUITemplatingActivity.getDataTableName(Integer
							.parseInt(s)));

				}
			}

			result = builder.toString();

		}

		return result;
	}

}
