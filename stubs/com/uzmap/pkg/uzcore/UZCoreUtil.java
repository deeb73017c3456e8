/*
 * Stand-in for the engine's core helpers that the widget storage calls.
 */
package com.uzmap.pkg.uzcore;

import android.app.Application;
import android.content.Context;

import java.util.Random;

public final class UZCoreUtil {

    private static final Random RANDOM = new Random();

    public static int random() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /** True when this process is the app's main one, named like its package. */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
