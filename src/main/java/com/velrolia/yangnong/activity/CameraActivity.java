/*
 * Shows a live camera2 preview, takes one JPEG on demand, and then either uploads the photo to the
 * URL passed in the launch intent or sends it as base64 with extra key/value pairs for a face
 * comparison. The server's answer goes back to the caller through setResult. When the surface
 * becomes available, a lens and size are chosen and the device is opened; the open callback then
 * builds a session with two outputs, the preview surface and an ImageReader. A capture stops the
 * repeating preview, and ImageSaver writes the reader's image to a file on the camera thread. The
 * confirm button then sends that file, and the reset button resumes the preview. The "faceCompare"
 * extra set to "1" switches the lens facing, file name, overlay and send path together.
 */
package com.velrolia.yangnong.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.bean.HttpBaseResponse;
import com.velrolia.yangnong.bean.KV;
import com.velrolia.yangnong.bean.UploadFileBean;
import com.velrolia.yangnong.utils.Base64Util;
import com.velrolia.yangnong.utils.FileUtils;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.view.AutoFitTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the four buttons and as the texture view's surface listener,
 * whose available callback starts camera setup.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, TextureView.SurfaceTextureListener {

    /**
     * Result code passed to setResult on each successful send, together with either a "result" or
     * a "fileInfo" extra.
     */
    private final int CODE = 2000;

    // Set by ImageSaver on the camera thread once the file is written, read on the main thread.
    private volatile File imageFile;
    /**
     * Filled by ImageSaver on the camera thread at the same time the file is written.
     */
    private byte[] imageBytes;
    /**
     * Replaced in previewCamera by a handler on the camera thread, so the reader listener,
     * ImageSaver, repeating requests and the reader's close all run there and not on the main
     * thread.
     */
    private Handler mHandler = new Handler();
    private Button takePhotoId;
    private Button takePhotoBackId;
    private Button takePhotoResetId;
    private Button takePhotoSureId;
    /**
     * Toggled against takePhotoReset by changeStatus, so exactly one of the two layouts is visible
     * at a time.
     */
    private LinearLayout takePhotoView;
    private LinearLayout takePhotoReset;

    private AutoFitTextureView mPreviewView;
    /**
     * The largest JPEG output size of the chosen lens, used for the reader, the preview buffer and
     * the view's aspect ratio.
     */
    private Size mPreviewSize;
    private String mCameraId;

    private CameraDevice mCameraDevice;

    /**
     * Preview-only request kept so that restartPreview can resume without the reader target that
     * takePhoto adds to mPreviewBuilder later.
     */
    private CaptureRequest mCaptureRequest;

    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * Set in onConfigured and cleared in onPause; while it is null, takePhoto and restartPreview
     * return at once.
     */
    private CameraCaptureSession mPreviewSession;

    private HandlerThread mCameraThread;

    private Camera mCamera;

    /**
     * Maps display rotation to the JPEG orientation in degrees sent with a capture.
     */
    private static final SparseIntArray ORIENTATION = new SparseIntArray();

    private String uploadFileUrl;
    private ImageReader mImageReader;

    /**
     * Only the value "1" selects face mode; any other value, including null from a missing extra,
     * selects upload mode.
     */
    private String faceCompare = "";

    /**
     * JSON array of objects, each with "key" and "value" strings, whose pairs are added to the
     * face comparison request.
     */
    private String faceParams = "";

    private View blue_border;

    static {
        ORIENTATION.append(Surface.ROTATION_0, 90);
        ORIENTATION.append(Surface.ROTATION_90, 0);
        ORIENTATION.append(Surface.ROTATION_180, 270);
        ORIENTATION.append(Surface.ROTATION_270, 180);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Intent intent = getIntent();
        uploadFileUrl = intent.getStringExtra("uploadFileUrl");

        // getStringExtra returns null for a missing extra, replacing these empty defaults; every
        // mode check uses "1".equals, so null counts as upload mode.
        faceCompare = intent.getStringExtra("faceCompare");
        faceParams = intent.getStringExtra("faceParams");

        // Must run after the extras are read, because it sets the overlay's visibility from
        // faceCompare.
        getEle();
        // Only registers the surface listener; the camera opens later, once the texture is
        // available.
        previewCamera();
    }

    //获取元素
    private void getEle() {
        takePhotoId = findViewById(R.id.takePhotoId);
        takePhotoBackId = findViewById(R.id.takePhotoBackId);
        takePhotoResetId = findViewById(R.id.takePhotoResetId);
        takePhotoSureId = findViewById(R.id.takePhotoSureId);

        blue_border = findViewById(R.id.blue_border);

        takePhotoId.setOnClickListener(this);
        takePhotoBackId.setOnClickListener(this);
        takePhotoResetId.setOnClickListener(this);
        takePhotoSureId.setOnClickListener(this);

        takePhotoView = findViewById(R.id.takePhotoView);
        takePhotoReset = findViewById(R.id.takePhotoReset);
        mPreviewView = findViewById(R.id.textureView);

        if ("1".equals(faceCompare)) {
            blue_border.setVisibility(View.GONE);
        } else {
            blue_border.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the first lens that passes the facing filter, fixes mPreviewSize from it, sets the
     * view's aspect ratio, and records the lens id for openCamera.
     */
    private void setupCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics =
                        cameraManager.getCameraCharacteristics(id);

                boolean skipLens;
                if ("1".equals(faceCompare)) {
                    skipLens = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;
                } else {
                    skipLens = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
                }
                // In face mode back-facing lenses are skipped; otherwise front-facing ones are. If
                // every lens is skipped, mCameraId stays null.
                if (skipLens) {
                    continue;
                }
                StreamConfigurationMap map =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // JPEG sizes this lens supports; the one chosen here also sets the preview surface
                // buffer.
                List<Size> sizes = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
                int moreThanPicIndex = sizes.size() / 2;
                // Because the loop breaks after the first accepted lens, the size is set at most
                // once; a later call, for example when the surface becomes available again, keeps
                // the earlier size.
                if (mPreviewSize == null) {
                    // 选取像素数最大的输出尺寸
                    mPreviewSize = Collections.max(sizes, new Comparator<Size>() {
                        @Override
                        public int compare(Size o1, Size o2) {
                            // Orders sizes by pixel count, so 4000x3000 (12,000,000 pixels) beats
                            // 3840x2160 (8,294,400 pixels).
                            return Long.signum(o1.getWidth() * o1.getHeight() - o2.getHeight() * o2.getWidth());
                        }
                    });
                }
                // Landscape sizes are passed height first, so 4000x3000 gives a 3000:4000 ratio
                // and the view is laid out taller than it is wide.
                if (mPreviewSize.getWidth() > mPreviewSize.getHeight()) {
                    mPreviewView.setAspectRatio(mPreviewSize.getHeight(),
                            mPreviewSize.getWidth());
                } else {
                    mPreviewView.setAspectRatio(mPreviewSize.getWidth(),
                            mPreviewSize.getHeight());
                }
                Log.d("TAG", "setupCamera: " + mPreviewSize.getWidth() + "-" + mPreviewSize.getHeight());
                mCameraId = id;
                break;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setupImageReader() {
        // Uses the same size as the chosen output; maxImages of 2 allows at most two images to be
        // held unclosed at once.
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(),
                mPreviewSize.getHeight(), ImageFormat.JPEG, 2);

        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireNextImage hands the image to ImageSaver, which closes it in its finally
                // block.
                mHandler.post(new ImageSaver(reader.acquireNextImage()));
            }
        }, mHandler);
    }


    /**
     * Reuses mCaptureRequest, built in onConfigured before takePhoto added the reader target, so
     * the resumed preview does not feed the ImageReader. While paused there is no session; the
     * camera opened again at resume starts its own preview.
     */
    private void restartPreview() {
        if (mPreviewSession == null) {
            return;
        }
        try {
            mPreviewSession.setRepeatingRequest(mCaptureRequest,
                    null, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the two-output session is ready, this freezes the builder into the preview request and
     * starts repeating it with mSessionCaptureCallback attached.
     */
    private CameraCaptureSession.StateCallback mSessionStateCallback =
            new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        mCaptureRequest = mPreviewBuilder.build();
                        mPreviewSession = session;
                        // Completed frames call restartPreview, which replaces this repeat with
                        // the same request but with no callback.
                        mPreviewSession.setRepeatingRequest(mCaptureRequest, mSessionCaptureCallback, mHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            };

    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    restartPreview();
                }
            };

    /**
     * Needs mCameraDevice and mPreviewSize already set, which onOpened and setupCamera provide.
     * The request targets only the texture surface, but the session is created with both surfaces
     * so that takePhoto can add the reader target without reconfiguring.
     */
    private void startPreview() {
        SurfaceTexture surfaceTexture = mPreviewView.getSurfaceTexture();
        // Sizes the texture buffer to the chosen camera size rather than the view's pixel size.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(),
                mPreviewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        // A fresh reader is created for every session; onPause closes the previous one.
        setupImageReader();
        Surface captureSurface = mImageReader.getSurface();
        try {
            mPreviewBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(previewSurface);

            mCameraDevice.createCaptureSession(
                    Arrays.asList(previewSurface, captureSurface),
                    mSessionStateCallback, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the preview as soon as the device opens; on disconnect or error, the callback only
     * closes the device.
     */
    private final CameraDevice.StateCallback stateCallback =
            new CameraDevice.StateCallback() {

                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                }
            };

    /**
     * Returns silently if CAMERA permission is not granted or no lens passed the facing filter;
     * the preview then stays blank. The null handler delivers stateCallback on the calling
     * thread's looper.
     */
    private void openCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (mCameraId == null || ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraManager.openCamera(mCameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between the shooting controls and the reset/confirm controls; switching back to
     * shooting also resumes the repeating preview.
     */
    private void changeStatus(boolean showConfirm) {
        if (showConfirm) {
            takePhotoReset.setVisibility(View.VISIBLE);
            takePhotoView.setVisibility(View.GONE);
        } else {
            takePhotoReset.setVisibility(View.GONE);
            takePhotoView.setVisibility(View.VISIBLE);
            restartPreview();
        }
    }

    private void takePhoto() throws CameraAccessException {
        // No session yet (or no camera at all): there is nothing to capture from.
        if (mPreviewSession == null) {
            return;
        }
        // The new photo's file is handed over only once ImageSaver has written it.
        imageFile = null;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // The reader target stays on the shared builder, so this build and every later build from
        // it include the reader; restartPreview sidesteps this by reusing mCaptureRequest.
        mPreviewBuilder.addTarget(mImageReader.getSurface());
        // For example, a display at ROTATION_90 stores 0 degrees in the JPEG.
        mPreviewBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATION.get(rotation));
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // The repeat is stopped before the still request; the preview resumes only when
        // changeStatus(false) calls restartPreview.
        mPreviewSession.stopRepeating();
        // No capture callback is given; the image arrives through the reader listener instead.
        mPreviewSession.capture(mPreviewBuilder.build(), null, null);
        // The controls switch at once, before ImageSaver has written the file.
        changeStatus(true);
    }

    /**
     * Starts the thread before registering the surface listener, so mHandler is the camera-thread
     * handler by the time any camera callback needs it.
     */
    private void previewCamera() {
        mCameraThread = new HandlerThread("CAMERA2");
        mCameraThread.start();
        mHandler = new Handler(mCameraThread.getLooper());
        mPreviewView.setSurfaceTextureListener(this);
    }

    /**
     * Copies the JPEG plane, keeps it in imageBytes, and writes it to a fixed name in app external
     * files. Each capture overwrites the previous file; imageFile is set only after the write.
     */
    public class ImageSaver implements Runnable {

        private File mFile;

        private Image mImage;

        public ImageSaver(Image image) {
            mImage = image;
        }

        @Override
        public void run() {
            // A JPEG image holds its compressed bytes in a single plane, and remaining() gives
            // their length.
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            imageBytes = bytes;

            String fileName = "";

            // Each mode writes to its own fixed name, so the two modes never overwrite each
            // other's photo.
            if ("1".equals(faceCompare)) {
                fileName = "user-face.jpg";
            } else {
                fileName = "IMG_temp.jpg";
            }

            mFile = new File(getExternalFilesDir(null), fileName);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(mFile);
                output.write(bytes);
                // If the write throws, imageFile stays null, as takePhoto left it.
                imageFile = mFile; //照片文件
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The image is returned to the reader even when the write failed.
                mImage.close();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parses an array such as [{"key":"a","value":"b"}] into KV pairs in order; a malformed entry
     * or a missing field makes the whole result null rather than partial.
     */
    List<KV> jsonToListKV(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<KV> listKV = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String key = object.getString("key");
                String value = object.getString("value");
                listKV.add(new KV(key, value));
            }
            return listKV;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    void compareFace() {
        String token = LoginUtils.getHttpToken(this);
        List<KV> listKV = jsonToListKV(faceParams);

        HashMap<String, String> params = new HashMap<>();
        // The photo is read back from the saved file and sent as base64 text in the "currentImage"
        // field.
        params.put("currentImage", FileUtils.bitmapToBase64(FileUtils.fileToBitmap(imageFile)));
        if (listKV != null) {
            // Pairs from faceParams are added after currentImage, so a pair keyed "currentImage"
            // would replace the photo, and a later duplicate key replaces an earlier one.
            listKV.forEach(kv -> {
                params.put(kv.getKey(), kv.getValue());
            });
        }

        startHudAnimatedWithStr("正在对比...");
        App.getInstance().getHttpApi().faceCertification(token, params).enqueue(
                new Callback<HttpBaseResponse<Object>>() {
                    @Override
                    public void onResponse(Call<HttpBaseResponse<Object>> call, Response<HttpBaseResponse<Object>> response) {
                        stopHudAnimated();
                        // Retrofit gives a null body for non-2xx replies; any reply that has a
                        // body counts as success, whatever its data holds.
                        if (response.body() == null) {
                            showHudFailedWithStr("对比失败, 请重试");
                            // Returning to shooting mode restarts the preview so the user can try
                            // again.
                            changeStatus(false);
                            return;
                        }
                        Object data = response.body().getData();
                        // The data, whatever its shape, is serialized back to JSON and handed to
                        // the caller as the "result" extra.
                        String result = new Gson().toJson(data);
                        Intent intent = new Intent();
                        intent.putExtra("result", result);
                        setResult(CODE, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<HttpBaseResponse<Object>> call, Throwable t) {
                        stopHudAnimated();
                        showHudFailedWithStr("对比出错, 请重试");
                        changeStatus(false);
                    }
                });
    }

    void uploadFile() throws Exception {
        // The saved file becomes the part body, and the server sees the fixed name "rfid-temp.jpg"
        // whatever the local file is called.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
        MultipartBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("files", "rfid-temp.jpg", requestBody)
                .setType(MultipartBody.FORM)
                .build();

        /**
         * 生成 xd 参数格式：base64(Calendar.getInstance().getTimeInMillis() + "jpg")
         */

        Calendar calendar = Calendar.getInstance();

        // For example, a time of 1700000000000 ms gives the source "1700000000000jpg", which is
        // then base64-encoded into the xd query value.
        String xdSource = String.format("%s%s", calendar.getTimeInMillis(), "jpg");
        String xdParam = Base64Util.stringToBase64(xdSource);

        // The xd value is joined after a "?", so uploadFileUrl is expected to carry no query
        // string of its own.
        String url = String.format("%s?xd=%s", uploadFileUrl, xdParam);
        startHudAnimatedWithStr("正在上传...");
        App.getInstance().getHttpApi().uploadFile(url, LoginUtils.getHttpToken(this), multipartBody.parts())
                .enqueue(new Callback<HttpBaseResponse<List<UploadFileBean>>>() {
                    @Override
                    public void onResponse(Call<HttpBaseResponse<List<UploadFileBean>>> call, Response<HttpBaseResponse<List<UploadFileBean>>> response) {
                        stopHudAnimated();
                        // A body without data (an error answer) or with an empty list is a failure too.
                        if (response.body() == null || response.body().getData() == null
                                || response.body().getData().isEmpty()) {
                            showHudFailedWithStr("上传失败, 请重试");
                            changeStatus(false);
                            return;
                        }
                        List<UploadFileBean> fileBeanList = response.body().getData();
                        // Only the first entry's toString text is returned, as the "fileInfo"
                        // extra.
                        if (fileBeanList.size() > 0) {
                            UploadFileBean fileBean = fileBeanList.get(0);
                            Intent intent = new Intent();
                            intent.putExtra("fileInfo", fileBean.toString());
                            setResult(CODE, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<HttpBaseResponse<List<UploadFileBean>>> call, Throwable t) {
                        stopHudAnimated();
                        showHudFailedWithStr("上传失败, 请重试");
                        changeStatus(false);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.takePhotoBackId:
                finish();
                break;
            case R.id.takePhotoId:
                try {
                    takePhoto();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.takePhotoResetId:
                changeStatus(false);
                break;
            // The upload or compare reads imageFile, which ImageSaver sets asynchronously once the
            // photo is written; until then it is null and the send fails here.
            case R.id.takePhotoSureId:
                try {
                    if ("1".equals(faceCompare)) {
                        compareFace();
                    } else {
                        uploadFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showHudFailedWithStr("1".equals(faceCompare) ? "对比出错, 请重试" : "上传失败, 请重试");
                    changeStatus(false);
                }
                break;
        }
    }

    /**
     * Opens the camera again on a surface that outlived the pause; a new surface opens it through
     * onSurfaceTextureAvailable instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraDevice == null && mPreviewView.isAvailable()) {
            openCamera();
        }
    }

    /**
     * Releases the camera for other apps; closing the device also closes its session. The reader
     * is closed on the camera thread, after any ImageSaver already queued there.
     */
    @Override
    protected void onPause() {
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        // Cleared so that takePhoto and restartPreview do nothing until a new session is
        // configured.
        mPreviewSession = null;
        if (mImageReader != null) {
            mHandler.post(mImageReader::close);
            mImageReader = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets tasks already queued on the camera thread, such as a pending reader
        // close, finish before the thread stops.
        mCameraThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The available surface triggers lens selection and opening; startPreview later draws into
        // this texture.
        setupCamera();
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
