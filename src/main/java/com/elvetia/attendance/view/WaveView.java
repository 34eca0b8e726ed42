/*
 * A view that draws a baseline of 70 short dashes and, over it, either a start animation of six
 * bars moving out from the centre or 64 bars whose heights come from a buffer of 16-bit
 * little-endian samples. start() clears stopped and lets refreshHandler advance frameCount; when
 * the handler finishes it sets stopped, and later draws show the buffer bars. setWaveData replaces
 * the buffer and redraws. Every size is a multiple of unitWidth, the view width divided by 141.
 */
package com.elvetia.attendance.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for frames 0 to 16 and then stops with frameCount at 17. Each message posts the
            // next one 50 ms later, and the stop redraws the waveform.
            if (frameCount <= 16) {
                frameCount++;
                invalidate();
                refreshHandler.sendEmptyMessageDelayed(0, 50);
            }else{
                stopped = true;
                refreshHandler.removeCallbacksAndMessages(null);
                invalidate();
            }
        }
    };
    /**
     * Reset to 0 by the constructor and by start().
     */
    private int frameCount = 0;
    /**
     * True draws the bars from the buffer; false draws the moving start bars.
     */
    private boolean stopped = true;
    /**
     * These three heights are static, so all instances share them; onDraw overwrites them from
     * unitWidth on every draw.
     */
    private static float smallBarHeight = 30F;
    private static float mediumBarHeight = 40F;
    private static float largeBarHeight = 40F;
    private float unitWidth = 0;
    /**
     * 640 bytes hold 320 samples, exactly 64 bars of 5 samples each; while it stays all zero every
     * bar is dropped as below the threshold.
     */
    private byte[] waveBuffer = new byte[640];

    private byte[] getBuffer(){
        return waveBuffer;
    }

    private void setBuffer(byte[] buffer){
        waveBuffer = buffer;
    }

    /**
     * Stores the given array itself and redraws; it needs at least 640 bytes, because
     * computeBarHeights reads 320 samples.
     */
    public void setWaveData(byte[] buffer){
        setBuffer(buffer);
        invalidate();
    }

    private Paint paint = new Paint();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameCount = 0;
        stopped = true;
        paint.setAntiAlias(true);
        paint.setTextSize(30);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setDither(true);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a width of 1410 px gives unitWidth 10, so the small, medium and large start
        // bars get half-heights of 20, 30 and 40 px.
        unitWidth = getWidth() / 141F;
        smallBarHeight = unitWidth * 2F;
        mediumBarHeight = unitWidth * 3F;
        largeBarHeight = unitWidth * 4F;

        int centerHeight = getHeight() / 2;

        // Dash i covers units 2i+1 to 2i+2 and is one unit tall around the centre line, so i 0
        // spans units 1 to 2 and i 69 spans 139 to 140.
        for (int i = 0; i < 70; i++) {
            canvas.drawRect(unitWidth * (i * 2 + 1), centerHeight - unitWidth / 2F,
                    unitWidth * (i + 1) * 2, centerHeight + unitWidth / 2F, paint);
        }

        if (!stopped) {
            drawIdleBars(canvas, centerHeight);
        } else {
            final float[] barHeights = computeBarHeights(getBuffer());
            int index = 0;
            // Bar i covers units 5+2i to 6+2i, so the 64 bars span units 5 to 132; each height is
            // a half-height drawn both above and below the centre.
            for (float barHeight : barHeights) {
                canvas.drawRect(unitWidth * (4 + index * 2 + 1), centerHeight - barHeight,
                        unitWidth * (4 + index * 2 + 1 + 1), centerHeight + barHeight, paint);
                index++;
            }
        }
    }

    /**
     * Every call runs the animation from frame 0.
     */
    public void start() {
        frameCount = 0;
        stopped = false;
        Message.obtain(refreshHandler).sendToTarget();
    }

    // Bars moving outwards from the centre while the start animation runs
    private void drawIdleBars(Canvas canvas, int centerHeight){
        // The three left bars are laid out leftward from unit 69 and the three right bars
        // rightward from unit 70, and each frame moves all of them 4 units outward. Example at
        // frameCount 0: the left bars span units 63 to 64, 65 to 66 and 67 to 68, and the right
        // ones 73 to 74, 75 to 76 and 77 to 78.
        int offset = frameCount * 2;
        int outerEdge = (offset + 3) * 2;
        int doubled = offset * 2;
        int outerInner = doubled + 5;
        int middleEdge = (offset + 2) * 2;
        int middleInner = doubled + 3;

        canvas.drawRect((69 - outerEdge) * unitWidth, centerHeight - largeBarHeight,
                (69 - outerInner) * unitWidth, centerHeight + largeBarHeight, paint);
        canvas.drawRect((69 - middleEdge) * unitWidth, centerHeight - mediumBarHeight,
                (69 - middleInner) * unitWidth, centerHeight + mediumBarHeight, paint);
        canvas.drawRect((69 - (offset + 1) * 2) * unitWidth, centerHeight - smallBarHeight,
                (69 - (doubled + 1)) * unitWidth, centerHeight + smallBarHeight, paint);
        canvas.drawRect((middleInner + 70) * unitWidth, centerHeight - smallBarHeight,
                (middleEdge + 70) * unitWidth, centerHeight + smallBarHeight, paint);
        canvas.drawRect((outerInner + 70) * unitWidth, centerHeight - mediumBarHeight,
                (outerEdge + 70) * unitWidth, centerHeight + mediumBarHeight, paint);
        canvas.drawRect((doubled + 7 + 70) * unitWidth, centerHeight - largeBarHeight,
                ((offset + 4) * 2 + 70) * unitWidth, centerHeight + largeBarHeight, paint);

    }

    private float[] computeBarHeights(byte[] buffer) {
        int barCount = 64;
        // A bar whose root mean of absolute values falls below 20 px is drawn flat; a mean under
        // 400 is enough, since the root of 400 is 20. The threshold is not scaled by unitWidth.
        int threshold = 40 / 2;
        float[] barHeights = new float[barCount];

        if (buffer == null) {
            return barHeights;
        }

        short[] shorts = bytesToShorts(buffer);
        // Shifting right by 2 divides each sample by 4 and keeps its sign.
        shiftSamples(shorts, 0, shorts.length);
        // Bar i averages samples 5i to 5i+4, so samples past index 319 are never read.
        for (int i = 0; i < 64; i++) {
            int value = 0;
            for (int j = 0; j < 5; j++) {
                value += Math.abs(shorts[i * 5 + j]);
            }
            // Example: five shifted samples of 2000 or -2000 give a mean of 2000 and a half-height
            // of about 44.7 px.
            float height = (float) Math.sqrt(value / 5.0);
            if (height < threshold) {
                height = 0;
            }
            barHeights[i] = height;
        }
        return barHeights;
    }

    private short[] bytesToShorts(byte[] buffer) {
        // An odd trailing byte is dropped by the integer division.
        short[] shorts = new short[buffer.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            byte[] bytes = new byte[2];
            for (int j = 0; j < 2; j++) {
                bytes[j] = buffer[i * 2 + j];
            }
            shorts[i] = bytesToShortDefault(bytes);
        }
        return shorts;
    }

    private short bytesToShortDefault(byte[] bytes) {
        boolean isBigEndian = false;
        return bytesToShort(bytes, isBigEndian);
    }

    /**
     * Little-endian reads from the last byte back, so {0x34, 0x12} gives 0x1234. Masking with 0xff
     * stops a negative byte from sign-extending over the bits already built; {0xFF, 0xFF} gives
     * -1.
     */
    private short bytesToShort(byte[] bytes, boolean isBigEndian) {
        short value = 0;
        if (bytes == null) {
            throw new IllegalArgumentException("byte array is null!");
        }
        if (bytes.length > 2) {
            throw new IllegalArgumentException("byte array size > 2 !");
        }
        if (isBigEndian) {
            value = 0;
            for (int i = 0; i < bytes.length; i++) {
                value = (short) (value << 8);
                value = (short) (value | (bytes[i] & 0xff));
            }
        } else {
            value = 0;
            for (int i = bytes.length - 1; i >= 0; i--) {
                value = (short) (value << 8);
                value = (short) (value | (bytes[i] & 0xff));
            }
        }

        return value;
    }

    private void shiftSamples(short[] shorts, int start, int length) {
        for (int i = start; i < start + length; i++) {
            // An arithmetic shift, so -2000 becomes -500.
            shorts[i] = (short) (shorts[i] >> 2);
        }
    }
}
