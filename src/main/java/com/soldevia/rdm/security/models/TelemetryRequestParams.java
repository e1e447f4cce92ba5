/*
 * Mutable bean for one telemetry request. It carries a batch of DeviceEvent objects and the ids of
 * server commands still in process. It also carries identifying details: platform, service, host,
 * tenant key, compliance level, certificate version and SDK version. Setters store values as given
 * and getters return them, with no checks or copies.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.core.models.DeviceEvent;

public class TelemetryRequestParams {
    /**
     * Unlike ServerRequestParams and RegisterDeviceData, which hold a long, the timestamp here is
     * a String, so callers must format it before setting it.
     */
    private String timestamp;
    private String platform;
    private String platformVersion;
    /**
     * Arrays are stored and returned by reference, so later changes to an array passed to
     * setDeviceEvents or setInProcessServerCommandIds show through the getters; a null array stays
     * null.
     */
    private DeviceEvent[] deviceEvents;
    private String rdServiceId;
    private String rdServiceVersion;
    private String hostId;
    private String tenantPublicKeyId;
    /**
     * A free string; RDMConstants defines "L0" and "L1" as COMPLIANCE_LEVEL_0 and
     * COMPLIANCE_LEVEL_1, but nothing here limits the field to those values.
     */
    private String complianceLevel;
    private String[] inProcessServerCommandIds;
    /**
     * Primitive int, 0 when unset; RDMConstants.DEFAULT_SSL_CERT_VERSION is the string "0" and
     * must be parsed to fit this type.
     */
    private int sslCertVersion;
    private String sdkVersion;

    /**
     * Leaves both arrays and all strings null and sslCertVersion at 0.
     */
    public TelemetryRequestParams() {
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public DeviceEvent[] getDeviceEvents() {
        return deviceEvents;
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

    public String getRdServiceId() {
        return rdServiceId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getSslCertVersion() {
        return sslCertVersion;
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

    public void setDeviceEvents(DeviceEvent[] deviceEvents) {
        this.deviceEvents = deviceEvents;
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

    public void setRdServiceId(String rdServiceId) {
        this.rdServiceId = rdServiceId;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSslCertVersion(int sslCertVersion) {
        this.sslCertVersion = sslCertVersion;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
