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
    private DeviceCodeStore settings;
    private final String appId;


    public WhitelistedCallerAppStore(final String appId) {
        this.appId = appId;
        this.settings = new DeviceCodeStore(appId);
    }

    public List<WhitelistedCallerAppDetail> getWhitelistedCallerApps(final String deviceCodeStoreName) throws CryptoException {
        List<WhitelistedCallerAppDetail> callerAppDetails = new ArrayList<>();
        try {
            // The key suffix is the device code mapped from the given name.
            String deviceCodeStore = "whitelisted.caller.apps." + settings.getDeviceCodeForSerial(deviceCodeStoreName);
            String whitelistCallerApps = ConfigStore.getConfig(appId, deviceCodeStore);

            // No stored value gives an empty list, not an error.
            if (SecurityUtils.trimmedLength(whitelistCallerApps) == 0) {
                SecurityUtils.logInfo("whitelistedCallerApps details not found");
                return callerAppDetails;
            }
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON fields are ignored; malformed JSON surfaces as CryptoException.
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

    public void saveWhitelistedCallerApps(final String deviceCodeStoreName, final String whitelistCallerApps) throws CryptoException {

        // Blank input is ignored, so a stored list is never cleared through this method.
        if (SecurityUtils.trimmedLength(whitelistCallerApps) == 0) {
            SecurityUtils.logInfo("whitelistedCallerApps should not be empty. whitelistCallerApps : " + whitelistCallerApps);
            return;
        }

        try {
            // Here the key suffix is the name exactly as given, with no device-code lookup.
            String deviceCodeStore = "whitelisted.caller.apps." + deviceCodeStoreName;
            String wlCallerApps = ConfigStore.getConfig(appId, deviceCodeStore);

            if (SecurityUtils.trimmedLength(wlCallerApps) == 0) {
                ConfigStore.setConfig(appId, deviceCodeStore, whitelistCallerApps);
            } else {
                // Values equal ignoring case skip the write.
                if (whitelistCallerApps.equalsIgnoreCase(wlCallerApps)) {//No change
                    return;
                }
                ConfigStore.updateConfig(appId, deviceCodeStore, whitelistCallerApps);
            }
        } catch (SqlStoreException e) {
            SecurityUtils.logError("Error while saving whitelistedCallerApps in database. errorMessage : " + e.getMessage(), e);
            throw new CryptoException(e);
        }
    }
}
