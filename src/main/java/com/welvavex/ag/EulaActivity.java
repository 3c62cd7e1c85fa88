/*
 * Shows a licence page from the app's assets and reports the user's choice back as the activity
 * result. loadContent gets the asset URL from getLocalizedUrl, which checks the assets with
 * bindScrollList and falls back to the "en" folder. On API levels below 11 the layout's own
 * WebView loads the URL. Otherwise a WhitelistWebFragment is added under a fixed tag, after any
 * earlier one is removed. The accept and cancel buttons finish with RESULT_OK or RESULT_CANCELED,
 * and a configuration change rebuilds the layout and the content from scratch.
 */
package com.welvavex.ag;

import android.app.FragmentTransaction;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.ImageView;

import com.welvavex.ag.web.WhitelistWebFragment;
import com.welvavex.agcore.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class EulaActivity extends AgBaseActivity {

    public static String urlFormat = "file:///android_asset/%s/%s";
    public static String eulaFileName = "eula.html";

    /**
     * The web fragment is added under this tag so that a later loadContent can find the previous
     * instance and remove it.
     */
    private static final String webViewTag = "web_view_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula);
        loadContent();
    }

    protected void loadContent() {
        hideTimeWheels();

        ImageView imageView = (ImageView) findViewById(R.id.logo);
        // The logo resource id comes from setupWheels, which returns -1 in this class and is
        // protected so a subclass can supply a real id.
        imageView.setImageResource(setupWheels());

        String url = getLocalizedUrl();

        // android.app fragments exist only from API 11, so older devices use the WebView already
        // in the layout and return before any fragment work.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            WebView disclaimText =
                    (WebView) findViewById(R.id.disclaim_text);
            disclaimText.setVisibility(View.VISIBLE);
            disclaimText.loadUrl(url);
            return;
        }

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        ViewStub webViewFragmentStub = (ViewStub) findViewById(R.id.webview_fragment_stub);
        // A ViewStub can be inflated only once, which is why onConfigurationChanged calls
        // setContentView to get a fresh stub before it calls loadContent again.
        webViewFragmentStub.inflate();

        android.app.Fragment oldFragment = getFragmentManager().findFragmentByTag(webViewTag);
        // A fragment the manager already holds under the tag is removed in the same commit that
        // adds the new one, so the tag never names two fragments.
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }

        WhitelistWebFragment fragment = WhitelistWebFragment.newInstance(url);
        transaction.add(R.id.dashboard, fragment, webViewTag);

        transaction.commit();
    }

    /**
     * Checks if file exists in assets
     *
     * @param url String
     * @return True if file exists at given path, false otherwise
     */
    protected boolean bindScrollList(String url) {
        AssetManager assetManager = getResources().getAssets();
        boolean flag = false;
        // A null url returns false without touching the assets.
        if (url != null) {
            try {
                // The asset prefix is stripped because AssetManager.open takes a path relative to
                // the assets root. Opening succeeds only if the file exists, so the stream is
                // closed at once.
                InputStream is =
                        assetManager
                                .open((url.contains("file:///android_asset/") ? url
                                        .replace("file:///android_asset/", "") : url));
                flag = true;
                is.close();
            } catch (IOException e) {
                // A missing asset lands here as an IOException and leaves flag false.
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Returns an eula url path, which suites the device language. If eula for
     * device locale is not available in assets, English (default) version is
     * returned.
     *
     * @return Url pointing to eula page in assets.
     */
    protected String getLocalizedUrl() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        // For example, a French locale gives "fr". If fr/eula.html is absent, the folder becomes
        // "en", and no check is made that the English file exists.
        deviceLanguage = (bindScrollList(deviceLanguage + File.separator + eulaFileName)) ? deviceLanguage
                : "en";
        return String.format(urlFormat, deviceLanguage, eulaFileName);
    }

    public void onClick(View view) {
        int id = view.getId();
        // These result codes go back to the caller. SplashActivity stores RESULT_OK as acceptance
        // and any other code as refusal.
        if (id == R.id.disclaim_accept) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.disclaim_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected int getRootViewId() {
        return R.layout.eula;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole page for the new configuration, replacing the web fragment each time.
        setContentView(R.layout.eula);
        loadContent();
    }

    /**
     * setBackground exists only from Jelly Bean, so older versions fall back to
     * setBackgroundDrawable. Both apply the drawable from getBlurredBackground to the root view.
     */
    private void hideTimeWheels() {
        ViewGroup rootView = (ViewGroup) findViewById(R.id.rootview);
        Drawable bg = getBlurredBackground(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(bg);
        } else {
            rootView.setBackgroundDrawable(bg);
        }
    }

    protected int setupWheels() {
        return -1;
    }
}
