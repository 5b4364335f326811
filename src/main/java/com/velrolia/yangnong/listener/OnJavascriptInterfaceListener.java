package com.velrolia.yangnong.listener;

/**
 * Every argument arrives as a String, including counts, frequencies and flags such as maxNum, freq
 * and isRead, so implementations must parse them.
 */
public interface OnJavascriptInterfaceListener {
    void onGetToken(String callbackName);

    void onSetToken(String token,String userId, String callbackName);

    void onLogout();

    void onGetVersion(String callbackName);

    void onDownLoadFile(String fileName, String downloadURL);

    void onScanQrCode(String param, String callbackName);

    void onSersorRunning(String callbackName);

    void onStartSensor(String sensorName, String freq, String callbackName);

    void onEndSensor(String sensorName, String callbackName);

    void onSearchSendSensorList(String param, String callbackName);

    void onGetLocation(String callbackName);

    void onGetUserInfoAll(String callbackName);

    /**
     * Here callbackName comes first, before isRead; every other method takes it last.
     */
    void onGetNFCData(String callbackName, String isRead);

    void onCheckNFC(String param, String callbackName);

    void onClearNFCDataCallback();

    void onClearCache(String callbackName);

    void onGetCacheSize(String callbackName);

    void onGetIMEI(String callbackName);

    void onTakePhoto(String maxNum, String callbackName);

    void onTakePhoto2(String maxNum, String callbackName);

    void onTakePhotoFace(String faceMark, String callbackName);

}
