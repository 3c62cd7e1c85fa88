/*
 * Shows a swipe-to-refresh list of apps fetched through AppStoreManager, with a progress dialog
 * over the first load. onCreateView creates the dialog and inflates the layout. onActivityCreated
 * then wires the refresh listener and, when a network is connected, starts a background thread
 * that calls fetchApps with this fragment as the callback. onResult moves to the UI thread,
 * dismisses the dialog and hands the result to showResult, which fills or updates an
 * AppListAdapter or shows the no-result text. The dialog field is shared by these steps and is set
 * to null in onDestroyView.
 */
package com.welvavex.appstore.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.appstore.AppStoreManager;
import com.welvavex.appstore.R;
import com.welvavex.appstore.adapter.AppListAdapter;
import com.welvavex.appstore.model.AppList;

public class AppListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		AppStoreManager.ResultCallback {

	private ProgressDialog progressDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		progressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading_apps), true);
		return inflater.inflate(R.layout.app_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView()
				.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(0xFFFF9900, 0xFF009900, 0xFF000099);
		swipeRefreshLayout.setOnRefreshListener(this);
		progressDialog.show();
		loadAppsIfOnline();
		super.onActivityCreated(arg0);
	}

	@Override
	public void onResult(final Object result, final int code) {
		// This can be called off the UI thread, from the download thread. isAdded is checked again
		// inside the Runnable because the fragment may be detached before it runs.
		if (isAdded())
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						// A 404 code still reaches showResult, which shows the no-result text
						// unless the result is an AppList.
						if (code == 404)
							Toast.makeText(getActivity(), R.string.No_Network,
									Toast.LENGTH_LONG).show();
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						showResult(result);
					}
				}
			});
	}

	private void showRefreshing(boolean isRefreshing) {
		((SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout))
				.setRefreshing(isRefreshing);
	}

	private void loadAppsIfOnline() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active.
		boolean isOnline = networkInfo != null && networkInfo.isConnected();
		if (isOnline) {
			startDownload();
		} else {		
			// When offline, no thread starts and the list keeps whatever it showed before.
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.No_Network, Toast.LENGTH_LONG).show();
		}
	}
 
	@Override
	public void onResume() {
		super.onResume();
		refreshAdapter();
	}

	@Override
	public void onDestroyView() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroyView();
	}

	/**
	 * Before the first result the list has no AppListAdapter, so this does nothing.
	 */
	private void refreshAdapter() {
		ListView listview = (ListView) getView().findViewById(R.id.app_listview);
		ListAdapter adapter = listview.getAdapter();
		if (adapter instanceof AppListAdapter) {
			((AppListAdapter) adapter).notifyDataSetChanged();
		}
	}

	private void startDownload() {
		showRefreshing(true);
		// Each call, including every swipe, starts a new thread, and the result comes back through
		// onResult.
		Thread downloadThread = new Thread() {
			@Override
			public void run() {
				AppStoreManager appStoreManager = AppStoreManager
						.getInstance(getActivity().getApplication());
				appStoreManager.fetchApps(AppListFragment.this);
			}
		};
		downloadThread.setName("application download");
		downloadThread.start();
	}

	private void setNoResultVisibility(int visibility) {

		((TextView) getView().findViewById(R.id.txt_noresult))
				.setVisibility(visibility);

	}

	private void showResult(Object result) {
		ListView listview = (ListView) getView().findViewById(R.id.app_listview);

		showRefreshing(false);

		if (result instanceof AppList) {
			AppList appList = (AppList) result;
			setNoResultVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);

			ListAdapter adapter = listview.getAdapter();
			// The first AppList creates the adapter; later ones replace its apps through setApps.
			if (adapter instanceof AppListAdapter) {

				((AppListAdapter) adapter).setApps(appList.apps);
			} else {

				listview.setAdapter(new AppListAdapter(appList.apps, getActivity()));
			}
		} else {
			// Any other result, including null, hides the list and shows the no-result text.
			listview.setVisibility(View.GONE);
			setNoResultVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onRefresh() {
		startDownload();
	}

}
