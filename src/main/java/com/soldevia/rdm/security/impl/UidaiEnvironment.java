package com.soldevia.rdm.security.impl;

/**
 * Enum representing different types of UIDAI environments.
 */
public enum UidaiEnvironment {
    /**
     * Code stores and parses name(), so STAGING appears as "STAGING".
     */
    QA("QA"),
    STAGING ("STAGE"),
    PRE_PROD("PRE_PROD"),
    PRODUCTION("PRODUCTION");

    UidaiEnvironment(String env) {}
}
