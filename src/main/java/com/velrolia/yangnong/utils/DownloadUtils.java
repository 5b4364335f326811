/*
 * Fetches a file with an asynchronous OkHttp call and streams the body into the app's external
 * Downloads directory. The outcome reaches the listener through a main-thread Handler. setListener
 * must be called before download, because every callback goes to that listener. A busy flag is set
 * on the calling thread and cleared only inside the posted report, so a second call made before
 * then gets onAborted instead of a new download.
 */
package com.velrolia.yangnong.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velrolia.yangnong.listener.OnDownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把网络文件下载到应用的下载目录。同一时间只下载一个文件，结果在主线程报给监听器。
 */
public class DownloadUtils {

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient = new OkHttpClient();
    private OnDownloadManagerListener mListener;
    /**
     * Set by download and cleared only in report, so the busy period lasts until the outcome has
     * been delivered on the main thread.
     */
    private boolean mDownloading;

    public DownloadUtils(Context context) {
        mContext = context;
    }

    public void setListener(OnDownloadManagerListener listener) {
        mListener = listener;
    }

    /**
     * @param mediaType 媒体类型，如 video/*，完成时原样报给 onFinished
     * @param url       文件地址
     */
    public void download(final String mediaType, String url) {
        // Captured once, so the start, abort and result callbacks of this call all go to the
        // listener set at this moment, even if setListener is called again mid-download.
        final OnDownloadManagerListener listener = mListener;
        if (mDownloading) {
            listener.onAborted();
            return;
        }
        mDownloading = true;
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(System.currentTimeMillis());
        }
        final File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        listener.onStarted(mediaType, url);
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(listener, mediaType, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String path = null;
                // try-with-resources closes the body on every path. A non-2xx answer or a missing
                // body leaves path null, so onFailed is reported.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        save(body.byteStream(), file);
                        path = file.getPath();
                    }
                } catch (IOException e) {
                    // Removes the partly written file so no truncated copy remains; path is still
                    // null, so onFailed follows.
                    file.delete();
                }
                report(listener, mediaType, path);
            }
        });
    }

    private void save(InputStream in, File file) throws IOException {
        // Creates the Downloads directory on first use. FileOutputStream then truncates any
        // earlier file of the same name.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * path 为 null 表示下载失败
     */
    private void report(final OnDownloadManagerListener listener, final String mediaType, final String path) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback runs, so a listener may start the next download from
                // inside onFinished or onFailed without being aborted.
                mDownloading = false;
                if (path == null) {
                    listener.onFailed();
                } else {
                    listener.onFinished(mediaType, path);
                }
            }
        });
    }
}
