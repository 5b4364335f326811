package com.velrolia.yangnong.activity;

import android.nfc.NdefRecord;
import android.nfc.Tag;

import com.velrolia.yangnong.utils.NfcUtils;

import java.io.UnsupportedEncodingException;

/**
 * What a screen that reads NFC tags offers: NfcActivity and HybridActivity.
 */
public interface NFCInterface {

    /** The tech list given to foreground dispatch. */
    String[][] techList = NfcUtils.techList;

    String nfcRead(Tag tag);

    String readText(NdefRecord record) throws UnsupportedEncodingException;

    void nfcReader(Tag tag);
}
