package app.crypto.service;

import app.crypto.error.CryptoException;

import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;

public interface KeyRotationService {
	
	KeyRotationResponse rotateKeys(KeyRotationRequestParams keyRotationRequestParams) throws CryptoException;

	/**
	 * The setters declare no checked exception. Only rotateKeys reports failures, as
	 * CryptoException.
	 */
	public void setRotationInterval(int interval);

	public void setRotationKey(UidaiEnvironment environment);

	public void setKeyAlias(String keyAlias);

	public void removeKeyAlias(String keyAlias);

}
