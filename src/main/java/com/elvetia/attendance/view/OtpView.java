/*
 * Renders an eight-character code as large digits over a dot grid, behind a leading mark of three
 * bars, then sweeps a red copy of the digits across it from left to right. surfaceCreated derives
 * the layout from the surface size and builds three offscreen layers: grid, white digits and red
 * digits. drawFrame and drawPercent each lock the surface, clear it and copy those layers in
 * order. startFill runs a background thread that messages the handler every 100 ms. Each message
 * widens the red layer by 2.55 percent until it passes 100. Drawing needs the layout and bitmaps
 * from surfaceCreated, and returns early without them.
 */
package com.elvetia.attendance.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvetia.lib.util.Logger;

public class OtpView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Defaults only; surfaceCreated recomputes all these from the surface size.
     */
    private float cellHeight = 12;
    private float cellWidth = 10;
    private float boxHeight = 100;
    private float boxWidth = 70;
    private float gap = 20;
    private float middleGap = 50;
    private final float leftMargin = 20;
    private int width, height;
    private Paint gridPaint, textPaint, fillPaint, bgPaint;
    private Bitmap bgBitmap;
    private Bitmap textBitmap;
    private Bitmap fillBitmap;
    private Canvas textCanvas;
    private Canvas bgCanvas;
    private Canvas fillCanvas;
    private float percent;
    private boolean running = true;
    /**
     * drawDigits reads the first eight characters one at a time, so the text needs at least eight.
     */
    private String otpText = "00000000";
    private int bgColor = Color.parseColor("#c0757575");
    private final float topMargin = 16;
    private int animFill;

    public enum FillMode {
        FILL_AFTER,
        FILL_BEFORE,
    }

    public OtpView(Context context) {
        super(context);
        init();
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setBGColor(int color) {
        this.bgColor = color;
        this.bgPaint.setColor(color);
    }

    public void setAnimTextColor(int color) {
        this.textPaint.setColor(color);
    }

    public void setTxtBgColor(int color) {
        this.textPaint.setColor(color);
    }

    private void init() {
        Logger.debug(" init() ");

        final float scale = getContext().getResources().getDisplayMetrics().density;
        getHolder().addCallback(this);
        // Places the surface above the window. With the transparent format, cleared pixels show
        // what lies beneath.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);


        gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(scale);


        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setStrokeWidth(scale);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(10);
        textPaint.setTextSize(30 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#ff3234"));
        fillPaint.setStrokeWidth(10);
        fillPaint.setTextSize(30 * scale);
        fillPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Copies a w by h region from (sx, sy) of the bitmap to (x, y) on the canvas without scaling.
     */
    private void drawBitmapRegion(Canvas canvas, Bitmap bitmap, int x, int y, int w, int h, int sx, int sy, Paint paint) {
        Rect src = new Rect();
        Rect dst = new Rect();

        src.left = sx;
        src.top = sy;
        src.right = sx + w;
        src.bottom = sy + h;
        dst.left = x;
        dst.top = y;
        dst.right = x + w;
        dst.bottom = y + h;

        // draw to canvas
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    // 绘制点阵背景
    private void drawGrid(Canvas canvas) {
        // Nine blocks, each 8 columns by 9 rows of points, at a pitch of boxWidth + 2·gap from x =
        // 20. Blocks 5 to 8 shift right by middleGap. With gap 10 the pitch is 90, so block 4
        // starts at 380 and block 5 at 470 + 20 = 490.
        for (int i = 0; i < 9; i++) {
            int px = (int) (gap * 2 + boxWidth) * i + 20;
            if (i >= 5) px += middleGap;
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 9; k++) {
                    // Nine rows span eight cellHeights, which equals boxHeight below topMargin.
                    int y = (int) (topMargin + k * cellHeight);
                    canvas.drawPoint((int) (px + j * cellWidth), y, gridPaint);
                }
            }
        }
    }

    private void drawDigits(Canvas canvas, Paint pen, boolean showText) {
        for (int i = 0; i < 9; i++) {
            int px = (int) (gap * 2 + boxWidth) * i + 20;
            // Block 0 gets three vertical bars, one gap wide, instead of a character. Their x
            // positions are 1.5·gap + 20, then +2·gap, then +4·gap. Their tops step down to
            // topMargin + gap, + 3·gap and + 4·gap, and all end at boxHeight + topMargin - gap.
            // The stroke width stays set on the pen afterwards.
            if (i == 0) {
                pen.setStrokeWidth(gap);
                float x0 = (float) (gap * 1.5) + 20;
                float y0 = topMargin + gap;
                float y1 = boxHeight + topMargin - gap;
                canvas.drawLine(x0, y0, x0, y1, pen);

                x0 += gap * 2;
                y0 += gap * 2;
                canvas.drawLine(x0, y0, x0, y1, pen);

                x0 += gap * 2;
                y0 = topMargin + gap * 4;
                canvas.drawLine(x0, y0, x0, y1, pen);
            }

            if (i >= 5) px += (int) middleGap;

            // Blocks 1 to 8 show characters 0 to 7 of otpText.
            if (i > 0) {
                int left = (int) (px + gap);
                int top = (int) (topMargin + gap);
                int right = (int) (boxWidth - gap);
                int bottom = (int) (boxHeight - gap);
                Rect rect = new Rect(left, top, right, bottom);
                String curText = otpText.substring(i - 1, i);

                int textHeight = (int) boxHeight;
                // Resets the pen's text size to boxHeight on every block.
                pen.setTextSize(textHeight);
                Paint.FontMetricsInt metrics = pen.getFontMetricsInt();
                float x = boxWidth / 2;
                // x is the block centre, which suits the centre alignment. FontMetrics top is
                // negative, so subtracting it pushes the baseline down to centre the glyph in
                // rect.bottom.
                float y = (rect.bottom - metrics.bottom - metrics.top) / 2;

                // When false, only the bars are drawn; nothing here erases the layer, so digits
                // already on it remain.
                if (showText) {
                    canvas.drawText(curText, px + x, y + topMargin, pen);
                }
            }
        }
    }

    public void setAnimateTxt(String text) {
        // Only stores the text; the layers show it after the next showText(true).
        if (!otpText.equals(text)) {
            otpText = text;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.debug(" surfaceChanged（） ");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.debug(" surfaceCreated（） ");
        height = getHeight();
        width = getWidth();

        // For width 845, gap = 805 / 80.5 = 10, giving middleGap 20, cellWidth 10 and boxWidth 70.
        gap = (width - 40) / 80.5f;
        middleGap = gap * 2;
        cellWidth = gap;

        // Subtracting 32 leaves topMargin (16) above and below the grid. For height 112,
        // cellHeight is 10 and boxHeight is 80, so the grid spans y 16 to 96.
        cellHeight = (height - 32) / 8f;
        boxWidth = gap * 7;
        boxHeight = 8 * cellHeight;

        // The layers match the surface size. The red layer stays empty until showText draws into
        // it.
        bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        fillBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bgCanvas = new Canvas(bgBitmap);
        textCanvas = new Canvas(textBitmap);
        fillCanvas = new Canvas(fillBitmap);
        drawGrid(bgCanvas);
        drawDigits(textCanvas, textPaint, false);
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.debug("surfaceDestroyed");
        // Drops queued fill steps so none draw after the surface is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public void showText(boolean show) {
        Logger.debug(" showText() ");
        // Both layers are drawn, white and red, so the fill sweep reveals red digits over white
        // ones.
        drawDigits(textCanvas, textPaint, show);
        drawDigits(fillCanvas, fillPaint, show);
        drawFrame();
    }

    public void reset() {
        // Clears the surface and rebuilds all layers at the current size, leaving the digits
        // hidden and the fill layer empty.
        Rect rect = new Rect(0, 0, getWidth(), getHeight());

        // get screen canvas
        Canvas canvas = getHolder().lockCanvas(rect);
        // No surface yet or any more: surfaceCreated() starts from empty bitmaps anyway.
        if (canvas == null) return;

        // erase background
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);

        getHolder().unlockCanvasAndPost(canvas);

        // Depends on width and height from surfaceCreated(), which are set whenever the canvas is.
        bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        fillBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bgCanvas = new Canvas(bgBitmap);
        textCanvas = new Canvas(textBitmap);
        fillCanvas = new Canvas(fillBitmap);
        drawGrid(bgCanvas);
        drawDigits(textCanvas, textPaint, false);
        drawFrame();
    }

    private void drawFrame() {
        // Null until surfaceCreated has built the layers.
        if (bgBitmap == null) return;
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        Canvas canvas = getHolder().lockCanvas(rect);
        if (canvas == null) return;

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);

        // Grid first, then digits over it.
        drawBitmapRegion(canvas, bgBitmap, 0, 0, width, height, 0, 0, bgPaint);
        drawBitmapRegion(canvas, textBitmap, 0, 0, width, height, 0, 0, textPaint);
        getHolder().unlockCanvasAndPost(canvas);
    }

    public void startFill() {
        percent = 0.00f;
        running = true;
        new Thread(this::runFillLoop).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (percent < 100) {
                // From 0, the 40th message reaches 102. The next message only sets running to
                // false, which ends the loop.
                percent += 2.55;
                drawPercent(percent);
            } else {
                running = false;
            }
        }
    };

    private void runFillLoop() {
        while (running) {
            try {
                // Sleeps before sending, so the first step comes about 100 ms after startFill.
                Thread.sleep(100);
                handler.sendEmptyMessage(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void finish(FillMode mode) {
        // Stops the loop and drops queued steps. The method always ends by drawing the red layer
        // at 100 percent.
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (mode == FillMode.FILL_AFTER) {
            percent = 0;
        }
        percent = 100;
        drawPercent(percent);
    }

    public void setAnim_Fill(int animFill) {
        this.animFill = animFill;
    }

    public int getAnim_fill() {
        return animFill;
    }

    // 按百分比绘制填充层的宽度
    private void drawPercent(float percent) {
        Logger.debug("updatePercent");
        if (fillBitmap == null || bgBitmap == null || textBitmap == null) return;
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        Canvas canvas = getHolder().lockCanvas(rect);
        // For width 845 and percent 51 this is 430 px. The clamp covers values past 100, such as
        // 102.
        int drawWidth = (int) (width * percent / 100.0f);
        if (drawWidth >= width) drawWidth = width;

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (canvas != null) {
            canvas.drawPaint(paint);
            drawBitmapRegion(canvas, bgBitmap, 0, 0, width, height, 0, 0, bgPaint);
            drawBitmapRegion(canvas, textBitmap, 0, 0, width, height, 0, 0, textPaint);
            // Only the left drawWidth columns of the red layer are copied, drawn over the white
            // digits.
            drawBitmapRegion(canvas, fillBitmap, 0, 0, drawWidth, height, 0, 0, fillPaint);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
