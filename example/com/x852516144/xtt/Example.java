/*
 * Runs the whole app under Robolectric and prints what comes out. It starts the entrance activity
 * and waits for the widget extraction to finish. It then opens the date picker through the module
 * the way a script does, drags the day column one row and confirms. Last, it delivers a login
 * response to the entry activity the way the SDK's message channel would, and prints the
 * broadcasts the app recorded. The picker's views can only be looked up after the main looper has
 * run what the open call posted.
 */
package com.x852516144.xtt;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrobex.uidatepickers.DatePickerSMoudle;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.fetch.IncPackage;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.x852516144.xtt.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The start: the app under Robolectric, with the parts that a script and the WeChat app would do. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, which starts the app and
        // its widget extraction.
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        // The extraction runs on another thread while isInstalling is true, so this polls every 10
        // ms until the widget folder is complete before it is printed and used.
        while (IncPackage.isInstalling()) {
            Thread.sleep(10);
        }
        System.out.println("widget extracted into " + IncPackage.getWidgetDir());

        // What a script's api.require('UIDatePickers').open({...}, callback) does in the engine.
        DatePickerSMoudle module = new DatePickerSMoudle(new UZWebView(activity));
        // The first argument is the JSON a script would pass, here a row height and the selected
        // item colour; the lambda gets each result the module calls back with.
        module.jsmethod_open(new UZModuleContext(
                "{\"rowHeight\":40,\"styles\":{\"bg\":\"#fff\",\"item\":{\"selected\":\"#e91e63\"}}}",
                activity, result -> System.out.println("date picker callback: " + result)));
        // Runs what the open call posted to the main looper, so the latest dialog is the one just
        // opened.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View picker = ((ViewGroup) dialog.findViewById(R.id.layout_picker)).getChildAt(0);
        // DatePicker maps x * 4 / width to a column, so x = width / 8 gives 0.5, which is column
        // 0, the day column.
        float x = picker.getWidth() / 8f;
        // The picker shows five rows, so each row is a fifth of its height.
        float rowHeight = picker.getHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        // Down at 3 rows and up to 2 rows is an upward drag of exactly one row: (dragY - y) /
        // rowHeight = 1, so the day pick moves one day later.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 3 * rowHeight, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 2 * rowHeight, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 2 * rowHeight, 0));
        // Confirming ends the dialog, and the module reports the picked date through the callback
        // above.
        dialog.findViewById(R.id.btn_dialog_date_confirm).performClick();

        // What the WeChat app sends after a login.
        SendAuth.Resp resp = new SendAuth.Resp();
        // The code is the login result the entry activity receives.
        resp.code = "login-code";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token entry goes into the same bundle as the serialized response, so both travel in
        // one message.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "login";
        // Robolectric records the started intent instead of launching it, so the next line builds
        // WXEntryActivity with that recorded intent.
        MMessageActV2.send(app, args);
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Prints each broadcast recorded so far in this run, including any the entry activity
        // sent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
    }
}
