/*
 * Stand-in for the hybrid-app engine's launcher, the app's start: it readies the engine stand-ins
 * and the widget storage. Running the widget's scripts is not rebuilt.
 */
package com.uzmap.pkg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.uzmap.pkg.uzcore.AppVersion;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.fetch.IncPackage;
import com.uzmap.pkg.uzkit.UZUtility;

public class EntranceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context app = getApplicationContext();
        UZResourcesIDFinder.init(app);
        UZUtility.init(app);
        AppVersion.init(app);
        IncPackage.init(app);
        IncPackage.checkAndUpdate(null);
    }
}
