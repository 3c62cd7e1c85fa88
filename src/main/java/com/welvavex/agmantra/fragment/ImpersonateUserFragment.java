/*
 * Dialog that lets a user search for another user and sign in as that user. Typing is debounced
 * for one second, and then a UserSearchTask queries UserDetailsService off the UI thread and fills
 * the UserListAdapter. Choosing a user writes the impersonation values to Session on a worker
 * thread, then dismisses the dialog and starts login on the host ScoutLoginActivity. The "login as
 * me" button and the back key also close the dialog, and back clears any impersonation.
 */
package com.welvavex.agmantra.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutLoginActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.user.UserDetailsService;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.view.UserListAdapter;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

public class ImpersonateUserFragment extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private transient TextWatcher searchTextWatcher = null;
	/**
	 * Latest search text in lower case, read by searchRunnable when the delay ends.
	 */
	private String searchText = null;
	private View rootView = null;
	private UserDetailsService userService = null;
	private UserListAdapter userAdapter = null;
	private Session sessionManager = null;
	/**
	 * The most recently started search. A new task replaces it on each search, and earlier tasks
	 * are not cancelled.
	 */
	private UserSearchTask searchTask = null;
	/**
	 * Created with the fragment, so the delayed searches it posts run on that thread's looper.
	 */
	private final Handler searchHandler = new Handler();
	
	public ImpersonateUserFragment() {
		
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window feature must be requested before the dialog content is set, so it happens
		// before inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		rootView = inflater.inflate(R.layout.impersonate_user_layout, container, false);
		setupSearchBox();
		return rootView;
	}

    private void setupSearchBox() {
        EditText searchBox = (EditText) rootView.findViewById(R.id.et_impersonate_user_name);
        searchTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending search and schedules a new one 1000 ms later.
                // Typing "abc" quickly therefore runs one search for "abc" after a second with no
                // further typing.
                searchText = s.toString().toLowerCase();
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 1000);
            }
        };
        searchBox.addTextChangedListener(searchTextWatcher);
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.connected_farm_impersonate);
		// The service and session are created here, before the first search starts at the end of
		// this method.
		userService = new UserDetailsService(getActivity().getApplicationContext());
		sessionManager = Session.getInstance(getActivity().getApplicationContext());
		ListView listView = (ListView) getView().findViewById(
				R.id.username_list);
		Button loginAsMeBtn = (Button) getView().findViewById(
				R.id.btn_login_as_me);
		loginAsMeBtn.setOnClickListener(this);
		// The adapter starts with no items until the first search returns.
		userAdapter = new UserListAdapter(getActivity(), null);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(this);
		searchTask = new UserSearchTask(userAdapter);
		// The first search runs with empty criteria as soon as the dialog opens.
		searchTask.execute(new String[]{""});
	}

	private class UserSearchTask extends AsyncTask {
		private UserListAdapter resultAdapter = null;

		/**
		 * Runs searchUsers on the background thread, and onPostExecute passes its list, which may
		 * be null, to the adapter.
		 */
		protected Object doInBackground(Object[] args) {
			String[] params = (String[]) args;
			return searchUsers(params);
		}

		protected void onPostExecute(Object result) {
			List<User> users = (List<User>) result;
			showResults(users);
		}

		public UserSearchTask(UserListAdapter adapter) {
			super();
			resultAdapter = adapter;
		}

		/**
		 * Uses the first parameter as the criteria, or null when none is given. Returns null when
		 * the fragment is detached, when there is no network, or on an I/O error. The last two
		 * cases also show the No_Network toast.
		 */
		protected List<User> searchUsers(String... params) {
			List<User> result = null;
			String criteria = null;
			if (params != null && params.length != 0) {
				criteria = params[0];
			}
			try {
				if (isAdded() && getActivity() != null) {
					if (!DateFormatter
							.isNetworkAvailable(getActivity())) {
						showNoNetworkError();
					} else {
						result = userService.searchUsers(sessionManager,
								getActivity().getApplicationContext(), criteria);
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				this.showNoNetworkError();
			} catch (IOException e) {
				e.printStackTrace();
				this.showNoNetworkError();
			}
			return result;
		}

		private void showNoNetworkError() {
			FragmentActivity activity = getActivity();
			// The toast is shown only when the host is a WelvavexBaseActivity.
			if (activity instanceof WelvavexBaseActivity) {
				((WelvavexBaseActivity) activity).showToastRes(R.string.No_Network);
			}
		}

		protected void showResults(List<User> users) {
			resultAdapter.setItems(users);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Session writes run on a worker thread. The finally block makes sure the dialog closes
		// and login starts even if a write throws. The org id is reset to null and the
		// impersonation flag is stored as the string "true".
		final User user = (User) parent.getItemAtPosition(position);
		final WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
		if(user != null) {
			Thread thread = new Thread() {
				public void run() {
					String userid = String.valueOf(user.getId());
					sessionManager.putString(
							"impersonate_userID", userid);
					try {
						sessionManager.putString(
								"impersonate_orgID", null);
						sessionManager.putString(
								"impersonate_user_name",
								user.getName());
						sessionManager.putString("is_impersonate_user",
								Boolean.TRUE.toString());
					} finally {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								dismiss();
								// Requires the host to be a ScoutLoginActivity.
								ScoutLoginActivity loginActivity = (ScoutLoginActivity)getActivity();
								loginActivity.startLoginProcessing();
							}
						});
					}
				}
			};
			thread.start();
		}
	}


	/**
	 * Back closes the dialog and also clears impersonation in Session, unlike the login-as-me
	 * button.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme()) {
			public void onBackPressed() {
				dismiss();
				sessionManager.clearImpersonation();
			}
		};
	}

	/**
	 * The login-as-me button is the only view that uses this listener. It dismisses the dialog and
	 * has the host sign in as the current user.
	 */
	public void onClick(View view) {
		dismiss();
		ScoutLoginActivity loginActivity = (ScoutLoginActivity)getActivity();
		loginActivity.loginAsMe();
	}

    /**
     * Starts a new user search for the current search text.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Each search needs a new task, because an AsyncTask instance can execute only once.
            searchTask = new UserSearchTask(userAdapter);
            searchTask.execute(new String[]{searchText});
        }
    };
}
