/*
 * Mutable data carrier for a single command: fourteen private fields, each with a getter and
 * setter that store and return the value unchanged, with no validation, defaults or derived state.
 * Text fields such as commandData and signature sit beside a Map form of the command data, an
 * errors object and an environment value. The class does not keep commandData and commandDataJSON
 * in step, so whoever fills one must also fill the other if both are read. Unset fields stay null.
 */
package com.soldevia.rdm.security.core.models;

import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.TelemetryErrors;

import java.util.Map;

public class CommandDetails {
    private String command;
    private String commandId;
    private String commandData;
    /**
     * Raw Map type, so keys and values come back as Object, readers must cast them, and the
     * compiler checks no element types.
     */
    private Map commandDataJSON;
    private String modelId;
    private String rdServiceVersion;
    private String deviceCode;
    /**
     * Kept as a String, so any ordering or numeric comparison of priorities needs the caller to
     * parse it first.
     */
    private String serialNo;
    private String priority;
    private String encSessionKey;
    /**
     * Held as text with no format enforced here; parsing and comparing it is left to callers.
     */
    private String timestamp;
    private String signature;
    private TelemetryErrors errors;
    private UidaiEnvironment environment;

    public String getCommand() {
        return command;
    }

    public String getCommandData() {
        return commandData;
    }

    /**
     * Returns the stored map itself, so any change made through it is seen by every holder of this
     * object.
     */
    public Map getCommandDataJSON() {
        return commandDataJSON;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getEncSessionKey() {
        return encSessionKey;
    }

    public UidaiEnvironment getEnvironment() {
        return environment;
    }

    public TelemetryErrors getErrors() {
        return errors;
    }

    public String getModelId() {
        return modelId;
    }

    public String getPriority() {
        return priority;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getSignature() {
        return signature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCommandData(String commandData) {
        this.commandData = commandData;
    }

    /**
     * Keeps the caller's map reference rather than a copy; later changes the caller makes to that
     * map show up here.
     */
    public void setCommandDataJSON(Map commandDataJSON) {
        this.commandDataJSON = commandDataJSON;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setEncSessionKey(String encSessionKey) {
        this.encSessionKey = encSessionKey;
    }

    public void setEnvironment(UidaiEnvironment environment) {
        this.environment = environment;
    }

    public void setErrors(TelemetryErrors errors) {
        this.errors = errors;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
