/*
 * Turns a stored database credential into a short password. getPassword fetches the credential
 * through RDMCipherNative, using the source held in a static field that every instance shares. It
 * then takes the field after the first colon, and decodePassword mixes that field with the
 * caller's random key and hashes the result. getPassword passes whatever source the last non-blank
 * setCredentialSource call stored, so that call has to come first for a source to be passed.
 */
package app.keystore;

import app.crypto.error.CryptoException;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.SecurityUtils;

import org.bouncycastle.util.encoders.Base64;

/**
 * Derives the database password from the stored credential using Base64 decoding and
 * repeated hashing.
 */
public class CredentialDecoder {

    private static String credentialSource;

    /**
     * Base64-decodes the secret and hex-encodes the bytes, then reverses both that hex text and
     * the random key and joins them. It swaps the two halves of the joined text, applies one
     * SHA-512 and then rounds - 1 SHA-256 passes, and returns length hex characters starting at
     * begin.
     */
    private String decodePassword(final String encodedSecret, final String randomKey,
            final int rounds, final int begin, final int length) throws CryptoException {
        final CryptoHelper encryptor = new CryptoHelper();
        final String secretHex =
                SecurityUtils.toHex(Base64.decode(encodedSecret.getBytes()));
        // reverse secret and random key
        final String revSecretHex = new StringBuilder(secretHex).reverse().toString();
        final String revRandomKey = new StringBuilder(randomKey).reverse().toString();
        // rotate key
        String mixpassword = revSecretHex + revRandomKey;
        final int len = mixpassword.length();
        // The back half moves to the front, and len / 2 rounds down. For an odd length the longer
        // half therefore leads: "abcdefg" (len 7, split at 3) becomes "defgabc".
        mixpassword =
                mixpassword.substring(len / 2, len) + mixpassword.substring(0, len / 2);
        // hash repeatedly
        byte[] hash = encryptor.sha512(mixpassword.getBytes());
        // With rounds of 1 or less the loop does not run and the SHA-512 result is used as is.
        // begin + length must fit the final hex text, or substring throws.
        for (int i = 0; i < rounds - 1; ++i) {
            hash = encryptor.sha256(hash);
        }
        return (new String(SecurityUtils.toHex(hash))).substring(begin, begin + length);
    }

    /**
     * Blank input is ignored, so an earlier non-blank source stays in effect for all instances.
     */
    public static void setCredentialSource(String credsource) {
        if (SecurityUtils.trimmedLength(credsource) == 0) {
            return;
        }
        CredentialDecoder.credentialSource = credsource;
    }

    public char[] getPassword(String randomKey) throws CryptoException {
        // The split uses limit -1 so trailing empty fields are kept: "user:" splits to ["user",
        // ""] and index 1 is the empty string. A credential with no colon throws
        // ArrayIndexOutOfBoundsException, which, like any other failure here, is rethrown wrapped
        // in CryptoException.
        int passwordIndex = 1;
        int rounds = 4;
        int begin = 10;
        int length = 12;
        String password = null;
        try {
            String[] nameAndPass =
                    RDMCipherNative.getDbCred(CredentialDecoder.credentialSource).split(":",
                            -1);
            password = decodePassword(nameAndPass[passwordIndex], randomKey, rounds, begin, length);
        } catch (Exception e) {
            throw new CryptoException(e);
        }

        return password.toCharArray();
    }
}
