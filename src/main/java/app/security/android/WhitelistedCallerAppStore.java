/*
 * Keeps the list of caller apps allowed for a device as JSON text in ConfigStore under the app id,
 * keyed by "whitelisted.caller.apps." plus a device code. Reads resolve the device code from a
 * serial number through a DeviceCodeStore built for the same app id, while saves take the device
 * code directly. A read and a save therefore meet at the same key only when the save is given the
 * code the store maps that serial to.
 */
package app.security.android;

import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import com.soldevia.rdm.security.impl.ConfigStore;
import com.soldevia.rdm.security.impl.DeviceCodeStore;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class WhitelistedCallerAppStore {
    private DeviceCodeStore deviceCodeStore;
    private final String appId;


    public WhitelistedCallerAppStore(final String appId) {
        this.appId = appId;
        this.deviceCodeStore = new DeviceCodeStore(appId);
    }

    /**
     * Returns an empty list when nothing is stored for the device; otherwise it parses the JSON
     * array, ignoring properties that WhitelistedCallerAppDetail lacks. Parse failures are wrapped
     * in CryptoException, and a CryptoException from the lookups is rethrown as is.
     */
    public List<WhitelistedCallerAppDetail> getWhitelistedCallerApps(final String serialNumber) throws CryptoException {
        List<WhitelistedCallerAppDetail> callerAppDetails = new ArrayList<>();
        try {
            // The key suffix is the device code stored for the serial number.
            String configKey = "whitelisted.caller.apps." + deviceCodeStore.getDeviceCodeForSerial(serialNumber);
            String whitelistCallerApps = ConfigStore.getConfig(appId, configKey);

            if (SecurityUtils.trimmedLength(whitelistCallerApps) == 0) {
                SecurityUtils.logInfo("whitelistedCallerApps details not found");
                return callerAppDetails;
            }
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            callerAppDetails = mapper.readValue(whitelistCallerApps, new TypeReference<List<WhitelistedCallerAppDetail>>() {
            });
        } catch (CryptoException e) {
            SecurityUtils.logError("Error while getting whitelistCallerApps. errorMessage : " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            SecurityUtils.logError("Error while getting whitelistedCallerApps. errorMessage : " + e.getMessage(), e);
            throw new CryptoException(e);
        }

        return callerAppDetails;
    }

    /**
     * Ignores blank input. With nothing stored it inserts, with text equal ignoring case it does
     * nothing, and otherwise it updates; for example, stored [{"p":1}] and new [{"P":1}] count as
     * unchanged. A SqlStoreException from ConfigStore is wrapped in CryptoException.
     */
    public void saveWhitelistedCallerApps(final String deviceCode, final String whitelistCallerApps) throws CryptoException {

        if (SecurityUtils.trimmedLength(whitelistCallerApps) == 0) {
            SecurityUtils.logInfo("whitelistedCallerApps should not be empty. whitelistCallerApps : " + whitelistCallerApps);
            return;
        }

        try {
            // Here the key suffix is the device code exactly as given, with no lookup.
            String configKey = "whitelisted.caller.apps." + deviceCode;
            String wlCallerApps = ConfigStore.getConfig(appId, configKey);

            if (SecurityUtils.trimmedLength(wlCallerApps) == 0) {
                ConfigStore.setConfig(appId, configKey, whitelistCallerApps);
            } else {
                if (whitelistCallerApps.equalsIgnoreCase(wlCallerApps)) {//No change
                    return;
                }
                ConfigStore.updateConfig(appId, configKey, whitelistCallerApps);
            }
        } catch (SqlStoreException e) {
            SecurityUtils.logError("Error while saving whitelistedCallerApps in database. errorMessage : " + e.getMessage(), e);
            throw new CryptoException(e);
        }
    }
}
