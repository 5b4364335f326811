/*
 * Exercises CameraActivity under Robolectric, both as opened by the page's takePhoto2 and
 * takePhotoFace bridge calls through WebShell and as built directly. setUp registers a back camera
 * "0" and a front camera "1", each offering one 640x480 JPEG size, and prepares face, admin's
 * stored face as JPEG bytes, which every test feeds in as the captured photo. A photo run goes
 * through preview, which hands the screen a surface and opens the camera, then the shutter click,
 * then ImageSaver writing the JPEG, then the confirm click, which uploads or compares. Afterwards
 * either the screen finishes and returnResult passes its result to the page, or
 * assertBackAtPreview checks the failure path.
 */
package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6 jobs 1 and 2: the page's takePhoto2 and takePhotoFace through CameraActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.SessionOnCallerLooper.class)
public class CameraActivityTest {

    /** On a device a null handler answers on the caller's looper; Robolectric's shadow would NPE. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class SessionOnCallerLooper extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // Only a null handler is replaced, by one on the calling thread's looper; its
            // callbacks then run when the tests idle that looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    private WebShell shell;
    /**
     * Also compared against the reported upload size, so the uploaded body must be these bytes
     * unchanged.
     */
    private byte[] face;

    @Before
    public void setUp() throws Exception {
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // screenWithoutAMatchingLensStaysOpen removes camera "1" to leave takePhotoFace without a
        // lens it can use.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        shell = new WebShell();
        // admin's stored face, as the camera's JPEG
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The stored face is Base64 text; decoding it and rewriting it through ImageIO gives JPEG
        // bytes whatever image format it was stored in.
        ImageIO.write(ImageIO.read(new ByteArrayInputStream(
                Base64.decode(shell.server.data.users.get(0).face, Base64.DEFAULT))), "jpg", jpeg);
        face = jpeg.toByteArray();
    }

    @After
    public void tearDown() {
        shell.server.stop();
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // A single output size makes 640x480 both the only and the largest JPEG size, which
        // photoReaderHasTheSizeOfTheLargestJpeg expects.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, new Size(640, 480)).build());
        return characteristics;
    }

    /** A captured JPEG as the camera's ImageReader hands it over. */
    private static Image jpegImage(byte[] jpeg) {
        // The JPEG data sits in one plane and only its buffer carries data; wrapping anew on each
        // call gives every reader a buffer positioned at 0.
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return 0; }
            public int getPixelStride() { return 0; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
        };
        return new Image() {
            public int getFormat() { return ImageFormat.JPEG; }
            public int getWidth() { return 640; }
            public int getHeight() { return 640; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[]{plane}; }
            public void close() { }
        };
    }

    /** Gives the screen its preview surface, which opens the camera. */
    private static CameraActivity preview(CameraActivity camera) {
        TextureView preview = camera.findViewById(R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The test calls the listener itself with width 480 and height 640; idling afterwards lets
        // the camera's open and session callbacks run.
        camera.onSurfaceTextureAvailable(texture, 480, 640);
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** Opens the camera screen the page asked for, takes the picture and confirms it. */
    private CameraActivity shootAndConfirm() {
        CameraActivity camera = preview(shell.startedScreen(CameraActivity.class));
        camera.findViewById(R.id.takePhotoId).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.takePhotoReset).getVisibility());
        // ImageSaver runs on the test thread with face, writing the photo a capture would have
        // delivered; confirm comes only after it, and
        // confirmBeforeTheNewPhotoIsWrittenSendsNotTheOldOne checks the other order.
        camera.new ImageSaver(jpegImage(face)).run();
        camera.findViewById(R.id.takePhotoSureId).performClick();
        return camera;
    }

    /** The screen is back at the shutter, with the HUD showing the message. */
    private static void assertBackAtPreview(CameraActivity camera, String message) {
        // The upload or compare answer comes back through another thread, hence the polling wait
        // of up to ten seconds; the retake view hidden and the screen still open mean it reset
        // instead of finishing.
        Screens.waitUntil(() -> camera.findViewById(R.id.takePhotoView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, camera.findViewById(R.id.takePhotoReset).getVisibility());
        assertFalse(camera.isFinishing());
        // 50 ms lets the dialog show its message; all its texts are joined, so the message may sit
        // in any TextView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(String.join("\n", Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())).contains(message));
    }

    @Test
    public void takePhoto2UploadsThePhotoAndHandsTheFileInfoToThePage() throws Exception {
        String uploadUrl = shell.server.getBaseUrl() + "file/upload";
        shell.js.takePhoto2("onPhoto", uploadUrl);
        CameraActivity camera = shootAndConfirm();
        // Finishing is the success signal; the upload is then the last request the server
        // recorded.
        Screens.waitUntil(camera::isFinishing);

        BackendServer.Received upload = shell.server.requests.get(shell.server.requests.size() - 1);
        assertTrue(upload.uri, upload.uri.startsWith("/file/upload?xd="));
        // "/file/upload?xd=" is 16 characters, so substring(16) is the xd value; it must
        // Base64-decode to thirteen digits followed by jpg.
        String xd = new String(Base64.decode(upload.uri.substring(16), Base64.DEFAULT));
        assertTrue(xd, xd.matches("\\d{13}jpg"));
        assertEquals("Bearer " + shell.token, upload.authorization);
        // returnResult hands the finished screen's result to the shell, which must evaluate
        // onPhoto with the file info as one template literal.
        shell.returnResult(camera);
        String script = shell.evaluated();
        assertTrue(script, script.startsWith("onPhoto(`") && script.endsWith("`)"));
        // "onPhoto(`" is 9 characters and the closing "`)" is 2, so the cut leaves the JSON: a
        // file named rfid-temp.jpg whose size is face.length.
        JsonObject fileInfo = JsonParser.parseString(script.substring(9, script.length() - 2)).getAsJsonObject();
        assertEquals("rfid-temp.jpg", fileInfo.get("name").getAsString());
        assertEquals(face.length, fileInfo.get("size").getAsLong());
    }

    @Test
    public void failedUploadSaysSoAndReturnsToPreview() throws Exception {
        // The upload endpoint answers 500, which must reset the screen with the upload-failure
        // message.
        shell.server.fail("file/upload", 500);
        shell.js.takePhoto2("onPhoto", shell.server.getBaseUrl() + "file/upload");
        assertBackAtPreview(shootAndConfirm(), "上传失败, 请重试");
    }

    @Test
    public void takePhotoFaceHandsTheCompareResultToThePage() throws Exception {
        shell.js.takePhotoFace("onFace", "[]");
        CameraActivity camera = shootAndConfirm();
        Screens.waitUntil(camera::isFinishing);
        shell.returnResult(camera);
        String script = shell.evaluated();
        assertTrue(script, script.startsWith("onFace(`") && script.endsWith("`)"));
        // "onFace(`" is 8 characters; passed must be true because the photo is admin's own stored
        // face.
        JsonObject result = JsonParser.parseString(script.substring(8, script.length() - 2)).getAsJsonObject();
        assertTrue(script, result.get("passed").getAsBoolean());
    }

    @Test
    public void failedCompareReturnsToPreview() throws Exception {
        // With the compare endpoint failing, the screen must reset with the compare-error message
        // rather than finish.
        shell.server.fail("user-faces/certification", 0);
        shell.js.takePhotoFace("onFace", "[]");
        assertBackAtPreview(shootAndConfirm(), "对比出错, 请重试");
    }

    @Test
    public void photoReaderHasTheSizeOfTheLargestJpeg() {
        // Built without the bridge; the reader's size comes from the camera's JPEG sizes, here
        // only 640x480.
        CameraActivity camera = preview(Robolectric.buildActivity(CameraActivity.class).setup().get());
        ImageReader reader = ReflectionHelpers.getField(camera, "mImageReader");
        assertEquals(640, reader.getWidth());
        assertEquals(480, reader.getHeight());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = preview(controller.get());
        CameraDevice first = ReflectionHelpers.getField(camera, "mCameraDevice");
        controller.pause();
        // Pausing must close the device: a closed CameraDevice throws IllegalStateException from
        // createCaptureRequest.
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        // resume must open a new device, and the shutter must work on it.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ReflectionHelpers.getField(camera, "mCameraDevice"));
        camera.findViewById(R.id.takePhotoId).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.takePhotoReset).getVisibility());
    }

    @Test
    public void screenWithoutAMatchingLensStaysOpen() {
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // With only the back camera left, takePhotoFace's shutter keeps the shutter view showing
        // and the screen open.
        shadowOf(cameras).removeCamera("1");
        shell.js.takePhotoFace("onFace", "[]");
        CameraActivity camera = preview(shell.startedScreen(CameraActivity.class));
        camera.findViewById(R.id.takePhotoId).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.takePhotoView).getVisibility());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void uploadAnsweredWithoutDataSaysSo() throws Exception {
        shell.js.takePhoto2("onPhoto", shell.server.getBaseUrl() + "file/upload");
        // signed out elsewhere: the server answers with an error code and no data
        App.getInstance().getHttpApi().destory("Bearer " + shell.token).execute();
        assertBackAtPreview(shootAndConfirm(), "上传失败, 请重试");
    }

    @Test
    public void confirmBeforeTheNewPhotoIsWrittenSendsNotTheOldOne() throws Exception {
        shell.js.takePhoto2("onPhoto", shell.server.getBaseUrl() + "file/upload");
        CameraActivity camera = preview(shell.startedScreen(CameraActivity.class));
        camera.findViewById(R.id.takePhotoId).performClick();
        camera.new ImageSaver(jpegImage(face)).run();
        // The photo is written, then discarded by the retake; shutter and confirm follow without a
        // new ImageSaver, so the old photo must not be sent: the screen resets with the
        // upload-failure message and no /file/upload request reaches the server.
        camera.findViewById(R.id.takePhotoResetId).performClick();
        camera.findViewById(R.id.takePhotoId).performClick();
        camera.findViewById(R.id.takePhotoSureId).performClick();
        assertBackAtPreview(camera, "上传失败, 请重试");
        assertFalse(shell.server.requests.stream().anyMatch(r -> r.uri.startsWith("/file/upload")));
    }
}
