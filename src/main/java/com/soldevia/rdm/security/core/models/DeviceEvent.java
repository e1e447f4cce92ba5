/*
 * Mutable record of one device event made of fourteen String fields, each with a getter and setter
 * that pass the value in and out unchanged. There is no validation and only the implicit default
 * constructor, so every field stays null until set. Nothing links related fields: the two
 * timestamps, the signature and the encSessionKey are all stored exactly as given, and any
 * consistency between them is up to the code that fills the object.
 */
package com.soldevia.rdm.security.core.models;

public class DeviceEvent {
    private String tenantPublicKeyId;
    private String encSessionKey;
    /**
     * Separate from eventTimestamp below; neither is set from the other, so each has to be filled
     * on its own.
     */
    private String timestamp;
    private String eventId;
    private String eventType;
    /**
     * The field, getter and setter all use the spelling eventSouce, so a rename has to change all
     * three together to keep the property name consistent.
     */
    private String eventSouce;
    private String eventData;
    /**
     * Held as one String; no structure such as separate coordinates is imposed here.
     */
    private String geolocation;
    private String eventTimestamp;
    private String modelId;
    private String rdServiceVersion;
    private String deviceCode;
    private String complianceLevel;
    /**
     * Stored as given; this class neither computes nor checks it.
     */
    private String signature;

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getEncSessionKey() {
        return encSessionKey;
    }

    public String getEventData() {
        return eventData;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventSouce() {
        return eventSouce;
    }

    public String getEventTimestamp() {
        return eventTimestamp;
    }

    public String getEventType() {
        return eventType;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public String getModelId() {
        return modelId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getSignature() {
        return signature;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setEncSessionKey(String encSessionKey) {
        this.encSessionKey = encSessionKey;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventSouce(String eventSouce) {
        this.eventSouce = eventSouce;
    }

    public void setEventTimestamp(String eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
