/*
 * Captures mono 16-bit PCM from the device microphone on a background thread and exposes it as an
 * InputStream. start() creates and starts the AudioRecord and a RingBuffer, then spawns a thread
 * running run(). That thread copies 640-byte chunks from the recorder into the ring buffer until
 * close() sets the volatile closed flag. Reads drain the ring buffer on the caller's thread.
 * close() joins the recorder thread, so the recorder is stopped and released before the buffer is
 * closed.
 */
package com.elvetia.lib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.elvetia.lib.util.Logger;
import com.elvetia.lib.util.RingBuffer;

import java.io.IOException;
import java.io.InputStream;

public class MicrophoneInputStream extends InputStream implements AudioSource,
    Runnable {
    private final int frameMs = 10;
    private final int sampleRate;
    private AudioRecord audioRecord;
    private boolean opened = false;
    private volatile boolean closed = false;
    private Thread recorderThread;
    private RingBuffer buffer;
    /**
     * Counts constructor calls across all instances; it is only incremented and only appears in a
     * debug log.
     */
    private static int usingCount = 0;

    public MicrophoneInputStream(int sampleRate) throws IOException {
        this.sampleRate = sampleRate;
        usingCount += 1;
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // Reads fail until start() has created the ring buffer.
        if (this.buffer == null) {
            throw new IOException("MicrophoneInputStream not opened");
        }
        // A request larger than the ring buffer's capacity could never be filled, so it is
        // rejected along with one that runs past the end of the destination array.
        if (offset + count > buffer.length || count > this.buffer.capacity()) {
            throw new IndexOutOfBoundsException("buffer overflow");
        }
        return this.buffer.read(buffer, offset, count);
    }

    @Override
    public void start() throws Exception {
        if (opened) {
            throw new IOException("AudioRecord is opened.");
        }
        if (closed) {
            throw new IOException("AudioRecord is closed.");
        }

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);

        Logger.debug(".getAudioSource()" + audioRecord.getAudioSource());

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IOException("AudioRecord initial failed, please "
                    + "check if other application is using mic.");
        }

        Logger.debug(" new AudioRecord: " + audioRecord
            + ", sUsingCount: " + usingCount);

        // Holds 10 seconds of audio: sampleRate samples per second times 2 bytes per 16-bit
        // sample, so 16000 Hz gives 320000 bytes.
        buffer = new RingBuffer(10*sampleRate*2);
        audioRecord.startRecording();

        if (audioRecord.getRecordingState() !=
                AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            throw new IOException("AudioRecord startRecording failed, "
                    + "please check if other application is using mic.");
        }

        opened = true;

        recorderThread = new Thread(this, "recorder thread");
        recorderThread.start();
    }

    @Override
    public void run() {
        Logger.debug(" recorder loop start ");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (true) {
            if (closed) {
                break;
            }
            // 640 bytes is 320 samples, which is 20 ms at 16 kHz.
            final byte[] bytes = new byte[640];
            int count = audioRecord.read(bytes, 0, bytes.length);
            buffer.write(bytes, count);
        }
        // Cleanup runs on this thread after the loop exits, so once close() has joined the thread
        // the recorder is released.
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        Logger.debug(" recorder loop end ");
    }

    @Override
    public void close() throws IOException {
        super.close();
        closed = true;
        if (recorderThread != null) {
            try {
                recorderThread.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                Logger.error(e.getMessage());
            }
            recorderThread = null;
        }
        if (buffer != null) {
            buffer.close();
        }
    }
}
