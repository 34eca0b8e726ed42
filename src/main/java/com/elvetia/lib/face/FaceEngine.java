/*
 * Declares the face engine's calls: init, per-frame processImage that takes raw image bytes and a
 * caller-supplied FaceInfo, collected-image retrieval, liveness status setting, and release.
 */
package com.elvetia.lib.face;

import java.util.ArrayList;

public interface FaceEngine {

    public void init() throws Exception;

    public int processImage(int width, int height, byte[] bytes, int rotation, FaceInfo faceInfo);

    public ArrayList<Image> getCollectedImages(int frame_count, long timeout_ms);

    public int setLiveness(int livenessStatus);

    public void release();


}
