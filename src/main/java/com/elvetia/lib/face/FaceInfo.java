/*
 * Holds face results around processImage: a face rectangle, eye arrays, landmark points with a
 * count, a status, a collected-image count and mouth and eye timing values. Every field is a plain
 * array or scalar. Accessors hand out the stored arrays themselves, and setters store whatever
 * reference they get, so this object and its callers share the same arrays.
 */
package com.elvetia.lib.face;

import java.io.Serializable;

public class FaceInfo implements Serializable {

  /**
   * Kept fixed so that, for Java serialization, differently built copies of this class count as
   * the same version.
   */
  private static final long serialVersionUID = 1L;
  /**
   * 人脸矩形框
   */
  public float[] face_rect = new float[4];

  /**
   * 左眼
   */
  private float[] left_eye = new float[4];

  /**
   * 右眼
   */
  private float[] right_eye = new float[4];

  /**
   * 标记点的数量
   */
  public short land_mark_count;

  /**
   * 标记点
   */
  public short[] land_mark = new short[256];
  
  /**
   * face status
   */
  public short face_status;

  /**
   * 已采集的图片数量
   */
  public int collected_image_count;

  /**
   * 嘴巴数值
   */
  private float mouth_value;

  /**
   * 嘴巴关闭时间
   */
  private int mouth_close_time;

  /**
   * 嘴巴打开时间
   */
  private int mouth_open_time;

  /**
   * 眼睛闭合时间
   */
  private int eye_close_time;

  /**
   * 眼睛打开时间
   */
  private int eye_open_time;

  public short getLand_mark_count() {
    return land_mark_count;
  }

  public void setLand_mark_count(short land_mark_count) {
    this.land_mark_count = land_mark_count;
  }

  /**
   * Returns the live array, not a copy, so a caller's writes change this object.
   */
  public short[] getLand_mark() {
    return land_mark;
  }

  /**
   * Stores the reference as given; neither null nor a length other than the default 256 is
   * rejected.
   */
  public void setLand_mark(short[] land_mark) {
    this.land_mark = land_mark;
  }
  
  public short getFace_status() {
    return face_status;
  }

  public void setFace_status(short face_status) {
    this.face_status = face_status;
  }

  /**
   * Returns the live array; setRight_eye likewise replaces it without any size check.
   */
  public float[] getRight_eye() {
    return right_eye;
  }

  public void setRight_eye(float[] right_eye) {
    this.right_eye = right_eye;
  }

  /**
   * Returns the live four-element array; face_rect is also public, so it can be read or replaced
   * directly.
   */
  public float[] getFace_rect() {
    return face_rect;
  }

  public void setFace_rect(float[] face_rect) {
    this.face_rect = face_rect;
  }

  /**
   * Returns the live array, not a copy.
   */
  public float[] getLeft_eye() {
    return left_eye;
  }

  public void setLeft_eye(float[] left_eye) {
    this.left_eye = left_eye;
  }

  public int getCollected_image_count() {
    return collected_image_count;
  }

  public void setCollected_image_count(int collected_image_count) {
    this.collected_image_count = collected_image_count;
  }

  public float getMouth_value() {
    return mouth_value;
  }

  public void setMouth_value(float mouth_value) {
    this.mouth_value = mouth_value;
  }

  public int getMouth_close_time() {
    return mouth_close_time;
  }

  public void setMouth_close_time(int mouth_close_time) {
    this.mouth_close_time = mouth_close_time;
  }

  public int getMouth_open_time() {
    return mouth_open_time;
  }

  public void setMouth_open_time(int mouth_open_time) {
    this.mouth_open_time = mouth_open_time;
  }

  public int getEye_close_time() {
    return eye_close_time;
  }

  public void setEye_close_time(int eye_close_time) {
    this.eye_close_time = eye_close_time;
  }

  public int getEye_open_time() {
    return eye_open_time;
  }

  public void setEye_open_time(int eye_open_time) {
    this.eye_open_time = eye_open_time;
  }
}
