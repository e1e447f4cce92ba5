/*
 * Holds one integer upgrade version, which reads 0 until setUpgradeVersion is called.
 */
package com.soldevia.rdm.security.models;

public class RotateSSLCommand {

    private int upgradeVersion;

    public RotateSSLCommand() {
    }

    public int getUpgradeVersion() {
        return upgradeVersion;
    }

    public void setUpgradeVersion(int upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
    }
}
