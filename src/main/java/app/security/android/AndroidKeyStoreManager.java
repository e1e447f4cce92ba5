/*
 * Keeps key pairs and their certificates in the Android KeyStore, addressed by alias. Each
 * operation opens the "AndroidKeyStore" instance afresh and loads it before use. getCertificate
 * and loadPrivateKey share the private lookup helper, and both turn a missing alias into a
 * CryptoException. storeKeyPair writes the entry those two later read, deleteKeyEntry removes it,
 * and upgradeKeyStore only logs.
 */
package app.security.android;

import app.crypto.api.CertificateHelper;
import app.crypto.error.CryptoException;
import com.soldevia.rdm.security.impl.SecurityUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class AndroidKeyStoreManager extends CertificateHelper {

    /**
     * Returns the private-key entry under the alias, or null when the alias holds nothing. A store
     * that cannot be opened, or an alias holding another entry type (which fails the cast),
     * surfaces as a CryptoException.
     */
    private KeyStore.PrivateKeyEntry loadPrivateKeyEntry(final String certificateAlias) throws CryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // KeyStore methods throw KeyStoreException until load has run, so this call must come
            // before getEntry.
            keyStore.load(null);
            return (KeyStore.PrivateKeyEntry) keyStore.getEntry(certificateAlias, null);
        } catch (Exception e) {
            throw new CryptoException("Read private key exception.", e);
        }
    }

    @Override
    public String getCertificate(final String tid, final String certificateAlias) throws CryptoException {
        KeyStore.PrivateKeyEntry privateKeyEntry = loadPrivateKeyEntry(certificateAlias);
        if (privateKeyEntry != null) {
            Certificate certificate = privateKeyEntry.getCertificate();
            try {
                // Logs the certificate's validity before encoding, and the cast assumes an X.509
                // certificate. The value returned is the Base64 of the certificate's encoded form,
                // as a String.
                SecurityUtils.logCertificateValidity((X509Certificate) certificate);
                return new String(Base64.encode(certificate.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new CryptoException(e);
            }
        } else {
            throw new CryptoException("Certificate not found for the given Alias.");
        }
    }

    @Override
    public boolean storeKeyPair(final String certificateId, final KeyPair keyPair, final String encodedCertificate, final String certificateAlias) throws CryptoException {
        try {
            // The chain holds exactly one certificate, so the stored entry carries no intermediate
            // certificates.
            Certificate[] certificateChain = new Certificate[1];
            // With no encoded certificate a self-signed SHA1WithRSA certificate is made; otherwise
            // the Base64 text is parsed as the certificate.
            if (encodedCertificate == null) {
                certificateChain[0] = createSelfSignedCertificate(keyPair, 1000, "SHA1WithRSA");
            } else {
                certificateChain[0] = parseCertificate(encodedCertificate);
            }

            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Replaces any entry already under this alias, and no password is set for the key. I/O
            // and security exceptions from these steps are rethrown wrapped in CryptoException;
            // success returns true.
            store.setKeyEntry(certificateAlias, keyPair.getPrivate(), null, certificateChain);

            return true;
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public PrivateKey loadPrivateKey(final String certificateId, final String certificateAlias) throws CryptoException {
        KeyStore.PrivateKeyEntry privateKeyEntry = loadPrivateKeyEntry(certificateAlias);
        if (privateKeyEntry != null) {
            return privateKeyEntry.getPrivateKey();
        } else {
            throw new CryptoException("Key not found for the given Alias.");
        }
    }

    @Override
    public void deleteKeyEntry(final String keyId, final String certificateAlias) throws CryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Any failure while opening the store or deleting is rethrown wrapped in
            // CryptoException; the log line runs only after deleteEntry returns.
            keyStore.deleteEntry(certificateAlias);
            SecurityUtils.logInfo("Key Deleted from keyStore with alias:" + certificateAlias);
        } catch (Exception e) {
            throw new CryptoException("Read private key exception.", e);
        }
    }

    @Override
    public void upgradeKeyStore(final String certificateId, final String credentialSource) {
        SecurityUtils.logInfo("KeyStore upgrade is not supported for non android environment");
    }
}
