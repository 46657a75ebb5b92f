/*
 * Decrypts AES cipher text. The key and the cipher text both arrive as Base64, and the plain text
 * is read back as UTF-8.
 */
package com.fensalor.util.kbc;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    /**
     * decrypt Base64 cipher text with a Base64 AES key
     */
    public static String decrypt(String key, String content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The decoded key must be 16, 24 or 32 bytes long, or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(content)), "UTF-8");
    }
}
