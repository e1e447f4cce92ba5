/*
 * Persists the UIDAI key material from a device registration response as JSON in
 * basePath/uidaiCertData and reads it back to give the UIDAI RSA public key and its certificate
 * expiry. saveCertificateData writes the record and removes any pre-prod certificate file.
 * loadPublicKey and getCertificateExpiry each re-read the file and, when required, verify its
 * signature over a concatenation of its fields. They then accept the stored modulus and exponent
 * only if their key hash matches the key of the certificate that CertificateSource returns for the
 * registered server environment, and that certificate must itself pass the validity check.
 * loadEnvironment returns the environment recorded in the file, while getEnvironmentName asks
 * SecurityUtils for the registered one.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.UidaiCertificateData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.crypto.error.CryptoException;
import app.crypto.error.DefaultCodeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class UidaiCertificateStore {

    /**
     * Directory that holds uidaiCertData and the pre-prod file; it also keys the signature checks
     * and the SecurityUtils lookups.
     */
    private final String basePath;
    private CryptoHelper signatureVerifier;
    private CertificateSource certificateProvider;

    protected UidaiCertificateStore(final String basePath) {
        this.basePath = basePath;
        this.signatureVerifier = new CryptoHelper();
        certificateProvider = new CertificateSource();
    }

    /**
     * Uses the environment saved in the record, not the registered one. valueOf throws
     * IllegalArgumentException unless the stored text is a constant name, so "STAGING" works where
     * "STAGE" would not.
     */
    private boolean verifyCertificateSignature(final UidaiCertificateData certificateData) throws CryptoException {

        final String uidaiSignedData;

        uidaiSignedData = buildSignedPayload(certificateData);

        return signatureVerifier.verifySignature(basePath, uidaiSignedData, certificateData.getSignature(), UidaiEnvironment.valueOf(certificateData.getEnvironment()));
    }

    /**
     * Joins the fields in a fixed order with no separators; signature and environment are left
     * out. The first six fields are appended as they are, so a null one adds the text "null",
     * while each of the last six adds nothing when null. For example, txnId T1, status 1, modulus
     * M, exponent E, certIdentifier C and signedDeviceCert S with the rest null give "T11MECS".
     * Any change to the order or the null handling changes the text the signature must cover.
     */
    private String buildSignedPayload(UidaiCertificateData certificateData){
        return certificateData.getTxnId() + certificateData.getStatus() +
                certificateData.getModulus() + certificateData.getExponent() +
                certificateData.getCertIdentifier() + certificateData.getSignedDeviceCert() +
                (certificateData.getDeviceCode() != null ? certificateData.getDeviceCode() : "") +
                (certificateData.getTimestamp() != null ? certificateData.getTimestamp() : "") +
                (certificateData.getNonce() != null ? certificateData.getNonce() : "") +
                (certificateData.getPreProdCI() != null ? certificateData.getPreProdCI() : "") +
                (certificateData.getPreProdKeyModulas() != null ? certificateData.getPreProdKeyModulas() : "") +
                (certificateData.getPreProdKeyPublicExponent() != null ? certificateData.getPreProdKeyPublicExponent() : "");

    }

    /**
     * Returns the key taken from the certificate once it matches the key rebuilt from the file by
     * hash. An IOException from reading or parsing becomes a CryptoException, while a
     * DefaultCodeException from the checks is not caught here.
     */
    protected RSAPublicKey loadPublicKey() throws CryptoException {

        BufferedReader reader = null;

        RSAPublicKey rsaPublicKey = null;

        try {
            reader = new BufferedReader(new FileReader(basePath + "/uidaiCertData"));

            final ObjectMapper objectMapper = new ObjectMapper();

            // Extra properties in the stored JSON are ignored instead of failing the read.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final UidaiCertificateData uidaiCertificateData = objectMapper.readValue(reader, UidaiCertificateData.class);

            // The signature is checked only when isUidaiPublicKeyValidationRequired holds for this
            // basePath; otherwise the stored fields are used as read.
            if(SecurityUtils.isUidaiPublicKeyValidationRequired(basePath) && ! verifyCertificateSignature(uidaiCertificateData))
                throw new DefaultCodeException("Uidai certificate compromised");

            // The certificate is chosen by the registered server environment, not by the
            // environment stored in the file.
            final UidaiEnvironment environment = SecurityUtils.getRegisteredServerEnvironment(basePath);

            SecurityUtils.logInfo("Certificate Environment ::" + environment.name());

            final RSAPublicKey publicKey = SecurityUtils.buildRsaPublicKey(uidaiCertificateData.getModulus(), uidaiCertificateData.getExponent());

            final String certificate = CertificateSource.getCertificate(environment.name());

            final X509Certificate x509Certificate = (X509Certificate) SecurityUtils.parseCertificate(certificate);

            // Validity is checked before the key comparison, so an invalid certificate is rejected
            // even when its key matches.
            if(!SecurityUtils.isCertificateValid(x509Certificate)){
                SecurityUtils.logInfo("UIDAI certificate is not valid. Environment : " + environment);
                throw new DefaultCodeException("UIDAI certificate is not valid");
            }

            rsaPublicKey = (RSAPublicKey) x509Certificate.getPublicKey();

            // Both keys are compared through their encoded forms passed to sha256Base64,
            // ignoring case.
            final String publicKeyHash = SecurityUtils.sha256Base64(rsaPublicKey.getEncoded());
            final String uidaiPublicKeyHash = SecurityUtils.sha256Base64(publicKey.getEncoded());

            // The method returns only when the two hashes agree; any mismatch ends in
            // DefaultCodeException.
            if(!uidaiPublicKeyHash.equalsIgnoreCase(publicKeyHash)){
                SecurityUtils.logInfo("UIDAI client and server public key hash mismatch");
                throw new DefaultCodeException("UIDAI public key mismatch");
            }
            
        } catch (final java.io.IOException exp) {
            throw new CryptoException(exp);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return rsaPublicKey;
    }

    /**
     * Overwrites uidaiCertData with the response fields mapped onto UidaiCertificateData, plus the
     * name of the given environment. Null fields are left out of the JSON. Returns true on
     * success, and an IOException becomes a CryptoException.
     */
    protected boolean saveCertificateData(TRDeviceResponseData trDeviceResponseData, final UidaiEnvironment environment)
            throws CryptoException {
        BufferedWriter writer = null;

        try {
            // FileWriter without append truncates, so each save replaces the whole record.
            writer = new BufferedWriter(new FileWriter(basePath + "/uidaiCertData"));

            UidaiCertificateData uidaiCertificateData = new UidaiCertificateData();

            uidaiCertificateData.setTxnId(trDeviceResponseData.getTxnId());
            uidaiCertificateData.setStatus(trDeviceResponseData.getStatus());
            uidaiCertificateData.setModulus(trDeviceResponseData.getUidaiKeyModulas());
            uidaiCertificateData.setExponent(trDeviceResponseData.getUidaiKeyPublicExponent());
            uidaiCertificateData.setCertIdentifier(trDeviceResponseData.getUidaiCI());
            uidaiCertificateData.setSignedDeviceCert(trDeviceResponseData.getSignedDeviceCert());
            uidaiCertificateData.setSignature(trDeviceResponseData.getSignature());
            // Stored as the enum name, which is the form verifyCertificateSignature feeds back
            // into valueOf.
            uidaiCertificateData.setEnvironment(environment.name());
            uidaiCertificateData.setDeviceCode(trDeviceResponseData.getDeviceCode());
            uidaiCertificateData.setTimestamp(trDeviceResponseData.getTimestamp());
            uidaiCertificateData.setNonce(trDeviceResponseData.getNonce());
            uidaiCertificateData.setPreProdCI(trDeviceResponseData.getUidaiPreProdCI());
            uidaiCertificateData.setPreProdKeyModulas(trDeviceResponseData.getUidaiPreProdKeyModulas());
            uidaiCertificateData.setPreProdKeyPublicExponent(trDeviceResponseData.getUidaiPreProdKeyPublicExponent());

            final ObjectMapper objectMapper = new ObjectMapper();

            // Omitting nulls keeps absent optional fields out of the file, so they read back as
            // unset.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            writer.write(objectMapper.writeValueAsString(uidaiCertificateData));
            writer.flush();

            // The record is written and flushed before it is marked unified.
            SecurityUtils.markUidaiCertificateUnified(basePath);

            // Remove the pre-prod certificate file once the certificate data is stored.
            File uidaiPreProdCert = new File(basePath + "/pre-prodUidaiCert");
            if(uidaiPreProdCert.exists()){
                uidaiPreProdCert.delete();
                SecurityUtils.logInfo("Deleted UIDAI pre-prod certificate file");
            }

        } catch (IOException excp) {
            throw new CryptoException(excp);
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }

        return true;
    }

    /**
     * Runs the same signature, validity and key-hash checks as loadPublicKey, except that the key
     * is rebuilt before the environment is looked up. It returns the certificate's notAfter date,
     * formatted by formatCompactDate, only after every check passes.
     */
    protected String getCertificateExpiry() throws CryptoException {

        BufferedReader reader = null;

        String expiry = "";

        try {

            reader = new BufferedReader(new FileReader(basePath + "/uidaiCertData"));

            final ObjectMapper objectMapper = new ObjectMapper();

            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final UidaiCertificateData uidaiCertificateData = objectMapper.readValue(reader, UidaiCertificateData.class);

            if(SecurityUtils.isUidaiPublicKeyValidationRequired(basePath) && ! verifyCertificateSignature(uidaiCertificateData))
                throw new DefaultCodeException("Uidai certificate compromised");

            final RSAPublicKey publicKey = SecurityUtils.buildRsaPublicKey(uidaiCertificateData.getModulus(), uidaiCertificateData.getExponent());

            final UidaiEnvironment environment = SecurityUtils.getRegisteredServerEnvironment(basePath);

            final String certificate = CertificateSource.getCertificate(environment.name());

            final X509Certificate x509Certificate = (X509Certificate) SecurityUtils.parseCertificate(certificate);

            if(!SecurityUtils.isCertificateValid(x509Certificate)){
                SecurityUtils.logInfo("UIDAI certificate is not valid. Environment : " + environment);
                throw new DefaultCodeException("UIDAI certificate is not valid");
            }

            final RSAPublicKey uidaiPublicKey = (RSAPublicKey) x509Certificate.getPublicKey();

            final String uidaiKeyHash = SecurityUtils.sha256Base64(uidaiPublicKey.getEncoded());
            final String publicKeyHash = SecurityUtils.sha256Base64(publicKey.getEncoded());

            if(!publicKeyHash.equalsIgnoreCase(uidaiKeyHash)){
                SecurityUtils.logInfo("UIDAI client and server public key hash mismatch");
                throw new DefaultCodeException("UIDAI public key mismatch");
            }

            // The expiry comes from the certificate CertificateSource returns, not from any field
            // in uidaiCertData.
            expiry = SecurityUtils.formatCompactDate(x509Certificate.getNotAfter());

        } catch (final java.io.IOException exp) {
            throw new CryptoException(exp);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return expiry;
    }

    /**
     * Reads the environment name that saveCertificateData stored, without any signature or key
     * checks. It can differ from getEnvironmentName, and a missing file raises CryptoException
     * before any read.
     */
    protected String loadEnvironment() throws CryptoException{
        BufferedReader reader = null;
        String environment;

        try {

            File uidaiCertificateFile = new File(basePath + "/uidaiCertData");

            if(!uidaiCertificateFile.exists()){
                throw new CryptoException("File not found. fileName : /uidaiCertData");
            }

            reader = new BufferedReader(new FileReader(basePath + "/uidaiCertData"));

            final ObjectMapper objectMapper = new ObjectMapper();

            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final UidaiCertificateData uidaiCertificateData = objectMapper.readValue(reader, UidaiCertificateData.class);

            environment = uidaiCertificateData.getEnvironment();

        } catch (final java.io.IOException exp) {
            throw new CryptoException(exp);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        return environment;
    }

    /**
     * Does not touch uidaiCertData; it reports the environment SecurityUtils has registered for
     * basePath.
     */
    public String getEnvironmentName() {
        return SecurityUtils.getRegisteredServerEnvironment(basePath).name();
    }

}
