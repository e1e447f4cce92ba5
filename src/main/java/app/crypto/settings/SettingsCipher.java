package app.crypto.settings;

import app.crypto.error.CryptoException;

import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.DeviceCodeStore;
import com.soldevia.rdm.security.impl.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * Decrypts settings values and normalizes a few settings. Only the names listed in knownKeys count
 * as known.
 */
public class SettingsCipher {

    private static final List<String> knownKeys;

    static {
        // Fixed set of setting names. isKnownKey matches these exactly and is case-sensitive.
        knownKeys = new ArrayList<String>();
        knownKeys.add("mtom.authentication.secret");
        knownKeys.add("mtom.authentication.hash");
        knownKeys.add("tenant.public.key.id");
        knownKeys.add("device.public.key");
    }

    private CryptoHelper cipher;

    public SettingsCipher() {
        cipher = new CryptoHelper();
    }

    public String getDeviceCode(String storeName, String serialNo) throws CryptoException {
        return new DeviceCodeStore(storeName).getDeviceCodeForSerial(serialNo);
    }

    /**
     * The Base64 key is first unwrapped with the device key of serialNo in storeName. The
     * timestamp, formatted into an ISO string, becomes the GCM AAD. It must match the AAD used at
     * encryption, and a non-numeric ts throws NumberFormatException.
     */
    public String decryptPayload(String encryptedData, String encryptedKey, String ts, String storeName, String serialNo) throws CryptoException {
        // Decrypt the encrypted symmetric key
        byte[] encryptedKeyBytes = Base64.decode(encryptedKey);
        byte[] decryptedSymmetricKey = cipher.decryptWithStoredKey(encryptedKeyBytes, serialNo, storeName);
        // Decrypt the value using the decrypted symmetric key
        byte[] encryptedValueBytes = Base64.decode(encryptedData);
        // Format the timestamp into the AAD string
        String aad = SecurityUtils.formatIsoTimestamp(Long.valueOf(ts));
        byte[] dataBytes = cipher.decryptGcm(encryptedValueBytes, decryptedSymmetricKey, aad);
        // Bytes are decoded with the platform default charset.
        String data = new String(dataBytes);
        return data;
    }

    public boolean isKnownKey(String key) {
        return knownKeys.contains(key);
    }

    public String normalizeSetting(String key, String value) {
        String actualValue = value;
        // The key match ignores case. Minutes become milliseconds, e.g. 5 gives 300000. A
        // non-numeric value throws NumberFormatException, and all other keys pass through
        // unchanged.
        if (key.equalsIgnoreCase("server.telemetry.frequency.in.min")) {
            long valueInMillis = Long.valueOf(value).longValue() * 60L * 1000L;
            actualValue = Long.toString(valueInMillis);
        }
        return actualValue;
    }
}
