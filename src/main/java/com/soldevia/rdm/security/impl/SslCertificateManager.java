/*
 * Keeps a signed SSL certificate record on disk for one UIDAI environment and turns it into trust
 * managers for TLS connections. downloadCertificate fetches the record from a configured URL,
 * checks its signature with CryptoHelper, overwrites the file under basePath, records the version
 * in ConfigStore and then clears the static trust-manager cache. getTrustManagers fills that cache
 * on first use through createTrustManagers. That method first calls downloadCertificate with
 * isFreshDownload false, so a stored file is reused only while one of its certificates passes the
 * validity check and its recorded version is at least 2. Each read of the file verifies the
 * signature again before the Base64 PEM is decoded.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import com.soldevia.rdm.security.models.SSLCertificateDetail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;

public class SslCertificateManager {

    /**
     * Appended to the file name and passed to the property lookup and the signature checks, so
     * each environment keeps its own certificate file.
     */
    private UidaiEnvironment environment;

    /**
     * Cached trust managers, shared across instances.
     */
    private static TrustManager[] cachedTrustManagers;

    public SslCertificateManager(UidaiEnvironment environment) {
        this.environment = environment;
    }

    /**
     * The cache is static, so clearing it here makes the next getTrustManagers call on any
     * instance rebuild from the newly written file.
     */
    private void clearTrustManagers() {
        cachedTrustManagers = null;
    }

    /**
     * Writes certVersion under ssl_cert_version. It inserts with setConfig when the current value
     * has a trimmed length of zero and updates otherwise. Store and crypto failures are rethrown
     * as CryptoException carrying only the message.
     */
    private void saveCertVersion(final String basePath, final int certVersion)
            throws CryptoException {
        try {
            ConfigStore configStore = new ConfigStore(); // TODO: Pass instance as param?
            String version = getCertVersion(basePath);

            if (SecurityUtils.trimmedLength(version) == 0) {
                configStore.setConfig(basePath, "ssl_cert_version", String.valueOf(certVersion));
            } else {
                configStore.updateConfig(basePath, "ssl_cert_version", String.valueOf(certVersion));
            }

        } catch (SqlStoreException storeException) {
            throw new CryptoException(storeException.getMessage());
        } catch (CryptoException cryptoException) {
            throw new CryptoException(cryptoException.getMessage());
        }
    }


    /**
     * Walks every PEM object in the decoded file and returns true as soon as one
     * X509CertificateHolder passes SecurityUtils.isCertificateValid. Other object types are
     * skipped, and a file with no passing certificate returns false. A missing file or a failed
     * signature in readEncodedCertificate also ends here as a CryptoException.
     */
    private boolean isCertificateValid(final String basePath) throws CryptoException {
        try {
            byte[] bytes = getDecodedCertificate(basePath);
            PEMParser pemReader = new PEMParser(new InputStreamReader(new ByteArrayInputStream(bytes)));
            SecurityUtils.logInfo("Checking Certificate Expiration");
            Object certificateObject;
            while ((certificateObject = pemReader.readObject()) != null) {
                if (certificateObject instanceof X509CertificateHolder) {
                    JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
                    X509Certificate XCert = certificateConverter.getCertificate((X509CertificateHolder) certificateObject);
                    if(SecurityUtils.isCertificateValid(XCert))
                        return true;
                }
            }
        } catch(IOException e) {
            throw new CryptoException(e.getMessage());
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
        SecurityUtils.logInfo("Certificate Expired Download new Certificate");
        return false;
    }


    /**
     * The stored field is Base64 of the PEM text, so decoding it yields the PEM bytes that
     * PEMParser and loadKeyStoreFromPem read.
     */
    private byte[] getDecodedCertificate(final String basePath) throws  CryptoException {
        String encodedPEMCertificate = readEncodedCertificate(basePath);
        return org.bouncycastle.util.encoders.Base64.decode(encodedPEMCertificate);
    }


    /**
     * Refreshes the file when needed, then loads its certificates into a KeyStore that serves as
     * the trust anchors for the default TrustManagerFactory algorithm.
     */
    private TrustManager[] createTrustManagers(final String basePath)
            throws CryptoException {
        try {
            // Passing false lets a stored certificate that is still valid, at version 2 or above,
            // be reused without a network call.
            downloadCertificate(basePath,false);
            SecurityUtils.logInfo("Using rotated SSL Certificate");
            KeyStore rootCaKeyStore = SecurityUtils
                    .loadKeyStoreFromPem(getDecodedCertificate(basePath));

            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(rootCaKeyStore, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(rootCaKeyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (Exception ex) {
            // Every failure, including the checked exceptions from the factories, becomes a
            // CryptoException with the original message.
            throw new CryptoException(ex.getMessage());
        }
    }


    /**
     * Parses only the first line of the file as a JSON SSLCertificateDetail, which matches
     * downloadCertificate writing the response followed by a newline. The Base64 PEM is returned
     * only after its signature verifies for this environment. A missing file or a failed check is
     * logged and rethrown, wrapped in a new CryptoException.
     */
    private String readEncodedCertificate(final String basePath)  throws CryptoException {
        BufferedReader reader = null;

        try {
            // The environment concatenates through its enum name, so basePath /data with STAGING
            // gives /data + separator + sslCertSTAGING rather than a name built from STAGE.
            String filePath = basePath + File.separator + "sslCert" + environment;
            if (!SecurityUtils.fileExists(filePath)) {
                throw new CryptoException("SSLCert File not exist");
            }
            reader = new BufferedReader(new FileReader(filePath));
            SSLCertificateDetail sslCertEncodedText = (SSLCertificateDetail) SecurityUtils.fromJson(reader.readLine(), SSLCertificateDetail.class);
            CryptoHelper verifier = new CryptoHelper();
            boolean signatureValid = verifier.verifySignature(basePath,
                    sslCertEncodedText.getEncodedSSLCertPEM(), sslCertEncodedText.getSignature(), environment);
            if (!signatureValid) {
                throw new CryptoException("SSLCert signature validation failed");
            }
            return sslCertEncodedText.getEncodedSSLCertPEM();
        } catch (Exception e) {
            SecurityUtils.logError("Error  :"+e.getMessage(), e);
            throw new CryptoException("Error :" + e.getMessage() +e.getStackTrace());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

    }


    /**
     * Reads the same key that saveCertVersion writes.
     */
    private String getCertVersion(final String basePath)
            throws SqlStoreException, CryptoException {
        ConfigStore config = new ConfigStore(); // TODO: Pass instance as param?
        return config.getConfig(basePath, "ssl_cert_version");
    }

    /**
     * With isFreshDownload true the file is replaced unconditionally. Otherwise the existing file
     * is kept only when it exists, holds a valid certificate and has a recorded version of at
     * least 2.
     */
    public void downloadCertificate(final String basePath , final boolean isFreshDownload) throws CryptoException {
        BufferedWriter fileWriter = null;
        RdmHttpClient httpClient = null;
        String url = null;
        String sslCertificate = null;
        SSLCertificateDetail sslCertEncodedText = null;
        try {
            if(!isFreshDownload){
                String currentCertificateFilePath = basePath + File.separator + "sslCert" + environment;
                if (SecurityUtils.fileExists(currentCertificateFilePath) &&
                        isCertificateValid(basePath)) {
                    String version = getCertVersion(basePath);
                    // A version with a trimmed length of zero counts as 0. So a file saved before
                    // any version was recorded is downloaded again, as is version "1"; version "3"
                    // returns early.
                    if (Integer.parseInt(SecurityUtils.trimmedLength(version) == 0 ? "0" : version) >= 2) {
                        SecurityUtils.logInfo("Certificate is still valid continuing with old certificate");
                        return;
                    }
                }
            }
            SecurityUtils.logInfo("Downloading SSL PEM File");
            httpClient = new RdmHttpClient(basePath);
            url = SecurityUtils.readProperty("rdm.ssl.certificate.url", environment);
            // The raw response is what gets written to disk, so readEncodedCertificate can parse
            // it later only if the JSON fits on its first line.
            sslCertificate = httpClient.get(url);
            sslCertEncodedText = (SSLCertificateDetail) SecurityUtils.fromJson(sslCertificate, SSLCertificateDetail.class);
            CryptoHelper verifier = new CryptoHelper();
            boolean signatureValid = verifier.verifySignature(basePath, sslCertEncodedText.getEncodedSSLCertPEM(), sslCertEncodedText.getSignature(), environment);
            // The signature is checked before the file is opened for writing, so a rejected
            // download leaves the previous file and version in place.
            if (signatureValid) {
                SecurityUtils.logInfo("SSLCert Signature is Valid");
            } else {
                SecurityUtils.logInfo("Signature failed during downloading ssl certificate");
                throw new CryptoException("SSLCert signature validation failed");
            }
            fileWriter = new BufferedWriter(new FileWriter(
                    basePath + File.separator + "sslCert" + environment, false));
            fileWriter.write(sslCertificate);
            fileWriter.newLine();
            fileWriter.flush();
            // The version is saved only after the file is flushed. The cache is cleared last, so
            // the next getTrustManagers call reads the new certificate.
            saveCertVersion(basePath, sslCertEncodedText.getVersion());
            clearTrustManagers();
        } catch (IOException exp) {
            throw new CryptoException(exp.getMessage());
        } catch (SqlStoreException storeException) {
            throw new CryptoException(storeException.getMessage());
        }finally {
            if (null != fileWriter) {
                try {
                    fileWriter.close();
                } catch (IOException ignore) {
                }
            }
        }

    }


    /**
     * Builds the trust managers only when the cache is empty, on the first call or after a
     * download. While the cache is set, basePath is ignored and no download is attempted.
     */
    public TrustManager[] getTrustManagers(final String basePath)
            throws CryptoException {
        if (cachedTrustManagers == null) {
            cachedTrustManagers = createTrustManagers(basePath);
        }

        return cachedTrustManagers;
    }

}
