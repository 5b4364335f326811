package com.velrolia.yangnong.listener;

/**
 * Every argument arrives as a String, including times and flags such as expireTime, isShowAlbum
 * and showTip, so implementations must parse them.
 */
public interface OnJavascriptInterfaceListener {
    void onGetToken(String callbackName);

    void onSetToken(String token,String expireTime, String refreshTime);

    void onLogout();

    void onGetVersion(String callbackName);

    void onDownLoadFile(String downLoadUrl, String fileName);

    void onScanQrCode(String callbackName, String isNeedUpload);

    void onSersorRunning(String callbackName);

    void onStartSensor(String callbackName, String address, String type);

    void onEndSensor(String callbackName, String showTip);

    void onSearchSendSensorList(String sensorListCallback, String sensorSearchEndCallback);

    void onGetLocation(String callbackName);

    void onGetUserInfoAll(String callbackName);

    /**
     * callbackName comes first, as in most methods here; onCheckNFC takes it last.
     */
    void onGetNFCData(String callbackName, String isImmediatelyExec);

    void onCheckNFC(String useSysDialog, String callbackName);

    void onClearNFCDataCallback();

    void onClearCache(String callbackName);

    void onGetCacheSize(String callbackName);

    void onGetIMEI(String callbackName);

    void onTakePhoto(String callbackName, String isShowAlbum);

    void onTakePhoto2(String callbackName, String uploadFileUrl);

    void onTakePhotoFace(String callbackName, String otherParams);

}
