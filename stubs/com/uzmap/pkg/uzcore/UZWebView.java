/*
 * Stand-in for the hybrid-app engine's web view, which runs the widget's scripts: here it only holds
 * the activity that the modules built on it work in.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
