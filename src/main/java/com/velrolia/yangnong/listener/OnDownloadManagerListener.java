package com.velrolia.yangnong.listener;

/**
 * onFailed and onAborted receive no media type or path.
 */
public interface OnDownloadManagerListener {
    void onStarted(String mediaType, String url);

    void onFinished(String mediaType, String filePath);

    void onFailed();

    void onAborted();
}
