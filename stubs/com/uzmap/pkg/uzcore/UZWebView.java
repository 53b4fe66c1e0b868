/*
 * Stand-in for the APICloud engine, which no registry serves: the page a module is loaded on.
 * Written from TtcBleManager's calls only; it holds the page's Activity.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity mActivity;

    public UZWebView(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
