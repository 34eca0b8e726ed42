/*
 * Runs one face-capture session. startWorking() builds a frame source and face engine from
 * subclass factories, then a CaptureThread feeds frames to the engine until finishWorking() or
 * cancel() sets a synchronized flag. Each frame's detection code, landmark position and status
 * bits are packed into a map for onFrameResult, and the face result is drawn on the preview. At
 * the end the first collected image goes to onImagesCollected, or an error goes to onError, and
 * onComplete follows. A static running flag blocks a second session in any instance while one is
 * live.
 */
package com.elvetia.lib.controller;

import com.elvetia.lib.face.FaceEngine;
import com.elvetia.lib.face.FaceEngineImpl;
import com.elvetia.lib.face.FaceInfo;
import com.elvetia.lib.face.FaceNativeEngine;
import com.elvetia.lib.face.FrameSource;
import com.elvetia.lib.face.Image;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VideoController {
    /**
     * Shared by all instances and rewritten on every frame: true when the engine returned -6 for
     * the last frame.
     */
    private static boolean multiFace;
    /**
     * One static map is cleared and refilled for each frame, so a receiver that keeps it will see
     * later frames' values.
     */
    private static Map<String, Object> logData = new HashMap<String, Object>();
    /**
     * Set in startWorking and cleared by the capture thread or when setup fails.
     */
    private static boolean running;
    private FrameSource preview;
    private FaceEngine faceEngine;
    private boolean aliveness;
    private int faceNum;
    private com.elvetia.lib.Error error = null;
    private List<Image> images = new ArrayList<Image>();
    private List<byte[]> imageData = new ArrayList<byte[]>();
    private boolean cancelled = false;
    private boolean finished = false;
    private int frameCount = 0;

    protected abstract FrameSource createPreview();

    protected VideoController() {
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    public void startWorking() {
        Logger.debug(" startWorking() ");
        // A start while busy reports FOS_ERROR_BUSY and calls onComplete at once, leaving the live
        // session's state untouched.
        if (running) {
            Logger.error("AbstractVideoController is busy ");
            com.elvetia.lib.Error error = new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_BUSY);
            Map<String, Object> output = new HashMap<String, Object>();
            output.put("error", error);
            onError(output);

            onComplete();
            return;
        }
        running = true;
        cancelled = false;
        finished = false;
        error = null;
        multiFace = false;
        preview = createPreview();
        faceEngine = createFaceEngine();
        // An engine must be a FaceEngineImpl. faceNum defaults to 1 and aliveness to false when
        // there is no engine or its params lack them.
        Map<String, Object> params = faceEngine == null ? null : ((FaceEngineImpl) faceEngine).getParams();
        faceNum = JsonUtils.getInt(params, "faceNum", 1);
        aliveness = JsonUtils.getBoolean(params, "aliveness", false);

        // A missing source or engine also reports FOS_ERROR_BUSY and clears running, but
        // onComplete is not called on this path.
        if (preview != null && faceEngine != null) {
            new CaptureThread().start();
        }
        else {
            error = new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_BUSY);
            Map<String, Object> output = new HashMap<String, Object>();
            output.put("error", error);
            onError(output);

            running = false;
        }
    }

    public synchronized void finishWorking() {
        Logger.debug(" finishWorking() ");
        // Ends the capture loop normally, so the thread goes on to gather collected images instead
        // of reporting cancellation.
        cancelled = false;
        finished = true;
    }

    public synchronized void cancel() {
        Logger.debug(" cancel() ");
        // The preview is stopped here as well as in the capture thread's finally, and it must be a
        // CameraPreview or the cast throws.
        finished = false;
        cancelled = true;
        if (preview != null) {
            preview.release();
            ((CameraPreview) preview).stopPreview();
        }
    }

    private class CaptureThread extends Thread {
        @Override
        public void run() {
            Logger.debug(" run() start ");
            // The inner catch turns any capture failure into FOS_ERROR_VIDEO; the outer finally
            // always releases the preview and engine and calls onFinish.
            try {
                try {
                    faceEngine.init();
                    onStart();

                    // Liveness is switched on only for the frame loop and switched off again after
                    // it.
                    if (aliveness) {
                        faceEngine.setLiveness(1);
                    }

                    while (!isCancelled() && !isFinished()) {
                        VideoController.this.processFrame();
                    }

                    if (aliveness) {
                        faceEngine.setLiveness(0);
                    }

                    ArrayList<Image> imageList = VideoController.this
                        .getProcessingImages();

                    int imageCount = imageList.size();
                    Logger.debug(" getCollectedImageResult:" + imageCount);

                    // Only the first collected image is kept; an empty result becomes
                    // FOS_ERROR_FACE_COLLECT.
                    if (imageCount > 0) {
                        images.add(imageList.get(0));
                        imageData.add(imageList.get(0).getData());
                    }
                    else {
                        error = new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_FACE_COLLECT);
                    }

                    Logger.debug(" total processed frames: " + frameCount);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(e.getMessage());
                    error = new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_VIDEO);
                }
            }
            finally {
                if (preview != null) {
                    preview.release();
                    ((CameraPreview) preview).stopPreview();
                }

                if (faceEngine != null) {
                    faceEngine.release();
                }

                VideoController.this.onFinish();
            }

            // running is cleared before the callbacks, so onError or onComplete may start a new
            // session.
            running = false;

            // Cancellation replaces any error set earlier.
            if (VideoController.this.isCancelled()) {
                error = new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_CANCELED);
            }

            if (VideoController.this.error != null) {
                Map<String, Object> output = new HashMap<String, Object>();
                output.put("error", VideoController.this.error);
                VideoController.this.onError(output);
            }
            else {
                // On success onError is still called, with null, before onComplete.
                onImagesCollected(VideoController.this.images,
                    VideoController.this.imageData);
                VideoController.this.onError(null);
            }

            VideoController.this.clearData();
            VideoController.this.onComplete();
        }
    }

    /**
     * Called after the callbacks have had the lists; images is cleared in place, so a receiver
     * still holding that list finds it empty.
     */
    private synchronized void clearData() {
        Logger.debug(" clearData");
        if (images != null) {
            images.clear();
            // imageData went out with the images, so the next session collects into a new list.
            imageData = new ArrayList<byte[]>();
        }
    }

    protected abstract void onImagesCollected(List<Image> images,
        List<byte[]> imageData);

    private void processFrame() {
        FrameSource.VideoFrame vFrame = preview.getVideoFrame();

        // Skipped frames and frames without data are dropped before frameCount is incremented.
        if ((vFrame == null) || vFrame.skip) {
            return;
        }

        if ((vFrame == null) || (vFrame.data == null)) {
            return;
        }

        frameCount++;

        int ret = 0;
        FaceInfo faceInfo = new FaceInfo();
        ret = faceEngine.processImage(vFrame.width, vFrame.height,
            vFrame.data, vFrame.rotation, faceInfo);

        Logger.debug("faceDetResult:" + ret);

        // -6 marks a multi-face frame, which still counts as a detected face below.
        if (ret == -6) {
            multiFace = true;
        }
        else {
            multiFace = false;
        }

        // Elements 0 and 1 are used as the first landmark's x and y, so the array needs at least
        // two entries.
        short[] ptData = faceInfo.getLand_mark();

        float density = ((CameraPreview) preview).getContext()
            .getResources().getDisplayMetrics().density;

        // The face counts as in range when the first landmark lies within
        // 200 px of the frame centre, shifted down by a 32dp offset.
        float scale = vFrame.scale;
        float statusBarHeightDp = 32.0f;
        double statusBarHeight = statusBarHeightDp * density;
        float centerX = (vFrame.width * scale / 2);
        float centerY = vFrame.height * scale / 2 + (float) (statusBarHeight + 0.5);
        float eyeX = ptData[0] * scale;
        float eyeY = ptData[1] * scale;
        float diffX = Math.abs(centerX - eyeX);
        float diffY = Math.abs(centerY - eyeY);
        boolean isRange = false;

        // With width 480, height 640, scale 1 and density 2, the offset is 64, so centerX is 240
        // and centerY is 384.5. A landmark at (300, 500) then gives diffX 60 and diffY 115.5,
        // which is in range.
        if (diffX > 200 || diffY > 200) {
        }
        else {
            isRange = true;
        }

        int faceCount = faceInfo.getCollected_image_count();
        int faceStatus = faceInfo.getFace_status();

        Logger.debug(" faceDetResult:" + ret
            + " faceInfo.collectedImg:" + faceCount
            + " faceStatus:" + faceStatus);

        // A failed detection draws an all-zero face rectangle.
        if (ret < 0) {
            faceInfo.setFace_rect(new float[4]);
        }

        String faceLog = FaceNativeEngine.getLog();
        Logger.debug("faceLog:" + faceLog);

        logData.clear();
        logData.put("logFace", faceLog);
        logData.put("faceCount", faceCount);
        logData.put("faceStatus", ret);
        // faceStatus is a bit set: bit 0 posture, 1 movement, 2 mouth, 3 area_large, 4 dark, 5
        // bright, 6 area_small. Each entry keeps the masked value, such as 8 for area_large, and
        // the faceStatus key holds ret rather than these bits.
        int posture = faceStatus & 1;
        logData.put("posture", posture);
        logData.put("movement", faceStatus & 2);
        logData.put("mouth", faceStatus & 4);
        logData.put("area_large", faceStatus & 8);
        logData.put("area_small", faceStatus & 0x40);
        logData.put("dark", faceStatus & 0x10);
        logData.put("bright", faceStatus & 0x20);
        logData.put("is_range", isRange);
        logData.put("is_multi_face", multiFace);

        if ((ret == 0) || (ret == -6)) {
            logData.put("is_detected_face", true);
        }
        else {
            logData.put("is_detected_face", false);
        }

        float[] eye_status = { 0, 0, 0, 0 };

        // When the posture bit is clear, slots 0 and 2 are set to 10 before the array is passed to
        // setFaceResult.
        if (posture == 0) {
            eye_status[0] = 10;
            eye_status[2] = 10;
        }

        preview.setFaceResult(faceInfo.getFace_rect(),
            eye_status, faceInfo.getRight_eye(), new float[4],
            faceInfo.getLand_mark());

        onFrameResult(logData);
    }

    /**
     * Stops the preview, then asks the engine for collected images with 320 and faceNum; the
     * capture thread calls this after its loop.
     */
    public ArrayList<Image> getProcessingImages() {
        Logger.debug(" getProcessingImg");
        if (preview != null) {
            preview.stop();
        }
        return faceEngine.getCollectedImages(320,
                faceNum);
    }

    protected abstract void onFrameResult(Map<String, Object> result);

    protected abstract FaceEngine createFaceEngine();

    protected abstract void onError(Map<String, Object> results);

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    protected abstract void onStart();

    protected abstract void onFinish();

    protected abstract void onComplete();

    /**
     * startWorking replaces this with createPreview(), so a preview set before starting is not
     * used by the next session.
     */
    public void setPreview(CameraPreview preview) {
        this.preview = preview;
    }
}
