/*
 * Opens a camera on a background HandlerThread and sends one repeating request to both the
 * TextureView preview and a JPEG ImageReader. Each JPEG is decoded with ZXing's QRCodeReader on
 * that thread, and the first success is posted to the UI thread, which sets the result and
 * finishes. The required order is: onCreate starts the thread and sets the texture listener; then
 * onSurfaceTextureAvailable calls openCamera, onOpened calls startPreview, and reader frames go to
 * onFrame. onDestroy closes the camera and reader on the scan thread, then quits it.
 */
package com.velrolia.yangnong.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.view.AutoFitTextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * Shows the camera preview and reads QR codes from its JPEG frames. The first code read finishes
 * with RESULT_CODE and the extras "code", "base64" (the frame), and the "callback" and
 * "isNeedUpload" it was started with. Back finishes without a result.
 */
public class ScanActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    /**
     * Passed to setResult instead of RESULT_OK, so a caller must compare resultCode with this
     * value.
     */
    public static final int RESULT_CODE = 10001;

    /** Frames near this many pixels (640x480) are read; larger ones only slow decoding. */
    private static final long FRAME_AREA = 640 * 480;

    private AutoFitTextureView mPreviewView;
    private HandlerThread mThread;
    /**
     * Camera callbacks, the reader listener and QR decoding all run on this handler's thread,
     * which keeps decoding off the UI thread.
     */
    private Handler mHandler;
    /**
     * Null until onOpened sets it.
     */
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;
    /**
     * Chosen in openCamera before the camera opens, so startPreview can read it.
     */
    private Size mFrameSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mPreviewView = findViewById(R.id.scanTextureView);
        mThread = new HandlerThread("SCAN");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Set last, so openCamera runs only once the texture exists; startPreview needs
        // getSurfaceTexture to return it.
        mPreviewView.setSurfaceTextureListener(this);
    }

    /**
     * Opens the first back-facing camera (or the first camera) on the scan thread. Without the
     * camera permission the preview stays blank.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first id is kept as a fallback, and a back-facing id replaces it and ends
                // the loop. With ids "0" front and "1" back the result is "1"; with only "0" front
                // it is "0".
                if (cameraId == null) {
                    cameraId = id;
                }
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            // With no camera or no granted permission it returns quietly and asks for nothing.
            if (cameraId == null || ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Size[] sizes = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.JPEG);
            // Picks the JPEG size whose area is closest to 307200, computed in long. From 1280x720
            // (off by 614400), 640x480 (off by 0) and 352x288 (off by 205824) it picks 640x480.
            mFrameSize = Collections.min(Arrays.asList(sizes), (a, b) -> Long.compare(
                    Math.abs((long) a.getWidth() * a.getHeight() - FRAME_AREA),
                    Math.abs((long) b.getWidth() * b.getHeight() - FRAME_AREA)));
            // The shorter side goes first and the longer side second, so 640x480 gives (480, 640).
            mPreviewView.setAspectRatio(Math.min(mFrameSize.getWidth(), mFrameSize.getHeight()),
                    Math.max(mFrameSize.getWidth(), mFrameSize.getHeight()));
            // State callbacks arrive on mHandler, the scan thread.
            manager.openCamera(cameraId, mStateCallback, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed and no preview starts.
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
        }
    };

    /** One repeating request feeds both the preview and the JPEG reader. */
    private void startPreview() {
        SurfaceTexture texture = mPreviewView.getSurfaceTexture();
        // Matching the reader's size gives both targets the same frame size from one request.
        texture.setDefaultBufferSize(mFrameSize.getWidth(), mFrameSize.getHeight());
        final Surface previewSurface = new Surface(texture);
        mImageReader = ImageReader.newInstance(mFrameSize.getWidth(), mFrameSize.getHeight(),
                ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // A JPEG image has a single plane. Its bytes are copied out so the image can be closed
            // before decoding, which frees its slot for the next frame.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            image.close();
            onFrame(jpeg);
        }, mHandler);
        try {
            // Both surfaces must be part of the session to be targets of the request below.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            try {
                                CaptureRequest.Builder builder =
                                        mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(previewSurface);
                                builder.addTarget(mImageReader.getSurface());
                                // Continuous autofocus keeps codes at changing distances sharp.
                                builder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // No capture listener is set, because frames reach the code only
                                // through the reader's listener.
                                session.setRepeatingRequest(builder.build(), null, mHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        // If configuration fails, the preview stays blank and nothing retries.
                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one JPEG frame: a frame holding a QR code finishes the screen, any other frame is
     * dropped and scanning goes on.
     */
    void onFrame(byte[] jpeg) {
        // Runs on the scan thread, so decoding here does not block the UI.
        final String code = decode(jpeg);
        if (code == null) {
            return;
        }
        // setResult and finish run on the UI thread.
        runOnUiThread(() -> {
            Intent intent = new Intent();
            intent.putExtra("code", code);
            // The whole frame goes out as a single-line Base64 string.
            intent.putExtra("base64", Base64.encodeToString(jpeg, Base64.NO_WRAP));
            // callback and isNeedUpload are copied unchanged from the starting intent, and are
            // null when it did not carry them.
            intent.putExtra("callback", getIntent().getStringExtra("callback"));
            intent.putExtra("isNeedUpload", getIntent().getStringExtra("isNeedUpload"));
            setResult(RESULT_CODE, intent);
            finish();
        });
    }

    /** The text of the QR code in the JPEG, or null when there is none. */
    private static String decode(byte[] jpeg) {
        // Gives null when the bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, so 640x480 gives 307200 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bitmap is freed once its pixels are copied, and only the array is used after this.
        bitmap.recycle();
        try {
            // Only QR codes are recognised. A frame that is not found, or fails its checksum or
            // format, throws a ReaderException and yields null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed on the scan thread, after any camera callback already queued there.
        mHandler.post(() -> {
            if (mCameraDevice != null) {
                mCameraDevice.close();
            }
            if (mImageReader != null) {
                mImageReader.close();
            }
        });
        // quitSafely lets the close task posted just above run before the looper stops.
        mThread.quitSafely();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
