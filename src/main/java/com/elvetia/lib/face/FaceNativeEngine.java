/*
 * Wraps the native face library behind static synchronized methods, so every call, whether Java or
 * native, locks the class and runs one at a time. The library loads once, when the class
 * initializes. If loading fails, the failure is only logged, and each native method then throws
 * UnsatisfiedLinkError when called. The initialized flag makes repeated init calls return early.
 * It also lets release free the detector only after a successful init, so init after release sets
 * the detector up again.
 */
package com.elvetia.lib.face;

import com.elvetia.lib.util.Logger;

import java.util.ArrayList;
import java.util.Map;

public class FaceNativeEngine {
	static {
		try {
			Logger.debug("FaceNativeEngine loadLibrary");
			System.loadLibrary("elvetia_auth");
		} catch (Throwable e) {
			Logger.debug("loadLibrary failed" + e.getMessage());
		}
	}

	private static boolean initialized = false;

	public static synchronized void init(Map<String, Object> params) throws Exception {
		Logger.debug("FaceNativeEngine init" + FaceNativeEngine.initialized);
		if (FaceNativeEngine.initialized) {
			Logger.debug("FaceNativeEngine init, pass");
			return;
		}

		// Checked only on a first init; the map's entries are not read here.
		if (params == null) {
			throw new Exception("params cannot be null");
		}
		String modelPath = "";
		FaceNativeEngine.initFaceDetector(modelPath);
		String modelVersion = getVersionNum();
		Logger.debug(" faceDetVersion:" + modelVersion);
		// Set last, so if the native init or the version query throws, the flag stays false and a
		// later init tries again.
		FaceNativeEngine.initialized = true;
	}

	public static synchronized int setLiveness(int livenessStatus) {
		Logger.debug(" setFaceAlivenessStatus:" + livenessStatus);
		return setLivenessStatus(livenessStatus);
	}

	public static synchronized String getLog() {
		Logger.debug("getLog");
		return getFaceLog();
	}

	public static synchronized void release() {
		// Skips the native free when init never completed, so repeated release calls are harmless.
		if (FaceNativeEngine.initialized) {
			freeFaceDetector();
			FaceNativeEngine.initialized = false;
		}
		// Logs true whenever the engine ends up uninitialized, including when it never was
		// initialized.
		Logger.debug("FaceNativeEngine release: " + (!FaceNativeEngine.initialized));
	}

	private static synchronized native void initFaceDetector(String modelPath);
	private static synchronized native int freeFaceDetector();
	public static synchronized native ArrayList<Image> getCollectedImages(int frame_count, long timeout_ms);
	private static synchronized native String getVersionNum();
	public static synchronized native int imageProcess(int dataWidth, int dataHeight, byte[] buffer, int rotation, FaceInfo dataInfo);
	private static synchronized native int setLivenessStatus(int status);
	private static synchronized native String getFaceLog();
}
