/*
 * SurfaceView that opens a camera, fits and rotates its preview to the surface, and queues preview
 * frames for a consumer polling getVideoFrame through FrameSource. Opening runs in an AsyncTask,
 * and configureCamera proceeds only when the camera is open and surfaceChanged has stored a
 * non-zero size, so whichever happens second starts the preview. start enables queuing and opens
 * the camera, release only stops queuing, and stopPreview, also called from surfaceDestroyed,
 * releases the camera. Face results are scaled and drawn by an optional OverlayView in the parent
 * FrameLayout. Sizes and scale are static, so every instance shares them.
 */
package com.elvetia.lib.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elvetia.lib.face.AnimateRect;
import com.elvetia.lib.face.FrameSource;
import com.elvetia.lib.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机预览
 */
public class CameraPreview extends SurfaceView
    implements android.hardware.Camera.PreviewCallback, SurfaceHolder.Callback, FrameSource {

  /**
   * Used to reach the window service for screen rotation and to build the overlay.
   */
  private Context context;

  /**
   * Pending frames, oldest first, capped at two by onPreviewFrame; every read and write locks on
   * the list itself.
   */
  private final ArrayList<VideoFrame> frames;

  private SurfaceHolder holder;

  /**
   * Null until onCameraOpened stores an opened camera, and reset by stopPreview; while set,
   * openInBackground refuses to open another.
   */
  private android.hardware.Camera camera;

  /**
   * Camera preview size as set in configureCamera, in the camera's own orientation, not the
   * screen's.
   */
  private static int previewWidth;
  private static int previewHeight;
  /**
   * Surface size recorded by surfaceChanged; zero until then, which holds back configureCamera.
   */
  private static int surfaceWidth;
  private static int surfaceHeight;
  /**
   * Factor from preview pixels to view pixels, used both for layout and for mapping face
   * rectangles.
   */
  private static float scale;
  /**
   * Set only after Camera.open succeeds, so configureCamera queries the camera actually opened.
   */
  private int cameraId = -1;
  /**
   * Rotation passed into each VideoFrame; for a front camera it is the unmirrored sum, not the
   * value given to setDisplayOrientation.
   */
  private int displayOrientation = -1;

  /**
   * Preferred camera facing, read when the camera opens, so setCameraFace must precede start to
   * take effect.
   */
  private int cameraFacing = CameraInfo.CAMERA_FACING_FRONT;

  /**
   * Guards against configuring the same camera twice; start clears it so a newly opened camera is
   * set up again.
   */
  private boolean configured = false;
  /**
   * Frames are queued only while this is true: start sets it, release and stopPreview clear it.
   */
  private boolean running = false;
  /**
   * When set, onPreviewFrame skips frames and getVideoFrame returns VideoFrame(true) once the
   * queue is empty.
   */
  private boolean paused = false;
  /**
   * Set by stopPreview and cleared by startPreview; it makes getVideoFrame return VideoFrame(true)
   * and makes onCameraOpened release a camera that arrives late.
   */
  private boolean stopped = false;

  /**
   * Null unless showFaceObjects turned drawing on.
   */
  private OverlayView overlay;

  private SizeComparator sizeComparator = new SizeComparator();

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.holder = getHolder();
    // Registering here lets surfaceChanged and surfaceDestroyed drive configuration and teardown.
    this.holder.addCallback(this);
    this.frames = new ArrayList<VideoFrame>();
  }

  /**
   * Any value at or above CAMERA_FACING_FRONT selects the front camera, anything lower the back
   * one; for example 0 gives back and 5 gives front.
   */
  public void setCameraFace(int value) {
    if (value >= CameraInfo.CAMERA_FACING_FRONT) {
      cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
    } else {
      cameraFacing = CameraInfo.CAMERA_FACING_BACK;
    }
  }

  /**
   * 初始化摄像头
   */
  @SuppressLint("StaticFieldLeak") private void openCamera() {
    Logger.debug(" init Camera");

    (new AsyncTask<Void, Void, Camera>() {
      @Override protected void onPreExecute() {

      }

      @Override protected Camera doInBackground(Void... args) {
        return openInBackground(args);
      }

      @Override protected void onPostExecute(Camera camera) {
        onCameraOpened(camera);
      }

      protected Camera openInBackground(Void... args) {
        // Prevents multiple successive instantiations
        if (CameraPreview.this.camera != null) return null;
        int cameraCount = 0;
        int cameraId = -1;
        Camera camera = null;

        CameraInfo cameraInfo = new CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        // The first camera with the wanted facing wins.
        for (int idx = 0; idx < cameraCount; ++idx) {
          Camera.getCameraInfo(idx, cameraInfo);

          if (cameraInfo.facing == cameraFacing) {
            cameraId = idx;
            break;
          }
        }

        if (cameraId == -1) {
          // No camera with the requested facing: fall back to a back-facing one
          for (int idx = 0; idx < cameraCount; ++idx) {
            Camera.getCameraInfo(idx, cameraInfo);

            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
              cameraId = idx;
              break;
            }
          }

          // With no cameras at all the task yields null and the field stays unset.
          if (cameraId == -1) {
            Logger.debug("无摄像头");
            return camera;
          }
        }
        Logger.debug(" Trying to open camera with new open(" + cameraId + ") ");
        // If open throws, the error is logged, null is returned and the cameraId field keeps its
        // old value.
        try {
          camera = Camera.open(cameraId);
          CameraPreview.this.cameraId = cameraId;
        } catch (RuntimeException e) {
          Logger.error(" Camera #" + cameraId + "failed to open: " + e.getLocalizedMessage());
        }

        return camera;
      }

      protected void onCameraOpened(Camera openedCamera) {
        if (CameraPreview.this.stopped && openedCamera != null) {
          // The preview was stopped while the camera was opening: release the new camera
          CameraPreview.this.holder.removeCallback(CameraPreview.this);
          openedCamera.setPreviewCallback(null);
          openedCamera.stopPreview();
          openedCamera.release();
          openedCamera = null;
        }

        // A null result (no camera, a failed open, or one already held) leaves the current field
        // as it was.
        if (openedCamera != null) CameraPreview.this.camera = openedCamera;
        // Starts the preview only if surfaceChanged has already recorded a non-zero surface size;
        // otherwise surfaceChanged starts it.
        configureCamera();
      }
    }).execute();

  }

  /**
   * 配置摄像头
   */
  private void configureCamera() {
    Logger.debug(" configureCamera ");

    // If the current camera is already configured, don't touch it...
    if (configured) return;

    // configureCamera is called from both onCameraOpened and surfaceChanged, so it returns until
    // both the camera and a non-zero surface size exist.
    if (camera == null || surfaceWidth == 0 || surfaceHeight == 0) {
      return;
    }
    Camera.Parameters cp = camera.getParameters();
    List<Camera.Size> supportedPreviewSizes = cp.getSupportedPreviewSizes();

    // 开启自动对焦
    List<String> focusModes = cp.getSupportedFocusModes();
    // Auto focus is requested only when supported; otherwise the device default mode stays.
    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    boolean frameRotation = false;
    int screenRotation = 0;
    int degrees = 0;

    WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    screenRotation = windowManager.getDefaultDisplay().getRotation();
    // For ROTATION_0 and ROTATION_180 the surface width and height are swapped before matching, so
    // a 1080x1920 surface is matched as 1920x1080 against the camera's width/height ratios.
    switch (screenRotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        frameRotation = true;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        frameRotation = true;
        break;
    }

    Camera.Size optimalSize;
    if (frameRotation) {
      optimalSize = getOptimalPreviewSize(supportedPreviewSizes, surfaceHeight, surfaceWidth);
    } else {
      optimalSize = getOptimalPreviewSize(supportedPreviewSizes, surfaceWidth, surfaceHeight);
    }

    cp.setPreviewSize(optimalSize.width, optimalSize.height);

    android.hardware.Camera.CameraInfo info =
        new android.hardware.Camera.CameraInfo();

    android.hardware.Camera.getCameraInfo(cameraId, info);

    // Example: a front camera with orientation 270 at rotation 0 gives displayOrientation 270 and
    // result (360 - 270) % 360 = 90; a back camera with orientation 90 at rotation 90 gives (90 -
    // 90 + 360) % 360 = 0.
    int result;
    if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
      displayOrientation = (info.orientation + degrees) % 360;
      result = (360 - displayOrientation) % 360;  // compensate the mirror
    } else { // back-facing
      result = (info.orientation - degrees + 360) % 360;
      displayOrientation = result;
    }
    camera.setDisplayOrientation(result);

    // Parameters must be applied before the display is attached and the preview started.
    camera.setParameters(cp);
    try {
      camera.setPreviewDisplay(holder);
    } catch (IOException e) {
      e.printStackTrace();
      Logger.error(" Exception: " + e.getMessage());
    }
    previewWidth = cp.getPreviewSize().width;
    previewHeight = cp.getPreviewSize().height;

    //适配各种尺寸的屏幕，避免画面拉伸
    if ((float) surfaceWidth / surfaceHeight >= (float) previewHeight / previewWidth) {
      Logger.debug("  充满屏幕1");
      scale = (float) surfaceWidth / previewHeight;
      FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams(surfaceWidth, (int) (previewWidth * scale),
              Gravity.CENTER_VERTICAL);
      this.setLayoutParams(lp);
      // The overlay gets the same params so its drawing coordinates line up with the preview.
      if (this.overlay != null) this.overlay.setLayoutParams(lp);
    } else {
      Logger.debug("  充满屏幕2");
      scale = (float) surfaceHeight / previewWidth;
      FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams((int) (previewHeight * scale), surfaceHeight,
              Gravity.CENTER_HORIZONTAL);
      this.setLayoutParams(lp);
      if (this.overlay != null) this.overlay.setLayoutParams(lp);
    }

    // The callback and the configured flag are set before startPreview so the first frames reach
    // onPreviewFrame.
    camera.setPreviewCallback(this);
    configured = true;
    camera.startPreview();
  }

  /**
   * Both flags are applied only when the overlay is created, so calling again with other flags
   * keeps the old ones; passing both false removes the overlay. The parent is cast to FrameLayout,
   * so any other parent throws ClassCastException.
   */
  public void showFaceObjects(boolean face, boolean eyes) {
    Logger.debug(" showFaceObjects");
    if (face | eyes) {
      // Create an overlay to show the tracked face landmarks
      if (overlay == null) {
        overlay = new OverlayView(context);
        overlay.showFace = face;
        overlay.showRects = eyes;
        FrameLayout parent = (FrameLayout) this.getParent();
        parent.addView(overlay);
      }
    } else {
      // Takes the overlay off its parent before dropping the reference.
      if (overlay != null) ((FrameLayout) this.getParent()).removeView(overlay);
      overlay = null;
    }
  }

  /**
   * paused and stopped are cleared at once although opening is asynchronous, so a stopPreview
   * before the open completes sets stopped again and onCameraOpened releases the new camera.
   */
  private void startPreview() {
    Logger.debug(" startPreview() ");
    if (camera != null) return;
    openCamera();
    paused = false;
    stopped = false;
  }

  @Override
  public void start() {
    Logger.debug(" start() ");
    running = true;
    // Cleared so the camera opened next is configured again rather than skipped.
    configured = false;
    paused = false;
    // stopPreview removes this callback, so it is added again for the camera opening now.
    holder.addCallback(this);
    startPreview();
  }

  /**
   * Only empties the queue; the camera stays open and running is unchanged, so new frames keep
   * arriving.
   */
  @Override
  public void stop() {
    Logger.debug(" clearBuffers() ");
    synchronized (frames) {
      frames.clear();
    }
  }

  /**
   * Returns the oldest queued frame; VideoFrame(true) when stopped, or when paused with an empty
   * queue; otherwise null when nothing is queued, so callers must handle null.
   */
  @Override
  public VideoFrame getVideoFrame() {
    VideoFrame result = null;
    if (stopped) {
      result = new VideoFrame(true);
    } else {
      synchronized (frames) {
        if (frames.size() > 0) {
          result = frames.remove(0);
        }else if(paused){
          result = new VideoFrame(true);
        }
      }
    }
    return result;
  }

  /**
   * faceRect holds x, y, width and height in preview pixels, and faceRect[2] is read directly, so
   * it needs at least three elements. The eye and top rectangles are computed only when the face
   * width is positive, and point[0], point[1] become a 10x10 rectangle.
   */
  @Override
  public void setFaceResult(float[] faceRect, float[] leftRect, float[] rightRect,
      float[] topRect, short[] point) {
    Logger.debug(" setRects() ");
    if (this.overlay != null) {
      AnimateRect faceAnimateRect = toAnimateRect(faceRect);
      AnimateRect leftAnimateRect = null, rightAnimateRect = null, topAnimateRect = null;
      //人脸框有效时才计算其余框
      if (faceRect[2] > 0) {
        leftAnimateRect = toAnimateRect(leftRect);
        rightAnimateRect = toAnimateRect(rightRect);
        topAnimateRect = toAnimateRect(topRect);
      }
      float px = point[0];
      float py = point[1];
      float pw = 10, ph = 10;
      float[] pointRect = {px, py, pw, ph};
      AnimateRect pointAnimateRect = toAnimateRect(pointRect);
      this.overlay.updateRects(faceAnimateRect, leftAnimateRect, rightAnimateRect, topAnimateRect,
          pointAnimateRect);
    }
  }

  /**
   * Converts x, y, width, height into scaled edges. With scale 1.5, [100, 200, 80, 60] becomes
   * left 150, top 300, right 270, bottom 390; input whose length is not 4, or whose width is not
   * positive, gives null.
   */
  private AnimateRect toAnimateRect(float[] rect) {
    // 各种异常过滤
    if (rect.length != 4) {
      return null;
    }
    if (rect[2] <= 0) {
      return null;
    }
    AnimateRect animate = new AnimateRect();
    animate.left = rect[0] * scale;
    animate.top = rect[1] * scale;
    animate.right = (rect[0] + rect[2]) * scale;
    animate.bottom = (rect[1] + rect[3]) * scale;
    return animate;
  }

  /**
   * Only stops frames from being queued; the camera stays open until stopPreview.
   */
  @Override
  public void release() {
    Logger.debug(" stop() ");
    running = false;
  }

  /**
   * 停止预览
   */
  public void stopPreview() {
    Logger.debug(" stopPreview() ");
    // A second call returns here until startPreview clears stopped.
    if (stopped) return;

    if (camera != null) {
      // Removing the callback keeps later surface events from configuring this view; start adds it
      // back.
      this.holder.removeCallback(this);
      // stop the camera
      camera.setPreviewCallback(null);
      // The preview callback is cleared before stopping and releasing, so no frame arrives for a
      // released camera.
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    this.running = false;
    this.stopped = true;

    if (this.overlay != null) {
      // Clearing the rectangles makes the overlay's next redraw show no boxes.
      this.overlay.updateRects(null, null, null, null, null);
    }
    synchronized (frames) {
      frames.clear();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    Logger.debug(" surface created");
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    Logger.debug(" surface changed");
    // configureCamera reads these values after the camera opens, and is called here for a camera
    // that opened before the surface was measured.
    surfaceWidth = width;
    surfaceHeight = height;
    configureCamera();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    Logger.debug(" surfaceDestroyed() ");

    // Losing the surface tears the camera down through the same path as an explicit stop.
    stopPreview();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With the exact pixel params set in configureCamera the spec is EXACTLY, and resolveSize
    // returns that size.
    int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(w, h);
  }

  /**
   * First pass: among sizes whose width/height ratio is within 0.1 of w/h, it picks the one whose
   * height is closest to h. For a 1920x1080 target, 640x480 (1.333) is skipped and 1920x1080 beats
   * 1280x720. If none match, the fallback takes the nearest height, with ties broken by the
   * nearest width; null sizes give null.
   */
  private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
    Logger.debug(" getOptimalPreviewSize() ");

    double ASPECT_TOLERANCE = 0.1;
    double targetRatio = (double) w / h;
    if (sizes == null) return null;

    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    int targetHeight = h;

    // Sorting mutates the caller's list in place; with the strict < comparisons, equal height
    // differences keep the narrower size.
    Collections.sort(sizes, sizeComparator);
    // Try to find an size match aspect ratio and size
    for (Camera.Size size : sizes) {
      double ratio = (double) size.width / size.height;
      if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
      if (Math.abs(size.height - targetHeight) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(size.height - targetHeight);
      }
    }

    // Cannot find the one match the aspect ratio, ignore the requirement
    if (optimalSize == null) {
      minDiff = Double.MAX_VALUE;
      double minDiffWidth = Double.MAX_VALUE;
      for (Camera.Size size : sizes) {
        if (Math.abs(size.height - targetHeight) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.height - targetHeight);
          minDiffWidth = Math.abs(size.width - w);
        } else if ((Math.abs(size.height - targetHeight) == minDiff)
            && Math.abs(size.width - w) < minDiffWidth) {
          optimalSize = size;
          minDiffWidth = Math.abs(size.width - w);
        }
      }
    }

    Logger.debug("optimalSize#width:" + optimalSize.width + "optimalSize#height:" + optimalSize.height);
    return optimalSize;
  }

  @Override
  public void onPreviewFrame(byte[] bytes, android.hardware.Camera camera) {
    // Frames are dropped unless running and neither paused nor stopped.
    if (!running) return;
    if (!paused&&!stopped) {
      synchronized (frames) {
        // Once two frames are waiting, new ones are discarded rather than replacing the oldest.
        if (frames.size() < 2) {
          frames.add(new VideoFrame(previewHeight, previewWidth, displayOrientation, scale, bytes, false));
        }
      }
    }
  }

  /**
   * Redraws every 100 ms through a handler loop started in the constructor and stopped when the
   * view leaves its window.
   */
  private static class OverlayView extends View implements Runnable {

    private AnimateRect faceRect;
    private AnimateRect leftRect;
    private AnimateRect rightRect;
    private AnimateRect topRect;
    private AnimateRect pointRect;

    /**
     * Guards the five rectangles between updateRects and onDraw.
     */
    private final byte[] lock = new byte[0];
    private Context context;
    private Paint paint = new Paint();
    private boolean showFace = false;
    private boolean showRects = false;
    /**
     * Created with no Looper argument, it posts to the thread that constructs the view.
     */
    private Handler handler = new Handler();
    private float density = 1;
    private int strokeWidth = 2;
    private int cornerLength = 110;

    public OverlayView(Context context) {
      super(context);
      this.context = context;
      DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
      density = metrics.density;
      // Converts 2 dp and 30 dp to rounded pixels; at density 3 this gives a stroke of 6 and
      // corners of 90, replacing the field defaults.
      strokeWidth = (int) (2 * density + 0.5);
      cornerLength = (int) (30 * density + 0.5);
      handler.postDelayed(this, 100);
    }

    public void updateRects(AnimateRect faceRect, AnimateRect leftRect,
        AnimateRect rightRect, AnimateRect topRect,
        AnimateRect pointRect) {
      synchronized (lock) {
        this.faceRect = faceRect;
        this.leftRect = leftRect;
        this.rightRect = rightRect;
        this.topRect = topRect;
        this.pointRect = pointRect;
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      synchronized (lock) {
        if (showFace && faceRect != null) {
          //脸型检测框
          paint.setColor(0xffff3234);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(strokeWidth);
          float left = faceRect.left;
          float top = faceRect.top;
          float right = faceRect.right;
          float bottom = faceRect.bottom;

          canvas.drawLine(left, top - density, left, top + cornerLength, paint);
          canvas.drawLine(left, top, left + cornerLength, top, paint);

          canvas.drawLine(right + density, top, right - cornerLength, top, paint);
          canvas.drawLine(right, top, right, top + cornerLength, paint);

          canvas.drawLine(left, bottom, left, bottom - cornerLength, paint);
          canvas.drawLine(left - density, bottom, left + cornerLength, bottom, paint);

          canvas.drawLine(right, bottom, right - cornerLength, bottom, paint);
          canvas.drawLine(right, bottom + density, right, bottom - cornerLength, paint);
        }

        if (showRects) {
          if (leftRect != null) {
            paint.setColor(0xaf2599fa);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRect(leftRect.left, leftRect.top, leftRect.right, leftRect.bottom, paint);
          }
          if (rightRect != null) {
            paint.setColor(0xaf2599fa);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRect(rightRect.left, rightRect.top, rightRect.right, rightRect.bottom, paint);
          }

          if (topRect != null) {
            paint.setColor(0xaf2599fa);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRect(topRect.left, topRect.top, topRect.right, topRect.bottom, paint);
          }
        }
      }
    }

    /**
     * Each run invalidates and reschedules itself, forming the redraw loop.
     */
    @Override public void run() {
      invalidate();
      handler.postDelayed(this, 100);
    }

    @Override protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Without this the handler would keep posting and keep the view referenced after it leaves
      // the window.
      handler.removeCallbacks(this);
    }
  }

  /**
   * Orders sizes by width alone, so sizes of equal width compare as 0 whatever their heights;
   * arguments that are not Camera.Size throw ClassCastException.
   */
  public class SizeComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
      return compareSizes((Size) lhs, (Size) rhs);
    }

    public int compareSizes(Size a, Size b) {
      if (a.width == b.width) {
        return 0;
      }
      return a.width > b.width ? 1 : -1;
    }
  }
}
