/*
 * A public data holder: two- and four-element float arrays, plus raw bytes that getData returns.
 */
package com.elvetia.lib.face;

public class Image {

  public float[] eye_center = new float[2];

  public float[] mouth_top = new float[2];

  public float[] face_rect = new float[4];

  public byte[] data;

  public byte[] getData() {
    return data;
  }
}
