/*
 * Hosts the app list screen by placing one AppListFragment in the activity's content view.
 */
package com.welvavex.appstore.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welvavex.appstore.fragment.AppListFragment;

public class AppStoreActivity extends FragmentActivity {

    private static final String TAG = AppStoreActivity.class.getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // The tag check stops a recreated activity, whose fragment manager restores the earlier
        // fragment, from adding a second list fragment.
        if (fm.findFragmentByTag(TAG) == null) {
            ft.replace(android.R.id.content, new AppListFragment(), TAG);
            ft.commit();
        }
    }
}
