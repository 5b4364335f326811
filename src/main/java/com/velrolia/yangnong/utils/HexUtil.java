package com.velrolia.yangnong.utils;

public class HexUtil {

    /**
     * The four bytes from offset, big-endian: 00 00 07 3A gives 1850.
     */
    public static int getInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Lower-case, two digits a byte, as the heads in Constants: {0x7D, 0x14} gives "7d14".
     */
    public static String toHexString(byte[] data) {
        return ArrayUtil.bytes2hex(data).toLowerCase();
    }
}
