package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.PidEncryptedData;

import app.crypto.error.CryptoException;
import app.crypto.service.CryptoOperations;

/**
 * CryptoOperations backed by a PidBlockEncryptor bound to the device id.
 */
public class PidDataCipher implements CryptoOperations {

	private final String deviceId;
	private final String secretKey;
	private PidBlockEncryptor cryptoHelper;

	public PidDataCipher(String serialDeviceId, String secretKey) throws CryptoException {

		this.deviceId = serialDeviceId;
		this.secretKey = secretKey;
		cryptoHelper = new PidBlockEncryptor(deviceId);
		
		// Constructing this object also persists the registered environment for the device.
		SecurityUtils.persistRegisteredEnvironment(deviceId);
	}

	@Override
	public PidEncryptedData encryptPayload(byte[] pidDataBytes, String certificate, UidaiEnvironment environment)
			throws CryptoException {
		return cryptoHelper.encryptPidBlock(pidDataBytes, certificate, environment);
	}

	/**
	 * Signs the given bytes with the keystore key chosen by device id and secret key.
	 */
	@Override
	public byte[] transformBytes(byte[] dataBytes) throws CryptoException {
		return cryptoHelper.signWithKeystoreKey(dataBytes, deviceId, secretKey);
	}
}
