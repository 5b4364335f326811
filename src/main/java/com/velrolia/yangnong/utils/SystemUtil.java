/*
 * File helpers that take paths: an existence test, and a whole-file read into a UTF-8 string. Read
 * errors are logged through LogUtil and turn into an empty result.
 */
package com.velrolia.yangnong.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SystemUtil {

    public static boolean isFileExist(String directory, String fileName) {
        return new File(directory, fileName).exists();
    }

    /**
     * The file's text, or "" when it is missing or cannot be read.
     */
    public static String openFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        // try-with-resources closes the stream on both the success and the error path.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two buffer reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.GetInstance().append(e);
            return "";
        }
    }
}
