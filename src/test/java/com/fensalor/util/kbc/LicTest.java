/*
 * Tests Lic by acting as the licence's issuer: a JSON tree is encrypted with AES, the Base64 text
 * of that cipher text is signed with RSA, and licence() wraps both, with a product id and a secret
 * key, into the JSON text of a licence file. keys() runs once before the tests and fills the
 * static keys that licence() and every init call use. One test reads a good licence file and walks
 * its tree by keys, list indexes and matching values. The other feeds init a licence whose content
 * no longer fits its signature, a file not in licence form, and a Reader.
 */
package com.fensalor.util.kbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test plays the licence's issuer: throwaway keys, made at run time.
 */
class LicTest {

    /**
     * Decrypted licence content that the lookups below walk: a top-level name, a limits map, and a
     * modules list of two entries, the first with one feature whose f is x, the second with no
     * features.
     */
    static final String TREE = "{\"name\":\"demo\",\"limits\":{\"users\":\"10\"},"
            + "\"modules\":[{\"id\":\"a\",\"features\":[{\"f\":\"x\"}]},{\"id\":\"b\",\"features\":[]}]}";

    @TempDir
    static Path dir;
    static KeyPair rsa;
    static SecretKey aes;
    static String publicKey;
    static String aesKey;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair; its private key signs in licence() and its public key is handed to
        // init.
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        aes = KeyGenerator.getInstance("AES").generateKey();
        // a {} in a key stands for //
        publicKey = Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()).replace("//", "{}");
        aesKey = Base64.getEncoder().encodeToString(aes.getEncoded()).replace("//", "{}");
    }

    /** the licence file's text: tree encrypted, the cipher text signed, then maybe changed */
    static String licence(String tree, String changedTree) throws Exception {
        // ECB with PKCS5 padding; the same cipher object also encrypts changedTree later, which
        // works because doFinal resets a Cipher to the state it had after init.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aes);
        String content = Base64.getEncoder().encodeToString(cipher.doFinal(tree.getBytes("UTF-8")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(rsa.getPrivate());
        // The signature covers the Base64 text of the cipher text, not the plain tree and not the
        // raw cipher bytes.
        signature.update(content.getBytes("UTF-8"));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        // Encrypting changedTree only after signing keeps the old signature next to new content,
        // so the two no longer match.
        if (changedTree != null) {
            content = Base64.getEncoder().encodeToString(cipher.doFinal(changedTree.getBytes("UTF-8")));
        }
        // Base64 text holds no quote or backslash, so plain concatenation gives valid JSON without
        // escaping.
        return "{\"license\":\"" + content + "\",\"sign\":\"" + sign + "\",\"productId\":\"P1\",\"secretKey\":\"SK1\"}";
    }

    static String write(String name, String text) throws Exception {
        // Files.write returns the written path; its string is the file name init takes.
        return Files.write(dir.resolve(name), text.getBytes("UTF-8")).toString();
    }

    @Test
    void readsALicenceFile() throws Exception {
        Lic lic = Lic.getInst();
        // The file overload takes the path, the public key, the file's charset name and the AES
        // key, and returns true for a valid licence.
        assertTrue(lic.init(write("good.lic", licence(TREE, null)), publicKey, "UTF-8", aesKey));
        assertTrue(lic.isKBC() && lic.isOK());
        assertEquals("P1", lic.getPId());
        assertEquals("SK1", lic.getSK());
        assertEquals("demo", lic.getValue("name"));
        // Each further key descends one level: limits, then users inside it.
        assertEquals("10", lic.getValue("limits", "users"));
        // An int argument indexes a list: modules[1].id is b.
        assertEquals("b", lic.getValue("modules", 1, "id"));
        assertEquals("a", lic.getValueEQ("modules", 0, "id"));
        // Here a key and value after a list name select the entry whose field has that value: the
        // module with id a, then its feature with f equal to x, whose f is read last.
        assertEquals("x", lic.getValueEQ("modules", "id", "a", "features", "f", "x", "f"));
        assertEquals("x", lic.getValueEQ("modules", 0, "features", 0, "f"));
        // The maps and lists the tree hands out are read-only, so put and clear throw.
        assertThrows(UnsupportedOperationException.class, () -> ((Map<String, Object>) lic.getValue("limits")).put("users", "99"));
        assertThrows(UnsupportedOperationException.class, () -> ((List<Object>) lic.getValue("modules")).clear());
    }

    @Test
    void refusesAChangedLicenceAndAFileThatIsNoKBC() throws Exception {
        Lic lic = Lic.getInst();
        // Same keys, but the content was swapped after signing, so init returns false and isOK
        // reports it.
        assertFalse(lic.init(write("changed.lic", licence(TREE, TREE.replace("10", "99"))), publicKey, "UTF-8", aesKey));
        assertFalse(lic.isOK());

        // Plain text, not the JSON licence form; only isKBC is checked, not init's result.
        lic.init(write("plain.lic", "name=demo"), publicKey, "UTF-8", aesKey);
        assertFalse(lic.isKBC());

        // The Reader overload takes no charset, since it reads characters, not bytes.
        assertTrue(lic.init(new BufferedReader(new StringReader(licence(TREE, null))), publicKey, aesKey));
        assertEquals("10", lic.getValue("limits", "users"));
    }
}
