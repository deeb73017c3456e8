/*
 * Stand-in for the app's uzWx module (not in this repository): the script callback that waits for a
 * mini program's return to the app.
 */
package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzWx {

    public static UZModuleContext miniToApp;
}
