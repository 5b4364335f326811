/*
 * Declares callbacks for a WebView's page loading: progress, load and page start, page finish, and
 * errors that carry the failing request, code and description.
 */
package com.velrolia.yangnong.listener;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;

public interface OnWebViewStateListener {
    void onProgressChanged(int newProgress);

    void onLoadStarted(String url);

    void onPageStarted(String url, Bitmap favicon);

    void onPageFinished(String url);

    void onReceivedError(WebResourceRequest request, int errorCode, String description);
}
