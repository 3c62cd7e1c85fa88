/*
 * Mirrors page-load progress into the host activity's progressBar view and grants geolocation to
 * any origin that asks. The activity is held weakly, so progress updates stop once it has been
 * collected.
 */
package com.welvavex.ag.web;

import android.app.Activity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.welvavex.agcore.R;

import java.lang.ref.WeakReference;

/**
 * Web Chrome client that updates a progress widget based on request progress and
 * auto-accepts geo-location requests
 */

public class ProgressWebChromeClient extends WebChromeClient {

    final WeakReference<Activity> activityRef;

    ProgressWebChromeClient(Activity activity) {
        activityRef = new WeakReference<Activity> (activity);
    }

    // auto-allow geolocation access for every origin
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The third argument, retain, is false, so the grant is not remembered and this prompt
        // runs again on later requests.
        callback.invoke(origin, true, false);
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        Activity activity = activityRef.get();
        if (activity != null) {
            ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar);
            if (pb != null) {
                pb.setProgress(progress);
                // The bar stays shown while loading, for example at 40, and is hidden once
                // progress reaches 100.
                pb.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
