package app.crypto.service;

import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;

import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.DomainOverrideDetail;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;

import java.util.List;

/**
 * Operations on this device's registration. Except getSessionKey and isDeviceAllowed, every method
 * reports failures as CryptoException. setCustomProxy and applyDomainOverride can also throw
 * SqlStoreException, which isn't a CryptoException subtype, so callers need a second catch.
 */
public interface DeviceRegistrationService {

	/**
	 * Registers the device.
	 * 
	 * @param inputParams
	 *            the registration parameters.
	 * @return {@code DeviceRegistrationResponse} object.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	DeviceRegistrationResponse registerDevice(DeviceRegistrationRequestParams inputParams) throws CryptoException;

	/**
	 * Sets the key to be used for encryption.
	 * 
	 * @param environment
	 *            environment type.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void applySessionKey(UidaiEnvironment environment) throws CryptoException;

	/**
	 * Returns the session key.
	 * 
	 * @return session key to use.
	 */
	UidaiEnvironment getSessionKey();

	/**
	 * Throws SqlStoreException as well as CryptoException. Catching only CryptoException won't
	 * cover both.
	 */
	void setCustomProxy(CustomProxy proxyDetails) throws SqlStoreException, CryptoException;

	/**
	 * Same two exception types as setCustomProxy, and they must be caught separately.
	 */
	void applyDomainOverride(DomainOverrideDetail details) throws SqlStoreException, CryptoException;

	/**
	 * Revokes the session for this device.
	 * 
	 * @param deviceCode
	 *            the device code.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void revokeDevice(String deviceCode) throws CryptoException;

	/**
	 * Unlinks the session for this device.
	 * 
	 * @param deviceCode
	 *            the device code.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void unlinkDevice(String deviceCode) throws CryptoException;

	/**
	 * Binds the device.
	 * 
	 * @param assetToken
	 *            the asset token
	 * @param aaid
	 *            attestation id
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void bindDevice(String assetToken, String aaid) throws CryptoException;

	/**
	 * Configures the device.
	 * 
	 * @param rdName
	 *            the name of the registered device
	 * @param rdServiceID
	 *            the service id of the registered device
	 * @param maker
	 *            manufacturer name
	 * @param model
	 *            model name
	 * @param serial
	 *            device serial number
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void configureDevice(String rdName, String rdServiceID, String maker, String model, String serial) throws CryptoException;

	/**
	 * Checks whether an OTP is required.
	 * 
	 * @param otpRequiredRequestParams
	 *            the otpRequiredRequestParams object.
	 * @return true if OTP is required, false otherwise.
	 * @throws CryptoException
	 *             in case of errors.
	 */

	boolean isOtpRequired(OtpRequiredRequestParams otpRequiredRequestParams) throws CryptoException;

	/**
	 * Declares no checked exception. Any failure must come back as false or as an unchecked
	 * exception.
	 */
	boolean isDeviceAllowed(String serial, String lifeAndMill, String expiryTime);

	/**
	 * The only input is the aadhaar string, and failures are reported as CryptoException rather
	 * than as an empty list.
	 */
	List<WhitelistedCallerAppDetail> listWhitelistedApps(String aadhaar) throws CryptoException;

}
