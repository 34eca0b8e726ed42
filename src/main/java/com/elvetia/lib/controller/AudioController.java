/*
 * Runs one recording session at a time. startWorking claims a static busy flag shared by every
 * instance, asks the subclass for a source and an encoder, and starts a RecordThread. The thread
 * reads whole frames, forwards each one, and collects raw PCM and encoded bytes into 320000-byte
 * buffers. It stops when finishWorking or cancel sets a flag, a read fails, or a partial frame
 * arrives. It then releases busy, closes its resources, reports audio or an error map keyed
 * "error" through onResults, and ends with onFinishWorking.
 */
package com.elvetia.lib.controller;

import com.elvetia.lib.Error;
import com.elvetia.lib.audio.AudioSource;
import com.elvetia.lib.audio.codec.AudioEncoder;
import com.elvetia.lib.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AudioController {
    /**
     * Static, so it blocks a second recording in any instance; the recording thread clears it in
     * its finally block.
     */
    private static boolean busy = false;

    private AudioSource audioInput;
    private AudioEncoder audioCodec;
    private byte[] encodedBuffer;
    private byte[] rawBuffer;
    private byte[] encodedResult;
    private byte[] rawResult;
    /**
     * Volatile because caller threads write these flags while the recording loop reads them.
     */
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;
    private Error error = null;
    private int encodedLength = 0;
    private int rawLength = 0;

    protected AudioController() {
    }

    /**
     * When busy, FOS_ERROR_BUSY goes to onResults on the caller's thread and no thread starts.
     * Otherwise the flags are reset so the instance can be reused.
     */
    public void startWorking() {
        Logger.debug("startWorking()");
        if (busy) {
            Logger.error("AbstractAudioController is busy ");
            Error error = new Error(Error.FOS_ERROR_BUSY);
            Map<String, Object> result = new HashMap<>();
            result.put("error", error);
            onResults(result);
            return;
        } else {
            busy = true;
        }

        cancelled = false;
        finished = false;
        error = null;

        audioInput = createAudioInput();
        audioCodec = createCodec();
        new RecordThread().start();
    }

    private void releaseBuffers() {
        if (encodedBuffer != null) encodedBuffer = null;

        if (rawBuffer != null) rawBuffer = null;

        if (encodedResult != null) encodedResult = null;

        if (rawResult != null) rawResult = null;
    }

    /**
     * The 500 ms sleep on the caller's thread lets the loop capture that much more audio. If the
     * sleep is interrupted, finished is never set and recording continues.
     */
    public void finishWorking() {
        Logger.debug(" finishWorking() ");
        try {
            Thread.sleep(500L);
            finished = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        }
    }

    public void cancel() {
        Logger.debug("cancel()");
        cancelled = true;
    }

    protected abstract AudioSource createAudioInput();

    protected abstract AudioEncoder createCodec();

    protected abstract void onStartWorking();

    protected abstract void onBufferReceived(byte[] buffer);

    protected abstract void onCollectedAudio(byte[] raw);

    protected abstract void onCollectedEncodedAudio(byte[] encoded);

    protected abstract void onResults(Map<String, Object> result);

    protected abstract void onStopWorking();

    protected abstract void onFinishWorking();

    private class RecordThread extends Thread {

        @Override
        public void run() {
            Logger.debug(" run() start ");

            try {
                audioInput.start();
                onStartWorking();

                encodedBuffer = new byte[320000];
                rawBuffer = new byte[320000];

                int samplesPerFrame = audioCodec.getFrameSizeInShort();
                // Samples are 16-bit little-endian; a 160-sample frame, for example, reads 320
                // bytes.
                int bytesPerFrame = samplesPerFrame * 2;

                byte[] buffer = new byte[bytesPerFrame];
                byte[] encodedFrame;
                short[] samples;
                int bytesRead;
                int bytesEncoded;
                encodedLength = 0;
                rawLength = 0;

                while ((!finished && !cancelled)) {
                    bytesRead = audioInput.read(buffer);

                    if (bytesRead < 0) {
                        error = new Error(Error.ERROR_DEFAULT_CODE);
                        break;
                    } else if (bytesRead == 0) {
                        // A zero-byte read retries; the loop checks the flags again before the
                        // next read.
                        continue;
                    } else if (bytesRead != bytesPerFrame) {
                        // a partial frame ends the recording
                        Logger.debug(String.format(Locale.getDefault(), " discard last bytes of len: %d. (not enough for one frame to encode) ", bytesRead));
                        break;
                    }

                    onBufferReceived(buffer);

                    encodedFrame = new byte[bytesPerFrame];
                    samples = new short[samplesPerFrame];

                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    // The strict comparison sets the error once a frame would reach the cap, for
                    // example rawLength 319680 plus 320 bytes. The loop keeps running until a flag
                    // stops it.
                    if (rawLength + buffer.length < 320000) {
                        System.arraycopy(buffer, 0, rawBuffer, rawLength, buffer.length);
                        rawLength += buffer.length;
                    } else {
                        error = new Error(Error.FOS_ERROR_RECORD_TIME_LONG);
                    }

                    bytesEncoded = audioCodec.encode(samples, samplesPerFrame, encodedFrame);
                    // Encoded frames that would overflow are dropped without setting an error.
                    if (encodedLength + bytesEncoded <= 320000) {
                        System.arraycopy(encodedFrame, 0, encodedBuffer, encodedLength, bytesEncoded);
                        encodedLength += bytesEncoded;
                    }
                }
                // Under 64000 raw bytes replaces any earlier error and also applies to cancelled
                // sessions; cancelling with nothing read reports FOS_ERROR_AUDIO_SHORT.
                if (rawLength < 64000) {
                    error = new Error(Error.FOS_ERROR_AUDIO_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(e.getMessage());
                error = new Error(Error.FOS_ERROR_AUDIO);
            } finally {
                // busy is released before any callback, so a callback may start a new session.
                busy = false;
                audioCodec.close();
                try {
                    audioInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    audioInput = null;
                }
                onStopWorking();
            }

            // An error suppresses both the collected audio and the cancel report.
            if (error != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("error", error);
                onResults(result);
            } else {
                // Encoded audio is delivered, then raw, then onResults(null). If both flags are
                // set, the cancel result follows right after.
                if (finished) {
                    encodedResult = new byte[encodedLength];
                    System.arraycopy(encodedBuffer, 0, encodedResult, 0, encodedLength);
                    onCollectedEncodedAudio(encodedResult);

                    rawResult = new byte[rawLength];
                    System.arraycopy(rawBuffer, 0, rawResult, 0, rawLength);
                    onCollectedAudio(rawResult);

                    onResults(null);
                }
                if (cancelled) {
                    Map<String, Object> result = new HashMap<>();
                    error = new Error(Error.FOS_ERROR_CANCELED);
                    result.put("error", error);
                    onResults(result);
                }
            }

            // The callbacks already received trimmed copies, so the large working buffers can be
            // released.
            releaseBuffers();

            onFinishWorking();
            Logger.debug(" run() finished ");
        }
    }
}
