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
 * Operations on this device's registration. Except getRegisteredEnvironment and
 * isRegistrationRequired, every method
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
	 * Sets the environment the device is registered and served in.
	 * 
	 * @param environment
	 *            environment type.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void setEnvironment(UidaiEnvironment environment) throws CryptoException;

	/**
	 * Returns the environment stored at registration.
	 * 
	 * @return the registered environment, or null when none is stored.
	 */
	UidaiEnvironment getRegisteredEnvironment();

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
	 * Stores the platform and sends it with the next registration.
	 * 
	 * @param platform
	 *            the platform name.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void setPlatform(String platform) throws CryptoException;

	/**
	 * Stores the SafetyNet API key.
	 * 
	 * @param apiKey
	 *            the SafetyNet API key.
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void setSafetyNetApiKey(String apiKey) throws CryptoException;

	/**
	 * Stores the sensor detail reported with telemetry.
	 * 
	 * @param sensorId
	 *            the sensor the detail belongs to
	 * @param sensorDetail
	 *            the sensor detail
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void setSensorDetail(String sensorId, String sensorDetail) throws CryptoException;

	/**
	 * Runs the telemetry cycle of a registered device.
	 * 
	 * @param serialNo
	 *            device serial number
	 * @param hostId
	 *            the host id
	 * @param modelId
	 *            model id
	 * @param rdsVersion
	 *            the version of the RD service
	 * @param rdsId
	 *            the id of the RD service
	 * @throws CryptoException
	 *             in case of errors.
	 */
	void runTelemetryCycle(String serialNo, String hostId, String modelId, String rdsVersion, String rdsId) throws CryptoException;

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
	boolean isRegistrationRequired(String serialNo, String hostId, String modelId);

	/**
	 * The only input is the serial number, and failures are reported as CryptoException rather
	 * than as an empty list.
	 */
	List<WhitelistedCallerAppDetail> listWhitelistedApps(String serialNo) throws CryptoException;

}
