/*
 * A mutable bean describing one device event in clear form: the device's model id and device code,
 * where the event came from and its type, its payload, and context such as location, service
 * version and compliance level. Each field is set on its own, and nothing here validates values or
 * fills defaults.
 */
package com.soldevia.rdm.security.models;

/**
 * A device event as handed to DeviceEventListener, before encryption (the wire form is
 * core.models.DeviceEvent).
 */
public class DeviceEvent {
    private String modelId;
    private String deviceCode;
    private String eventSource;
    private String eventType;
    /**
     * Free-form text whose content depends on the event type; it is not parsed here.
     */
    private String eventData;
    private String geolocation;
    private String rdServiceVersion;
    /**
     * Kept exactly as given; unlike the registration params, no "L0" default is applied in this
     * class.
     */
    private String complianceLevel;
    /**
     * Primitive long, so it reads 0 when never set, while the String fields read null.
     */
    private long eventTimestamp;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }
}
