/*
 * Stand-in for the engine's module base class: gives a module the activity of its web view and
 * turns widget paths into real ones.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.fetch.IncPackage;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity context() {
        return webView.getActivity();
    }

    public Context getContext() {
        return webView.getActivity();
    }

    /** widget://a/b becomes a/b inside the extracted widget folder; other paths stay as they are. */
    public String makeRealPath(String path) {
        if (path != null && path.startsWith("widget://")) {
            return IncPackage.getWidgetDir() + path.substring("widget://".length());
        }
        return path;
    }
}
