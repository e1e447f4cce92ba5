/*
 * Rotates device keys for a request and returns the response, with failures as CryptoException.
 * Four setters hold the read timeout, environment, RD service version and RD service id.
 */
package app.crypto.service;

import app.crypto.error.CryptoException;

import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;

public interface KeyRotationService {
	
	KeyRotationResponse rotateKeys(KeyRotationRequestParams keyRotationRequestParams) throws CryptoException;

	public void setReadTimeout(int readTimeout);

	public void setEnvironment(UidaiEnvironment environment);

	public void setRdsVersion(String rdsVersion);

	public void setRdsId(String rdsId);

}
