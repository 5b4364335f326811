/*
 * Runs runtime permission checks for camera with storage, location, phone state and storage, and
 * reports each outcome through an OnResultListener. A check either calls the listener at once
 * (already granted, previously denied, or pre-M device) or stores it in a static field and starts
 * a system request with its own request code. The host activity must forward its permission
 * results to onRequestPermissionsResult, which routes them by request code to the stored listener.
 * Because the listener fields are static, a newer check of the same kind replaces a pending
 * listener even across instances.
 */
package com.velrolia.yangnong.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.velrolia.yangnong.App;

public class PermissionsManager {

    /**
     * onSuccess means granted. onFailure means a request was refused, or a pre-M device for the
     * image and storage checks. onAlreadyDenied means the rationale test was true and no new
     * request was sent.
     */
    public interface OnResultListener {
        void onSuccess();

        void onFailure();

        void onAlreadyDenied();
    }

    /*Android6.0动态权限*/
    private static final int REQUEST_IMAGE_PERMISSION_CODE = 100;
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 110;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 120;
    private static final int REQUEST_READ_PHONE_STATE_CODE = 130;

    /**
     * Must resolve to an Activity through AppUtils.getActivity, which is used to test rationale
     * and send requests. checkLocationPermission also casts it directly to Activity.
     */
    private Context context;

    public PermissionsManager(Context context) {
        this.context = context;
    }

    private static OnResultListener mImageListener;
    private static OnResultListener mLocationListener;
    private static OnResultListener mReadPhoneStateListener;
    private static OnResultListener mStorageListener;

    /**
     * Holds the location settings dialog shown by checkLocationPermission so that a later grant
     * can dismiss it.
     */
    private static AlertDialog alertDialog;

    /**
     * Needs both camera and write-storage. Each call first clears mImageListener, so a listener is
     * kept only while a request started by this call is pending.
     */
    public void checkImagePermission(OnResultListener onResultListener, Boolean isNeedSet) {
        mImageListener = null;
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean write = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (granted && write) {
            if (onResultListener != null) {
                onResultListener.onSuccess();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A true rationale test means one of the permissions was denied before. A retry
                // happens only with a non-null listener and isNeedSet true; otherwise a non-null
                // listener gets onAlreadyDenied.
                if (AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (onResultListener != null) {
                        // With a null listener nothing is requested at all.
                        if (isNeedSet) {
                            mImageListener = onResultListener;
                            requestImagePermissions();
                        } else {
                            onResultListener.onAlreadyDenied();
                        }
                    }
                } else {
                    mImageListener = onResultListener;
                    requestImagePermissions();
                }
            } else {
                if (onResultListener != null) {
                    onResultListener.onFailure();
                }
            }
        }
    }

    /**
     * Unlike the image and storage checks, there is no SDK version test here, and the rationale
     * test also covers background location.
     */
    public void checkLocationPermission(OnResultListener onResultListener, Boolean isNeedSet) {
        mLocationListener = null;
        boolean fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Fine or coarse location counts as success; background location alone does not.
        if (fineGranted || coarseGranted) {
            if (onResultListener != null) {
                onResultListener.onSuccess();
            }
        } else {
            // The listener is stored before the rationale test, so it also receives the result of a
            // repeated request.
            mLocationListener = onResultListener;
            if (AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (onResultListener != null) {
                    if (isNeedSet) {
                        requestLocationPermissions();
                    } else {
                        onResultListener.onAlreadyDenied();
                    }
                }
            } else {
                // On this path the request is sent and, when isNeedSet is true, the settings
                // dialog is also shown at once over it. A later grant dismisses that dialog in
                // onRequestPermissionsResult.
                requestLocationPermissions();
                if (isNeedSet) {
                    alertDialog = SystemUtils.IsToSet((Activity) context, "", "定位权限未开启",
                            "您的定位权限未打开, 无法使用该功能, 请先打开您的定位.",
                            true);
                }
            }
        }
    }

    /**
     * A previous denial gives onAlreadyDenied with no retry and no isNeedSet option. Otherwise the
     * listener is stored and a request is sent.
     */
    public void checkTelephonyServicePermission(OnResultListener onResultListener) {
        mReadPhoneStateListener = null;
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (onResultListener != null) {
                onResultListener.onSuccess();
            }
        } else {
            if (AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                if (onResultListener != null) {
                    onResultListener.onAlreadyDenied();
                }
            } else {
                mReadPhoneStateListener = onResultListener;
                requestReadPhoneState();
            }
        }
    }

    /**
     * If AppUtils.getActivity gives null, no request is sent and the stored listener is never
     * called.
     */
    private void requestReadPhoneState() {
        if (AppUtils.getActivity(context) != null) {
            AppUtils.getActivity(context).requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE_CODE);
        }
    }

    /**
     * Needs both write and read storage, and follows the image check except that a previous denial
     * never triggers a retry.
     */
    public void checkStoragePermission(OnResultListener onResultListener) {
        mStorageListener = null;
        boolean write = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean read = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (write && read) {
            if (onResultListener != null) {
                onResultListener.onSuccess();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || AppUtils.getActivity(context).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (onResultListener != null) {
                        onResultListener.onAlreadyDenied();
                    }
                } else {
                    mStorageListener = onResultListener;
                    requestStoragePermissions();
                }
            } else {
                if (onResultListener != null) {
                    onResultListener.onFailure();
                }
            }
        }
    }

    private void requestImagePermissions() {
        if (AppUtils.getActivity(context) != null) {
            AppUtils.getActivity(context).requestPermissions(
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_IMAGE_PERMISSION_CODE);
        }
    }

    /**
     * Asks for fine, coarse and background location in that order. The result handling looks only
     * at the first entry, fine location.
     */
    private void requestLocationPermissions() {
        if (AppUtils.getActivity(context) != null) {
            AppUtils.getActivity(context).requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_LOCATION_PERMISSION_CODE);
        }
    }

    private void requestStoragePermissions() {
        if (AppUtils.getActivity(context) != null) {
            AppUtils.getActivity(context).requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION_CODE);
        }
    }

    /**
     * Results for the location and phone-state requests use only the first entry. For example
     * location results [GRANTED, DENIED, DENIED] still call onSuccess, while image results
     * [GRANTED, DENIED] call onFailure.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // 以第一个权限的申请结果作为最终结果
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The image and storage checks need every permission they ask for.
        boolean allGranted = grantResults.length > 0;
        // An empty result array, such as a cancelled request, leaves both flags false and reports
        // onFailure.
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION_CODE:
                if (mLocationListener != null) {
                    if (granted) {
                        // On a location grant, the settings dialog stored by this class and the
                        // app-wide system dialog are dismissed before onSuccess, so neither stays
                        // on screen after access is given.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        App.getInstance().dismissSysAlertDialog();
                        mLocationListener.onSuccess();
                    } else {
                        mLocationListener.onFailure();
                    }
                }
                break;
            case REQUEST_IMAGE_PERMISSION_CODE:
                if (mImageListener != null) {
                    if (allGranted) {
                        mImageListener.onSuccess();
                    } else {
                        mImageListener.onFailure();
                    }
                }
                break;
            case REQUEST_STORAGE_PERMISSION_CODE:
                if (mStorageListener != null) {
                    if (allGranted) {
                        mStorageListener.onSuccess();
                    } else {
                        mStorageListener.onFailure();
                    }
                }
                break;
            case REQUEST_READ_PHONE_STATE_CODE:
                if (mReadPhoneStateListener != null) {
                    if (granted) {
                        mReadPhoneStateListener.onSuccess();
                    } else {
                        mReadPhoneStateListener.onFailure();
                    }
                }
                break;
            default:
                break;

        }
    }
}
