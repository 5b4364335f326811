package com.velrolia.yangnong.utils;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefRecord;
import android.nfc.tech.TagTechnology;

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

    @Test
    public void nfcAReadKeepsAPartialLastPage() throws Exception {
        FakeTag card = new FakeTag(new byte[]{0x0A, (byte) 0xFF}, "");
        // page 5: written flag and a length of 12 hex digits, so 6 bytes from page 6 (a page and a half)
        card.pages[20] = 0x10;
        card.pages[21] = 12;
        System.arraycopy("pump-7".getBytes(), 0, card.pages, 24, 6);
        card.tag.setTechnologyDisconnected();
        card.tag.setConnectedTechnology(TagTechnology.NFC_A);
        // the four spare bytes of the buffer are decoded along with the text
        assertEquals("pump-7\0\0\0\0", NfcUtils.NfcNfcARead(card.tag));
    }
}
