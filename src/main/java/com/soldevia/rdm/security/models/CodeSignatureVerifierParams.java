/*
 * Mutable input bean for the code-signature check; its fields start as null, null and false and
 * are returned exactly as set.
 */
package com.soldevia.rdm.security.models;

import java.util.Set;

/**
 * Input of the desktop code-signature check: the libraries to hash, the Base64 BKS trust store
 * (alias "rd_service") and a switch that turns the check off.
 */
public class CodeSignatureVerifierParams {
    /**
     * A Set, so duplicates are decided by LibraryInfo equality; LibraryInfo does not override
     * equals, so two entries with the same name both stay.
     */
    private Set<LibraryInfo> libraryInfos;
    private String trustStore;
    /**
     * The Java default is false, so the check stays on unless a caller sets this.
     */
    private boolean disableCodeSignatureVerification;

    public Set<LibraryInfo> getLibraryInfos() {
        return libraryInfos;
    }

    public void setLibraryInfos(Set<LibraryInfo> libraryInfos) {
        this.libraryInfos = libraryInfos;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public boolean getDisableCodeSignatureVerification() {
        return disableCodeSignatureVerification;
    }

    public void setDisableCodeSignatureVerification(boolean disableCodeSignatureVerification) {
        this.disableCodeSignatureVerification = disableCodeSignatureVerification;
    }
}
