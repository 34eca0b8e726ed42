/*
 * Encodes a block of short PCM samples into bytes and reports the frame size it expects.
 */
package com.elvetia.lib.audio.codec;

public interface AudioEncoder {
    public int encode(short[] input, int length, byte[] output);
    public void close();
    public int getFrameSizeInShort();
}
