/*
 * Lists imagery jobs for one field, crop season, organization and order. The ids come from the
 * arguments in onCreateView, and onActivityCreated starts a background thread that asks
 * LookupManager for the items with this fragment as the callback. onItems posts the result to the
 * list view, where showImagery creates or refills a JobListAdapter and scrolls to the selected
 * entry. Status callbacks are ignored.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.lookup.LookupManager;
import com.welvavex.agmantra.ui.adapter.JobItem;
import com.welvavex.agmantra.ui.adapter.JobListAdapter;

import java.util.List;

public class ImageryListFragment extends Fragment implements AdapterView.OnItemClickListener,
		LookupManager.LookupCallback {

	/**
	 * Arguments key for the order id, public so other code can use the same key.
	 */
	public static final String ORDER_ID_KEY = "order_id";
	/**
	 * Each id is -1 until onCreateView reads the arguments.
	 */
	private long imageryFieldId = -1;
	private long cropSeasonId = -1;
	private String orgId = null;
	private long orderId = -1;
	
	public ImageryListFragment() {
	}

	/**
	 * The org id is passed and stored as a long, and onCreateView turns it into a string.
	 */
	private ImageryListFragment(
			long fieldid, long cropseasonid, long orgId, long orderId) {
		Bundle args = new Bundle();
		args.putLong("imagery_cropseason_id", cropseasonid);
		args.putLong("imagery_field_id", fieldid);
		args.putLong("org", orgId);
		args.putLong(ORDER_ID_KEY, orderId);

		this.setArguments(args);
	}

	public synchronized static ImageryListFragment newInstance(long fieldid,
			long cropseasonid, long orgId, long orderId) {
		ImageryListFragment fragment = new ImageryListFragment(
				fieldid, cropseasonid, orgId, orderId);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		orderId = args.getLong(ORDER_ID_KEY);
		cropSeasonId = args.getLong("imagery_cropseason_id");
		imageryFieldId = args.getLong("imagery_field_id");
		// For example, an org id of 42 becomes the string "42" that is passed to LookupManager.
		orgId = String.valueOf(args.getLong("org"));
		orderId = args.getLong(ImageryListFragment.ORDER_ID_KEY);
		View view = inflater.inflate(R.layout.fragment_fieldimagery_list,
				container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fetch starts only after the view exists, because the callback looks up the list view
		// through getView.
		startFetch();
	}

	private void startFetch() {
		Thread thread = new Thread() {
			public void run() {
				requestImagery();
			}
		};
		thread.setName("fetch imagery list data");
		thread.start();
	}

	/**
	 * Does nothing when the fragment is detached. LookupManager delivers results through onItems
	 * and onStatus.
	 */
	private void requestImagery() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		LookupManager manager = LookupManager.getInstance(activity
				.getApplicationContext());
		manager.fetchItems(this, imageryFieldId, cropSeasonId, orgId, orderId);
	}

	@Override
	public void onItems(final List<JobItem> items, final int selectedIndex) {
		// The list is updated through View.post so showImagery runs on the UI thread. getView is
		// checked again because the view may be destroyed before the posted task runs.
		if (isAdded()) {
			ListView listView = (ListView) getView().findViewById(
					R.id.imagery_list);
			listView.post(new Runnable() {
				public void run() {
					if (getView() != null) {
						showImagery(items, selectedIndex);
					}
				}
			});
		}
	}

	/**
	 * The first result creates a JobListAdapter, and later results reuse it through setItems. The
	 * cast assumes no other adapter type was set on this list.
	 */
	private void showImagery(final List<JobItem> items, final int selectedIndex) {
		ListView listView = (ListView) getView().findViewById(R.id.imagery_list);
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			listView.setAdapter(new JobListAdapter(items, this.getActivity()));
		} else {
			JobListAdapter listAdapter = (JobListAdapter) adapter;
			listAdapter.setItems(items);
		}
		// A selected index of -1 means no entry is selected, so the scroll position is left as it
		// is.
		if (selectedIndex != -1) {
			listView.setSelection(selectedIndex);
		}
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long id) {
		// Clicking a row only marks it as selected.
		arg1.setSelected(true);
	}

	/**
	 * Status updates from LookupManager are ignored.
	 */
	@Override
	public void onStatus(Object status, int code) {

	}

}
