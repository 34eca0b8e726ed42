/*
 * Preloads two asset sounds into a SoundPool and plays them on request. playFirst plays the first
 * sound and, 1600 ms later on the handler's thread, passes the stream id to the OnFinishListener;
 * playSecond plays the second with no callback. release frees the pool, and no play call may
 * follow it.
 */
package com.elvetia.attendance.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.elvetia.lib.util.Logger;

import java.io.IOException;
import java.util.HashMap;

public class SoundPlayer {

    /**
     * Bound to the Looper of the thread that constructs the player, so notifyFinish runs on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Static, so it is shared by all instances and holds the stream id last started by any of
     * them.
     */
    private static int streamId = 0;
    /**
     * Allows up to 10 simultaneous streams on the music audio stream.
     */
    private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    private HashMap<Integer, Integer> soundIds = new HashMap<>();
    private OnFinishListener listener;

    private static float leftVolume = 1f;
    private static float rightVolume = 1f;
    private static int priority = 1;
    private static int loop = 0;
    private static float rate = 1f;


    public SoundPlayer(final Context context, String firstSound, String secondSound, OnFinishListener listener) {
        try {
            AssetFileDescriptor firstFd = context.getResources().getAssets().openFd(firstSound);
            AssetFileDescriptor secondFd = context.getResources().getAssets().openFd(secondSound);

            // Keys 1 and 2 map to the pool's sample ids; loading is asynchronous, so a play right
            // after construction may find a sample not yet ready.
            soundIds.put(1, soundPool.load(firstFd, 1));
            soundIds.put(2, soundPool.load(secondFd, 1));
            firstFd.close();
            secondFd.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(" Exception:" + e.getMessage());
            // On a load failure the listener is told at once, with stream id 0.
            listener.onFinish(0);
        }

        this.listener = listener;
    }

    public void playFirst() {
        streamId = soundPool.play(soundIds.get(1), leftVolume, rightVolume, priority, loop, rate);
        Logger.debug(" streamID:" + streamId);
        // A fixed 1600 ms delay, independent of the sound's actual length.
        handler.postDelayed(() -> notifyFinish(), 1600);
    }

    private void notifyFinish() {
        listener.onFinish(streamId);
    }

    public void playSecond() {
        streamId = soundPool.play(soundIds.get(2), leftVolume, rightVolume, priority, loop, rate);
        Logger.debug(" streamID:" + streamId);
    }


    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public interface OnFinishListener {
        void onFinish(int streamID);
    }
}
