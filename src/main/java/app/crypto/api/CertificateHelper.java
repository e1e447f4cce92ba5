/*
 * Provides shared certificate and key helpers for key stores that subclasses manage through the
 * abstract store, load, delete and upgrade methods. A Base64 certificate string is decoded and
 * parsed as one X.509 certificate, and a key pair can get a version 1 self-signed certificate
 * signed with its own private key. Signing uses the provider name from the registry's IdSupplier
 * when it has characters, and the default provider otherwise. Secrets come from the registry's
 * secure store, and its failures are turned into CryptoException.
 */
package app.crypto.api;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;

import com.soldevia.rdm.security.impl.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V1CertificateGenerator;

public abstract class CertificateHelper {

	public abstract String getCertificate(String storeName, String alias) throws CryptoException;

	/**
	 * Only CertificateException is wrapped into CryptoException; errors from Base64 decoding are
	 * not caught here. The cast holds because the factory is requested for X.509.
	 */
	protected Certificate parseCertificate(String certificate) throws CryptoException {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			byte[] certBytes = Base64.decode(certificate);
			InputStream is = new ByteArrayInputStream(certBytes);
			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(is);
			return cert;
		} catch (CertificateException e) {
			throw new CryptoException(e);
		}
	}

	protected Certificate createSelfSignedCertificate(KeyPair keyPair, int days, String dName)
			throws CryptoException, GeneralSecurityException {
		Date from = new Date();
		// The L literal makes the product a long: 365 days gives 31,536,000,000 ms, which would
		// overflow an int. A zero or negative days puts notAfter at or before notBefore.
		Date to = new Date(from.getTime() + days * 86400000L);
		// The serial is 64 random bits, a non-negative value below 2^64.
		BigInteger cert_sn = new BigInteger(64, new SecureRandom());
		X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();

		// The subject is set to this same fixed name below, so issuer equals subject.
		X500Principal certIssuer = new X500Principal("CN=SelfSigned-RD");
		v1CertGen.setSerialNumber(cert_sn);
		v1CertGen.setIssuerDN(certIssuer);
		v1CertGen.setNotBefore(from);
		v1CertGen.setNotAfter(to);
		v1CertGen.setSubjectDN(certIssuer);
		v1CertGen.setPublicKey(keyPair.getPublic());
		// Signing with this algorithm only succeeds for an RSA private key; failures surface as
		// GeneralSecurityException subtypes.
		v1CertGen.setSignatureAlgorithm("SHA1withRSA");

		// Security provider name; the default provider is used when it is empty
		String providerName = ExecutorRegistry.getIdSupplier().getProviderName();
		int noOfCharacters = SecurityUtils.trimmedLength(providerName);

		PrivateKey privateKey = keyPair.getPrivate();
		// A non-zero count selects the named provider; otherwise the overload without a provider
		// signs.
		if (noOfCharacters != 0) {
			return v1CertGen.generate(privateKey, providerName);
		} else {
			return v1CertGen.generate(privateKey);
		}
	}

	public abstract boolean storeKeyPair(String storeName, KeyPair keyPair, String certificate, String alias) throws CryptoException;

	public abstract PrivateKey loadPrivateKey(String storeName, String alias) throws CryptoException;

	/**
	 * Both store failure types are logged with their cause, then rethrown as a new CryptoException
	 * that carries only the message, so callers see one exception type.
	 */
	protected char[] resolveSecret(String name) throws CryptoException {
		char[] key = null;
		try {
			key = ExecutorRegistry.getSecureStore().loadSecret(name);
		} catch (CryptoException ce) {
			SecurityUtils.logError(ce.getMessage(), ce);
			throw new CryptoException(ce.getMessage());
		} catch (SqlStoreException se) {
			SecurityUtils.logError(se.getMessage(), se);
			throw new CryptoException(se.getMessage());
		}
		return key;
	}

	public abstract void deleteKeyEntry(String storeName, String alias) throws CryptoException;

	public abstract void upgradeKeyStore(String storeName, String credentialSource) throws CryptoException;

}
