/*
 * Shows a one-line heading for a field and its crop season, such as the field name followed by the
 * crop name and season year. onCreateView reads the ids from the arguments, and onActivityCreated
 * wires the click listeners and calls updateFieldInfo. updateFieldInfo loads the field, crop
 * season and crop from AgDatabase on a background thread, then builds and sets the heading text on
 * the UI thread. Tapping the heading asks the host FarmMapActivity to update its field selection.
 */
package com.welvavex.agmantra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Field2;

public class FieldDetailsFragment extends Fragment implements View.OnClickListener {
	private long fieldId = 0;
	private long fieldOwnerId = 0;
	private long cropSeasonId = 0;
	private String orgId = null;
	/**
	 * Name of the last loaded field, or null when the field was not found. getFieldName turns null
	 * into an empty string.
	 */
	private transient String fieldName = null;
	/**
	 * Crop for the current season, set on the UI thread after each load. It stays null when the
	 * season or its crop is missing.
	 */
	private Crop cropSeasonInfo = null;

	public FieldDetailsFragment() {

	}

	/**
	 * Keeps the ids in the arguments bundle rather than in fields, because the framework restores
	 * arguments when it re-creates the fragment through the public no-argument constructor.
	 */
	private FieldDetailsFragment(long mFieldId, long mCropSeasonId,
			String orgId) {
		Bundle args = new Bundle();
		args.putLong("StoredFieldId", mFieldId);
		args.putLong("StoredCropSeasonId", mCropSeasonId);
		args.putString("org_id", orgId);
		this.setArguments(args);
	}

	public static FieldDetailsFragment newInstance(long mFieldId,
			long mCropSeasonId, String orgId) {
		FieldDetailsFragment fragment = new FieldDetailsFragment(mFieldId,
				mCropSeasonId, orgId);
		return fragment;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinearLayout layout = (LinearLayout) getView().findViewById(
				R.id.fragmentFieldDetails);
		TextView txt_field = (TextView) getView()
				.findViewById(R.id.txt_fieldname);
		layout.setOnClickListener(this);
		txt_field.setOnClickListener(this);

		// Runs the first load with the ids that onCreateView read from the arguments, after the
		// view exists for the UI-thread update to find.
		updateFieldInfo(fieldId, cropSeasonId, orgId);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires creation through newInstance, since a fragment built with the public
		// constructor has no arguments bundle.
		Bundle args = getArguments();
		fieldId = args.getLong("StoredFieldId");
		cropSeasonId = args.getLong("StoredCropSeasonId");
		orgId = args.getString("org_id");
		View view = inflater.inflate(R.layout.fragment_field_details,
				container, false);

		return view;

	}

	/**
	 * Stores the new ids first so the background load reads them. Each call starts its own thread,
	 * so the text shows whichever load finishes last.
	 */
	public void updateFieldInfo(long fieldId, long cropSeasonId, String orgId) {
		this.fieldId = fieldId;
		this.orgId = orgId;
		this.cropSeasonId = cropSeasonId;
		Thread thread = new Thread() {
			public void run() {
				loadFieldInfo();
			}
		};

		thread.setName("updateFieldInfo thread");
		thread.start();
	}

	public String getFieldName() {
		return fieldName == null ? "" : fieldName;
	}

	/**
	 * Returns without any update when the fragment is no longer attached. The crop is looked up
	 * only when the crop season exists, using the season's crop id and the org id.
	 */
	private void loadFieldInfo() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		AgDatabase database = AgDatabase.getInstance(activity
				.getApplicationContext());
		final Field2 field = database.getField(fieldId);
		final CropSeason cropSeason = database.getCropSeason(cropSeasonId);

		Crop loadedCrop = null;
		if (cropSeason != null) {
			loadedCrop = database.getCrop(cropSeason.getCropId(), orgId);
		}
		final Crop crop = loadedCrop;
		// Views may be touched only on the UI thread, and the fragment may be detached by then, so
		// the update checks isAdded first.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (isAdded()) {
					cropSeasonInfo = crop;
					TextView txt_field = (TextView) getView().findViewById(
							R.id.txt_fieldname);
					StringBuilder builder = new StringBuilder();
					if (field != null) {
						if (field.getSeasonId() != null) {
							// fieldOwnerId keeps its earlier value when the field has no season
							// id.
							fieldOwnerId = field.getSeasonId();
						}
						fieldName = field.getName();
						builder.append(field.getName());
						txt_field.setVisibility(View.VISIBLE);
						txt_field.setText(builder.toString());
					} else {
						fieldName = null;
						txt_field.setText(null);
					}

					// For a field named North with a crop Corn in a 2020 season, the text is
					// "North - Corn 2020". With no field it is "Corn 2020", and with neither the
					// view is hidden.
					if (cropSeason != null && cropSeasonInfo != null) {
						if (builder.length() != 0) {
							builder.append(" - ");
						}
						builder.append(cropSeasonInfo.getName()).append(" ")
								.append(cropSeason.getSeasonYear());
						txt_field.setVisibility(View.VISIBLE);
						txt_field.setText(builder.toString());
					}
					if (builder.length() == 0) {
						txt_field.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Assumes the host is a FarmMapActivity, and throws ClassCastException under any other
	 * activity.
	 */
	@Override
	public void onClick(View v) {
		((FarmMapActivity) getActivity()).onFieldSelectionUpdated(false, true, false);
	}
}
