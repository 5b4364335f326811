/*
 * Reads and writes NDEF text on NFC tags when the buttons are pressed, taking the tag and its data
 * from the activity's current intent. onResume turns on foreground dispatch with a single-top
 * pending intent, so a scanned tag reaches this same instance through onNewIntent, and onPause
 * turns it off. onNewIntent stores each new intent with setIntent, and the read button and nfcRead
 * both parse that stored intent through NfcUtils. The write button takes the Tag extra from the
 * same intent. nfcReader wraps nfcRead in an RxJava Observable whose subscription is held until
 * onDestroy releases it.
 */
package com.velrolia.yangnong.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrolia.yangnong.R;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.utils.NfcUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NfcActivity extends BaseActivity implements NFCInterface {
    private Button readBtn, writeBtn;
    private EditText etWriteText;
    private TextView tvNFCMessage;
    private Subscription nfcSubscription;

    String TAG = "MyCardReader";
    /**
     * The last tag taken from the intent by the write button; it is reassigned on each write
     * click.
     */
    Tag tag = null;
    /**
     * Set to this in onCreate so the anonymous click listeners can pass it to Toast.makeText.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        tvNFCMessage = this.findViewById(R.id.tv_show_nfc);
        etWriteText = this.findViewById(R.id.test_tv);
        writeBtn = this.findViewById(R.id.write_btn);
        readBtn = this.findViewById(R.id.read_btn);
        context = this;

        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // NfcUtils.NfcCheck gates the read. The text comes from getIntent(), which stays
                // the launching intent until onNewIntent replaces it with a tag intent.
                if (NfcUtils.NfcCheck(NfcActivity.this)) {
                    String result = NfcUtils.readFromIntent(getIntent());
                    tvNFCMessage.setText("result: " + result);
                }
            }
        });

        writeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The tag is looked up on every click, so the write goes to the tag of the
                    // latest tag intent.
                    tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    // Without a tag extra, for example when the activity was opened normally and
                    // no tag has been seen, the click does nothing and shows no toast.
                    if (tag != null) {
                        // writeNdefTag reports success as a boolean. Its IOException and
                        // FormatException are caught below, and both give the same retry toast.
                        boolean result = NfcUtils.writeNdefTag(etWriteText.getText().toString(), tag);
                        if (result) {
                            Toast.makeText(context, "写入成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "写入失败", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (IOException e) {
                    Toast.makeText(context, "写入失败,请重试", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (FormatException e) {
                    Toast.makeText(context, "写入失败,请重试", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        });


    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes getIntent() in the click handlers and in nfcRead return this tag intent;
        // without it they would keep reading the launching intent.
        setIntent(intent);
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to end before the activity leaves the foreground, which pairs
        // with the enable call in onResume.
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //响应NFC事件的intent类型
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        //接收NFC事件的intent类型
        IntentFilter tagFilter = new IntentFilter();
        // A tag matching any of these three actions is routed to this activity while it is in
        // front.
        tagFilter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tagFilter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        // A device without NFC has no adapter and gets no dispatch.
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter != null) {
            // This is re-enabled on every resume because onPause disables it.
            // FLAG_ACTIVITY_SINGLE_TOP on the pending intent delivers the tag to this running
            // instance through onNewIntent instead of starting a new one.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, new IntentFilter[]{tagFilter}, techList);
        }
    }

    /**
     * Builds uppercase hex with two digits per byte and no prefix or separator. The & 0xFF turns a
     * negative byte into 0..255, so {0x0A, (byte) 0xFF} gives "0AFF", and an empty array gives "".
     */
    private String ByteArrayToHexString(byte[] bytes) {
        final String HEX = "0123456789ABCDEF";
        String buff = "";
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            buff += HEX.charAt(v >> 4 & 0xF);
            buff += HEX.charAt(v & 0xF);
        }
        return buff;
    }

    /**
     * Builds lowercase hex prefixed with "0x", or returns null for a null or empty array; {0x1B}
     * gives "0x1b". For a negative byte, >>> shifts the sign-extended int, and the & 0x0F mask
     * keeps the right nibble, so (byte) 0xFF still gives "ff".
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    @Override
    public String nfcRead(Tag tag) {
        // tag.getId() runs outside the try, so it needs a non-null tag. If readFromIntent returns,
        // its result replaces the hex ID; if it throws, the exception text is shown instead.
        String result = "卡片ID:" + ByteArrayToHexString(tag.getId());
        try {
            result = NfcUtils.readFromIntent(getIntent());
            tvNFCMessage.setText("NfcA结果:" + result);
        } catch (Exception e) {
            tvNFCMessage.setText(e.toString());
        }
        return null;
    }


    /**
     * Parses an NDEF Text payload. Bit 7 of the status byte (octal 0200) selects UTF-16 over
     * UTF-8, and the low six bits (octal 077) give the language code length. For status 0x02
     * followed by "en" and then "hi", the text starts at offset 3 and decodes as "hi". An empty
     * payload throws at payload[0].
     */
    public String readText(byte[] payload) throws UnsupportedEncodingException {
        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
        int languageCodeLength = payload[0] & 0077;
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }

    /**
     * Uses the same decoding as readText(byte[]), applied to the record's payload.
     */
    @Override
    public String readText(NdefRecord record) throws UnsupportedEncodingException {
        /*
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */
        byte[] payload = record.getPayload();

        // Get the Text Encoding
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

        // Get the Language Code
        int languageCodeLength = payload[0] & 0077;

        // e.g. "en"

        // Get the Text
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }


    @Override
    public void nfcReader(Tag tag) {
        // nfcRead(tag) runs right away on the calling thread while just() is built. subscribeOn
        // only moves the emission of the finished value, and observeOn delivers it on the main
        // thread.
        nfcSubscription = Observable.
                just(nfcRead(tag)).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        Log.i("complete", "--");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i("error", e.toString());
                    }

                    @Override
                    public void onNext(String s) {
                        // nfcRead returns null, so this branch is skipped and the text that
                        // nfcRead set itself stays on screen.
                        if (s != null) {
                            tvNFCMessage.setText(s);
                        }
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the subscription made by nfcReader; it is null if nfcReader never ran.
        unsubscribe(nfcSubscription);
    }

    private static void unsubscribe(Subscription subscription) {
        // Skips a subscription that is null or already released.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
