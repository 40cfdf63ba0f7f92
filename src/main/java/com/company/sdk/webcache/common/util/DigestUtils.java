/*
 * Turns a string into its lowercase hex MD5 digest: md5ToHex encodes the string as UTF-8,
 * digestToByte hashes the bytes with MessageDigest, and bytesToHexString writes two hex characters
 * per byte. An encoding failure is logged and yields null, while a missing algorithm becomes a
 * RuntimeException.
 */
package com.company.sdk.webcache.common.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    private final static String TAG = "DigestUtils";

    private static final char[] HEXARRAY = "0123456789abcdef".toCharArray();
    private final static String MD5 = "MD5";

    //根据传进来的string生产出一个MD5摘要
    public static String md5ToHex(String input) {
        String result = null;
        try {
            result = digest(input.getBytes("utf-8"), MD5);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "e", e);
        }
        return result;
    }

    private static String digest(byte[] original, String algorithm) {
        byte[] digestInBytes = digestToByte(original, algorithm);
        return bytesToHexString(digestInBytes);
    }

    //由一个byte数组转成string
    public static String bytesToHexString(byte[] original) {
        // The output is exactly twice the input length, so a 16-byte MD5 digest gives 32
        // characters.
        char[] result = new char[original.length * 2];
        //将源byte数组中的一个byte数据 & 上255，这样就可以免疫负数的干扰
        for (int i = 0; i < original.length; ++i) {
            // Masking maps a negative byte such as -1 to 255, so both the high nibble and the low
            // nibble index 0..15; -1 becomes "ff".
            int v = original[i] & 0xFF;
            result[2 * i] = HEXARRAY[v >>> 4];
            result[2 * i + 1] = HEXARRAY[v & 0xf];
        }
        return new String(result);
    }

    private static byte[] digestToByte(byte[] original, String algorithm) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            digest = md.digest(original);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("noSuchAlgorithm", e);
        }
        return digest;
    }
}
