/*
 * Reads and writes whole files as byte arrays and deletes files. I/O failures are logged instead
 * of thrown, so callers see only a null read or nothing at all.
 */
package com.elvetia.attendance.util;

import com.elvetia.lib.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    // 文件不存在或读取失败时返回null
    public static byte[] readBytes(String path) {
        File file = new File(path);
        // isFile is false both for a missing path and for a directory, and either case returns
        // null.
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            byte[] data = new byte[(int) file.length()];
            // readFully throws an EOFException if the file shrinks after its length was taken, and
            // this path also returns null.
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Logger.error("readBytes:" + e.getMessage());
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    public static void writeBytes(String path, byte[] data) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // An existing file is truncated and overwritten. If the parent directories could not
            // be created above, that shows up here as a logged IOException.
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Logger.error("writeBytes:" + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }
}
