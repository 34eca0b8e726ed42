/*
 * A progress dialog that loops a five-frame animation by swapping bitmaps on an ImageView every
 * 200 ms. onCreate inflates the layout and shows frame 0; after that, each showFrame call draws
 * one frame and posts the next, wrapping to frame 0 after the last. dismiss sets a flag that ends
 * the chain, and onStart clears it and starts the frames again when the dialog is shown again.
 */
package com.elvetia.attendance.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.BitmapUtil;

public class LoadingDialog extends ProgressDialog {


    /**
     * Frames are shown in array order; lastFrame is derived from this length.
     */
    private final int[] gifFrames =
            new int[]{R.drawable.icon_gif1, R.drawable.icon_gif2, R.drawable.icon_gif3, R.drawable.icon_gif4, R.drawable.icon_gif5};
    private ImageView gifView;
    /**
     * Chooses between the animation (0) and the message text (1); only stage 0 starts the frames.
     */
    private int stage = 0;
    private boolean dismissed;
    /**
     * Set in startFrames before any frame is scheduled, because showFrame compares against it to
     * know when to wrap.
     */
    private int lastFrame;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        stage = 0;
        dismissed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        startFrames();
    }

    private void startFrames(){
        if (stage == 0) {
            lastFrame = gifFrames.length - 1;
            // Frame 0 is drawn at once and the chain continues with frame 1, so the first swap
            // comes after 200 ms.
            gifView.setImageBitmap(BitmapUtil.decodeResource(gifFrames[0]));
            scheduleFrame(1);
        }
    }

    private void scheduleFrame(int imageIndex) {
        // The callback is posted to gifView, so it runs on the UI thread and can set the bitmap
        // directly.
        gifView.postDelayed(() -> showFrame(imageIndex), 200);
    }

    private void showFrame(int imageIndex) {
        // Stops the repost chain: a callback still pending after dismiss runs once and returns.
        // Showing the dialog again clears the flag in onStart.
        if(dismissed)
            return;
        gifView.setImageBitmap(BitmapUtil.decodeResource(gifFrames[imageIndex]));
        // With five frames lastFrame is 4: frames run 0, 1, 2, 3, 4, 0, giving a full cycle of one
        // second.
        if (imageIndex == lastFrame){
            scheduleFrame(0);
        } else {
            scheduleFrame(imageIndex+1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreate runs on the first show only, so a later show starts the frames again here.
        if (dismissed) {
            dismissed = false;
            startFrames();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Set after super.dismiss so a callback that is still posted finds the flag on its next
        // run.
        dismissed = true;
    }

    /**
     * Must run before startFrames, because it assigns gifView, which startFrames and showFrame
     * use.
     */
    private void initViews() {
        setContentView(R.layout.layout_progress_dialog);
        // The window is resized to wrap the layout, so the dialog is only as large as its content.
        WindowManager.LayoutParams dialogLayoutParams = getWindow().getAttributes();
        dialogLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(dialogLayoutParams);
        gifView = findViewById(R.id.layout_progress_dialog_gv);
        TextView msgText = findViewById(R.id.layout_progress_dialog_tv_msg);
        if (stage == 0) {
            gifView.setVisibility(View.VISIBLE);
            msgText.setVisibility(View.GONE);
        } else if (stage == 1) {
            msgText.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
        }
    }
}
