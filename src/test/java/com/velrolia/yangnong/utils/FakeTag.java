package com.velrolia.yangnong.utils;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Test helper: an NfcA + Ndef tag holding one app text record; its tag service answers every
 * call with success and keeps the message last written.
 */
public class FakeTag {
    public final Tag tag;
    public final NdefMessage message;
    public NdefMessage written;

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
