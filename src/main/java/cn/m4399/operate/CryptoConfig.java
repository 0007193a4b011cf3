package cn.m4399.operate;

/**
 * Crypto related constants.
 */
public class CryptoConfig {
    /**
     * Split on commas into seven entries that stay strings.
     */
    public static String[] codes = "120,0,196,1,213,2,2".split(",");

    /**
     * Names of the AES key and IV entries.
     */
    public static final class AesKeyNames {
        public static String aesKeyName = "aes_key";
        public static String aesIvName = "aes_iv";
    }
}
