package com.velrolia.yangnong.utils;

/**
 * DES decryption of the app's hidden (encrypted) VPN strings.
 *
 * By this project's rule no decoder is written for them and no plain text takes their place:
 * decryptDES decodes nothing and always throws. Both callers catch it: PingShuoLoginVpnActivity
 * then shows "IP地址不能为空", PingshuoVpnUtils only logs.
 */
public class Encryption {

    public static String decryptDES(String encrypted) {
        throw new UnsupportedOperationException("decryptDES: the hidden VPN strings are not decoded in this project");
    }
}
