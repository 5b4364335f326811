/*
 * Wraps a WebView that hosts a hybrid web app and bridges it to native features. init sets up the
 * page settings and registers a bridge object as window.android; every bridge method posts its
 * work onto the UI thread and hands it to the OnJavascriptInterfaceListener. The client classes
 * decide which links stay inside, which open in other apps, and when the main page is swapped for
 * a bundled error page. Page file inputs go through a permission check, then a choice dialog or a
 * capture intent, and the pending callback is kept until a result, a cancel or a failure answers
 * it. The host must call setMainUrl before any load and forward onActivityResult and
 * onRequestPermissionsResult here.
 */
package com.velrolia.yangnong.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.orhanobut.logger.Logger;
import com.velrolia.popupwindowlibrary.OptionBottomDialog;
import com.velrolia.yangnong.BuildConfig;
import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.activity.VideoPlayerActivity;
import com.velrolia.yangnong.listener.OnDownloadManagerListener;
import com.velrolia.yangnong.listener.OnJavascriptInterfaceListener;
import com.velrolia.yangnong.listener.OnWebViewStateListener;
import com.velrolia.yangnong.utils.ACache;
import com.velrolia.yangnong.utils.AppUtils;
import com.velrolia.yangnong.utils.DownloadUtils;
import com.velrolia.yangnong.utils.FileUtils;
import com.velrolia.yangnong.utils.IntentUtils;
import com.velrolia.yangnong.utils.PermissionsManager;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HybridWebView extends WebView {

    public static final String TAG = "HybridWebView";

    /**
     * Request codes passed to startActivityForResult; onActivityResult reacts only to these four
     * and ignores every other code.
     */
    private final static int REQUEST_TAKE_PHOTO_CODE = 200;
    private final static int REQUEST_RECORD_VIDEO_CODE = 300;
    private final static int REQUEST_RECORD_AUDIO_CODE = 400;
    private final static int REQUEST_OPEN_FIEL_CODE = 500;
    /**
     * The file chooser callback still waiting for an answer. Every path that answers it (result,
     * cancel, empty result on failure) also sets it back to null, so at most one callback is
     * pending at a time.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * MediaStore entry created in takePhoto before the camera starts. The camera writes into it,
     * and onActivityResult returns this URI for a photo instead of reading the result Intent.
     */
    private Uri mMediaUri;
    /**
     * Set in showMediaInputSelectionNew and read again later by the dialog click listener, so the
     * click is mapped with the type that built the item list.
     */
    private String mAcceptType = MEDIA_TYPE_IMAGE;
    /**
     * Only the one-argument constructor sets this; the rest of the class uses getContext()
     * instead.
     */
    Context mContext;
    /**
     * mMainUrl is the app's entry page and the host used to tell internal links from external
     * ones. mLastUrl is the last URL loaded or finished, used to block a reload of the same URL
     * with a bare "?" added.
     */
    private String mMainUrl, mLastUrl;
    private OnWebViewStateListener mStateListener;
    private OnMainPageListener mMainPageListener;
    private OnJavascriptInterfaceListener mJavascriptInterfaceListener;

    private PermissionsManager mPermissionsManager;
    private DownloadUtils mDownloadUtils;


    /**
     * Accept types from the page's file input, compared with the first entry the WebView passes to
     * onShowFileChooser.
     */
    private static final String MEDIA_TYPE_IMAGE = "image/*";
    private static final String MEDIA_TYPE_VIDEO = "video/*";
    private static final String MEDIA_TYPE_AUDIO = "audio/*";
    private static final String MEDIA_TYPE_IMAGE_AND_VIDEO = "image/*,video/*";

    /**
     * Marker values a page can put in its accept attribute to skip the choice dialog, or to offer
     * only camera options.
     */
    private static final String MEDIA_TYPE_ONLY_PHOTO_AND_VIDEO = ".only_photo_video";
    private static final String MEDIA_TYPE_ONLY_PHOTO = ".only_photo";
    private static final String MEDIA_TYPE_ONLY_VIDEO = ".only_video";
    private static final String MEDIA_TYPE_FILE = "*/*";

    private static final String MEDIA_TYPE_VIDEO_old = ".mp4";
    private static final String MEDIA_TYPE_AUDIO_old = ".mp3";


    /**
     * All three constructors end in init, so every instance gets the same settings, bridge and
     * clients.
     */
    public HybridWebView(Context context) {
        super(context);
        mContext = context;
        init(context, null, 0);
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Runs once per instance, before the host loads anything, and sets up everything else in the
     * class.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context, AttributeSet attrs, int defStyle) {
        Log.d(TAG, "-------init: webview");

        WebSettings webSettings = getSettings();
        // A fixed 100 percent text zoom keeps page text at its designed size whatever font scale
        // the system uses.
        webSettings.setTextZoom(100);
        //设置使用够用的窗口尺寸
        webSettings.setUseWideViewPort(true);
        //If true, the WebView will load normal pages at overview mode.
        webSettings.setLoadWithOverviewMode(true);
        //If true, the DOM storage API is enabled.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        //设置可以访问文件
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);

        //设置H5混合开发支持缩放
        webSettings.setSupportZoom(true);
        // With the app cache off and LOAD_NO_CACHE, every load goes to the network and none is
        // served from the HTTP cache.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //支持js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDatabaseEnabled(true);

        //定位
        webSettings.setGeolocationEnabled(true);
        // Geolocation permissions are stored in a private app directory that getDir creates on
        // first use.
        String dir = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(dir);
        //将UA加上Platform/Android
        String oldUA = webSettings.getUserAgentString();
        // Pages can tell they are running inside the app by the ";Platform/Android" suffix on the
        // user agent.
        webSettings.setUserAgentString(oldUA + ";Platform/Android");

        WebView.setWebContentsDebuggingEnabled(false);

        // Only methods marked @JavascriptInterface on this object can be called from page script
        // as android.methodName(...). The WebView calls them on its own bridge thread, not the UI
        // thread.
        addJavascriptInterface(new JavaScriptCallAndroid(getContext()), "android");

        setWebViewClient(new HybridWebViewClient());
        setWebChromeClient(new HybridWebChromeClient());
    }

    @Override
    public boolean canGoBack() {
        if(getUrl() != null && getUrl().startsWith("file:///android_asset/web/")){
            return false;
        }
        return super.canGoBack();
    }

    private class HybridWebViewClient extends WebViewClient {

        /**
         * Decides the fate of every navigation. Example with main URL on host A: a link to host B,
         * or any tel:, sms: or mailto: link, opens in another app and is cancelled here. The last
         * URL plus "?" is dropped. An http(s) link on host A is recorded and loaded here. Any
         * other scheme, such as file: or intent:, is dropped without a load. mMainUrl must be set,
         * because its host is read on every http(s) link.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.d("shouldOverrideUrlLoading:"+mLastUrl+" to "+request.getUrl());

            Uri uri = request.getUrl();
            boolean web = uri.toString().startsWith("http://") || uri.toString().startsWith("https://");
            // a page of another site gets no bridge: the system browser shows it
            boolean outside = web && !uri.getAuthority().equals(Uri.parse(mMainUrl).getAuthority());
            if(uri.toString().startsWith("tel:") || uri.toString().startsWith("sms:") || uri.toString().startsWith("mailto:") || outside){
                // If no app can open the URI, the exception is caught and logged, and the link is
                // still cancelled, so nothing happens on screen.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    AppUtils.getActivity(getContext()).startActivity(intent);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                Logger.d("shouldOverrideUrlLoading: true");

                return true;
            }else if(uri.toString().equals(mLastUrl+"?")){
                Logger.d("shouldOverrideUrlLoading: true");
                return true;
            }else if(web){
                // The URL is recorded before loading, and super returns false, so the WebView goes
                // on with the load itself.
                mLastUrl = uri.toString();
                Logger.d("shouldOverrideUrlLoading: super");
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Every scheme that is not web and not one of the three handed-off ones ends here,
            // blocked.
            Logger.d("shouldOverrideUrlLoading: true");
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mStateListener != null) {
                mStateListener.onPageStarted(url, favicon);
            }
        }

        /**
         * The main page listener fires only when the finished URL equals mMainUrl exactly. A
         * redirect or an added query string means onFinished is never called.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            mLastUrl = url;
            if (mStateListener != null) {
                mStateListener.onPageFinished(url);
            }
            if(mMainPageListener != null && url.equals(mMainUrl)){
                mMainPageListener.onFinished();
            }
        }

        /**
         * Error code 0 and the default description are used unless the device is on API 23 or
         * later, where the real code and text replace them. Only a main-frame failure of exactly
         * mMainUrl swaps in an error page. The state listener hears about every failed request,
         * subresources included.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            int errorCode = 0;
            String description = getContext().getString(R.string.error_webview_default_description);
            Logger.d("onReceivedError:"+request.getUrl()+error.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorCode = error.getErrorCode();
                description = error.getDescription().toString();
            }
            if (mMainUrl.equals(request.getUrl().toString())) {
                if (request.isForMainFrame()) {
                    onMainPageError(view, errorCode, description);
                }
            }
            if (mStateListener != null) {
                mStateListener.onReceivedError(request, errorCode, description);
            }
            super.onReceivedError(view, request, error);
        }

        /**
         * Only a 404 or 500 on the main URL itself shows an error page. Other statuses, and errors
         * on other URLs, are just logged.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            int statusCode = errorResponse.getStatusCode();
            Logger.d("onReceivedHttpError:"+request.getUrl().toString()+statusCode);
            if (mMainUrl.equals(request.getUrl().toString())) {
                if (404 == statusCode || 500 == statusCode) {
                    onMainPageError(view, statusCode, errorResponse.getReasonPhrase());
                }
            }
        }
    }


    /**
     * Turns page title and progress into listener calls, and handles the file chooser and
     * geolocation prompts through the shared PermissionsManager.
     */
    private class HybridWebChromeClient extends WebChromeClient {

        /**
         * Before API 23 there is no HTTP error callback, so a main-page title containing "404",
         * "500" or "Error" is taken as an error page and replaced.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mMainUrl.equals(view.getUrl())) {
                if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                    onMainPageError(view, 0, getContext().getString(R.string.error_webview_default_description));
                }
            }
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mStateListener != null) {
                mStateListener.onProgressChanged(newProgress);
            }
        }

        /**
         * Returning false lets the WebView show its own default alert dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.d("onConsoleMessage:"+consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Returning true means this class now owns the callback and must answer it. A callback
         * still pending from an earlier chooser is answered with null first, so it is closed
         * before the new one is stored. The new callback is stored only once permission is
         * granted; on denial it is answered at once with an empty array.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            final String[] acceptTypes = fileChooserParams.getAcceptTypes();

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }

            getPermissionsManager().checkImagePermission(new PermissionsManager.OnResultListener() {
                @Override
                public void onSuccess() {
                    mFilePathCallback = filePathCallback;
                    showMediaInputSelectionNew(acceptTypes);
                }

                @Override
                public void onFailure() {
                    filePathCallback.onReceiveValue(new Uri[0]);
                    Logger.d( "onFailure");
                    showPermissionsFailureDialog();
                }
                @Override
                public void onAlreadyDenied() {
                    filePathCallback.onReceiveValue(new Uri[0]);
                    Logger.d( "onAlreadyDenied");
                    showPermissionsAlreadyDeniedDialog();
                }
            }, false);


            return true;
        }

        /**
         * The third invoke argument is false, so a granted or refused permission is not remembered
         * and the page is asked again next time.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            getPermissionsManager().checkLocationPermission(new PermissionsManager.OnResultListener() {
                @Override
                public void onSuccess() {
                    callback.invoke(origin, true, false);
                }

                @Override
                public void onFailure() {
                    callback.invoke(origin, false, false);
                    showPermissionsFailureDialog();
                }

                @Override
                public void onAlreadyDenied() {
                    callback.invoke(origin, false, false);
                    Logger.d( "onAlreadyDenied");
                    showPermissionsAlreadyDeniedDialog();
                }
            }, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

    }

    /**
     * The object exposed to page script as window.android. Each method runs on the WebView's
     * bridge thread, so it posts its work to the UI thread with View.post. Calls are dropped
     * silently while no listener is set. Callback strings and other arguments go to the listener
     * unchanged.
     */
    public class JavaScriptCallAndroid {

        private ACache mCache;

        private Context context;

        public JavaScriptCallAndroid(Context context) {
            this.context = context;
        }

        /**
         * Only logs the message; no reply goes back to the page.
         */
        @JavascriptInterface
        public void javaScriptResponse(String msg) {
            Logger.d("javaScriptResponse:"+msg);
        }

        /**
         * Goes back to the main URL and fires onLoadStarted, the same as loadMain called from
         * native code.
         */
        @JavascriptInterface
        public void reload() {
            Logger.d("reload");
            post(new Runnable() {
                @Override
                public void run() {
                    loadMain();
                }
            });
        }
        /**
         * Logging out is left entirely to the listener; the WebView itself does nothing.
         */
        @JavascriptInterface
        public void logout() {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onLogout();
                    }
                }
            });
        }

        @JavascriptInterface
        public void downLoadFile(final String downLoadUrl, final String fileName) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onDownLoadFile(downLoadUrl, fileName);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setToken(final String token, final String expireTime, final String refreshTime) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onSetToken(token, expireTime, refreshTime);
                    }
                }
            });
        }

        /**
         * The token is not returned from this call. The listener is expected to answer later,
         * using the callback string the page passed.
         */
        @JavascriptInterface
        public void getToken(final String callback) {
            Logger.d("js...get token");
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetToken(callback);
                    }
                }
            });
        }
        @JavascriptInterface
        public void getLocation(final String callback){
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetLocation(callback);
                    }
                }
            });
        }

        @JavascriptInterface
        public void getIMEI(final String callback) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetIMEI(callback);
                    }
                }
            });
        }

        /**
         * Unlike the other bridge methods, media playback is handled inside this class through
         * onMediaPlayRequest, with no listener needed.
         */
        @JavascriptInterface
        public void playMedia(final String mediaType, final String path) {
            post(new Runnable() {

                @Override
                public void run() {
                    onMediaPlayRequest(mediaType, path);
                }
            });
        }

        @JavascriptInterface
        public void getCacheSize(String callback) {
            Logger.d("js...getCacheSize");

            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetCacheSize(callback);
                    }
                }
            });
        }

        @JavascriptInterface
        public void getVersion(final String callback) {
            Logger.d("js...getVersion");
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetVersion(callback);
                    }
                }
            });
        }

        @JavascriptInterface
        public void clearCache(final String callback) {
            Logger.d("js...clearCache");
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onClearCache(callback);
                    }
                }
            });
        }
        @JavascriptInterface
        public void checkNFC(final String useSysDialog, final String callback) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onCheckNFC(useSysDialog,callback);
                    }
                }
            });
        }
        @JavascriptInterface
        public void getNFCData(final String callback,final String isImmediatelyExec) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetNFCData(callback,isImmediatelyExec);
                    }
                }
            });
        }

        @JavascriptInterface
        public void scanQrCode(final String callback,final String isNeedUpload) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onScanQrCode(callback,isNeedUpload);
                    }
                }
            });
        }

        /**
         * Takes no callback; the listener alone decides what clearing means.
         */
        @JavascriptInterface
        public void clearNFCDataCallback() {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onClearNFCDataCallback();
                    }
                }
            });
        }

        @JavascriptInterface
        public void takePhoto(final String callback,final String isShowAlbum) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onTakePhoto(callback,isShowAlbum);
                    }
                }
            });
        }

        @JavascriptInterface
        public void getUserInfoAll(final String callback) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onGetUserInfoAll(callback);
                    }
                }
            });
        }

        @JavascriptInterface
        public void takePhoto2(final String callback,final String uploadFileUrl) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onTakePhoto2(callback,uploadFileUrl);
                    }
                }
            });
        }
        @JavascriptInterface
        public void takePhotoFace(final String callback,final String otherParams) {
            post(new Runnable() {

                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onTakePhotoFace(callback,otherParams);
                    }
                }
            });

        }

        @JavascriptInterface
        public void searchSendSensorList(final String callback, final String endCallback) {
            post(new Runnable() {

                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onSearchSendSensorList(callback, endCallback);
                    }
                }
            });
        }

        /**
         * Sensor calls pass their arguments on as strings; nothing is parsed or checked here.
         */
        @JavascriptInterface
        public void startSensor(final String callback, final String macName, final String type) {
            post(new Runnable() {

                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onStartSensor(callback, macName, type);
                    }
                }
            });
        }
        @JavascriptInterface
        public void sersorRunning(final String callback) {
            post(new Runnable() {

                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onSersorRunning(callback);
                    }
                }
            });
        }
        @JavascriptInterface
        public void endSensor(final String callback, final String showtip) {
            post(new Runnable() {

                @Override
                public void run() {
                    if(mJavascriptInterfaceListener != null){
                        mJavascriptInterfaceListener.onEndSensor(callback,showtip);
                    }
                }
            });
        }

    }


    /**
     * Recording the URL here means later loads, including the error pages loaded through this same
     * view, all update mLastUrl for the "?" check.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        mLastUrl = url;
    }

    /**
     * Builds a call from a function and a list of arguments. Each argument becomes a
     * template-literal string. Example: func "show", args ["a", "b"] gives show(`a`,`b`), and a
     * null or empty list gives show(). A null element becomes the text `null`, not JS null. func
     * is inserted as is, so it must be a plain JS function expression. The result arrives through
     * resultCallback from the WebView's own evaluateJavascript, which must be called on the UI
     * thread.
     */
    public void evaluateJavascript(String func, List<String> args, ValueCallback<String> resultCallback){

        StringBuilder sb = new StringBuilder(func + "(");
        if(args != null){
            for (int i=0;i<args.size();i++) {
                String arg = args.get(i);
                sb.append("`");
                // as text: a backslash, backtick or ${ in the value ends or runs nothing
                sb.append(String.valueOf(arg).replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$"));
                sb.append("`");
                if(i<args.size()-1){
                    sb.append(",");
                }
            }
        }
        sb.append(")");
        String code = sb.toString();
        Logger.d("evaluateJavascript:" + code);
        evaluateJavascript(code, resultCallback);
    }

    /**
     * For one enterprise build, every error shows the same bundled page. Otherwise the page is
     * cleared with about:blank, and the no-network page is loaded only if the description is
     * exactly net::ERR_INTERNET_DISCONNECTED; any other text gets the no-data page. Below API 23
     * the description is the default string, so only the no-data page can appear there.
     */
    private void onMainPageError(WebView view, int errorCode, String errorMessage) {
        if(BuildConfig.APPLICATION_ID == Config.EnterpriseApplicationId.APPLICATIONID_PINGSHUO.getApplicationId()){
            view.loadUrl("file:///android_asset/web/error_no_data_pingshuo.html");
        }else {
            view.loadUrl("about:blank");
            view.loadUrl(errorMessage.equals("net::ERR_INTERNET_DISCONNECTED")? "file:///android_asset/web/error_no_network.html":"file:///android_asset/web/error_no_data.html");
        }
    }

    /**
     * Must be called before loadMain and before any navigation, because the client classes read
     * mMainUrl on every link and error.
     */
    public void setMainUrl(String url){
        mMainUrl = url;
    }
    /**
     * Loads the main URL through the loadUrl override, so mLastUrl is updated, then tells the
     * state listener a load has started.
     */
    public void loadMain() {
        loadUrl(mMainUrl);
        Log.i("mainurl:", mMainUrl);
        if (mStateListener != null) {
            mStateListener.onLoadStarted(mMainUrl);
        }
    }

    private void showMediaInputSelectionNew(String[] acceptTypes) {
        Logger.d("onShowFileChooser--acceptTypes-:" + acceptTypes.length);
        for (String acc : acceptTypes) {
            Logger.d("onShowFileChooser--acc:" + acc);
        }
        mAcceptType = MEDIA_TYPE_IMAGE;
        if(acceptTypes.length >= 1)mAcceptType = acceptTypes[0];
        if(acceptTypes.length==2 && MEDIA_TYPE_IMAGE.equals(acceptTypes[0]) && MEDIA_TYPE_VIDEO.equals(acceptTypes[1]))
            mAcceptType = MEDIA_TYPE_IMAGE_AND_VIDEO;
        Logger.d("onShowFileChooser:" + mAcceptType);

        if(mAcceptType.equals(MEDIA_TYPE_AUDIO_old) || mAcceptType.equals(MEDIA_TYPE_AUDIO)){
            recordAudio();
        }else if(mAcceptType.equals(MEDIA_TYPE_ONLY_PHOTO)){
            takePhoto();
        }else if(mAcceptType.equals(MEDIA_TYPE_ONLY_VIDEO)){
            recordVideo();
        }else if(mAcceptType.equals(MEDIA_TYPE_FILE)){
            openFileManager(null);
        } else {
            // The order of items must match the position switches in onItemClick below, because a
            // click is mapped only by its index.
            List<String> items = new ArrayList<>();
            if(mAcceptType.equals(MEDIA_TYPE_VIDEO) || mAcceptType.equals(MEDIA_TYPE_VIDEO_old)){
                items.add("相册");
                items.add("录像");
            }else if(mAcceptType.equals(MEDIA_TYPE_IMAGE)){
                items.add("相册");
                items.add("拍照");
            }else if(mAcceptType.equals(MEDIA_TYPE_IMAGE_AND_VIDEO)){
                items.add("相册");
                items.add("拍照");
                items.add("录像");
            }else if(mAcceptType.equals(MEDIA_TYPE_ONLY_PHOTO_AND_VIDEO)){
                items.add("拍照");
                items.add("录像");
            }else{
                mFilePathCallback.onReceiveValue(new Uri[0]);
                mFilePathCallback = null;
                return;
            }

            OptionBottomDialog optionBottomDialog = new OptionBottomDialog(getContext(), items);
            optionBottomDialog.setTitle("请选择上传方式");
            optionBottomDialog.setItemClickListener(new OptionBottomDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position, final long id) {
                    Logger.d("click" + position + id);
                    if(mAcceptType.equals(MEDIA_TYPE_VIDEO) || mAcceptType.equals(MEDIA_TYPE_VIDEO_old)){
                        switch (position){
                            case 0:
                                selectAlbum();
                                break;
                            case 1:
                                recordVideo();
                                break;
                        }
                    }else if(mAcceptType.equals(MEDIA_TYPE_IMAGE)) {
                        switch (position){
                            case 0:
                                selectAlbum();
                                break;
                            case 1:
                                takePhoto();
                                break;
                        }
                    }else if(mAcceptType.equals(MEDIA_TYPE_IMAGE_AND_VIDEO)){
                        switch (position){
                            case 0:
                                selectAlbum();
                                break;
                            case 1:
                                takePhoto();
                                break;
                            case 2:
                                recordVideo();
                                break;
                        }
                    }else if(mAcceptType.equals(MEDIA_TYPE_ONLY_PHOTO_AND_VIDEO)){
                        switch (position){
                            case 0:
                                takePhoto();
                                break;
                            case 1:
                                recordVideo();
                                break;
                        }
                    }
                }
                @Override
                public void onCancel() {
                    mFilePathCallback.onReceiveValue(new Uri[0]);
                    mFilePathCallback = null;
                    Logger.d("cancel");
                }
            });
            optionBottomDialog.show();
        }
    }

    /**
     * A null or empty type opens every file type. CATEGORY_OPENABLE limits the list to items that
     * can be opened as a stream. The chosen URI comes back in onActivityResult.
     */
    private void openFileManager(String fileType) {
        if (TextUtils.isEmpty(fileType)) {
            fileType = MEDIA_TYPE_FILE;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileType);
        AppUtils.getActivity(getContext()).startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_OPEN_FIEL_CODE);
    }

    /**
     * The image row is inserted before launch so the camera has a place to write the full-size
     * photo. If no camera app can take the intent, the callback is answered empty and a toast is
     * shown.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues contentValues = new ContentValues(2);
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        mMediaUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaUri);
        if (IntentUtils.isIntentValid(getContext(), intent)) {
            AppUtils.getActivity(getContext()).startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
        } else {
            mFilePathCallback.onReceiveValue(new Uri[0]);
            mFilePathCallback = null;
            Toast.makeText(getContext(), "无法打开第三方拍照应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality value of 1 asks the recorder for high quality video. The recording's URI comes
        // back in the result Intent's data.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        if (IntentUtils.isIntentValid(getContext(), intent)) {
            AppUtils.getActivity(getContext()).startActivityForResult(intent, REQUEST_RECORD_VIDEO_CODE);
        } else {
            mFilePathCallback.onReceiveValue(new Uri[0]);
            mFilePathCallback = null;
            Toast.makeText(getContext(), "无法打开第三方录像应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only works if the device has an app that handles RECORD_SOUND_ACTION; otherwise the callback
     * is answered empty and a toast is shown.
     */
    private void recordAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (IntentUtils.isIntentValid(getContext(), intent)) {
            AppUtils.getActivity(getContext()).startActivityForResult(intent, REQUEST_RECORD_AUDIO_CODE);
        } else {
            mFilePathCallback.onReceiveValue(new Uri[0]);
            mFilePathCallback = null;
            Toast.makeText(getContext(), "无法打开第三方录音应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The host activity must forward its results here. A cancel gives an empty array. A photo
     * returns mMediaUri. Video, audio and file picks return the Intent's data URI, or an empty
     * array when there is none. The callback is cleared afterwards, and results that arrive with
     * no callback pending are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(data);
        if (requestCode == REQUEST_TAKE_PHOTO_CODE || requestCode == REQUEST_RECORD_VIDEO_CODE || requestCode == REQUEST_RECORD_AUDIO_CODE || requestCode == REQUEST_OPEN_FIEL_CODE) {
            if (mFilePathCallback == null) return;
            Uri[] results = new Uri[0];
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_TAKE_PHOTO_CODE) {
                    results = new Uri[]{mMediaUri};
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Chosen by prefix: "http" (which also covers https) is downloaded first, content and file
     * URIs go to a system viewer, and /storage paths play in the app's own player. Any other path
     * is ignored silently.
     */
    private void onMediaPlayRequest(String mediaType, String path) {
        Logger.d("onMediaPlayRequest:" + mediaType + path);
        if (path.startsWith("http")) {
            downloadMedia(mediaType, path);
        } else if (path.startsWith("content") || path.startsWith("file")) {
            playMediaWithSystem(mediaType, path);
        } else if (path.startsWith("/storage")) {
            playMedia(mediaType, path);
        }
    }

    /**
     * The shared DownloadUtils has its listener replaced on every call, so only the latest
     * request's callbacks fire. A finished download plays through playMedia with the MIME type and
     * path DownloadUtils reports.
     */
    private void downloadMedia(final String mediaType, String url) {
        getDownloadUtils().setListener(new OnDownloadManagerListener() {
            @Override
            public void onStarted(String mediaType, String url) {
                Toast.makeText(getContext(), "开始下载文件，下载完成将自动播放", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished(String mimeType, String filePath) {
                playMedia(mimeType, filePath);
            }

            @Override
            public void onFailed() {
                Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAborted() {
                Toast.makeText(getContext(), "正在下载其它文件，请下载结束后再试", Toast.LENGTH_SHORT).show();
            }
        });
        getDownloadUtils().download(mediaType, url);
    }

    /**
     * Opens the app's VideoPlayerActivity, passing path and type under extra keys taken from
     * string resources; the player must read the same keys.
     */
    private void playMedia(String mediaType, String path) {
        Intent intent = new Intent();
        intent.setClass(AppUtils.getActivity(getContext()), VideoPlayerActivity.class);
        intent.putExtra(getResources().getString(R.string.extra_media_path), path);
        intent.putExtra(getResources().getString(R.string.extra_media_type), mediaType);
        AppUtils.getActivity(getContext()).startActivity(intent);
    }

    /**
     * Lets another app play the content, typed with the page's media type so a matching player is
     * offered.
     */
    private void playMediaWithSystem(String mediaType, String path) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.parse(path), mediaType);
        AppUtils.getActivity(getContext()).startActivity(it);
    }

    /**
     * Opens the album picker for up to nine files with its camera button turned off. Each chosen
     * file path becomes a URI via FileUtils, and they are sent together in one answer; a cancel
     * answers with an empty array.
     */
    private void selectAlbum() {
        Album.album(getContext())
                .multipleChoice()
                .camera(false)
                .selectCount(9)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {
                        ArrayList<Uri> list = new ArrayList<>();
                        for (AlbumFile f : result) {
                            list.add(FileUtils.getUriFromFile(getContext(), new File(f.getPath())));
                        }
                        Uri[] uris = new Uri[list.size()];
                        list.toArray(uris);
                        mFilePathCallback.onReceiveValue(uris);
                        mFilePathCallback = null;
                        Logger.d(result);
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(String result) {
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                        mFilePathCallback = null;
                        Logger.d(result);
                    }
                })
                .start();
    }

    /**
     * The host activity must forward permission results here, so the listener waiting on the
     * shared PermissionsManager is called.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        getPermissionsManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Both permission dialogs cast the host activity to AppCompatActivity, so this view must sit
     * inside one.
     */
    private void showPermissionsFailureDialog(){
        MessageDialog.show(
                (AppCompatActivity)AppUtils.getActivity(getContext()),
                getContext().getString(R.string.title_tip),
                getContext().getString(R.string.message_permission_refuse),
                getContext().getString(R.string.button_done));
    }
    /**
     * The OK button opens this app's system settings page so the user can grant the permission
     * there by hand.
     */
    private void showPermissionsAlreadyDeniedDialog(){
        MessageDialog dialog = MessageDialog.show(
                (AppCompatActivity)AppUtils.getActivity(getContext()),
                getContext().getString(R.string.title_tip),
                "请前往设置->应用->"+getContext().getString(R.string.app_name)+"->权限中打开相关权限，否则功能无法正常运行",
                getContext().getString(R.string.button_done),
                getContext().getString(R.string.button_cancel));

        dialog.setOnOkButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public boolean onClick(BaseDialog baseDialog, View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", AppUtils.getPackageName(getContext()), null));
                AppUtils.getActivity(getContext()).startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Clears the cache including files on disk (true), then the back history and saved form data.
     */
    public void clearCache() {
        clearCache(true);
        clearHistory();
        clearFormData();
    }

    public void setStateListener(OnWebViewStateListener listener) {
        mStateListener = listener;
    }

    public void setMainPageListener(OnMainPageListener listener) {
        mMainPageListener = listener;
    }

    public void setJavascriptInterfaceListener(OnJavascriptInterfaceListener listener){
        mJavascriptInterfaceListener = listener;
    }

    /**
     * Created lazily and then reused, so the instance that asked for a permission is the same one
     * that receives the forwarded result.
     */
    public PermissionsManager getPermissionsManager() {
        if(mPermissionsManager == null){
            mPermissionsManager = new PermissionsManager(getContext());
        }
        return mPermissionsManager;
    }

    /**
     * Created lazily unless the host has already supplied one through setDownloadUtils.
     */
    public DownloadUtils getDownloadUtils() {
        if(mDownloadUtils == null){
            mDownloadUtils = new DownloadUtils(getContext());
        }
        return mDownloadUtils;
    }

    public void setDownloadUtils(DownloadUtils downloadUtils) {
        mDownloadUtils = downloadUtils;
    }


    /**
     * Called from onPageFinished only when the finished URL equals the main URL exactly.
     */
    public interface OnMainPageListener {
        void onFinished();
    }
}
