/*
 * Tests the NFC screen and the NFC calls a web page makes through the JS bridge, under Robolectric
 * with the NFC system feature switched on before each test. Tags are FakeTag objects delivered as
 * new intents through the activity controller, and what a write sent is read back from the tag's
 * written message. The bridge test routes RxJava's new-thread scheduler to the calling thread so
 * tag reads reach the page callback without delay, and afterwards restores the hook and stops the
 * shell's server.
 */
package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velrolia.yangnong.R;
import com.velrolia.yangnong.Screens;
import com.velrolia.yangnong.utils.FakeTag;
import com.velrolia.yangnong.utils.NfcUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Issue 7 jobs 1 and 2: the NfcActivity screen and NFC through the web bridge. */
@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {
    /**
     * Shared tag id; the tests check only the text payload, not the id.
     */
    private static final byte[] ID = {1, 2, 3, 4};

    @Before
    public void setUp() {
        // Declares NFC hardware on the package manager so the screen's feature checks see a
        // capable device; the no-NFC test removes hardware through the adapter shadow instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void readsTheTagTextAndWritesTheTypedText() throws Exception {
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class).setup();
        NfcActivity activity = controller.get();
        // The adapter is switched on before the tag arrives so the read path sees NFC enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        FakeTag card = new FakeTag(ID, "pump-7");
        // Delivering the tag as a new intent is how the screen learns which tag is current.
        controller.newIntent(card.intent());

        activity.findViewById(R.id.read_btn).performClick();
        assertEquals("result: pump-7", ((TextView) activity.findViewById(R.id.tv_show_nfc)).getText().toString());

        ((EditText) activity.findViewById(R.id.test_tv)).setText("valve-3");
        activity.findViewById(R.id.write_btn).performClick();
        assertEquals("写入成功", ShadowToast.getTextOfLatestToast());
        // The write must go in as the first record, with a custom MIME type whose payload reads
        // back as the typed text.
        NdefRecord record = card.written.getRecords()[0];
        assertEquals("text/velrolia", record.toMimeType());
        assertEquals("valve-3", NfcUtils.readTextFromRecord(record));
    }

    @Test
    public void writesToTheTagLastTapped() throws Exception {
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class).setup();
        NfcActivity activity = controller.get();
        FakeTag first = new FakeTag(ID, "pump-7");
        FakeTag second = new FakeTag(new byte[]{5, 6, 7, 8}, "fan-1");
        ((EditText) activity.findViewById(R.id.test_tv)).setText("valve-3");
        // Each new intent replaces the remembered tag, so the second write must land on the second
        // tag, not the first.
        controller.newIntent(first.intent());
        activity.findViewById(R.id.write_btn).performClick();
        controller.newIntent(second.intent());
        activity.findViewById(R.id.write_btn).performClick();
        assertEquals("valve-3", NfcUtils.readTextFromRecord(second.written.getRecords()[0]));
    }

    @Test
    public void runsOnADeviceWithoutNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // Pause and resume are run so the lifecycle's NFC handling is exercised on a device
        // without NFC before the read button is tried.
        NfcActivity activity = Robolectric.buildActivity(NfcActivity.class).setup().pause().resume().get();
        activity.findViewById(R.id.read_btn).performClick();
        assertEquals("设备不支持NFC功能!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageReadsTagsChecksNfcAndStopsListening() throws Exception {
        WebShell shell = new WebShell();
        // the shell hands each read tag to a new thread; keep it on this one so no delivery lags
        RxJavaHooks.setOnNewThreadScheduler(scheduler -> Schedulers.immediate());
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(shell.activity);
            shadowOf(adapter).setEnabled(true);
            shell.controller.newIntent(new FakeTag(ID, "pump-7").intent());
            // With "1" the bridge reads the current tag once and calls the named JS function with
            // the text inside a template literal.
            shell.js.getNFCData("onData", "1");
            assertEquals("onData(`pump-7`)", shell.evaluated());

            // With "0" the callback is registered as a listener, so each later tag is passed to
            // it; waitUntil is used because delivery may be asynchronous.
            shell.js.checkNFC("0", "onTag");
            shell.controller.newIntent(new FakeTag(ID, "valve-3").intent());
            Screens.waitUntil(() -> "onTag(`valve-3`)".equals(shell.evaluated()));

            // After the callback is cleared a new tag must not reach the page, so the last
            // evaluated script stays the valve-3 call.
            shell.js.clearNFCDataCallback();
            shell.controller.newIntent(new FakeTag(ID, "fan-1").intent());
            assertEquals("onTag(`valve-3`)", shell.evaluated());

            shadowOf(adapter).setEnabled(false);
            // With NFC switched off, checkNFC with "1" raises an alert; idling runs the posted
            // dialog before its title is read.
            shell.js.checkNFC("1", "onTag");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("NFC未开启", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

            // With no hardware at all, a toast is shown instead of the alert.
            ShadowNfcAdapter.setNfcHardwareExists(false);
            shell.js.checkNFC("1", "onTag");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("设备不支持NFC功能!", ShadowToast.getTextOfLatestToast());
        } finally {
            // Clearing the hook gives later tests real new threads again.
            RxJavaHooks.setOnNewThreadScheduler(null);
            shell.server.stop();
        }
    }
}
