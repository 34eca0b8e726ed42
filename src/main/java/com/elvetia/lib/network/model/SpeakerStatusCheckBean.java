/*
 * Response model returned by SpeakerStatusApi with three sections: speaker holds a registered
 * string and a speech_id list, face holds a registered string and a face_id list, and compound
 * holds only registered. registered is a String, not a boolean.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;
import java.util.List;

public class SpeakerStatusCheckBean extends BaseResponseBean implements Serializable {

  private static final long serialVersionUID = 1L;
  public SpeakerEntity speaker;
  public FaceEntity face;
  public CompoundEntity compound;

  public static class SpeakerEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String registered;
    public List<String> speech_id;
  }

  public static class FaceEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String registered;
    public List<String> face_id;
  }

  public static class CompoundEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String registered;
  }
}
