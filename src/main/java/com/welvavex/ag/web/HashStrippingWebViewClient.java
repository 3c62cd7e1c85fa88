/*
 * Whitelist client that, when stripFragment is set, loads every navigation itself with the text
 * from the last '#' onward removed, instead of checking the whitelist. Otherwise it defers to the
 * parent class.
 */
package com.welvavex.ag.web;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Set;

/**
 * Whitelisted WebViewClient which ignores the anchor/URL hash for local files.
 *
 */

public class HashStrippingWebViewClient extends WhitelistWebViewClient {

    private boolean stripFragment = false;

    public HashStrippingWebViewClient(Activity host, Set<String> whitelist, boolean stripFragment) {
        super(host, whitelist);
        this.stripFragment = stripFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (stripFragment) {
            int hashStartIndex = url.lastIndexOf("#");
            if (hashStartIndex == -1) {
                view.loadUrl(url);
            } else {
                view.loadUrl(url.substring(0, hashStartIndex));
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
