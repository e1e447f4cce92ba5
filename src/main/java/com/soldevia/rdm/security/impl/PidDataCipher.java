package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.PidEncryptedData;

import app.crypto.error.CryptoException;
import app.crypto.service.CryptoOperations;

/**
 * CryptoOperations backed by a PidBlockEncryptor bound to the store directory.
 */
public class PidDataCipher implements CryptoOperations {

	private final String storeName;
	private final String serialNo;
	private PidBlockEncryptor pidBlockEncryptor;

	public PidDataCipher(String storeName, String serialNo) throws CryptoException {

		this.storeName = storeName;
		this.serialNo = serialNo;
		pidBlockEncryptor = new PidBlockEncryptor(storeName);
		
		// Constructing this object also persists the registered environment for the device.
		SecurityUtils.persistRegisteredEnvironment(storeName);
	}

	@Override
	public PidEncryptedData encryptPayload(byte[] pidDataBytes, String timestamp, UidaiEnvironment environment)
			throws CryptoException {
		return pidBlockEncryptor.encryptPidBlock(pidDataBytes, timestamp, environment);
	}

	/**
	 * Signs the given bytes with the keystore key chosen by store directory and serial number.
	 */
	@Override
	public byte[] sign(byte[] dataBytes) throws CryptoException {
		return pidBlockEncryptor.signWithKeystoreKey(dataBytes, storeName, serialNo);
	}
}
