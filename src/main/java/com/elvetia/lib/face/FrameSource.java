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
    public int stride;
    public float timestamp;
    public byte[] data;
    public boolean mirrored;

    /**
     * @param mirrored whether the frame is mirrored.
     */
    public VideoFrame(boolean mirrored) {
      // Gives zero sizes, a zero timestamp and null data.
      this(0, 0, 0, 0, null, mirrored);
    }

    public VideoFrame(int width, int height, int stride, float timestamp, byte[] data, boolean mirrored) {
      this.width = width;
      this.height = height;
      this.stride = stride;
      this.timestamp = timestamp;
      this.mirrored = mirrored;
      // With null data the field keeps its default null.
      if (data != null) {
        this.data = data;
      }
    }

  }
}
