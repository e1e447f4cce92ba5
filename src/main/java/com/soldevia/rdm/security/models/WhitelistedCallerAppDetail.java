/*
 * Plain mutable pair of a package name and a certificate hash string, with no comparison,
 * normalisation or validation.
 */
package com.soldevia.rdm.security.models;

public class WhitelistedCallerAppDetail {

    private String certificateHash;
    private String packageName;

    public String getCertificateHash() {
        return this.certificateHash;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setCertificateHash(String str) {
        this.certificateHash = str;
    }

    public void setPackageName(String str) {
        this.packageName = str;
    }
}
