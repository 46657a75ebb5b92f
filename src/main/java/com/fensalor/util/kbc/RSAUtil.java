/*
 * Checks an RSA signature over text. The public key and the signature both arrive as Base64, and
 * the text is checked as its UTF-8 bytes with SHA-256.
 */
package com.fensalor.util.kbc;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RSAUtil {

    /**
     * check a Base64 SHA256withRSA signature of content with a Base64 X.509 public key
     */
    public static boolean verify(String content, String publicKey, String sign) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(content.getBytes("UTF-8"));
        // A signature that does not match gives false, while input that is not Base64 throws.
        return signature.verify(Base64.getDecoder().decode(sign));
    }
}
