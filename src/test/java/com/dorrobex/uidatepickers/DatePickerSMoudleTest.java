/*
 * Tests the date picker module as scripts call it. Each test builds a module context from JSON
 * written with single quotes, collects every callback result in calls, and reaches into the latest
 * dialog for the picker, its cells and its buttons. Drags go through TestApp.drag with a column
 * index and a row count, where positive counts move toward later values. Expected dates are
 * Calendar days counted from today, so the tests hold on any date. The xhdpi qualifier doubles
 * every dp and sp value in pixels, which the size checks rely on.
 */
package com.dorrobex.uidatepickers;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.uidatepickers.view.DatePickerDialog;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.fetch.IncPackage;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.x852516144.xtt.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The module as a script calls it, on an xhdpi screen (1 dp = 1 sp = 2 px). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DatePickerSMoudleTest {

    /**
     * Every result passed to any callback, in the order it arrived, shared by all contexts a test
     * creates.
     */
    private final List<JSONObject> calls = new ArrayList<>();
    private EntranceActivity activity;
    private DatePickerSMoudle module;

    @Before
    public void startApp() throws Exception {
        // Starts a fresh app for each test and keeps its entrance activity for the module and
        // contexts.
        activity = TestApp.start();
        module = new DatePickerSMoudle(new UZWebView(activity));
    }

    private UZModuleContext call(String arguments) {
        // Swapping ' for " lets test arguments be written without escaping, so no argument value
        // here can contain an apostrophe.
        return new UZModuleContext(arguments.replace('\'', '"'), activity, calls::add);
    }

    private Dialog open(String arguments) {
        module.jsmethod_open(call(arguments));
        // The dialog can be looked up only after the main looper has run what the open call
        // posted.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private void show() {
        // Shows the dialog the module already holds; tests check that no new dialog is created.
        module.jsmethod_show(call("{}"));
        ShadowLooper.idleMainLooper();
    }

    private static ViewGroup picker(Dialog dialog) {
        // The picker is the first child of layout_picker. Its own children are rows and divider
        // lines in DatePicker's order.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.layout_picker)).getChildAt(0);
    }

    private static TextView cell(ViewGroup picker, int child) {
        // Returns the day cell, column 0, of a child of the picker. Child 1 is the row above the
        // middle, child 2 the upper line and child 3 the middle row.
        return (TextView) ((ViewGroup) picker.getChildAt(child)).getChildAt(0);
    }

    private static int background(View view) {
        // setBackgroundColor leaves a ColorDrawable, so its colour can be read back.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Now shifted by the given number of calendar days; only year, month and day are compared.
     */
    private static Calendar day(int fromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, fromToday);
        return calendar;
    }

    private static void assertDay(Calendar expected, int year, int month, int day) {
        // Comparing lists shows all three fields when one differs. Calendar months start at 0
        // while the module reports 1 to 12, hence the + 1.
        assertEquals(Arrays.asList(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH) + 1,
                expected.get(Calendar.DAY_OF_MONTH)), Arrays.asList(year, month, day));
    }

    private static void assertDay(Calendar expected, JSONObject result) throws Exception {
        // Every confirm path reports eventType submit.
        assertEquals("submit", result.getString("eventType"));
        assertDay(expected, result.getInt("year"), result.getInt("month"), result.getInt("day"));
    }

    @Test
    public void openPickTomorrowAndConfirmByEachControl() throws Exception {
        Dialog dialog = open("{'rowHeight':40}");
        // rowHeight 40 is 80 px at xhdpi, and five rows make 400 px.
        assertEquals(400, picker(dialog).getHeight());
        // One row forward on the day column, from today to tomorrow.
        TestApp.drag(picker(dialog), 0, 1);
        dialog.findViewById(R.id.btn_dialog_date_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertDay(day(1), calls.get(0));
        // The result also carries the time fields.
        assertTrue(calls.get(0).has("hour") && calls.get(0).has("minute") && calls.get(0).has("second"));

        // Showing again keeps the earlier pick. The confirm image and the bottom button each add
        // one submit, so three results arrive, the last for tomorrow.
        show();
        dialog.findViewById(R.id.iv_dialog_confirm).performClick();
        show();
        dialog.findViewById(R.id.tv_bottom).performClick();
        assertEquals(3, calls.size());
        assertDay(day(1), calls.get(2));
    }

    @Test
    public void openWithoutArgumentsHasDefaultHeightAndNoBottomButton() {
        Dialog dialog = open("{}");
        // Without a rowHeight the picker still measures 400 px.
        assertEquals(400, picker(dialog).getHeight());
        // With no bottomButton style, the bottom button stays GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_bottom).getVisibility());
    }

    @Test
    public void columnsStopAtTheirEnds() throws Exception {
        Dialog dialog = open("{}");
        for (int column = 0; column < 4; column++) {
            // A hundred rows back exceeds every column's range, so the day clamps to today and the
            // time to 00:00:00.
            TestApp.drag(picker(dialog), column, -100);
        }
        // The middle row shows the today label; child 1 would show yesterday, which is before the
        // first day, so it is blank.
        assertEquals("今天", cell(picker(dialog), 3).getText().toString());
        assertEquals("", cell(picker(dialog), 1).getText().toString());
        dialog.findViewById(R.id.btn_dialog_date_confirm).performClick();
        assertDay(day(0), calls.get(0));
        assertEquals("[0, 0, 0]", Arrays.toString(new int[]{calls.get(0).getInt("hour"),
                calls.get(0).getInt("minute"), calls.get(0).getInt("second")}));

        show();
        for (int column = 0; column < 4; column++) {
            // A hundred rows forward clamps each column to its high end: today + 29 at 23:59:59.
            TestApp.drag(picker(dialog), column, 100);
        }
        dialog.findViewById(R.id.btn_dialog_date_confirm).performClick();
        assertDay(day(29), calls.get(1));
        assertEquals("[23, 59, 59]", Arrays.toString(new int[]{calls.get(1).getInt("hour"),
                calls.get(1).getInt("minute"), calls.get(1).getInt("second")}));
    }

    @Test
    public void eachCancelCallsBackOnce() {
        // Four ways out: the cancel text, the cancel image, back, and a touch outside. Each adds
        // one cancel event, with eventType exactly as the module sends it.
        Dialog dialog = open("{}");
        dialog.findViewById(R.id.btn_dialog_date_cancel).performClick();
        show();
        dialog.findViewById(R.id.iv_dialog_cancel).performClick();
        show();
        dialog.onBackPressed();
        show();
        // ACTION_OUTSIDE at (-1, -1) is a touch outside the dialog window.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -1, -1, 0));
        assertFalse(dialog.isShowing());
        assertEquals(Collections.nCopies(4, "{\"eventType\":\"cancle\"}").toString(), calls.toString());
    }

    @Test
    public void closeEndsTheDialogWithoutCallback() {
        Dialog earlier = open("{}");
        // Opening a second time dismisses the dialog from the first open.
        Dialog dialog = open("{}");
        assertFalse(earlier.isShowing());
        module.jsmethod_close(call("{}"));
        // After close, show brings nothing back, and no callback is made.
        show();
        assertFalse(dialog.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void hideKeepsTheDialogAndItsPickForShow() throws Exception {
        Dialog dialog = open("{}");
        // The pick is made before hiding, so what survives the hide can be checked.
        TestApp.drag(picker(dialog), 0, 1);
        module.jsmethod_hide(call("{}"));
        assertFalse(dialog.isShowing());
        show();
        assertTrue(dialog.isShowing());
        // The same dialog object comes back on show instead of a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.findViewById(R.id.btn_dialog_date_confirm).performClick();
        assertEquals(1, calls.size());
        assertDay(day(1), calls.get(0));
    }

    @Test
    public void testCallsBackSuccess() {
        // jsmethod_test reports status true once.
        module.jsmethod_test(call("{}"));
        assertEquals("[{\"status\":true}]", calls.toString());
    }

    @Test
    public void stylesReachTheirViews() throws Exception {
        try (FileOutputStream out = new FileOutputStream(IncPackage.getWidgetDir() + "button.png")) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Dialog dialog = open("{'styles':{'bg':'#102030','headerViewBackgroundColor':'#405060',"
                + "'lineBackgroundColor':'#708090','item':{'normal':'#111111','normalFont':10,"
                + "'selected':'#222222','selectedFont':12,'cancelBtn':{'cancelButtonText':'No',"
                + "'cancelButtonTextColor':'#333333','cancelButtonFont':13,'cancelButtonImage':'widget://button.png'},"
                + "'confirmBtn':{'confirmButtonText':'Yes','confirmButtonTextColor':'#444444',"
                + "'confirmButtonFont':14,'confirmButtonImage':'widget://button.png'}},"
                + "'bottomButton':{'bg':'#555555','height':50,'text':'OK','textSize':15,'textColor':'#666666',"
                + "'marginL':1,'marginT':2,'marginR':3,'marginB':4}}}");
        ViewGroup picker = picker(dialog);
        // bg reaches both the dialog layout and the picker.
        assertEquals(0xFF102030, background(dialog.findViewById(R.id.layout_dialog_date_layout)));
        assertEquals(0xFF102030, background(picker));
        assertEquals(0xFF405060, background(dialog.findViewById(R.id.layout_dialog_date_title)));
        // Child 2 of the picker is the upper divider line.
        assertEquals(0xFF708090, background(picker.getChildAt(2)));
        assertEquals(0xFF111111, cell(picker, 0).getCurrentTextColor());
        // normalFont 10 gives 20 px, and selectedFont 12 gives 24 px in the middle row.
        assertEquals(20f, cell(picker, 0).getTextSize(), 0);
        assertEquals(0xFF222222, cell(picker, 3).getCurrentTextColor());
        assertEquals(24f, cell(picker, 3).getTextSize(), 0);

        TextView cancel = dialog.findViewById(R.id.btn_dialog_date_cancel);
        TextView confirm = dialog.findViewById(R.id.btn_dialog_date_confirm);
        // With an image set, the text button turns INVISIBLE but keeps its place, and the image
        // view shows. Font 13 gives 26 px, and the button takes the header colour as background.
        assertEquals(Arrays.asList("No", 0xFF333333, 26f, View.INVISIBLE, View.VISIBLE, 0xFF405060),
                Arrays.asList(cancel.getText().toString(), cancel.getCurrentTextColor(), cancel.getTextSize(),
                        cancel.getVisibility(), dialog.findViewById(R.id.iv_dialog_cancel).getVisibility(),
                        background(cancel)));
        assertEquals(Arrays.asList("Yes", 0xFF444444, 28f, View.INVISIBLE, View.VISIBLE),
                Arrays.asList(confirm.getText().toString(), confirm.getCurrentTextColor(), confirm.getTextSize(),
                        confirm.getVisibility(), dialog.findViewById(R.id.iv_dialog_confirm).getVisibility()));

        TextView bottom = dialog.findViewById(R.id.tv_bottom);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottom.getLayoutParams();
        // height 50 gives 100 px, and margins 1, 2, 3, 4 give 2, 4, 6, 8 px.
        assertEquals(Arrays.asList(View.VISIBLE, "OK", 0xFF666666, 30f, 0xFF555555, 100, 2, 4, 6, 8),
                Arrays.asList(bottom.getVisibility(), bottom.getText().toString(), bottom.getCurrentTextColor(),
                        bottom.getTextSize(), background(bottom), params.height, params.leftMargin,
                        params.topMargin, params.rightMargin, params.bottomMargin));
    }

    @Test
    public void emptyColoursAndMissingImagesKeepTheDefaults() {
        // Empty colours keep the defaults, white and DatePicker's grey. A missing image keeps the
        // text button and hides the image view.
        Dialog dialog = open("{'styles':{'bg':'','item':{'normal':'','cancelBtn':{'cancelButtonImage':'widget://none.png'}}}}");
        assertEquals(0xFFFFFFFF, background(dialog.findViewById(R.id.layout_dialog_date_layout)));
        assertEquals(0xFF999999, cell(picker(dialog), 0).getCurrentTextColor());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_dialog_date_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_dialog_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_bottom).getVisibility());

        // An empty bottomButton object still shows the button, with its default text and
        // WRAP_CONTENT height.
        TextView bottom = open("{'styles':{'bottomButton':{}}}").findViewById(R.id.tv_bottom);
        assertEquals(Arrays.asList(View.VISIBLE, "确定", LinearLayout.LayoutParams.WRAP_CONTENT),
                Arrays.asList(bottom.getVisibility(), bottom.getText().toString(), bottom.getLayoutParams().height));
    }

    @Test
    public void dialogUsedDirectly() throws Exception {
        // Uses the dialog without the module, with a style ID looked up by name.
        DatePickerDialog dialog = new DatePickerDialog(activity, UZResourcesIDFinder.getResStyleID("Dialog_Fullscreen"));
        dialog.show();
        dialog.addPicker(200);
        dialog.setPickerType();
        ShadowLooper.idleMainLooper();
        dialog.commit();
        // Committing before any listener is set leaves the dialog showing.
        assertTrue(dialog.isShowing());

        List<int[]> picks = new ArrayList<>();
        dialog.setDateListener(new DatePickerDialog.OnDateChooseListener() {
            @Override
            public void onDateChoose(int year, int month, int day, int hour, int minute, int second) {
                picks.add(new int[]{year, month, day, hour, minute, second});
            }

            @Override
            public void onCancle() {
            }
        });
        // Three days ahead at 10:20:30 must come back unchanged in all six fields.
        Calendar when = day(3);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 20);
        when.set(Calendar.SECOND, 30);
        dialog.setPickerNowDate(when.getTime());
        dialog.commit();
        assertFalse(dialog.isShowing());
        assertDay(when, picks.get(0)[0], picks.get(0)[1], picks.get(0)[2]);
        assertEquals("[10, 20, 30]", Arrays.toString(Arrays.copyOfRange(picks.get(0), 3, 6)));

        // Widening the day range to three days back through 40 days ahead moves both ends that the
        // drags reach.
        dialog.setPickerMinDate(day(-3).getTime());
        dialog.setPickerMaxDate(day(40).getTime());
        dialog.show();
        TestApp.drag(picker(dialog), 0, -100);
        dialog.commit();
        dialog.show();
        TestApp.drag(picker(dialog), 0, 100);
        dialog.commit();
        assertDay(day(-3), picks.get(1)[0], picks.get(1)[1], picks.get(1)[2]);
        assertDay(day(40), picks.get(2)[0], picks.get(2)[1], picks.get(2)[2]);

        dialog.setPickerTitle("Time");
        dialog.setPickerTitleColor(0xFF123456);
        // Size 20 becomes 40 px at xhdpi.
        dialog.setPickerTitleSize(20);
        TextView title = dialog.findViewById(R.id.textview_dialog_date_title);
        assertEquals(Arrays.asList("Time", 0xFF123456, 40f),
                Arrays.asList(title.getText().toString(), title.getCurrentTextColor(), title.getTextSize()));
        dialog.setTitleImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Setting a title image hides the title text, keeping its space, and shows the image view.
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_dialog_title).getVisibility());
    }
}
