/*
 * Records a command-completed device event. recordCompletion copies the model, device code and
 * service version from the command, serializes the completion detail to JSON, and hands the event
 * to a DeviceEventStore built for the tenant and the command's environment. Serialization failures
 * and store failures are both logged and swallowed, so the caller never sees an error.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;
import app.crypto.service.DeviceEventListener;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.DeviceEvent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CommandCompletedEventRecorder {

    /**
     * Null properties are left out of the JSON. If Jackson fails, the error is logged and the
     * literal "{}" is returned, so the event is still stored.
     */
    private String serializeDetail(CommandCompletedEventDetail detail) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            SecurityUtils.logError(e.getMessage(), e);
        }
        return "{}";
    }

    /**
     * This method is used for storing command completion event to DB.
     *
     * @param tenantId
     * @param command
     * @param commandCompletedDetail
     */
    public void recordCompletion(String tenantId, CommandDetails command, CommandCompletedEventDetail commandCompletedDetail) {
        // A new store is built on each call, and the tenant and environment given here are what it
        // uses to encrypt the event data.
        DeviceEventListener deviceLogger = new DeviceEventStore(tenantId, command.getEnvironment());
        DeviceEvent deviceLogEvent = new DeviceEvent();
        deviceLogEvent.setModelId(command.getModelId());
        deviceLogEvent.setDeviceCode(command.getDeviceCode());
        deviceLogEvent.setEventSource("Internal_Event_Source");
        // This type passes the store's checks, which reject a blank type and the device-connected
        // type.
        deviceLogEvent.setEventType("_RDM_CommandCompleted");
        deviceLogEvent.setEventData(serializeDetail(commandCompletedDetail));
        deviceLogEvent.setEventTimestamp(System.currentTimeMillis());
        deviceLogEvent.setGeolocation("");
        deviceLogEvent.setRdServiceVersion(command.getRdServiceVersion());
        deviceLogEvent.setComplianceLevel("L0");

        // A CryptoException from the store is only logged, so recordCompletion returns normally
        // even when nothing was saved.
        try {
            //Save device logs
            deviceLogger.onDeviceEvent(deviceLogEvent);
        } catch (CryptoException e) {
            SecurityUtils.logError("Error while adding deviceEvent to database : " + e.getMessage(), e);
        }
    }

}
