/*
 * Passes each FaceEngine call straight to the matching static FaceNativeEngine method, keeping
 * only the params map, which only init reads. FaceNativeEngine's initialized flag is static, so
 * all instances share it. Calling init on a second instance does nothing while the engine is
 * initialized, and release through any instance frees the detector for every instance.
 */
package com.elvetia.lib.face;

import java.util.ArrayList;
import java.util.Map;

public class FaceEngineImpl implements FaceEngine {

  private Map<String, Object> params;

  public FaceEngineImpl(Map<String, Object> params) {
    this.params = params;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public void init() throws Exception {
    // A null map makes this throw, but only when no engine is initialized yet.
    FaceNativeEngine.init(params);
  }

  @Override
  public int processImage(int width, int height, byte[] bytes, int rotation, FaceInfo faceInfo) {
    return FaceNativeEngine.imageProcess(width, height, bytes, rotation, faceInfo);
  }

  @Override
  public ArrayList<Image> getCollectedImages(int frame_count, long timeout_ms) {
    return FaceNativeEngine.getCollectedImages(frame_count, timeout_ms);
  }

  @Override
  public int setLiveness(int livenessStatus) {
    return FaceNativeEngine.setLiveness(livenessStatus);
  }

  @Override
  public void release() {
    FaceNativeEngine.release();
  }
}
