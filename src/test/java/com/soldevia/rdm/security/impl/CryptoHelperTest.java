/*
 * Exercises CryptoHelper against plain JCA and Bouncy Castle calls: GCM round trips tied to a
 * timestamp, RSA PKCS#1 encryption of a session key, SHA256withRSA signing, and verification
 * against a key read from the secure store. One 2048-bit RSA pair is generated once for the class
 * and shared by every test. The store double that one test installs in ExecutorRegistry stays
 * there until clear sets the field back to null after the class.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoHelperTest {
    /**
     * Both encrypt and decrypt must receive this fixed timestamp. Its length also marks where the
     * ciphertext starts in the PID Data form.
     */
    private static final String TS = "2026-12-16T10:15:30";
    private static KeyPair keys;
    /**
     * JUnit builds a new instance of the class for each test, so every test method gets its own
     * helper.
     */
    private final CryptoHelper helper = new CryptoHelper();

    @BeforeClass
    public static void keys() throws Exception {
        keys = KeyGenerator.generateKeyPair("RSA", 2048);
    }

    @AfterClass
    public static void clear() throws Exception {
        SdkDoubles.install("secureStore", null);
    }

    /** Registration request/reply and PID Data/Hmac: GCM with IV and AAD from the timestamp. */
    @Test
    public void gcmPayloadsDecryptOnlyWithTheirKeyAndTimestamp() throws Exception {
        byte[] key = KeyGenerator.generateRandomBytes();
        // The random bytes serve as the AES key and must be 32 bytes long, which is the length of
        // an AES-256 key.
        assertEquals(32, key.length);
        byte[] data = "{\"status\":\"ok\",\"deviceCode\":\"DC1\"}".getBytes(StandardCharsets.UTF_8);

        // With the flag false, the Base64 text decodes to the bare ciphertext that decryptGcm
        // accepts directly.
        byte[] plain = Base64.decode(helper.encryptGcmPayload(data, key, TS, false));
        assertArrayEquals(data, helper.decryptGcm(plain, key, TS));

        // PID Data: the timestamp text comes first, then the same ciphertext
        byte[] pid = Base64.decode(helper.encryptGcmPayload(data, key, TS, true));
        assertEquals(TS, new String(pid, 0, TS.length(), StandardCharsets.UTF_8));
        // Everything after the timestamp prefix equals the flag-false output byte for byte. With
        // the same key and timestamp, the encryption is therefore deterministic.
        assertArrayEquals(plain, Arrays.copyOfRange(pid, TS.length(), pid.length));

        // Changing only the last second of the timestamp makes decryption fail, and so does a
        // fresh key. Both failures surface as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> helper.decryptGcm(plain, key, "2026-12-16T10:15:31"));
        assertThrows(IllegalStateException.class, () -> helper.decryptGcm(plain, KeyGenerator.generateRandomBytes(), TS));
    }

    /** Session key for UIDAI/the server (RSA PKCS#1) and the device's SHA256withRSA signature. */
    @Test
    public void rsaSessionKeyAndDeviceSignature() throws Exception {
        byte[] sessionKey = KeyGenerator.generateRandomBytes();
        // Decrypting with the private half of the shared pair through the standard JCA cipher
        // shows that encryptWithPublicKey yields Base64 of plain PKCS#1 v1.5 ciphertext.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals(sessionKey, rsa.doFinal(Base64.decode(helper.encryptWithPublicKey(sessionKey, (java.security.interfaces.RSAPublicKey) keys.getPublic()))));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update("M1DC11700000000000AbC".getBytes(StandardCharsets.UTF_8));
        // signData returns raw signature bytes, not Base64, which is why they go straight to
        // verify.
        assertTrue(verifier.verify(helper.signData(keys.getPrivate(), "M1DC11700000000000AbC")));
    }

    /** Server signatures are checked with the key configured as device.public.key.<ENV>. */
    @Test
    public void serverSignatureUsesConfiguredKey() throws Exception {
        Map<String, String> config = new HashMap<>();
        // The configured value is the Base64 of the X.509-encoded public key, stored under a name
        // that ends in the environment QA.
        config.put("device.public.key.QA", new String(Base64.encode(keys.getPublic().getEncoded())));
        SdkDoubles.install("secureStore", SdkDoubles.store(config));
        String signature = new String(Base64.encode(helper.signData(keys.getPrivate(), "T1success")));

        // verifySignature takes the signature as Base64 text. The same signature must fail once
        // the signed text changes from T1success to T1failure.
        assertTrue(helper.verifySignature("ctx", "T1success", signature, UidaiEnvironment.QA));
        assertFalse(helper.verifySignature("ctx", "T1failure", signature, UidaiEnvironment.QA));

        byte[] sessionKey = KeyGenerator.generateRandomBytes();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // encryptWithLoadedKey reads the same configured key, so the shared private key recovers
        // the session key.
        assertArrayEquals(sessionKey, rsa.doFinal(Base64.decode(helper.encryptWithLoadedKey("ctx", sessionKey, UidaiEnvironment.QA))));
    }
}
