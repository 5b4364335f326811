/*
 * Both load methods end in the string overload. It tags the view with the path, clears the view
 * and decodes on a shared pool. The bitmap is posted back to the view and shown only if the tag
 * still matches. Decoding first reads only the image bounds, then picks a power-of-two sample size
 * that keeps the bitmap at least as large as the target.
 */
package com.velrolia.yangnong.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册库的图片加载器：在后台线程按控件大小缩小解码本地图片，再显示到 ImageView。
 */
public class MediaLoader implements AlbumLoader {

    private static final int DEFAULT_SIZE = 360;
    /**
     * Two threads shared by every loader limit how many images decode at once; extra tasks wait in
     * the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    @Override
    public void load(ImageView imageView, AlbumFile albumFile) {
        // 视频显示相册库生成的缩略图
        String thumbPath = albumFile.getThumbPath();
        load(imageView, thumbPath != null ? thumbPath : albumFile.getPath());
    }

    @Override
    public void load(final ImageView imageView, final String url) {
        // 列表复用控件时，只显示最后一次请求的图片
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        // Before layout a view reports a size of 0, so 360 pixels is assumed for that side.
        final int width = imageView.getWidth() > 0 ? imageView.getWidth() : DEFAULT_SIZE;
        final int height = imageView.getHeight() > 0 ? imageView.getHeight() : DEFAULT_SIZE;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, width, height);
                // post runs the update on the view's UI thread, where setImageBitmap has to be
                // called.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap, from a missing or undecodable file, leaves the view
                        // blank.
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles while one more halving still covers the target. For a 4000x3000 photo and
        // 360x360, the sizes 2000x1500, 1000x750 and 500x375 fit but 250 wide does not, so sample
        // 8 decodes about 500x375.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
