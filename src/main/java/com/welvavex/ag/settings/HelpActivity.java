/*
 * Shows one help page in a web fragment, with the toolbar title taken from EXTRA_TITLE or the help
 * string. getPageUrl passes full addresses through as they are. It turns a bare page name into an
 * asset URL through EulaActivity.urlFormat, using the device language only when that language has
 * the page.
 */
package com.welvavex.ag.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.ag.EulaActivity;
import com.welvavex.ag.web.WhitelistWebFragment;
import com.welvavex.agcore.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Shows a page in a WhitelistWebFragment: a web address, or a page name in the assets
 * (<language>/<page>, falling back to en/<page>). Extras: EXTRA_URL, EXTRA_TITLE.
 */
public class HelpActivity extends AgBaseActivity {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title != null ? title : getString(R.string.help));
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, and adding again would stack a second fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.dashboard,
					WhitelistWebFragment.newInstance(getPageUrl(getIntent().getStringExtra(EXTRA_URL)))).commit();
		}
	}

	protected String getPageUrl(String page) {
		// A null page is passed on as null, and anything containing "://" counts as a complete
		// address.
		if (page == null || page.contains("://")) {
			return page;
		}
		String language = Locale.getDefault().getLanguage();
		try {
			// Opening and closing the asset only tests that it exists: for language "de" and page
			// "faq.html", a missing de/faq.html throws IOException and "en" is used unchecked.
			getAssets().open(language + "/" + page).close();
		} catch (IOException e) {
			language = "en";
		}
		return String.format(EulaActivity.urlFormat, language, page);
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
}
