/*
 * Static helpers that read and write NFC tags, report whether NFC is usable, and send the user to
 * the NFC settings screen. Reading goes one of three ways: raw MifareClassic sector dumps, raw
 * NfcA page reads decoded as GB2312, or NDEF text records read from a discovery intent or from a
 * Tag. Writing wraps text in a single MIME record (type mimeStr) and uses an existing NDEF tech if
 * there is one, otherwise formats the tag. readTextFromTag and writeNdefTag share that record
 * format through createRecord, strToBytes and readTextFromRecord. Failures mostly come back as
 * null or false, and some are also reported to Sentry.
 */
package com.velrolia.yangnong.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class NfcUtils {

    /**
     * Holds a single inner group of the eight tag technology class names, NfcA through Ndef.
     */
    public static final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(),
            NfcV.class.getName(), IsoDep.class.getName(), MifareClassic.class.getName(),
            MifareUltralight.class.getName(), Ndef.class.getName()}};

    /**
     * Makes lowercase hex with a "0x" prefix, two digits per byte. For example {0x04, (byte) 0xA1}
     * gives "0x04a1". A null or empty array gives null, not "0x".
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        builder.append("0x");
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            builder.append(buffer);
        }

        return builder.toString();
    }

    /**
     * Makes uppercase hex with no prefix, two digits per byte, with the byte masked to 0..255
     * first. For example {0x04, (byte) 0xA1} gives "04A1". An empty array gives "".
     * readTextFromTag also writes this form of the tag ID back to the card.
     */
    private static String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String out = "";
        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * 获取MifareClassic卡信息
     */
    public static String NfcMifareClassicRead(Tag tag) {
        // 获取MifareClassic实例
        MifareClassic classicTag = MifareClassic.get(tag);
        String id = ByteArrayToHexString(tag.getId());
        StringBuilder metaInfo = new StringBuilder();
        metaInfo.append("卡片ID:" + id);
        String typeInfo = "";
        // Try-with-resources closes the tag on every path. A tag that has no MifareClassic
        // support, a lost connection or a failed block read all land in the catch, and the whole
        // dump comes back as null.
        try (classicTag) {
            classicTag.connect();
            //获取TAG的类型
            int type = classicTag.getType();
            //获取TAG中包含的扇区数
            int sectorCount = classicTag.getSectorCount();
            switch (type) {
                case MifareClassic.TYPE_CLASSIC:
                    typeInfo = "TYPE_CLASSIC";
                    break;
                case MifareClassic.TYPE_PLUS:
                    typeInfo = "TYPE_PLUS";
                    break;
                case MifareClassic.TYPE_PRO:
                    typeInfo = "TYPE_PRO";
                    break;
                case MifareClassic.TYPE_UNKNOWN:
                    typeInfo = "TYPE_UNKNOWN";
                    break;
            }
            metaInfo.append("\n卡片类型:" + typeInfo);
            metaInfo.append("\n共" + sectorCount + "个扇区\n");
            metaInfo.append("共" + classicTag.getBlockCount() + "个块\n");
            metaInfo.append("存储空间:" + classicTag.getSize() + "B\n");

            // Each sector is tried with the default key A only. A sector that refuses it is listed
            // as failed and its blocks are skipped, so the dump covers only sectors that open with
            // that key.
            for (int j = 0; j < sectorCount; j++) {
                //Authenticate a sector with key A.
                boolean isOpen = classicTag.authenticateSectorWithKeyA(j, MifareClassic.KEY_DEFAULT);
                if (isOpen) {
                    metaInfo.append("Sector " + j + "验证成功\n");
                    // 获取该扇区中的块数
                    int bCount = classicTag.getBlockCountInSector(j);
                    // Gets the first absolute block index of the sector. The loop then advances it
                    // once per block, so each line is labelled with its absolute block number.
                    int bIndex = classicTag.sectorToBlock(j);
                    for (int i = 0; i < bCount; i++) {
                        byte[] data = classicTag.readBlock(bIndex);
                        metaInfo.append("Block " + bIndex + " : "
                                + bytesToHexString(data) + "\n");
                        bIndex++;
                    }
                } else {
                    metaInfo.append("Sector " + j + "验证失败\n");
                }
            }
            return metaInfo.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one page to learn a stored length, then reads half that many bytes with ranged page
     * reads starting at page 6 and decodes them as GB2312. Returns null if the length is zero, if
     * the flag byte is zero, or if any exchange throws.
     */
    public static String NfcNfcARead(Tag tag) {
        try (NfcA tech = NfcA.get(tag)) {
            tech.connect();
            byte[] command = new byte[]{(byte) 0x30, (byte) 0x05};
            byte[] bytes = tech.transceive(command);
            // The low nibble of the first reply byte supplies the high bits and the second byte
            // the low bits. For example 0x01, 0x2C gives (1 << 8) + 44 = 300, so 150 bytes are
            // read.
            int length = ((bytes[0] & 0xf) << 8) + (bytes[1] & 0xff);
            Log.i("---", "是否已写入数据" + bytes[0] + "，写入数据长度：" + length);
            // Sized to the data plus four spare bytes. The spare bytes stay zero and reach the
            // GB2312 decode as NUL characters.
            byte[] temp = new byte[length / 2 + 4];
            if (bytes[0] == 0 || length == 0) {
                return null;
            }
            // With 150 bytes, fullChunks is 150 / 64 = 2. Those two chunks fill offsets 0..127,
            // and the leftover 22 bytes are read from page 6 + 32 = 38 through 38 + (22 + 3) / 4 -
            // 1 = 43.
            int fullChunks = length / 2 / 64;
            int i;
            for (i = 0; i < fullChunks; i++) {
                // Each chunk asks for 16 pages starting 16 pages after the previous chunk. Only
                // the first 64 bytes of each reply are copied into temp at i * 64.
                command = new byte[]{(byte) 0x3a, (byte) (6 + 16 * i), (byte) (6 + 16 * (i + 1))};
                bytes = tech.transceive(command);
                System.arraycopy(bytes, 0, temp, i * 64, 64);
            }
            if (length / 2 % 64 != 0) {
                int startPage = 6 + 16 * i;
                // The end page is start + (bytes left, rounded up to whole pages) - 1. With 36 bytes
                // left and startPage 22, that is pages 22..30; with 6 bytes left it is pages 22..23.
                command = new byte[]{(byte) 0x3a, (byte) startPage, (byte) (startPage + (length / 2 % 64 + 3) / 4 - 1)};
                bytes = tech.transceive(command);
                System.arraycopy(bytes, 0, temp, i * 64, length / 2 % 64);
            }
            return gb2312ToString(temp);
        } catch (Exception e) {
        }
        return null;
    }

    private static final String mimeStr = "text/velrolia";
    private static final short TNF = NdefRecord.TNF_MIME_MEDIA;

    /**
     * Builds a text-style payload: a status byte, the language code "en", then the text in the
     * platform default charset. The payload goes in a MIME record of type mimeStr with an empty
     * ID. For "AB" the payload is 0x02, 'e', 'n', 'A', 'B', which is 5 bytes.
     */
    public static NdefRecord createRecord(String text)
            throws UnsupportedEncodingException {
        // 将要写入的数据转成byte数组并得到数组长度，以便于生成byte数组
        byte[] textBytes = text.getBytes();
        byte[] langBytes = "en".getBytes("US-ASCII");
        int utfBit = 0;
        // Bit 7 clear marks UTF-8 and the low bits hold the language code length, so this is 0x02.
        // readTextFromRecord reads the same layout back.
        int statusByte = (utfBit << 7) | langBytes.length;
        int textLength = textBytes.length;
        int payloadLenght = 1 + langBytes.length + textLength;
        byte[] payload = new byte[payloadLenght];
        payload[0] = (byte) statusByte;
        System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
        System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textLength);
        return new NdefRecord(TNF, strToBytes(mimeStr), new byte[]{}, payload);
    }

    /**
     * The text is encoded as US-ASCII.
     */
    private static byte[] strToBytes(String text) {
        Charset usAscii = Charset.forName("US-ASCII");
        return text.getBytes(usAscii);
    }

    /**
     * Returns true only when a write or format call finishes. A tag with neither Ndef nor
     * NdefFormatable gives false, and any exception is sent to Sentry and also gives false.
     */
    public static boolean writeNdefTag(String text, Tag tag)
            throws IOException, FormatException {
        try {
            // 将文字转成NDEF Record并保存在NDEF消息对象中
            NdefRecord[] records = {createRecord(text)};

            NdefMessage message = new NdefMessage(records);

            Ndef ndef = Ndef.get(tag);
            NdefFormatable formatable = NdefFormatable.get(tag);
            // An already NDEF-formatted tag is written directly. The NdefFormatable branch formats
            // a blank tag and stores the message in the same step.
            if (ndef != null) {
                try (ndef) {
                    ndef.connect();
                    ndef.writeNdefMessage(message);
                    return true;
                }
            } else if (formatable != null) {
                try (formatable) {
                    formatable.connect();
                    formatable.format(message);
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            return false;
        }

    }

    /**
     * Decodes the bytes as GB2312. If the runtime lacks that charset, the exception is swallowed
     * and null is returned.
     */
    private static String gb2312ToString(byte[] bytes) {
        String string = null;
        try {
            string = new String(bytes, "gb2312");
        } catch (UnsupportedEncodingException e) {

        }
        return string;

    }

    /**
     * 从intent中获取到数据
     */
    public static String readFromIntent(Intent intent) {
        String action = intent.getAction();
        // Only the three NFC discovery actions are read; any other action gives "". The NDEF
        // messages extra may be absent, and then ndefMessageToString receives null and also
        // returns "".
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }

            return ndefMessageToString(msgs);
        }
        return "";
    }

    /**
     * 从tag中读取数据
     */
    public static String readTextFromTag(Context context, Tag tag, boolean reWrite) {
        String data;
        try {
            // Uses the NDEF message cached when the tag was discovered, so no connection is opened
            // unless a rewrite happens.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }
            int size = ndef.getMaxSize(); // tag可写入的size
            NdefMessage ndefMsg = ndef.getCachedNdefMessage();
            // The first record whose TNF is MIME media and whose type bytes equal mimeStr decides
            // the result. Records of any other type are ignored, and if none matches the method
            // returns null.
            for (NdefRecord record : ndefMsg.getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA
                        && Arrays.equals(record.getType(),
                        strToBytes(mimeStr))) {
                    try {
                        data = readTextFromRecord(record);
                        // Empty text with reWrite set replaces the record with the uppercase hex
                        // tag ID. That ID is returned whether or not the write works; a failed
                        // write only shows a toast.
                        if (TextUtils.isEmpty(data) && reWrite) {
                            //次卡数据错误， 重写卡号到卡内
                            data = ByteArrayToHexString(tag.getId());
                            if (writeNdefTag(data, tag)) {
                            } else {
                                Toast.makeText(context, "卡损坏, 建议更换其他卡片:" + data, Toast.LENGTH_LONG).show();
                            }
                        }
                        // An encoding error falls through to the next record instead of returning,
                        // after both Sentry reports.
                        return data;
                    } catch (UnsupportedEncodingException e) {
                        Sentry.captureMessage("次卡不支持");
                        Sentry.captureException(e);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Sentry.captureMessage("次卡不支持2");
            Sentry.captureException(e);
            return null;
        }

    }

    /**
     * Decodes only the first record of the first message with the same status-byte layout as
     * readTextFromRecord. A null or empty array gives "", and a failed decode also gives "".
     */
    public static String ndefMessageToString(NdefMessage[] msgs) {

        String str = "";
        if (msgs == null || msgs.length == 0) {
            return str;
        }
        NdefMessage msg = msgs[0];

        NdefRecord[] records = msg.getRecords();
        byte[] payload = records[0].getPayload();
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // 判断文本是基于UTF-8还是UTF-16的
        int languageCodeLength = payload[0] & 0x3F; // 第一个字节表示语言编码的长度
        try {
            str = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding); // 获得实际的文本
        } catch (Exception ex) {
            str = "";
        }
        return str;
    }

    /**
     * @param record 要解析的NDEF Record
     * @return 解析后的文字
     * @throws UnsupportedEncodingException
     */
    public static String readTextFromRecord(NdefRecord record)
            throws UnsupportedEncodingException {
        // 一般用getPayload()而不推荐使getByte();
        // getPayload()获得的数据中除状态码外 的第一个字节表示语言编码格式
        byte[] payloadBytes = record.getPayload();
        // For a payload built by createRecord the status byte is 0x02, so the text is decoded as
        // UTF-8 starting at index 3.
        String textEncoding = ((payloadBytes[0] & 128) == 0) ? "UTF-8"
                : "UTF-16"; // 判断文本是基于UTF-8还是UTF-16的
        int languageCodeLength = payloadBytes[0] & 0x3F; // 第一个字节表示语言编码的长度
        // 由于第一个字节由状态码（1字节），语言编码，文本组成，所以实际文本的索引需要加上（languageCodeLength
        // + 1）
        // 这个index用于读文本的时候。
        return new String(payloadBytes, languageCodeLength + 1,
                payloadBytes.length - languageCodeLength - 1, textEncoding); // 获得实际的文本
    }

    /**
     * 检测nfc支持并是否打开
     */
    public static boolean NfcCheck(Activity activity) {
        // Returns true only when an adapter exists and is enabled. A device with no adapter gets a
        // toast; a disabled adapter always gets the settings dialog.
        boolean nfcReady = false;
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // 检测NFC, 如果未打开提示
        if (mNfcAdapter == null) {
            Toast.makeText(activity, "设备不支持NFC功能!", Toast.LENGTH_SHORT).show();
            return nfcReady;
        } else if (!mNfcAdapter.isEnabled()) {
            IsToSet(activity);
            return nfcReady;
        } else {
            nfcReady = true;
            return nfcReady;
        }
    }

    /**
     * 检测nfc支持并是否打开
     *
     * @param isShowDialog 未打开时是否弹出设置提示
     */
    public static boolean NfcCheck(Activity activity, boolean isShowDialog) {
        // Same checks as NfcCheck(Activity), except that the settings dialog for a disabled
        // adapter appears only when isShowDialog is true.
        boolean nfcReady = false;
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // 检测NFC, 如果未打开提示
        if (mNfcAdapter == null) {
            Toast.makeText(activity, "设备不支持NFC功能!", Toast.LENGTH_SHORT).show();
            return nfcReady;
        } else if (!mNfcAdapter.isEnabled()) {
            if (isShowDialog) IsToSet(activity);
            return nfcReady;
        } else {
            nfcReady = true;
            return nfcReady;
        }
    }

    /**
     * Shows a two-button dialog. The positive button opens NFC settings through goToSet and both
     * buttons dismiss it; the method itself does not wait for a choice.
     */
    private static void IsToSet(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("NFC未开启");
        builder.setMessage("您的NFC未打开, 无法使用该功能, 请先打开您的NFC");
        builder.setPositiveButton("前往", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSet(activity);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the system NFC settings screen from the given activity.
     */
    private static void goToSet(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.BASE) {
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }
}
