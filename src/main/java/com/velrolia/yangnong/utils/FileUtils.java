/*
 * Image and cache helpers. They JPEG-encode a bitmap to Base64, decode a file into a bitmap, and
 * sum or empty the app's internal and external cache directories, the external one only while
 * external storage is mounted. Sizes are summed recursively over plain files and shown in
 * 1024-based units with at most two decimals.
 */
package com.velrolia.yangnong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.yanzhenjie.album.util.AlbumUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * 图片以 JPEG 编码后转成 Base64 文本（不换行，不带 data: 前缀）
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail but gives the longest text; any transparency is lost,
        // since JPEG has no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap fileToBitmap(File file) {
        // BitmapFactory returns null when the file is missing or is not a decodable image.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * 清除应用的内部缓存和外部缓存目录中的内容
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * 内部缓存和外部缓存的总大小，如 "0B"、"12.5KB"、"3.02MB"
     */
    public static String getTotalCacheSize(Context context) {
        long size = getSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getSize(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    /**
     * 经相册库在清单中声明的 FileProvider 取文件的 Uri（Android 7 以下为 file:// Uri）
     */
    public static Uri getUriFromFile(Context context, File file) {
        return AlbumUtils.getUri(context, file);
    }

    private static void deleteContents(File dir) {
        // listFiles gives null for a plain file or an unreadable directory, and that ends the
        // recursion.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        // Each child is emptied before it is deleted, because File.delete fails on a non-empty
        // directory; the cache directories themselves stay.
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }

    private static long getSize(File file) {
        if (file == null) {
            return 0;
        }
        // A null listing means a plain file, whose length counts; a directory adds only the sizes
        // of its contents.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    private static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the size is below 1024 or the unit is GB. For example, 3170304
        // bytes is 3096 KB, then 3.0234375 MB, shown as 3.02MB. Anything of 1024 GB or more stays
        // in GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(size) + units[unit];
    }
}
