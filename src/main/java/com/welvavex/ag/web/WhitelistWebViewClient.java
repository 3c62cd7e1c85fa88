/*
 * Lets the WebView load a navigation only when the URL's host equals a whitelist entry or is a
 * subdomain of one. Other navigations are consumed, logged and reported with a short toast. A null
 * whitelist consumes every navigation silently, while an empty one blocks and toasts each one.
 */
package com.welvavex.ag.web;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welvavex.agcore.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class WhitelistWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "WebPortal";

    final WeakReference<Activity> activityRef;
    final Set<String> whitelist;

    WhitelistWebViewClient(Activity host, Set<String> fetchedWhitelist) {
        activityRef = new WeakReference<Activity>(host);
        whitelist = fetchedWhitelist;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // without a whitelist every navigation is consumed
        boolean consumed = true;
        if (whitelist != null) {
            for (String s : whitelist) {
                // Returning false here leaves the WebView to load the URL itself.
                if (hostMatches(url, s)) {
                    consumed = false;
                    return consumed;
                }
            }
            Log.d(LOG_TAG, "blocked url access attempt: " + url);
            Activity host = activityRef.get();
            if (host != null) {
                Toast.makeText(host, R.string.bad_url, Toast.LENGTH_SHORT)
                        .show();
            }
            consumed = true;
        }
        return consumed;
    }

    private static boolean hostMatches(String url, String domain) {
        // Null inputs and empty entries never match, so an empty string in the whitelist allows
        // nothing.
        if (url == null || domain == null || domain.isEmpty()) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        String d = domain.toLowerCase(Locale.US);
        // The comparison ignores case, and the suffix includes the dot. Domain
        // "app.portal.example" matches "x.app.portal.example" but not "myapp.portal.example".
        return host.equals(d) || host.endsWith("." + d);
    }
}
