/*
 * Converts sp and dp sizes to pixels with the screen's display metrics; sp2px rounds to a whole
 * pixel, and dp2px keeps the fraction.
 */
package com.dorrobex.uidatepickers.Utils;

import android.content.Context;
import android.util.TypedValue;

public class ViewUtil {

    /**
     * On an xhdpi screen at default font scale, 16 sp gives 32 px.
     */
    public static int sp2px(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    public static float dp2px(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
