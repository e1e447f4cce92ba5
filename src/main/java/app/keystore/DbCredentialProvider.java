/*
 * Obtains database credentials: RDMCipherNative.getDbCred, keyed by the static credentialKey,
 * returns "user:encoded", and decodeSecret turns the encoded part into the password with one
 * sha512 and three sha256 rounds. setCredentialKey must run before getDbCredential, because all
 * instances share the key, and any failure becomes a SqlStoreException.
 */
package app.keystore;

import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;

import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;

import org.bouncycastle.util.encoders.Base64;

public class DbCredentialProvider {
    private static String credentialKey;

    private String decodeSecret(String inputString, int hashIteration, int startIndex, int size)
            throws CryptoException {

        CryptoHelper encryptor = new CryptoHelper();

        String hexString = SecurityUtils.toHex(Base64.decode(inputString.getBytes()));

        int mid = hexString.length() / 2; //get the middle of the String
        String[] parts = {hexString.substring(0, mid), hexString.substring(mid)};

        String secret = parts[1] + parts[0];

        hashIteration--;
        byte[] hashed = encryptor.sha512(secret.getBytes());

        while (hashIteration-- > 0) {
            hashed = encryptor.sha256(hashed);
        }

        String hash = new String(Base64.encode(hashed));

        return hash.substring(startIndex, startIndex + size);
    }

    /**
     * Blank keys, as judged by trimmedLength, are ignored, keeping any key set earlier.
     */
    public static void setCredentialKey(String key) {
        if (SecurityUtils.trimmedLength(key) != 0)
            credentialKey = key;
    }


    public DBCredential getDbCredential() throws SqlStoreException {
        try {
            String creds = RDMCipherNative.getDbCred(credentialKey);
            // The -1 limit keeps empty fields, so "user:" still gives an empty parts[1]; a reply
            // without ':' fails on parts[1] and is wrapped like every other error.
            String[] parts = creds.split(":", -1);
            String dbUser = parts[0];
            String encDbPass = parts[1];

            // The password is the 20 characters at indices 5 to 24 of the Base64 hash text.
            String dbPass = decodeSecret(encDbPass, 4, 5, 20);

            DBCredential dbCredential = new DBCredential();

            dbCredential.setUserName(dbUser);
            dbCredential.setPassword(dbPass);

            return dbCredential;
        } catch (Exception e) {
            throw new SqlStoreException(e);
        }
    }

}
