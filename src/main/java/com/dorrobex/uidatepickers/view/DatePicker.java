/*
 * Shows a four-column picker for day, hour, minute and second as five stacked text rows, with a
 * 1-px divider above and below the middle row. Each column's pick is a plain long in picks, and
 * pick() clamps it to that column's inclusive lows and highs. refresh() then redraws every cell
 * from those arrays, so the middle row shows the pick and the rows around it show the values two
 * below to two above. Days count as local days since 1970-01-01, so the day column steps like the
 * numeric ones, and getDay turns the pick back into a Date. Views exist only after setTypeView;
 * before that, setters and drags change only the state.
 */
package com.dorrobex.uidatepickers.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.uidatepickers.R;
import com.dorrobex.uidatepickers.Utils.ViewUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择器：日、时、分、秒四列，每列显示五行，中间一行为选中项，上下两条边框线。
 * Dragging a column up or down moves its pick by whole rows and stops at the column's ends.
 */
public class DatePicker extends LinearLayout {

    /**
     * The middle row is ROWS / 2 = 2, and two rows show on each side of it.
     */
    private static final int ROWS = 5;
    /**
     * Column index of the day; 1, 2 and 3 are hour, minute and second in picks, lows, highs and
     * units.
     */
    private static final int DAY = 0;
    /**
     * Milliseconds in a day, used to floor a local time to a day number.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Picked day (days since 1970-01-01 in local time), hour, minute and second. */
    private final long[] picks = new long[4];
    /**
     * Inclusive bounds for each column. The day bounds are replaced in the constructor and by the
     * setMin and setMax methods; the time bounds stay fixed.
     */
    private final long[] lows = {0, 0, 0, 0};
    private final long[] highs = {0, 23, 59, 59};
    /**
     * Suffix that label() appends to hour, minute and second values; the day column builds its own
     * text, so its entry is empty.
     */
    private final String[] units;
    /**
     * Indexed by row, then column; all entries stay null until setTypeView, and refresh() checks
     * that.
     */
    private final TextView[][] cells = new TextView[ROWS][4];
    /**
     * Index 0 is the divider above the middle row and index 1 the one below.
     */
    private final View[] lines = new View[2];

    /**
     * Sizes in pixels, since refresh() applies them with COMPLEX_UNIT_PX; the constructor starts
     * them at 16 sp and 18 sp converted.
     */
    private int textSize;
    private int selectedTextSize;
    private int textColor = 0xFF999999;
    private int selectedTextColor = 0xFF333333;
    private int borderColor = 0xFFDDDDDD;

    /**
     * Column chosen at ACTION_DOWN, and the y position from which the next whole-row step is
     * measured.
     */
    private int dragColumn;
    private float dragY;

    public DatePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        units = new String[]{"", context.getString(R.string.datapicker_hour),
                context.getString(R.string.datapicker_minute), context.getString(R.string.datapicker_second)};
        textSize = ViewUtil.sp2px(context, 16);
        selectedTextSize = ViewUtil.sp2px(context, 18);
        // The default range runs from today to 29 days later, which is 30 selectable days.
        Calendar now = Calendar.getInstance();
        lows[DAY] = dayNumber(now);
        highs[DAY] = lows[DAY] + 29;
        // This runs after the bounds are set, so the starting day is clamped against them.
        setNowDate(now.getTime());
    }

    /** Builds the day, hour, minute and second columns. */
    public void setTypeView() {
        // A second call returns here; otherwise it would add another full set of rows and lines.
        if (cells[0][0] != null) {
            return;
        }
        for (int row = 0; row < ROWS; row++) {
            // A line goes in before rows 2 and 3. Children are therefore row 0, row 1, line, row
            // 2, line, row 3, row 4, and the middle row is child 3.
            if (row == ROWS / 2 || row == ROWS / 2 + 1) {
                View line = new View(getContext());
                lines[row - ROWS / 2] = line;
                addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            }
            LinearLayout rowLayout = new LinearLayout(getContext());
            for (int column = 0; column < 4; column++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setSingleLine();
                cells[row][column] = cell;
                rowLayout.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            // Height 0 with weight 1 splits the height left after the two 1-px lines equally among
            // the five rows.
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        // Fills the new cells from the current picks and styles.
        refresh();
    }

    /**
     * Only the day bounds change. The current day pick is clamped again, so a day outside the new
     * range moves to its nearer end.
     */
    public void setMinAndMax(Date minDate, Date maxDate) {
        lows[DAY] = dayNumber(minDate);
        highs[DAY] = dayNumber(maxDate);
        pick(DAY, picks[DAY]);
    }

    public void setMinDate(Date minDate) {
        lows[DAY] = dayNumber(minDate);
        pick(DAY, picks[DAY]);
    }

    public void setMaxDate(Date maxDate) {
        highs[DAY] = dayNumber(maxDate);
        pick(DAY, picks[DAY]);
    }

    /** Picks the day and time of the date, within the selectable days. */
    public void setNowDate(Date nowDate) {
        // Hour, minute and second are taken as Calendar returns them, which is already inside
        // their bounds; only the day goes through clamping.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        picks[1] = calendar.get(Calendar.HOUR_OF_DAY);
        picks[2] = calendar.get(Calendar.MINUTE);
        picks[3] = calendar.get(Calendar.SECOND);
        // Clamping keeps the time: a date before the first selectable day picks that first day at
        // the given hour, minute and second.
        pick(DAY, dayNumber(nowDate));
    }

    /** The picked day at the picked time. */
    public Date getDay() {
        // calendarOf gives local midnight of the picked day, and the time fields are set on top of
        // it.
        Calendar calendar = calendarOf(picks[DAY]);
        calendar.set(Calendar.HOUR_OF_DAY, getHour());
        calendar.set(Calendar.MINUTE, getMinute());
        calendar.set(Calendar.SECOND, getSecond());
        return calendar.getTime();
    }

    public int getHour() {
        return (int) picks[1];
    }

    public int getMinute() {
        return (int) picks[2];
    }

    public int getSecond() {
        return (int) picks[3];
    }

    public void setbg(int color) {
        setBackgroundColor(color);
    }

    public void setTextSize(int size) {
        textSize = size;
        refresh();
    }

    public void setTextColor(int color) {
        textColor = color;
        refresh();
    }

    public void setSelectedItemTextSize(int size) {
        selectedTextSize = size;
        refresh();
    }

    public void setSelectedItemTextColor(int color) {
        selectedTextColor = color;
        refresh();
    }

    public void setCurtainBorderColor(int color) {
        borderColor = color;
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The five rows share the current height; before layout this is 0, and moves are then
        // ignored by the rowHeight check.
        float rowHeight = getHeight() / (float) ROWS;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Column is x * 4 / width, capped at 3 so x equal to the width still maps to the last
            // column. Max(1, width) avoids dividing by zero. Example: width 800 and x 100 give
            // 0.5, which is column 0; x 800 gives 4, capped to 3.
            dragColumn = Math.min(3, (int) (event.getX() * 4 / Math.max(1, getWidth())));
            dragY = event.getY();
        } else if (rowHeight > 0) {
            // Dragging up by a row brings the next value into the middle.
            int rows = Math.round((dragY - event.getY()) / rowHeight);
            if (rows != 0) {
                dragY -= rows * rowHeight;
                // Moving past a column's end clamps, so any drag longer than the range stops at
                // lows or highs.
                pick(dragColumn, picks[dragColumn] + rows);
            }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void pick(int column, long value) {
        picks[column] = Math.max(lows[column], Math.min(highs[column], value));
        refresh();
    }

    private void refresh() {
        // Before setTypeView there are no cells; setters and drags only change the fields until
        // then.
        if (cells[0][0] == null) {
            return;
        }
        for (int row = 0; row < ROWS; row++) {
            boolean selected = row == ROWS / 2;
            for (int column = 0; column < 4; column++) {
                // Row 0 shows pick - 2 and row 4 shows pick + 2.
                long value = picks[column] + row - ROWS / 2;
                TextView cell = cells[row][column];
                // Values outside the column's bounds show as blank; with hour 0 picked, rows 0 and
                // 1 of the hour column are empty.
                cell.setText(value < lows[column] || value > highs[column] ? "" : label(column, value));
                // Only the middle row gets the selected size and colour.
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectedTextSize : textSize);
                cell.setTextColor(selected ? selectedTextColor : textColor);
            }
        }
        for (View line : lines) {
            line.setBackgroundColor(borderColor);
        }
    }

    private String label(int column, long value) {
        if (column != DAY) {
            // Zero-padded to two digits with the column's unit, so minute 7 shows as 07 followed
            // by the minute unit.
            return String.format("%02d%s", value, units[column]);
        }
        // Today's day number is worked out again on each call, so the today label follows the
        // clock.
        if (value == dayNumber(new Date())) {
            return getContext().getString(R.string.datapicker_today);
        }
        Calendar calendar = calendarOf(value);
        // Calendar months start at 0, so 1 is added before the month unit.
        return (calendar.get(Calendar.MONTH) + 1) + getContext().getString(R.string.datapicker_month)
                + calendar.get(Calendar.DAY_OF_MONTH) + getContext().getString(R.string.datapicker_day);
    }

    private static long dayNumber(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return dayNumber(calendar);
    }

    private static long dayNumber(Calendar calendar) {
        // Adding the zone and DST offsets moves the floor to local midnight. At UTC+8, 19:00 UTC
        // on 1970-01-01 is 68,400,000 ms; adding 28,800,000 gives 97,200,000, and dividing by
        // 86,400,000 gives 1.125, so the floor is day 1 (January 2). floorDiv keeps times before
        // 1970 on negative days.
        long local = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return Math.floorDiv(local, DAY_MILLIS);
    }

    private static Calendar calendarOf(long dayNumber) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time of day, so the result is local midnight, counted forward or back
        // from 1970-01-01 by calendar days.
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1);
        calendar.add(Calendar.DAY_OF_MONTH, (int) dayNumber);
        return calendar;
    }
}
