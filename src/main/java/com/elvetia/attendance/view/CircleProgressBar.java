/*
 * Draws a ring gauge: a full pink circle, then a red arc from 12 o'clock covering
 * progress/maxProgress of 360 degrees, inside the largest square that fits at the view's top-left.
 * setProgress redraws with invalidate for callers on the UI thread. setProgressNotInUiThread uses
 * postInvalidate for other threads.
 */
package com.elvetia.attendance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.ScreenUtils;

public class CircleProgressBar extends View {

    private Paint paint;
    private int progress;
    private int maxProgress = 5;
    private int strokeWidth = 0;
    private RectF rectF = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        // Starts at 1 of 5, which is a 72-degree arc.
        progress = 1;
        strokeWidth = ScreenUtils.dpToPx(10.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(); // 获取宽度
        int height = getHeight(); // 获取高度
        if (width != height) {
            width = Math.min(width, height);
            height = width;
        }
        paint.setAntiAlias(true); // 消除锯齿
        paint.setColor(AppUtils.getColor(R.color.cl_ffc8cb));//粉
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth); // 设置圆环的宽度
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        // Insets the bounds by half the stroke so the ring's stroke stays inside the view. Integer
        // division drops odd pixels.
        rectF.left = strokeWidth / 2;
        rectF.top = strokeWidth / 2;
        rectF.right = width - strokeWidth / 2;
        rectF.bottom = height - strokeWidth / 2;
        // 绘制大圆内环
        canvas.drawArc(rectF, -90, 360, false, paint);
        // Float division gives the sweep. For 3 of 5 the sweep is 216 degrees, and a sweep of 360
        // or more draws the full ring.
        paint.setColor(AppUtils.getColor(R.color.cl_d0111a));//红
        // 绘制进度
        canvas.drawArc(rectF, -90, (float) progress / maxProgress * 360, false, paint);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * 设置最大进度
     */
    public void setMaxProgress(int maxProgress) {
        // Triggers no redraw; the new maximum shows on the next draw.
        this.maxProgress = maxProgress;
    }

    /**
     * 实时获取进度刷新界面，非主线程刷新请调用setProgressNotInUiThread()
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public synchronized void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}
