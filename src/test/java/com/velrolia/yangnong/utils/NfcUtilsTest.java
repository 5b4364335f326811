package com.velrolia.yangnong.utils;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {

    @Test
    public void recordRoundTripsTheText() throws Exception {
        NdefRecord record = NfcUtils.createRecord("pump-7");
        assertEquals("text/velrolia", record.toMimeType());
        assertEquals("pump-7", NfcUtils.readTextFromRecord(record));
    }

    @Test
    public void emptyRecordIsRewrittenWithTheTagId() throws Exception {
        FakeTag card = new FakeTag(new byte[]{0x0A, (byte) 0xFF}, "");
        assertEquals("0AFF", NfcUtils.readTextFromTag(RuntimeEnvironment.getApplication(), card.tag, true));
        assertEquals("0AFF", NfcUtils.readTextFromRecord(card.written.getRecords()[0]));
    }
}
