/*
 * A seven-column grid used for the day cells of one month. Only the context-only constructor sets
 * the columns, spacing and padding; the XML constructors keep GridView's defaults.
 */
package com.elvetia.attendance.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elvetia.attendance.util.ScreenUtils;

class CalendarGridView extends GridView {

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CalendarGridView(Context context) {
        super(context);
        initGrid();
    }

    private void initGrid() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setNumColumns(7);
        setGravity(Gravity.CENTER);
        setVerticalSpacing(10);
        setHorizontalSpacing(5);
        // Pixels left after splitting the screen width into seven equal columns go half to the
        // left padding. Example: 1080 px gives columns of 154 px, a remainder of 2 and a left
        // padding of 1.
        int singleWidth = ScreenUtils.getScreenWidth() / 7;
        int remain = ScreenUtils.getScreenWidth() - singleWidth * 7;
        int leftPadding = remain / 2;
        setPadding(leftPadding, 0, 0, 0);
    }
}
