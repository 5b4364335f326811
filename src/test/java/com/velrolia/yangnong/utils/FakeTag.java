package com.velrolia.yangnong.utils;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Test helper: an NfcA + Ndef tag holding one app text record; its tag service answers every
 * call with success, keeps the message last written and answers NfcA READ and FAST_READ from
 * pages (four bytes a page).
 */
public class FakeTag {
    public final Tag tag;
    public final NdefMessage message;
    public NdefMessage written;
    public final byte[] pages = new byte[64 * 4];

    public FakeTag(byte[] id, String text) throws Exception {
        message = new NdefMessage(new NdefRecord[]{NfcUtils.createRecord(text)});
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) {
                        written = (NdefMessage) args[1];
                    }
                    if (method.getName().equals("transceive")) {
                        byte[] command = (byte[]) args[1];
                        int end = command[0] == 0x30 ? command[1] + 3 : command[2];
                        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,
                                Arrays.copyOfRange(pages, command[1] * 4, (end + 1) * 4));
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
                });
        tag = new Tag(id, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF},
                new Bundle[]{new Bundle(), ndef}, 1, 0, service);
        // Robolectric's connect() only flags the tech object, so mark the tag connected as a
        // device would, or every write fails with "Call connect() first!".
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }

    /** The intent foreground dispatch delivers for this tag. */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }
}
