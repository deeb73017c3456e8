/*
 * Stand-in for the engine's app version: the version name and code of the installed app.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppVersion {

    private static AppVersion instance;

    private final PackageInfo info;

    private AppVersion(PackageInfo info) {
        this.info = info;
    }

    public static void init(Context context) {
        try {
            instance = new AppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AppVersion instance() {
        return instance;
    }

    public String getVersionName() {
        return info.versionName;
    }

    public int getVersionCode() {
        return info.versionCode;
    }
}
