package com.elvetia.lib.face;

public interface FrameSource {

  /**
   * get video frame
   */
  VideoFrame getVideoFrame();

  /**
   * start capture video
   */
  void start();

  /**
   * set face result
   */
  void setFaceResult(float[] face_rect, float[] left_eye, float[] right_eye, float[] mouth_top,
      short[] land_mark);


  /**
   * stop capture
   */
  void stop();

  /**
   * release capture
   */
  void release();

  /**
   * A class nested in an interface is implicitly public and static, so it needs no FrameSource
   * instance.
   */
  public class VideoFrame {

    public int width;
    public int height;
    public int rotation;
    public float scale;
    public byte[] data;
    public boolean skip;

    /**
     * @param skip whether the frame is to be skipped, as when the preview is stopped or paused.
     */
    public VideoFrame(boolean skip) {
      // Gives zero sizes, a zero scale and null data.
      this(0, 0, 0, 0, null, skip);
    }

    public VideoFrame(int width, int height, int rotation, float scale, byte[] data, boolean skip) {
      this.width = width;
      this.height = height;
      this.rotation = rotation;
      this.scale = scale;
      this.skip = skip;
      // With null data the field keeps its default null.
      if (data != null) {
        this.data = data;
      }
    }

  }
}
