/*
 * One-field request body; the value is stored exactly as set, and the blank-to-"L0" rule is not
 * applied in this class.
 */
package com.soldevia.rdm.security.models;

/**
 * Body of the token-requisite request; a blank compliance level is sent as "L0".
 */
public class OtpRequiredRequestParams {
    private String complianceLevel;

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }
}
