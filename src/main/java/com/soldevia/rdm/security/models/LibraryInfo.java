/*
 * Mutable bean pairing a library name with a list of accepted hash strings. It does not override
 * equals or hashCode, so sets compare instances by identity.
 */
package com.soldevia.rdm.security.models;

import java.util.List;

/**
 * A native library checked by the desktop code-signature verifier: its name and the accepted
 * Base64 SHA-256 values.
 */
public class LibraryInfo {
    private String libraryName;
    /**
     * More than one accepted value can be listed; null stays null, as no empty default is made.
     */
    private List<String> libraryHashes;

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public List<String> getLibraryHashes() {
        return libraryHashes;
    }

    public void setLibraryHashes(List<String> libraryHashes) {
        this.libraryHashes = libraryHashes;
    }
}
