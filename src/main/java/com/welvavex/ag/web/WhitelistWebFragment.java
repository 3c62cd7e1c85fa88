/*
 * Shows the URL path taken from the fragment arguments in a WebView. For remote paths, a
 * background task fetches a JSON array of allowed domains and adds the dashboard host to it. Back
 * on the main thread, it installs a HashStrippingWebViewClient with that set and loads the page.
 * For paths starting with "file", the fetch is skipped and the client is installed at once with no
 * set and fragment stripping on. The back key walks WebView history except in that local mode.
 */
package com.welvavex.ag.web;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFragment;

import com.welvavex.agmantra.api.Session;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Uses WebViewFragment to display a WebView whose requests are limited to the
 * configured whitelist of domains. Allows basic geolocation.
 *
 */

public class WhitelistWebFragment extends android.webkit.WebViewFragment {

    /**
     * WHITELIST_URL is built from this base, and the dashboard host is added to every remote
     * whitelist.
     */
    public static final String DASHBOARD_URL = "https://app.portal.example";

    private static final String LOG_TAG = "WebPortal";

    private static final String WHITELIST_URL = DASHBOARD_URL + "/api/safedomains";
    private static final String DASHBOARD_HOST = "app.portal.example";
    private static final String THREAD_NAME = "retrieveWhitelist thread";
    private static final String SCHEME_FILE = "file";

    /**
     * The key under which newInstance stores the path; onCreateView reads it back when the field
     * is null.
     */
    public static final String ARG_URL_PATH = "url_path";

    private String urlPath = null;
    /**
     * Set in onCreateView. It decides both whether the whitelist is fetched and whether the client
     * strips fragments.
     */
    private transient boolean localFile = false;

    /**
     * Required empty public constructor
     */
    public WhitelistWebFragment() {
        Bundle args = getArguments();
        if (args != null) {
            urlPath = args.getString(ARG_URL_PATH);
        }
    }

    /**
     * The path goes into the arguments as well as the field. If the framework later recreates the
     * fragment through the public constructor, the field starts null and onCreateView recovers it
     * from the arguments.
     */
    private WhitelistWebFragment(String path) {
        urlPath = path;
        Bundle args = new Bundle();
        args.putString(ARG_URL_PATH, path);
        this.setArguments(args);
    }

    public static WhitelistWebFragment newInstance(String path) {
        WhitelistWebFragment fragment
                = new WhitelistWebFragment(path);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);

        Bundle fragmentArgs = getArguments();
        if (urlPath == null && fragmentArgs != null) {
            urlPath = fragmentArgs.getString(ARG_URL_PATH);
        }

        if (urlPath != null) {
            localFile = urlPath.startsWith(SCHEME_FILE);
        }

        if (webView != null) {
            webView.setFocusableInTouchMode(true);
            // Focus is needed so that the key listener below receives back-key events.
            webView.requestFocus();
            // Use this to control the back-button.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Do not go back in local mode because in most cases this
                    // would bring us to an external page
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()
                            && !localFile) {
                        // Both the down and up events are reported as handled, but history moves
                        // only on up, so one press goes back exactly one page.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            webView.goBack();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.getSettings().setJavaScriptEnabled(true);
            // The page-progress bar and geolocation grants are handled by this chrome client.
            webView.setWebChromeClient(new ProgressWebChromeClient(getActivity()));
        }

        // Built on every call but executed only for remote paths.
        AsyncTask<Void, Void, Set<String>> retrieveWhitelist = new AsyncTask<Void, Void, Set<String>>() {

            @Override
            protected Set<String> doInBackground(Void... arg0) {
                Thread.currentThread().setName(THREAD_NAME);
                Set<String> result = fetchWhitelist();
                return result;
            }

            @Override
            protected void onPostExecute(Set<String> result) {
                // Runs on the main thread, so the client is set and the page is loaded only after
                // the whitelist arrives. If the fetch failed, the set holds just the dashboard
                // host.
                setupWebView(result);
            }
        };

        if (localFile) {
            // With a null whitelist and localFile true, the client loads every URL itself with its
            // fragment removed.
            setupWebView(null);
        } else {
            retrieveWhitelist.execute();
        }
        return webView;
    }


    private void setupWebView(Set<String> whitelist) {
        WebView webView = this.getWebView();
        if (webView != null) {
            // localFile doubles as the stripFragment flag.
            webView.setWebViewClient(new HashStrippingWebViewClient(getActivity(), whitelist, localFile));

            if (urlPath != null) {
                // When urlPath is null the WebView is left blank.
                webView.loadUrl(urlPath);
            }
        }
    }

    @Override
    public void onDestroyView() {
        WebView webView = this.getWebView();
        if (webView != null) {
            // Detaches the WebView from its parent before the base class tears down the view.
            ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(webView);
            }
        }
        super.onDestroyView();
    }

    private Set<String> fetchWhitelist() {
        Set<String> whitelist = new HashSet<String>();

        // don't need to fetch /api/safedomains if this is a local file (don't even perform a GET)
        if (!localFile) {
            // the dashboard host is always whitelisted for remote pages
            whitelist.add(DASHBOARD_HOST);
            HttpURLConnection connection = null;
            try {
                // The request goes to whatever Session.getFixedUrl returns for WHITELIST_URL.
                connection = (HttpURLConnection) new URL(Session.getInstance(getActivity()).getFixedUrl(WHITELIST_URL)).openConnection();

                connection.setUseCaches(true);
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                connection.connect();

                // Any status other than 200 leaves the set holding only the dashboard host.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
                    OutputStream os = new BufferedOutputStream(copyStream, 8192);
                    InputStream is = connection.getInputStream();
                    try {
                        org.osmdroid.tileprovider.util.StreamUtils.copy(is, os);
                    } finally {
                        is.close();
                    }

                    // The flush is required before reading copyStream, since up to 8192 bytes may
                    // still sit in the buffered stream.
                    os.flush();
                    String whitelistStr = new String(copyStream.toByteArray(), "UTF-8");

                    if (whitelistStr != null) {
                        // Expects an array of domain strings; for example,
                        // ["a.example","b.example"] adds two entries. If the body fails to parse,
                        // the catch below keeps the set as built so far.
                        JSONArray jArray = new JSONArray(whitelistStr);
                        for (int i = 0; i < jArray.length(); i++) {
                            whitelist.add(jArray.getString(i));
                        }
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable means any failure, network errors included, still returns a
                // usable set rather than failing the task.
                Log.e(LOG_TAG, "failed to load remote whitelist", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return whitelist;
    }

}
