package com.velrolia.yangnong.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.velrolia.yangnong.R;
import com.velrolia.yangnong.utils.FakeTag;
import com.velrolia.yangnong.utils.NfcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {

    @Test
    public void readsTheTagTextAndWritesTheTypedText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class).setup();
        NfcActivity activity = controller.get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        FakeTag card = new FakeTag(new byte[]{1, 2, 3, 4}, "pump-7");
        controller.newIntent(card.intent());

        activity.findViewById(R.id.read_btn).performClick();
        assertEquals("result: pump-7", ((TextView) activity.findViewById(R.id.tv_show_nfc)).getText().toString());

        ((EditText) activity.findViewById(R.id.test_tv)).setText("valve-3");
        activity.findViewById(R.id.write_btn).performClick();
        assertEquals("写入成功", ShadowToast.getTextOfLatestToast());
        NdefRecord record = card.written.getRecords()[0];
        assertEquals("text/velrolia", record.toMimeType());
        assertEquals("valve-3", NfcUtils.readTextFromRecord(record));
    }
}
