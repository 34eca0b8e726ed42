/*
 * Contract for an audio input that is started, read into byte arrays, then closed.
 */
package com.elvetia.lib.audio;

import java.io.IOException;

public interface AudioSource {
    public abstract void start() throws Exception;
    public abstract void close() throws IOException;
    public abstract int read(byte[] data) throws IOException;
}
