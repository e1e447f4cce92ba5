/*
 * Persists device events for one tenant and environment by mapping each DeviceEvent onto a
 * UserProfile record and writing it through the registry's SecureStore. The event data is
 * encrypted before storage, and the ciphertext and its encrypted session key are kept in separate
 * fields. The other event fields are copied as they are.
 */
package com.soldevia.rdm.security.impl;

import app.cache.model.UserProfile;
import app.crypto.api.SecureStore;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.crypto.service.DeviceEventListener;
import app.rdm.dispatch.ExecutorRegistry;
import com.soldevia.rdm.security.models.DataHolder;
import com.soldevia.rdm.security.models.DeviceEvent;

/**
 * This class is used for storing device events
 * through the SecureStore interface
 */
public class DeviceEventStore implements DeviceEventListener {

    private final String tenantId;
    private UidaiEnvironment environment;

    /**
     * Constructs a new {@code DeviceEventStore} object.
     *
     * @param tenantId    the tenantId of the tenant that we are working on
     * @param environment The Uidai Environment like STAGE, PRODUCTION
     */
    public DeviceEventStore(String tenantId, UidaiEnvironment environment) {
        this.tenantId = tenantId;
        this.environment = environment;
    }

    /**
     * Method called when there is a device event.
     *
     * @param event
     */
    @Override
    public void onDeviceEvent(DeviceEvent event) throws CryptoException {
        // Null events, blank event types and device-connected events are rejected before anything
        // is encrypted or written.
        if (event == null) {
            throw new CryptoException("Device Event is null");
        }
        String eventType = event.getEventType();
        if (SecurityUtils.trimmedLength(eventType) == 0 || eventType.equalsIgnoreCase("_RDM_DeviceConnected")) {
            throw new CryptoException("Device is null/blank or Device Connected event type.");
        }

        SecureStore store = ExecutorRegistry.getSecureStore();
        UserProfile userProfile = new UserProfile();

        userProfile.setName(event.getModelId());
        userProfile.setEmail(event.getDeviceCode());
        userProfile.setPhone(event.getEventSource());
        userProfile.setAddress(event.getEventType());

        // Encrypt eventData
        DataHolder encryptedData = SecurityUtils.encryptRequest(event.getEventData(), event.getEventTimestamp(), tenantId, environment);
        // encryptRequest receives the event timestamp as well as the tenant and environment. Its
        // ciphertext goes into the city field and its encrypted session key goes into the country
        // field.
        userProfile.setCity(encryptedData.getEncData());
        userProfile.setCountry(encryptedData.getEncSessionKey());

        userProfile.setLastLogin(event.getEventTimestamp());
        userProfile.setToken(event.getGeolocation());
        userProfile.setNonce("");
        // The property is read per environment and must parse as an integer. Otherwise
        // Integer.valueOf throws an unchecked NumberFormatException, which is not converted to
        // CryptoException.
        userProfile.setRetryCount(Integer.valueOf(SecurityUtils.readProperty("tenant.public.key.id", environment)).intValue());
        userProfile.setRegion(event.getRdServiceVersion());
        userProfile.setZone(event.getComplianceLevel());
        // Store failures are logged with their stack trace and rethrown as a CryptoException
        // carrying only the message.
        try {
            store.storeEntry(tenantId, userProfile);
        } catch (SqlStoreException e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e.getMessage());
        }
    }
}
