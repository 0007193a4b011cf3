/*
 * Encrypts text with DES in CBC mode with PKCS5 padding and returns it as uppercase hex; decrypt
 * reverses this by turning hex into bytes and then decrypting. Both directions go through crypt,
 * whose fixed key and IV let the two calls match each other.
 */
package cn.m4399.operate;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
    public static String decrypt(String data) {
        byte[] mergedData = DesCipher.fromHex(data.getBytes());
        mergedData = DesCipher.crypt(Cipher.DECRYPT_MODE, mergedData);
        return new String(mergedData);
    }

    /**
     * Each byte is masked to 0..255 and padded to two digits, so bytes {10, -1} give "0AFF". A
     * null array gives an empty string.
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; ++i) {
            String hex = java.lang.Integer.toHexString((int) data[i] & 0xff);
            if (java.lang.Integer.toHexString((int) data[i] & 0xff).length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * On any failure the stack trace is printed and the input bytes come back unchanged, so
     * callers never see an exception from here.
     */
    private static byte[] crypt(int mode, byte[] data) {
        try {
            DESKeySpec dks = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec ivp = new IvParameterSpec("12345678".getBytes());
            cipher.init(mode, key, ivp);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String encrypt(String plainText) {
        return DesCipher.toHex(DesCipher.crypt(Cipher.ENCRYPT_MODE, plainText.getBytes()));
    }

    /**
     * Odd-length input throws IllegalArgumentException. A pair that is not valid hex prints its
     * error and leaves that output byte at 0.
     */
    private static byte[] fromHex(byte[] data) {
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException();
        }

        byte[] d = new byte[data.length / 2];
        for (int i = 0; i < data.length; i += 2) {
            String tmpString = new String(data, i, 2);
            try {
                d[i / 2] = (byte) Integer.parseInt(tmpString, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return d;
    }
}
