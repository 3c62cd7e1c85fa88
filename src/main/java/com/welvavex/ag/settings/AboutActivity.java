/*
 * Shows an About screen whose content a subclass supplies through the protected hooks: logo,
 * highlights activity, link activity and page addresses. onCreate builds the toolbar, fills in the
 * logo and version, and makes this activity the click handler of the six rows. onClick starts the
 * highlights activity or passes a title and address to openLink. Each hook except getLinkActivity
 * returns null here, so without overrides the rows do nothing when tapped.
 */
package com.welvavex.ag.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.agcore.R;

/**
 * About screen: logo and version, and the rows that open the highlights (mini tour), help, legal
 * notices, data use, privacy policy and terms of use. Pages open in getLinkActivity().
 */
public class AboutActivity extends AgBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setExitOnBack(true);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.about);
		toolbar.setNavigationIcon(createActionBarIcon(R.string.f_menu_btn,
				(int) getResources().getDimension(R.dimen.action_bar_action_item_text_size)));
		((ImageView) findViewById(R.id.logo)).setImageDrawable(getLogoDrawable());
		String version = "";
		try {
			// The version reads as name, dot, code: name 2.1 and code 37 show 2.1.37. If the
			// package lookup fails the string stays empty, and only the label and a space are
			// shown.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "."
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.versionInfo)).setText(getString(R.string.version_label) + " " + version);
		// Each id must exist in activity_about; otherwise findViewById returns null and setting
		// the listener throws.
		for (int id : new int[] { R.id.highlights, R.id.help, R.id.legal_notices, R.id.data_use,
				R.id.privacy_policy, R.id.terms_of_use }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.highlights) {
			if (getHighlightsActivity() != null) {
				startActivity(new Intent(this, getHighlightsActivity()));
			}
		} else if (id == R.id.help) {
			openLink(R.string.help, getHelpUrl());
		} else if (id == R.id.legal_notices) {
			openLink(R.string.legal_notices, getLegalNoticesUrl());
		} else if (id == R.id.data_use) {
			openLink(R.string.data_use, getDataConsentUrl());
		} else if (id == R.id.privacy_policy) {
			openLink(R.string.privacy_policy, getPrivacyPolicyUrl());
		} else if (id == R.id.terms_of_use) {
			openLink(R.string.terms_of_use, getTermsOfUseUrl());
		}
	}

	/** Opens url (a web address, or a page name in the assets) in the link activity. */
	private void openLink(int title, String url) {
		// Both an address and a link activity are needed; without either the tap does nothing.
		if (url != null && getLinkActivity() != null) {
			startActivity(new Intent(this, getLinkActivity()).putExtra(HelpActivity.EXTRA_URL, url)
					.putExtra(HelpActivity.EXTRA_TITLE, getString(title)));
		}
	}

	/** Ends the user's session; logType tells what kind of log out it is. */
	protected void logOut(boolean logType) {
	}

	/**
	 * Null leaves the logo view without an image.
	 */
	protected Drawable getLogoDrawable() {
		return null;
	}

	protected Class<?> getHighlightsActivity() {
		return null;
	}

	/**
	 * A subclass may swap the page viewer, but openLink still sends it HelpActivity's extra keys.
	 */
	protected Class<?> getLinkActivity() {
		return HelpActivity.class;
	}

	protected String getDataConsentUrl() {
		return null;
	}

	protected String getPrivacyPolicyUrl() {
		return null;
	}

	protected String getTermsOfUseUrl() {
		return null;
	}

	protected String getLegalNoticesUrl() {
		return null;
	}

	protected String getHelpUrl() {
		return null;
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
}
