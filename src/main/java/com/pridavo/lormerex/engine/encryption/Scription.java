/*
 * Adds a repeating byte key `ks` to data and subtracts it again, byte by byte with wraparound, so
 * `d` undoes `e` only when the static `ks` is the same, non-null and non-empty.
 */
package com.pridavo.lormerex.engine.encryption;

public class Scription {
    public static byte[] ks;

    public static byte[] e(byte[] data) {
        byte[] encrypted = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            encrypted[i] = (byte) (data[i] + ks[i % ks.length]);
        }
        return encrypted;
    }

    public static byte[] d(byte[] data) {
        byte[] decrypted = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            decrypted[i] = (byte) (data[i] - ks[i % ks.length]);
        }
        return decrypted;
    }
}
