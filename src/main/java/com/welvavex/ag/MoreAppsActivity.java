/*
 * Shows a "more apps" screen with a custom toolbar whose navigation icon opens and closes a
 * navigation drawer. The drawer is set up again in onResume through setupWheels each time the
 * activity resumes. The home item closes an open drawer and otherwise toggles it.
 */
package com.welvavex.ag;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.welvavex.agcore.R;

public class MoreAppsActivity extends AgBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExitOnBack(true);
        setContentView(R.layout.activity_more_apps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden so that the toolbar_title TextView inside the toolbar shows
        // the text instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.more_apps);
        int textSize = (int) getResources().getDimension(R.dimen.action_bar_action_item_text_size);
        // getDimension returns pixels as a float, which is cut to int here. The icon is built from
        // a string resource at that size.
        toolbar.setNavigationIcon(createActionBarIcon(R.string.f_menu_btn, textSize));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isDrawerOpen()) {
                    navigationFragment.closeDrawer();
                } else {
                    toggleDrawer();
                }
                break;
            default:
                super.onOptionsItemSelected(item);
        }
        // Returns true for every item, including those passed on to super.
        return true;
    }

    private void setupWheels() {
        setupNavigationDrawer(R.id.fragment_navigation_drawer, R.drawable.drawer_shadow,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupWheels();
    }
}
