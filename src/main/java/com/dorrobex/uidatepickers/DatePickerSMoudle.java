/*
 * Exposes a bottom-anchored date picker dialog to script callers through the jsmethod_ entry
 * points. open builds and shows a DatePickerDialog, limits it to today through 29 days later, and
 * applies any "styles" options. It reports the user's choice or cancellation back through
 * MouleUtil.succes on the same module context. All methods share the pickerDialog field. close
 * cancels the dialog and clears that field, while hide and show keep the same dialog and its
 * settings. open calls close first, so only one dialog is held at a time.
 */
package com.dorrobex.uidatepickers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dorrobex.uidatepickers.Utils.LogUtil;
import com.dorrobex.uidatepickers.Utils.MouleUtil;
import com.dorrobex.uidatepickers.Utils.ViewUtil;
import com.dorrobex.uidatepickers.view.DatePickerDialog;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 日期选择器
 */

public class DatePickerSMoudle extends UZModule {

    /**
     * Tag passed to LogUtil for this module's log lines.
     */
    final String TAG = getClass().getSimpleName();
    /**
     * The single dialog this module holds; it is null before the first open and after close, and
     * hide and show do nothing while it is null.
     */
    private DatePickerDialog pickerDialog;

    public DatePickerSMoudle(UZWebView webView) {
        super(webView);
    }


    /**
     * Answers with a bare success through MouleUtil.succes, without touching the dialog.
     */
    public void jsmethod_test(UZModuleContext uzModuleContext) {
        MouleUtil.succes(uzModuleContext);
    }


    /**
     * Reads rowHeight and styles, then builds and shows the dialog before adding the picker, range
     * and styles, so all configuration is applied to a dialog that is already showing.
     */
    @SuppressLint("NewApi")
    public void jsmethod_open(final UZModuleContext uzModuleContext) {
        LogUtil.log(TAG, "open datappickers");


        // optInt gives 0 when rowHeight is absent, which falls through to the fixed 200 height
        // below.
        int rowheight = uzModuleContext.optInt("rowHeight");

        JSONObject styleObject = uzModuleContext.optJSONObject("styles");

        // minD is now and maxD is 29 days on; Calendar.add rolls across months, so opening on
        // January 10 gives a last day of February 8.
        Calendar calendar = Calendar.getInstance();
        Date minD = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 29);
        Date maxD = calendar.getTime();

        // The dialog style is looked up by name at runtime rather than through the R constants.
        int styleId = UZResourcesIDFinder.getResStyleID("Dialog_Fullscreen");

        // A dialog left open by an earlier open is closed first, without a callback.
        jsmethod_close(uzModuleContext);
        pickerDialog = new DatePickerDialog(this.context(), styleId);
        pickerDialog.show();
        pickerDialog.setDateListener(new DatePickerDialog.OnDateChooseListener() {
            @Override
            public void onDateChoose(int year, int month, int day, int hour, int minute, int second) {
                // Date parts are kept only when positive, while hour, minute and second are kept
                // when zero or more; a midnight time of 0:00:00 is still reported, and a negative
                // value leaves its key out.
                HashMap<String, Object> resu = new HashMap<>();
                if (year > 0) resu.put("year", year);
                if (month > 0) resu.put("month", month);
                if (day > 0) resu.put("day", day);


                if (hour >= 0) resu.put("hour", hour);
                if (minute >= 0) resu.put("minute", minute);
                if (second >= 0) resu.put("second", second);


                // Callers tell the two outcomes apart by eventType: "submit" here and "cancle",
                // spelled that way, in onCancle.
                resu.put("eventType", "submit");
                MouleUtil.succes(uzModuleContext, resu, false);

            }

            @Override
            public void onCancle() {
                HashMap<String, Object> par = new HashMap<>();
                par.put("eventType", "cancle");
                MouleUtil.succes(uzModuleContext, par, false);
            }
        });


        // Pins the dialog to the bottom edge with no decor padding, full screen width and a height
        // that wraps its content.
        Window window = pickerDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        // The picker height is five rows, so a rowHeight of 40 gives 200; an absent or
        // non-positive rowHeight uses 200 directly.
        if (rowheight > 0) {
            pickerDialog.addPicker(rowheight * 5);
        } else {
            pickerDialog.addPicker(200);
        }
        pickerDialog.setPickerType();


        // 设置 最小 最大 可选日期
        if (maxD != null && minD != null && maxD.getTime() > minD.getTime()) {
            // With the dates built above, this applies the full today-to-29-days window.
            pickerDialog.setPickerMinAndMax(minD, maxD);
        } else if (minD != null && maxD == null) {
            pickerDialog.setPickerMinDate(minD);
        } else if (maxD != null && minD == null) {
            pickerDialog.setPickerMaxDate(maxD);
        }

        // optString returns an empty string for missing keys, so each colour is applied only when
        // given and otherwise the dialog keeps its own default; values are parsed as CSS colours.
        if (styleObject != null) {
            String bgColor = styleObject.optString("bg");
            String titleBg = styleObject.optString("headerViewBackgroundColor");
            String lineColor = styleObject.optString("lineBackgroundColor");
            if (bgColor != null && !bgColor.isEmpty())
                pickerDialog.setPickerBackgroudColor(String2Clolr(bgColor));
            if (titleBg != null && !titleBg.isEmpty())
                pickerDialog.setPickerTitleBg(String2Clolr(titleBg));
            if (lineColor != null && !lineColor.isEmpty())
                pickerDialog.setPickerBoardColor(String2Clolr(lineColor));

            //Item 样式
            JSONObject itemObject = styleObject.optJSONObject("item");
            if (itemObject != null) {
                String textColor = itemObject.optString("normal");
                int textSize = itemObject.optInt("normalFont");
                String selectTextColor = itemObject.optString("selected");
                int selectTextSize = itemObject.optInt("selectedFont");

                if (textColor != null && !textColor.isEmpty())
                    pickerDialog.setPickerTextColor(String2Clolr(textColor));
                // Item font sizes are in sp and converted to pixels; a missing or zero size leaves
                // the default.
                if (textSize > 0)
                    pickerDialog.setPickerTextSize(ViewUtil.sp2px(getContext(), textSize));

                if (selectTextColor != null && !selectTextColor.isEmpty())
                    pickerDialog.setPickerSelectTextColor(String2Clolr(selectTextColor));
                if (selectTextSize > 0)
                    pickerDialog.setPickerSelectTextSize(ViewUtil.sp2px(getContext(), selectTextSize));

                JSONObject cancleObj = itemObject.optJSONObject("cancelBtn");
                JSONObject submitObj = itemObject.optJSONObject("confirmBtn");

                if (cancleObj != null) {
                    String cancleText = cancleObj.optString("cancelButtonText");
                    // The image path is resolved with makeRealPath and loaded as a local image; a
                    // null bitmap leaves the button's image unset.
                    Bitmap cancleBitmap = UZUtility.getLocalImage(makeRealPath(cancleObj.optString("cancelButtonImage")));
                    String cancleTextColor = cancleObj.optString("cancelButtonTextColor");
                    int cancleTextSize = cancleObj.optInt("cancelButtonFont");
                    if (cancleText != null && !cancleText.isEmpty())
                        pickerDialog.setCancleText(cancleText);
                    if (cancleBitmap != null) pickerDialog.setCancleImage(cancleBitmap);
                    if (cancleTextColor != null && !cancleTextColor.isEmpty())
                        pickerDialog.setCancleTextColor(String2Clolr(cancleTextColor));
                    // The button font goes to the dialog as given, without the sp2px conversion
                    // used for the item fonts.
                    if (cancleTextSize > 0) pickerDialog.setCancleTextSize(cancleTextSize);
                }

                if (submitObj != null) {
                    String submitText = submitObj.optString("confirmButtonText");
                    Bitmap submitBitmap = UZUtility.getLocalImage(makeRealPath(submitObj.optString("confirmButtonImage")));
                    String submitTextColor = submitObj.optString("confirmButtonTextColor");
                    int submitTextSize = submitObj.optInt("confirmButtonFont");
                    if (submitText != null && !submitText.isEmpty())
                        pickerDialog.setSubmitText(submitText);
                    if (submitBitmap != null) pickerDialog.setSubmitImage(submitBitmap);
                    if (submitTextColor != null && !submitTextColor.isEmpty())
                        pickerDialog.setSubmitTextColor(String2Clolr(submitTextColor));
                    if (submitTextSize > 0) pickerDialog.setSubmitTextSize(submitTextSize);
                }

            }

            //BottomButton 样式
            JSONObject bottomButton = styleObject.optJSONObject("bottomButton");

            // A bottomButton object turns the bottom button on; every field has a default given
            // inline, so an empty object still shows a button.
            if (bottomButton != null) {

                pickerDialog.setBottomVisibility(View.VISIBLE);

                int bg = UZUtility.parseCssColor(bottomButton.optString("bg", "#00ffffff"));
                // A missing height wraps the text; a given one is in dp.
                int height = bottomButton.has("height") ? UZUtility.dipToPix(bottomButton.optInt("height")) : LinearLayout.LayoutParams.WRAP_CONTENT;
                String text = bottomButton.optString("text", "确定");
                int textSize = bottomButton.optInt("textSize", 14);
                int textColor = UZUtility.parseCssColor(bottomButton.optString("textColor", "#1E1E1E"));
                // Margins are read in dp and converted to pixels; a missing margin is 0.
                int marginL = UZUtility.dipToPix(bottomButton.optInt("marginL", 0));
                int marginB = UZUtility.dipToPix(bottomButton.optInt("marginB", 0));
                int marginR = UZUtility.dipToPix(bottomButton.optInt("marginR", 0));
                int marginT = UZUtility.dipToPix(bottomButton.optInt("marginT", 0));
                pickerDialog.setBottomButtonBg(bg);
                pickerDialog.setBottomButtonTextColor(textColor);
                pickerDialog.setBottomButtonTextSize(textSize);
                // Arguments go in the order height, left, right, bottom, top, which differs from
                // the order the margins are read above.
                pickerDialog.setBottomButtonLayout(height, marginL, marginR, marginB, marginT);
                pickerDialog.setBottomButtonText(text);
            } else {
                // Without a bottomButton object, or without styles at all in the outer else, the
                // bottom button is hidden.
                pickerDialog.setBottomVisibility(View.GONE);
            }
        } else {
            pickerDialog.setBottomVisibility(View.GONE);
        }

    }

    /**
     * Cancels the dialog and drops the reference, so later hide and show calls do nothing until
     * open runs again; open also calls this to discard an earlier dialog.
     */
    public void jsmethod_close(UZModuleContext uzModuleContext) {
        if (pickerDialog != null) {
            pickerDialog.cancel(false);
            pickerDialog = null;
        }
    }

    /**
     * Dismisses the dialog but keeps the reference, so show can bring back the same dialog with
     * its settings.
     */
    public void jsmethod_hide(UZModuleContext uzModuleContext) {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }
    }

    public void jsmethod_show(UZModuleContext uzModuleContext) {
        if (pickerDialog != null) {
            pickerDialog.show();
        }
    }


    /**
     * Converts a CSS colour string to a colour int through UZUtility.parseCssColor.
     */
    private int String2Clolr(String color) {
        return UZUtility.parseCssColor(color);
    }

}
