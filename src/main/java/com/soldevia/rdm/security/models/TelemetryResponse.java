/*
 * Plain mutable holder for a telemetry reply, with one getter and one setter per field and no
 * logic. Fields start null, and nothing is checked, converted or copied. Whatever fills it decides
 * the values, and callers read them back through the getters.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.core.models.CommandDetails;

public class TelemetryResponse {
    /**
     * Device and host command lists are CommandDetails arrays. The getters return the stored array
     * itself, so changing its elements changes this object.
     */
    private CommandDetails[] deviceCommands;
    /**
     * Device events are held as one raw string and are not parsed here.
     */
    private String deviceEvents;
    /**
     * errorCode and errorMessage are flat strings kept apart from the structured errors object,
     * and no field is derived from another.
     */
    private String errorCode;
    private String errorMessage;
    private TelemetryErrors errors;
    private CommandDetails[] hostCommands;
    private String hostId;
    /**
     * Both id lists are stored as given, so an absent list stays null rather than becoming an
     * empty array.
     */
    private String[] inProcessServerCommandIds;
    /**
     * Platform and both version values are free text with no format check.
     */
    private String platform;
    private String platformVersion;
    private String rdServiceVersion;
    private String[] receivedEventIds;
    /**
     * Only the key identifier is kept here, not the key itself.
     */
    private String tenantPublicKeyId;
    /**
     * Timestamp stays a string, so any ordering or parsing is left to the caller.
     */
    private String timestamp;

    public CommandDetails[] getDeviceCommands() {
        return deviceCommands;
    }

    public String getDeviceEvents() {
        return deviceEvents;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public TelemetryErrors getErrors() {
        return errors;
    }

    public CommandDetails[] getHostCommands() {
        return hostCommands;
    }

    public String getHostId() {
        return hostId;
    }

    public String[] getInProcessServerCommandIds() {
        return inProcessServerCommandIds;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String[] getReceivedEventIds() {
        return receivedEventIds;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setDeviceCommands(CommandDetails[] deviceCommands) {
        this.deviceCommands = deviceCommands;
    }

    public void setDeviceEvents(String deviceEvents) {
        this.deviceEvents = deviceEvents;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrors(TelemetryErrors errors) {
        this.errors = errors;
    }

    public void setHostCommands(CommandDetails[] hostCommands) {
        this.hostCommands = hostCommands;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setInProcessServerCommandIds(String[] inProcessServerCommandIds) {
        this.inProcessServerCommandIds = inProcessServerCommandIds;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setReceivedEventIds(String[] receivedEventIds) {
        this.receivedEventIds = receivedEventIds;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
