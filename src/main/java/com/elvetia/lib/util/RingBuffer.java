/*
 * A fixed-size byte ring buffer whose reads and writes share one lock. Neither call waits. A write
 * always stores its bytes, and when it runs past unread data it moves readPos up to writePos. A
 * read returns 0 until the whole requested length is there, so a request larger than the capacity
 * is never met while the buffer is open. limit marks the end of the last write, so limit below
 * readPos means the unread data wraps past the end of the array. After close, writes are dropped,
 * and reads return what is left and then -1.
 */
package com.elvetia.lib.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 环形缓存区
 */
public class RingBuffer {

  private final ByteBuffer buffer;
  /**
   * A private object used only as the monitor, so outside code cannot take this lock.
   */
  private final Object lock = new byte[0];

  private int writePos = 0;
  private int readPos = 0;
  private int limit = 0;
  private boolean closed = false;// 关闭后,写入的数据直接丢弃

  public RingBuffer(int capacity) {
    buffer = ByteBuffer.allocate(capacity);
  }

  public int capacity() {
    return buffer.capacity();
  }

  public int read(byte[] data, int offset, int length) {
    synchronized (lock) {
      // When the data wraps, the first part runs to the array's end; otherwise it ends at the last
      // write.
      int limit = (this.limit < readPos) ? buffer.capacity() : this.limit;
      ((Buffer) buffer).position(readPos).limit(limit);

      int ret;
      if (buffer.remaining() >= length) { // 本次读不用分两次
        buffer.get(data, offset, length);
        ret = length;
      } else if (this.limit < readPos && buffer.remaining() + this.limit >= length) { // 本次读，要分两次
        int firstReadLength = buffer.remaining(); // 先把后面的都读了
        buffer.get(data, offset, firstReadLength);

        ((Buffer) buffer).position(0).limit(this.limit); // 再读前面的
        buffer.get(data, offset + firstReadLength, length - firstReadLength);
        ret = length;

      } else if (closed) { // 已关闭，读完剩余数据立即返回
        ret = buffer.remaining();
        // The bytes after readPos are used up but wrapped bytes remain, so reading continues from
        // index 0.
        if (ret == 0 && this.limit < readPos) { // 后面的已读完，再读绕回到前面的
          ((Buffer) buffer).position(0).limit(this.limit);
          ret = buffer.remaining();
        }
        if (ret > 0) {
          buffer.get(data, offset, ret);
        } else {
          // -1 is returned only when the buffer is closed and nothing unread remains.
          ret = -1;
        }
      } else {
        // Open with too little data: nothing is copied and readPos stays where it was.
        ret = 0;
      }
      // Taken from the buffer after the get calls, so it covers both halves of a split read.
      readPos = buffer.position();

      return ret;
    }
  }

  public void write(byte[] data, int length) {
    synchronized (lock) {
      if (closed) { // 已关闭，数据直接丢弃
        return;
      }
      // The write fits before the end. For example, with capacity 10, writePos 6 and length 4, it
      // fills 6..9 and leaves writePos at 10; the next write then starts at index 0.
      if (length <= buffer.capacity() - writePos) { // 本次写不用分两次
        ((Buffer) buffer).position(writePos).limit(buffer.capacity());
        buffer.put(data, 0, length);
        writePos += length;
        // limit still marks the previous write: a writer behind the reader that passes readPos
        // has overwritten unread data, which is discarded as below.
        if (limit < readPos && writePos > readPos) {
          Logger.warn(" buffer consume two slow, discard data of byte: " + (writePos - readPos));
          readPos = writePos;
        }

      } else { // 本次写，要分两次
        ((Buffer) buffer).position(writePos).limit(buffer.capacity());
        // Fills to the end, then puts the rest from index 0; length must not exceed the capacity,
        // or the second put throws BufferOverflowException.
        int firstWriteLength = buffer.capacity() - writePos;
        buffer.put(data, 0, firstWriteLength);

        ((Buffer) buffer).position(0).limit(buffer.capacity());
        buffer.put(data, firstWriteLength, length - firstWriteLength);
        writePos = buffer.position();

        // Only the part written from index 0 is compared with readPos here.
        if (writePos > readPos) { // 读取速度跟不上写入速度，丢弃未读数据
          Logger.warn(" buffer consume two slow, discard data of byte: " + (writePos - readPos));
          readPos = writePos;
        }
      }

      // For example, with capacity 10, readPos 7 and writePos 8, a 5-byte write puts 2 bytes at
      // 8..9 and 3 at 0..2. limit becomes 3, which is below 7, so read treats the data as wrapped.
      limit = writePos;
    }
  }

  /**
   * 关闭缓存区
   */
  public void close() {
    synchronized (lock) {
      // Nothing resets this flag, so a closed buffer stays closed.
      closed = true;
    }
  }

}
