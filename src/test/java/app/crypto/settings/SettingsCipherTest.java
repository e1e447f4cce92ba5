/*
 * Checks SettingsCipher against CryptoHelper: a payload sealed the way the server seals it must
 * decrypt back to the same JSON, and setting keys must be recognised and normalised as the asserts
 * expect.
 */
package app.crypto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.KeyGenerator;
import com.soldevia.rdm.security.impl.SdkDoubles;
import com.soldevia.rdm.security.impl.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.After;
import org.junit.Test;

public class SettingsCipherTest {
    private final SettingsCipher cipher = new SettingsCipher();

    @After
    public void clear() throws Exception {
        // Resets the shared slot after every test so that a device-key double cannot answer
        // lookups in a later test.
        SdkDoubles.install("certificateHelper", null);
    }

    /** Encrypted command data: session key sealed to the device key, GCM on the command's time. */
    @Test
    public void decryptsCommandDataSealedToTheDeviceKey() throws Exception {
        KeyPair device = KeyGenerator.generateKeyPair("RSA", 2048);
        SdkDoubles.install("certificateHelper", SdkDoubles.deviceKeys(device));
        CryptoHelper server = new CryptoHelper();
        byte[] sessionKey = KeyGenerator.generateRandomBytes();
        // Milliseconds as text. The sealing side formats them to ISO, and decryptPayload takes the
        // raw string, so both sides must reach the same ISO text.
        String ts = "1700000000000";
        String data = "{\"settings\":[{\"key\":\"enable.debug.logs\",\"value\":\"true\"}]}";

        String encKey = server.encryptWithPublicKey(sessionKey, (RSAPublicKey) device.getPublic());
        String encData = server.encryptGcmPayload(data.getBytes(StandardCharsets.UTF_8), sessionKey,
                SecurityUtils.formatIsoTimestamp(Long.parseLong(ts)), false);

        assertEquals(data, cipher.decryptPayload(encData, encKey, ts, "ctx", "S1"));
        // A timestamp 1000 ms later changes the IV and AAD, so the tag check fails; the test
        // expects IllegalStateException.
        assertThrows(IllegalStateException.class, () -> cipher.decryptPayload(encData, encKey, "1700000001000", "ctx", "S1"));
    }

    @Test
    public void settingRules() {
        assertTrue(cipher.isKnownKey("device.public.key"));
        // Key matching is exact, so a suffixed variant is not known.
        assertFalse(cipher.isKnownKey("device.public.key.QA"));
        assertFalse(cipher.isKnownKey("server.telemetry.frequency.in.min"));

        // Key case is ignored and minutes become milliseconds: 5 × 60 × 1000 = 300000; other keys
        // keep their value.
        assertEquals("300000", cipher.normalizeSetting("Server.Telemetry.Frequency.In.Min", "5"));
        assertEquals("5", cipher.normalizeSetting("enable.debug.logs", "5"));
        assertThrows(NumberFormatException.class, () -> cipher.normalizeSetting("server.telemetry.frequency.in.min", "five"));
    }
}
