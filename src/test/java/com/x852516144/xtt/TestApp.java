package com.x852516144.xtt;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.fetch.IncPackage;

import org.robolectric.Robolectric;

/** The app's start as the launcher runs it, and a finger on a view. */
public final class TestApp {

    /** Starts the app and waits until its widget is in place. */
    public static EntranceActivity start() throws InterruptedException {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        while (IncPackage.isInstalling()) {
            Thread.sleep(5);
        }
        return activity;
    }

    /** Drags the picker's column (0 day … 3 second) by rows: up for positive, down for negative. */
    public static void drag(View picker, int column, int rows) {
        float x = picker.getWidth() * (column * 2 + 1) / 8f;
        float y = picker.getHeight() / 2f;
        float to = y - rows * picker.getHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, to, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, to, 0));
    }
}
