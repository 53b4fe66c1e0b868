/*
 * Stand-in for the APICloud engine, which no registry serves: the base of a module that the engine
 * constructs on a page. Written from TtcBleManager's calls only.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    /**
     * The Activity of the page the module is loaded on.
     */
    public Activity activity() {
        return mWebView.getActivity();
    }

    /**
     * Called by the engine when the page closes.
     */
    protected void onClean() {
    }
}
