/*
 * Keeps private keys and their certificates in a PKCS12 file under a directory `where`, whose
 * current file name is recorded in ConfigStore under KS_FILE_KEY and whose store secret is written
 * under KEY_STORE_PWD. Every read resolves the file name through getKeyStoreFileName and the
 * password through derivePassword, then opens the file with that one password for both the store
 * and its entries. storeKeyPair always writes into a freshly named file, first copying any
 * existing store under a newly generated secret, then records the new secret and name so the next
 * read finds them. upgradeKeyStore re-protects every entry of an existing store with a password
 * decoded under a given credential source. deleteKeyEntry rewrites the current file without one
 * alias.
 */
package app.keystore;

import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.impl.ConfigStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import app.crypto.api.CertificateHelper;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;

/**
 * resolveSecret, createSelfSignedCertificate and parseCertificate are not declared here, so they
 * come from CertificateHelper or its supertypes.
 */
public class KeyStoreManager extends CertificateHelper {
    /**
     * Opens the file at `path` and uses `password` as both the store password and the entry password.
     * Returns null when the file is missing or the alias has no entry. Load, password and cast
     * failures are all wrapped in CryptoException.
     */
    private KeyStore.PrivateKeyEntry loadPrivateKeyEntry(String path, char[] password, String alias) throws CryptoException {
        InputStream fis = null;
        KeyStore.PrivateKeyEntry keyEntry;
        try {
            File ksFile = new File(path);
            if (!ksFile.exists()) {
                return null;
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(path);
            ks.load(fis, password);

            keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
            if (keyEntry == null) {
                return null;
            }
            return keyEntry;
        } catch (Exception ex) {
            throw new CryptoException("Read private key exception.", ex);
        } finally {
            // The close sits in finally so the stream is released even when load or getEntry
            // throws; a failed close is only printed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Decodes the secret resolved for `where` through CredentialDecoder into the store password.
     * Every read, store and delete path calls this, so all of them agree on one password for a
     * given directory.
     */
    private char[] derivePassword(String where) throws CryptoException {
        char[] passwordKey = resolveSecret(where);
        CredentialDecoder decoder = new CredentialDecoder();
        return decoder.getPassword(new String(passwordKey));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCertificate(String where, String alias) throws CryptoException {
        // The file name is resolved on every call, so a name recorded by storeKeyPair applies to
        // the next read.
        KeyStore.PrivateKeyEntry keyEntry = this.loadPrivateKeyEntry(where + File.separator + getKeyStoreFileName(where), derivePassword(where), alias);
        // A missing file and a missing alias both arrive here as null and produce the same
        // message.
        if (keyEntry == null) {
            throw new CryptoException("Certificate not found for the given Alias.");
        }
        Certificate certificate = keyEntry.getCertificate();
        try {
            SecurityUtils.logCertificateValidity((X509Certificate) certificate);
            // Returns the DER encoding of the certificate as plain Base64 text, with no PEM header
            // or line breaks.
            return new String(org.bouncycastle.util.encoders.Base64.encode(certificate.getEncoded()));
        } catch (CertificateEncodingException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean storeKeyPair(String where, KeyPair private_public_keys, String encodedCert, String alias) throws CryptoException {
        // Stores the key pair under alias. The certificate is self-signed when encodedCert is null
        // and parsed from encodedCert otherwise. Every call writes a new randomly named file and records that
        // name in configuration. Returns true or throws CryptoException.
        Certificate retrievedCert = null;
        InputStream fis = null;
        OutputStream fos = null;
        try {
            // Create certificate
            if (encodedCert == null) {
                retrievedCert = createSelfSignedCertificate(private_public_keys, 1000, "SHA1WithRSA");
            } else {
                retrievedCert = parseCertificate(encodedCert);
            }
            KeyStore keyStore = null;
            char[] key = null;
            // The chain holds only the one certificate, so the stored entry has a chain of length
            // one.
            Certificate[] certificates = new Certificate[]{retrievedCert};
            keyStore = KeyStore.getInstance("PKCS12");
            // key starts as the password of the current file; it is replaced by newKey when an old
            // file exists.
            key = derivePassword(where);
            // The target file always gets a fresh random name with the .ki extension, so the old
            // file is never written in place.
            String newStoreName = SecurityUtils.random() + ".ki";
            String oldStoreName = getKeyStoreFileName(where);
            File ksFILE = new File(where + File.separator + oldStoreName);
            if (ksFILE.exists()) {
                // A new 12-character secret is generated and decoded into newKey. copyKeyStore
                // must leave a file named newStoreName that opens with newKey, since the next two
                // lines load it; the new entry is then added alongside the copied ones.
                String newSecret = SecurityUtils.randomAlphanumeric(12);
                char[] newKey = (new CredentialDecoder()).getPassword(newSecret);
                SecurityUtils.copyKeyStore(where, oldStoreName, key, newKey, newStoreName);
                fis = new FileInputStream(where + File.separator + newStoreName);
                keyStore.load(fis, newKey);
                // The new password is recorded before the old file goes, so a failed save leaves
                // the old file and its password in place.
                saveKeyStorePassword(where, newSecret);
                // A failed delete only logs; the old file stays on disk, but configuration will
                // point at the new name.
                if (!SecurityUtils.deleteFile(where + File.separator + oldStoreName)) {
                    SecurityUtils.logInfo("Unable to delete old keystore file name");
                }
                // From here on, key is the password both the new file and the new entry are
                // protected with.
                key = newKey;
            } else {
                // With no existing file, for example on first use, an empty in-memory store is
                // started under the derived password.
                keyStore.load(null, key);
            }
            // The new name is recorded before the file is written, so from this point reads
            // resolve to newStoreName.
            saveKeyStoreFileName(where, newStoreName);
            // setKeyEntry replaces any entry already under alias. The entry password equals the
            // store password, which loadPrivateKeyEntry relies on when it uses one password for
            // both.
            keyStore.setKeyEntry(alias, private_public_keys.getPrivate(), key, certificates);
            fos = new FileOutputStream(where + File.separator + newStoreName);
            keyStore.store(fos, key);

            fos.flush();
            return true;
        } catch (IOException ex) {
            throw new CryptoException(ex);
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(ex);
        } finally {
            // Close failures are ignored so they do not hide the returned result or an exception
            // already being thrown.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrivateKey loadPrivateKey(String where, String alias) throws CryptoException {
        // File name and password are resolved the same way as in getCertificate, so both methods
        // see the store written by the latest storeKeyPair.
        KeyStore.PrivateKeyEntry keyEntry = this.loadPrivateKeyEntry(where + File.separator + getKeyStoreFileName(where),
                derivePassword(where), alias);
        if (keyEntry == null) {
            throw new CryptoException("Key not found for the given Alias.");
        }
        keyEntry.getPrivateKey();
        return keyEntry.getPrivateKey();
    }

    /**
     * Returns the name stored under KS_FILE_KEY, or rdata.ki when trimmedLength reports it as
     * empty. Any exception from ConfigStore is logged and yields an empty string, which callers
     * join into a path that ends in the separator.
     */
    public String getKeyStoreFileName(String where) {
        try {
            String fileName = "";
            ConfigStore cfgS;
            cfgS = new ConfigStore();
            fileName = cfgS.getConfig(where, "KS_FILE_KEY");
            if (SecurityUtils.trimmedLength(fileName) == 0) {
                fileName = "rdata.ki";
                return fileName;
            }
            return fileName;
        } catch (Exception ex) {
            SecurityUtils.logInfo("Failed to get filename");
        }
        return "";
    }

    @Override
    public void deleteKeyEntry(String where, String privateKeyAlias) throws CryptoException {
        InputStream fis = null;
        OutputStream fos = null;
        try {
            String storeName = getKeyStoreFileName(where);
            char[] key = derivePassword(where);
            KeyStore ksp = KeyStore.getInstance("PKCS12");
            // A missing file fails here with FileNotFoundException, wrapped in CryptoException,
            // whereas the read paths check existence first and return null.
            fis = new FileInputStream(where + File.separator + storeName);
            ksp.load(fis, key);
            ksp.deleteEntry(privateKeyAlias);
            SecurityUtils.logInfo("Key Deleted from keyStore with alias:" + privateKeyAlias);
            // The output stream is opened only after load has read the file, because opening it
            // truncates that same file.
            fos = new FileOutputStream(where + File.separator + storeName);
            ksp.store(fos, key);
            fos.flush();
        } catch (Exception ex) {
            throw new CryptoException("Read private key exception.", ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    SecurityUtils.logInfo("ERROR::" + ex.getMessage());
                }

            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Re-protects the keystore entries with the password derived from the
     * given credential source, unless the keystore already opens with it.
     */
    @Override
    public void upgradeKeyStore(String where, String credentialSource) throws CryptoException {
        CredentialDecoder decoder = new CredentialDecoder();
        // The credential source is set through a static call before any password is decoded below.
        CredentialDecoder.setCredentialSource(credentialSource);

        String currentKeyStore = getKeyStoreFileName(where);
        File ksFILE = new File(where + File.separator + currentKeyStore);
        if (!ksFILE.exists()) {
            SecurityUtils.logInfo("KeyStore file doesn't exists so no need to handle keystore upgrade");
            return;
        }
        // key is the raw resolved secret used as the old password, while newKey is that secret
        // decoded, the same way derivePassword computes it. A store that has not been converted is
        // therefore expected to open with the undecoded secret.
        char[] key = resolveSecret(where);
        char[] newKey = decoder.getPassword(new String(key));
        InputStream fis = null;
        OutputStream fos = null;
        try {
            KeyStore.PrivateKeyEntry keyEnt;
            KeyStore keyStore = null;
            keyStore = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(where + File.separator + currentKeyStore);

            /*
             * check whether the keystore is already upgraded If not upgraded
             * then load the EXISTING keystore using previous key
             * If upgraded then load the keystore using new key
             */
            try {
                // A PKCS12 load with a wrong password throws IOException, and that is how a store
                // still under the old password is detected; other failures go to the outer catch.
                keyStore.load(fis, newKey);
                SecurityUtils.logInfo("keystore upgrade is already handled");
            } catch (IOException E) {
                SecurityUtils.logInfo("Keystore upgrade is not handled. " + E.getMessage());
                // The first stream was partly consumed by the failed load, so it is closed and the
                // file is opened again.
                fis.close();
                fis = new FileInputStream(where + File.separator + currentKeyStore);
                keyStore.load(fis, key);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String als = aliases.nextElement();
                    // The cast expects every alias to hold a private-key entry; any other entry
                    // type throws ClassCastException, which the outer catch wraps.
                    keyEnt = (KeyStore.PrivateKeyEntry) keyStore.getEntry(als, new KeyStore.PasswordProtection(key));
                    // Each entry gets newKey as its password, matching the new store password, so
                    // later reads through derivePassword can open both the store and the entries.
                    keyStore.setKeyEntry(als, keyEnt.getPrivateKey(), newKey, keyEnt.getCertificateChain());
                }
                // The same file is overwritten; opening the output truncates it, which comes after
                // the second load has read it in full.
                fos = new FileOutputStream(where + File.separator + currentKeyStore);
                keyStore.store(fos, newKey);
                fos.flush();
                SecurityUtils.logInfo("Keystore upgrade handled successfully");
            }
        } catch (Exception ex) {
            throw new CryptoException(ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {

            }

        }

    }

    /**
     * Creates the value when it differs from a non-blank current one, and sets it when the current
     * one is blank. The comparison ignores case, so a value differing only in case is not written.
     * Failures are logged and passed on as CryptoException.
     */
    public void saveKeyStorePassword(String where, String value) throws CryptoException {
        try {
            ConfigStore cfgS = new ConfigStore();
            String currPwd = cfgS.getConfig(where, "KEY_STORE_PWD");

            if (SecurityUtils.trimmedLength(currPwd) != 0) {
                if (!currPwd.equalsIgnoreCase(value)) {
                    cfgS.updateConfig(where, "KEY_STORE_PWD", value);
                }
            } else {
                cfgS.setConfig(where, "KEY_STORE_PWD", value);
            }

        } catch (CryptoException ex) {
            SecurityUtils.logInfo("Failed to add KeyStore password in Db : " + ex.getMessage());
            throw ex;
        } catch (SqlStoreException ex) {
            SecurityUtils.logInfo("Failed to add KeyStore password in Db : " + ex.getMessage());
            throw new CryptoException("Failed to add KeyStore password in Db", ex);
        }

    }

    /**
     * Records value under KS_FILE_KEY with the same create-or-update rule as saveKeyStorePassword.
     * For example, with "AB12.ki" stored, a value of "ab12.ki" is not written and the stored name
     * keeps its case. Every exception becomes CryptoException.
     */
    public void saveKeyStoreFileName(String where, String value) throws CryptoException {
        try {
            ConfigStore cfgS = new ConfigStore();
            String currName = cfgS.getConfig(where, "KS_FILE_KEY");
            if (SecurityUtils.trimmedLength(currName) != 0) {
                if (!currName.equalsIgnoreCase(value)) {
                    cfgS.updateConfig(where, "KS_FILE_KEY", value);
                }
            } else {
                cfgS.setConfig(where, "KS_FILE_KEY", value);
            }
        } catch (Exception ex) {
            SecurityUtils.logInfo("Failed to add KeyStore file name in Db : ");
            throw new CryptoException("Failed to add KeyStore file name in Db", ex);
        }

    }
}
