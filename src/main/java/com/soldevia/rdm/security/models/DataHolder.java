/*
 * Immutable pair fixed at construction; with no setters, both strings stay as passed, nulls
 * included.
 */
package com.soldevia.rdm.security.models;

/**
 * Encrypted request data and the RSA-encrypted session key it was encrypted with.
 */
public class DataHolder {
    private String encData;
    private String encSessionKey;

    /**
     * The data comes first and the key second; both are String, so swapping them would still
     * compile.
     */
    public DataHolder(String encData, String encSessionKey) {
        this.encData = encData;
        this.encSessionKey = encSessionKey;
    }

    public String getEncData() {
        return encData;
    }

    public String getEncSessionKey() {
        return encSessionKey;
    }
}
