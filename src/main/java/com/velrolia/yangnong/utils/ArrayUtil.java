/*
 * Byte-level helpers for in-place array reversal, slicing, conversion between a double and 8
 * bytes, and conversion between byte arrays and hex text. doubleToBytes and bytes2Double are
 * inverses, and both put the least significant byte first. bytes2hex writes uppercase digits, and
 * toByteArray reads two characters per byte with the high nibble first.
 */
package com.velrolia.yangnong.utils;

import com.veltetec.xj.app.util.StringUtil;

import java.util.Arrays;

public class ArrayUtil
{
    /**
     * Swaps mirror positions up to the middle and returns the same array, now changed. For length
     * 5, i runs over 0 and 1, and the middle element stays where it is.
     */
    public static  <T> T[] reverse(T[] arr) {
        T temp;
        for (int i = 0; i < arr.length / 2; i++) {
            temp = arr[i];
            arr[i] = arr[arr.length - i - 1];
            arr[arr.length - i - 1] = temp;
        }

        return arr;
    }

    public static byte[] reverse(byte[] arr) {
        byte temp;
        for (int i = 0; i < arr.length / 2; i++) {
            temp = arr[i];
            arr[i] = arr[arr.length - i - 1];
            arr[arr.length - i - 1] = temp;
        }

        return arr;
    }

    /**
     * subArray(a, 2, 3) copies a[2], a[3], a[4].
     */
    public static byte[] subArray(byte[] array, int from, int length)
    {
        // An out-of-range start throws, and a negative length throws IllegalArgumentException. If
        // from + length runs past the end, the copy is padded with zeros.
        return Arrays.copyOfRange(array, from, length + from);
    }

    public static byte[] doubleToBytes(double d)
    {
        byte[] bytes = new byte[8];
        // Byte 0 takes the lowest 8 bits, so the result is little-endian. For example, 1.0 has
        // bits 0x3FF0000000000000, so bytes 6 and 7 are 0xF0 and 0x3F and the rest are 0.
        long l = Double.doubleToLongBits(d);
        bytes[0] = (byte) (l & 0xff);
        bytes[1] = (byte) ((l & 0xff00) >> 8);
        bytes[2] = (byte) ((l & 0xff0000) >> 16);
        bytes[3] = (byte) ((l & 0xff000000L) >> 24);
        bytes[4] = (byte) ((l & 0xff00000000L) >> 32);
        bytes[5] = (byte) ((l & 0xff0000000000L) >> 40);
        bytes[6] = (byte) ((l & 0xff000000000000L) >> 48);
        bytes[7] = (byte) ((l & 0xff00000000000000L) >> 56);
        return bytes;
    }

    public static String bytes2hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        String hexDigits = "0123456789ABCDEF";
        for (byte b : bytes)
        {
            // Masking after the shift drops the sign-extended bits of a negative byte, so (byte)
            // 0xAF gives "AF".
            sb.append(hexDigits.charAt((b >> 4) & 0x0F));
            sb.append(hexDigits.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    public static double bytes2Double(byte[] arr)
    {
        long value = 0;
        for (int i = 0; i < 8; i++)
        {
            // The 0xff mask keeps a negative byte from filling the upper bits. Only arr[0..7] are
            // read, and an array shorter than 8 throws.
            value |= ((long) (arr[i] & 0xff)) << (8 * i);
        }
        return Double.longBitsToDouble(value);
    }

    public static byte[] toByteArray(String hexString)
    {
        if (StringUtil.isNullOrWhiteSpace(hexString))
            throw new IllegalArgumentException("this hexString must not be empty");

        hexString = hexString.toLowerCase();
        // A trailing odd character is ignored, so "abc" yields the single byte 0xAB.
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++)
        {//因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            // Character.digit gives -1 for a non-hex character; it is not rejected and ORs set
            // bits into the byte.
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }
}
