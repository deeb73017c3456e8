/*
 * Stand-in for the engine's resource finder: looks resource ids up by name in the app's package.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public final class UZResourcesIDFinder {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    private static int find(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResStyleID(String name) {
        return find(name, "style");
    }

    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }
}
