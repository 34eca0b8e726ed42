/*
 * A full-screen popup with a tinted backdrop and a bottom sheet holding a title, two option texts
 * and a cancel button. The caller's single click listener is attached to both option texts, so it
 * must tell them apart by the clicked view. Cancel dismisses the popup, and so does a touch
 * released above the sheet. The setters change the title, the option texts and their visibility
 * after construction.
 */
package com.elvetia.attendance.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvetia.attendance.R;

public class BottomSelectDialog extends PopupWindow {
    private View rootView;
    private TextView firstItemText;
    private TextView secondItemText;
    private View divider;
    private TextView titleText;

    @SuppressLint("ClickableViewAccessibility")
    public BottomSelectDialog(Activity context, View.OnClickListener listener) {
        super(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's layout params from XML are not applied; the
        // popup's size comes from setWidth and setHeight below instead.
        rootView = inflater.inflate(R.layout.layout_bottomselectdialog, null);
        titleText = rootView.findViewById(R.id.layout_bottom_select_dialog_tv_title);
        firstItemText = rootView.findViewById(R.id.layout_bottom_select_dialog_tv_1);
        secondItemText = rootView.findViewById(R.id.layout_bottom_select_dialog_tv_2);
        divider = rootView.findViewById(R.id.layout_bottom_select_dialog_v_line);
        Button cancelBtn = rootView.findViewById(R.id.layout_bottom_select_dialog_btn_cancel);
        cancelBtn.setOnClickListener(this::onCancelClick);
        firstItemText.setOnClickListener(listener);
        secondItemText.setOnClickListener(listener);
        this.setContentView(rootView);
        // Both dimensions are MATCH_PARENT so the popup covers the whole screen, and the touch
        // listener on rootView also receives touches on the backdrop above the sheet.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable popup takes key input, so the back key can dismiss it.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.dialog_bottom);
        this.setBackgroundDrawable(new ColorDrawable(0x50000000));
        rootView.setOnTouchListener(this::onTouchOutside);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Reacts only on ACTION_UP, comparing the touch y in rootView coordinates with the sheet's top
     * within its parent. Example: with sheetTop 1200, a finger lifted at y 800 dismisses and one
     * lifted at y 1300 does not. Returning true consumes every event, so touches on the backdrop
     * reach nothing else.
     */
    private boolean onTouchOutside(View v, MotionEvent e) {
        int sheetTop = rootView.findViewById(R.id.layout_bottom_select_dialog_ll).getTop();
        int y = (int) e.getY();
        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (y < sheetTop) {
                dismiss();
            }
        }
        return true;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * The divider shares the first item's visibility, so hiding the first option hides its
     * separating line too.
     */
    public void setFirstItemVisibility(int visibility) {
        firstItemText.setVisibility(visibility);
        divider.setVisibility(visibility);
    }

    public void setSecondItemVisibility(int visibility) {
        secondItemText.setVisibility(visibility);
    }

    public void setFirstItemText(String text) {
        firstItemText.setText(text);
    }

    public void setSecondItemText(String text) {
        secondItemText.setText(text);
    }
}
