package cn.m4399.operate.provider;

import android.util.Base64;

import cn.m4399.operate.ConfigReader;
import cn.m4399.operate.CryptoConfig;
import cn.m4399.operate.Logger;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the device payload that is sent as "env" once the server asks for it (env_encrypt):
 * AES/CBC with the key and IV from the SDK's settings, under the entry names in CryptoConfig.
 */
class EnvCrypto {
    /**
     * The Base64 ciphertext, or null when no key is set or encryption fails, in which case the
     * caller sends the payload in plain text.
     */
    String encrypt(String plain) {
        // Both settings are needed. An empty key or IV means the payload is sent unencrypted.
        String key = ConfigReader.get(CryptoConfig.AesKeyNames.aesKeyName, "");
        String iv = ConfigReader.get(CryptoConfig.AesKeyNames.aesIvName, "");
        if (key.isEmpty() || iv.isEmpty()) {
            return null;
        }
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key and IV are the UTF-8 bytes of the settings. AES takes a 16, 24 or 32 byte
            // key and a 16 byte IV; other lengths throw, and null is returned. For example, 16
            // ASCII characters give AES-128.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(utf8), "AES"),
                    new IvParameterSpec(iv.getBytes(utf8)));
            // NO_WRAP keeps the Base64 text on one line.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(utf8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.verboseObject(e.getMessage());
            return null;
        }
    }
}
