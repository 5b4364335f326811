/*
 * Checks that the page's scanQrCode call through the shell's bridge opens ScanActivity and that
 * the activity finishes only on a camera frame that holds a QR code. On finishing, the decoded
 * text goes back to the page callback, together with the frame and a file name when the second
 * argument is "1". A back press instead cancels with no result. Each test gets a fresh WebShell,
 * and its server is stopped afterwards.
 */
package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 job 3: the page's scanQrCode through ScanActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Rebuilt before every test, so each test starts from a fresh login and a fresh server.
     */
    private WebShell shell;

    @Before
    public void setUp() throws Exception {
        shell = new WebShell();
    }

    @After
    public void tearDown() {
        // Stops the HTTP server the shell started, so tests don't leave servers running.
        shell.server.stop();
    }

    /** A 320x240 camera frame as JPEG, showing the QR code of the text on the left, or nothing. */
    private static byte[] frame(String text) throws Exception {
        // A null text gives a 1x1 matrix with no bit set, so every pixel below comes out white and
        // the frame has nothing to decode. A text is encoded into 240x240, which fills the left
        // 240 of the 320 columns.
        BitMatrix code = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                // A set bit is black; a pixel outside the matrix or on a clear bit is white.
                image.setRGB(x, y, x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void codeGoesToThePageAndFramesWithoutOneKeepScanning() throws Exception {
        // "0" asks for the code only; the upload test passes "1" to get the frame as well.
        shell.js.scanQrCode("onScan", "0");
        ScanActivity scan = shell.startedScreen(ScanActivity.class);
        // The blank frame must not finish the screen, so scanning goes on until a frame with a
        // code arrives.
        scan.onFrame(frame(null));
        assertFalse(scan.isFinishing());
        scan.onFrame(frame("DEV-0042"));
        assertTrue(scan.isFinishing());
        // The page script is only run once the shell receives the finished screen's result.
        shell.returnResult(scan);
        assertEquals("onScan(`DEV-0042`)", shell.evaluated());
    }

    @Test
    public void withUploadThePageAlsoGetsTheFrameAndAFileName() throws Exception {
        shell.js.scanQrCode("onScan", "1");
        ScanActivity scan = shell.startedScreen(ScanActivity.class);
        byte[] frame = frame("DEV-0042");
        scan.onFrame(frame);
        shell.returnResult(scan);
        String script = shell.evaluated();
        // The frame must come back as the exact bytes that were scanned, as an unwrapped base64
        // data URL. It is followed by a file name that starts with a fixed prefix and the
        // logged-in user "admin".
        String start = "onScan(`DEV-0042`,`data:image/jpeg;base64," + Base64.encodeToString(frame, Base64.NO_WRAP) + "`,`二维码-admin-";
        // The name must end in a 13-digit number and ".jpg". The script is the failure message, so
        // a mismatch shows what was run.
        assertTrue(script, script.startsWith(start) && script.matches(".*-\\d{13}\\.jpg`\\)"));
    }

    @Test
    public void backFinishesWithoutAResult() throws Exception {
        shell.js.scanQrCode("onScan", "0");
        ScanActivity scan = shell.startedScreen(ScanActivity.class);
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        // No result was set, so the code is Activity's default, RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }
}
