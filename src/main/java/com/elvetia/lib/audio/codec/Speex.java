/*
 * Speex encoder whose methods are native code in the elvetia_auth library, loaded once when the
 * class loads; a load failure is only logged. The constructor reads speex.quality (default 8),
 * resets values outside 1 to 10 to 8, and throws if native_init returns nonzero.
 */
package com.elvetia.lib.audio.codec;

import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.util.Map;

public class Speex implements AudioEncoder {
    static {
        try {
            Logger.debug("FaceNativeEngine loadLibrary");
            System.loadLibrary("elvetia_auth");
        } catch (Throwable e) {
            Logger.error("loadLibrary failed" + e.getMessage());
        }
    }

    public static int sampleRate = 16000;

    public Speex(Map<String, Object> params) throws Exception{
        int quality = JsonUtils.getInt(params, "speex.quality", 8);
        if(quality>10||quality<1){
            quality = 8;
        }
        int ret = native_init(quality);
        if (ret != 0) {
            throw new Exception("Speex初始化失败");
        }
    }

    private native int native_init(int quality);

    @Override
    public native void close();

    @Override
    public native int encode(short[] input, int length, byte[] output);

    @Override
    public native int getFrameSizeInShort();
}
