/*
 * A mutable holder with no checks: both values start null and are returned exactly as set.
 */
package com.soldevia.rdm.security.models;

/**
 * User name and password of the desktop Derby store (DbCredentialProvider).
 */
public class DBCredential {
    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
