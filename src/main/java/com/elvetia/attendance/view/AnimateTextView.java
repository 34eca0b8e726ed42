/*
 * Draws the text centred with a two-colour linear gradient whose stop positions sweep from left to
 * right, optionally over eight copies of a background bitmap. startAnimation posts animRunnable on
 * the view's Handler. Each run advances offset and progress by txtUpdateSpeed and redraws, until
 * progress reaches 1; finishAnimation then removes pending callbacks and sets the end state.
 * onDraw reads only offset and progress to choose colours and stops. The text setters therefore
 * reset both to -txtUpdateSpeed to restore the look from before the animation. statusEnd decides
 * whether the end state is solid first colour or the reset look.
 */
package com.elvetia.attendance.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.elvetia.attendance.R;
import com.elvetia.lib.util.Logger;

public class AnimateTextView extends TextView {
    private Paint paint;
    private boolean showText = false;
    private boolean showBg = true;
    private Bitmap bgBitmap;
    /**
     * Step added to offset and progress on each tick. At 0.03, progress passes 1.0 after 34 ticks.
     */
    private float txtUpdateSpeed = 0.03f;
    private int animTime = 4000;
    /**
     * 0 makes finishAnimation end on solid animateTextColors[0]. Any other value returns to the
     * reset look.
     */
    private int statusEnd = 0;
    private int[] animateTextColors = new int[]{Color.parseColor("#ff3234"), Color.WHITE};
    private Handler handler;
    private float offset = 0.0f;
    private float progress = 0.0f;
    private String text = "";
    private int addTimeCount = 0;

    public AnimateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimateTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.paint = new Paint();
        this.showText = false;
        this.showBg = true;
        this.statusEnd = 0;
        this.addTimeCount = 0;
        this.paint.setColor(Color.RED);
        this.handler = new Handler();
        this.bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.num_bg);
    }

    public void setTxtUpdateSpeed(float txtUpdateSpeed) {
        this.txtUpdateSpeed = txtUpdateSpeed;
    }

    public void setAnimTime(int animTime) {
        this.animTime = animTime;
        // animTime / 50 is integer division done first. For 4000 that gives 80 ticks, so the step
        // is 2/80 = 0.025 and progress reaches 1 after 40 ticks. For values below 50 the divisor
        // is 0 and the float result is Infinity.
        setTxtUpdateSpeed(2.0f / (this.animTime / 50));
    }

    public void setStatus_end(int status_end) {
        this.statusEnd = status_end;
    }

    private Runnable animRunnable = new Runnable() {
        public void run() {
            if (AnimateTextView.this.progress < 1.0f) {
                try {
                    Logger.debug("addTime:" + AnimateTextView.this.addTimeCount++);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("ERROR:", e.getMessage());
                }

                // Both values move together and become the two gradient stops in onDraw.
                AnimateTextView.this.offset += AnimateTextView.this.txtUpdateSpeed;
                AnimateTextView.this.progress += AnimateTextView.this.txtUpdateSpeed;
                AnimateTextView.this.postInvalidate();
                // Reposts itself, so the chain runs until progress reaches 1 or finishAnimation
                // clears the handler.
                AnimateTextView.this.handler.postDelayed(AnimateTextView.this.animRunnable, 50L);
            } else {
                AnimateTextView.this.finishAnimation();
            }

        }
    };

    /**
     * 设置是否显示动态背景数字
     */
    public void setIsShowBG(boolean isShow) {
        //用来还原期间的动画
        offset = -txtUpdateSpeed;
        progress = -txtUpdateSpeed;
        this.showBg = isShow;
        postInvalidate();
    }

    /**
     * 设置是否显示动态文本
     */
    public void setIsShow(boolean isShow) {
        //用来还原期间的动画
        offset = -txtUpdateSpeed;
        progress = -txtUpdateSpeed;
        this.showText = isShow;
        postInvalidate();
    }

    /**
     * 动态文本颜色
     */
    public void setAnimateTextColors(int[] colors) {
        this.animateTextColors = colors;
    }

    /**
     * 设置动态文本内容
     */
    public void setAnimateText(String txt) {
        this.text = txt;
        //用来还原期间的动画
        offset = -txtUpdateSpeed;
        progress = -txtUpdateSpeed;
        postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = getPaint();
        textPaint.setFakeBoldText(true);
        float textSize = textPaint.getTextSize();
        int viewWidth = getWidth();
        float textWidth = textPaint.measureText(text, 0, text.length());
        // fitTextSize shrinks the size on the view's own paint, so the smaller size stays for
        // later draws.
        if (textWidth > viewWidth) {
            fitTextSize(textPaint);
            textWidth = textPaint.measureText(text, 0, text.length());
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeightTop = fontMetrics.ascent;//文字高度的上边
        float fontHeightBottom = fontMetrics.descent;//文字高度的底部

        // 计算坐标
        float startX = (viewWidth - textWidth) / 2;
        // startY and endY only set the gradient's direction; the text itself is drawn at y =
        // -ascent.
        float startY = textSize - fontHeightTop;
        float endX = startX + textWidth;
        float endY = textSize + fontHeightBottom;
        int[] colors;
        // Once offset reaches 1 both colours are the first colour, so the text is solid.
        if (this.offset < 1.0f) {
            colors = this.animateTextColors;
        } else {
            colors = new int[]{this.animateTextColors[0], this.animateTextColors[0]};
        }
        float[] pos;
        // finishAnimation's 1.1 lands here. With null positions the colours are spread evenly,
        // which with two equal colours is still solid. Exactly 1.0 takes the else branch with
        // stops {1, 1}.
        if (this.offset > 1.0f) {
            pos = null;
        } else {
            pos = new float[]{this.offset > 1.0F ? 1.0F : this.offset, this.progress > 1.0F ? 1.0F : this.progress};
        }

        textPaint.setShader(new LinearGradient(startX,
                startY, endX, endY, colors, pos, Shader.TileMode.CLAMP));
        if (this.showBg) {
            // Spacing is an eighth of the text width. The first four copies sit 12 px further
            // left. For width 160, dis is 20, giving x offsets -12, 8, 28, 48, then 80, 100, 120,
            // 140 from startX.
            float dis = textWidth / 8.0f;
            for (int i = 0; i < 4; ++i) {
                canvas.drawBitmap(this.bgBitmap, i * dis + startX - 12.0f, 0, this.paint);
            }

            for (int i = 4; i < 8; ++i) {
                canvas.drawBitmap(this.bgBitmap, i * dis + startX, 0, this.paint);
            }
        }
        if (this.showText) {
            canvas.drawText(this.text, startX, 0.0f - fontHeightTop, textPaint);
        }
    }

    // 文本超出可用宽度时逐步减小字号
    private void fitTextSize(Paint textPaint) {
        // Compares against the width inside padding, while onDraw triggers this against the full
        // width.
        int availableWidth = this.getWidth() - getPaddingLeft() - getPaddingRight();
        float textWidth = textPaint.measureText(text, 0, text.length());
        float textSize = this.getTextSize();

        // Shrinks one unit at a time until the measured text fits.
        while (textWidth > availableWidth) {
            textSize--;
            textPaint.setTextSize(textSize);
            textWidth = textPaint.measureText(text, 0, text.length());
        }

    }

    public void stopWithStatus(int status) {
        setStatus_end(status);
        finishAnimation();
    }

    public void stop() {
        finishAnimation();
    }

    private void finishAnimation() {
        // Drops every pending message, including a queued animRunnable.
        this.handler.removeCallbacksAndMessages(null);
        if (this.statusEnd == 0) {
            // 1.1 is above 1, so onDraw takes the null-position, single-colour path.
            this.offset = this.progress = 1.1F;
        } else {
            this.progress = this.offset = -this.txtUpdateSpeed;
        }
        //用来还原期间的动画
        this.postInvalidate();
    }

    public void startAnimation() {
        // Starts one step in rather than at zero; the first tick runs after 50 ms.
        this.progress = this.offset = this.txtUpdateSpeed;
        this.handler.postDelayed(this.animRunnable, 50L);
    }
}
