/*
 * Implements IntegrityChecker with a check that only logs that it was called and does nothing
 * else.
 */
package app.keystore;

import com.soldevia.rdm.security.impl.SecurityUtils;

import app.crypto.service.IntegrityChecker;

public class WindowsPatchUpdater implements IntegrityChecker {

    @Override
    public void checkIntegrity() {
        SecurityUtils.logInfo("updatePatch method called for windows");
    }
}
