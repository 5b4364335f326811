package com.velrolia.yangnong.listener;

/**
 * onFailed and onAborted receive no file name or output path.
 */
public interface OnDownloadManagerListener {
    void onStarted(String fileName, String outputPath);

    void onFinished(String fileName, String outputPath);

    void onFailed();

    void onAborted();
}
