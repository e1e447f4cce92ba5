/*
 * Asks Google Play services' ProviderInstaller to install or update the security provider for the
 * application, and decides when a Play services failure stops the caller.
 */
package app.security.android;

import app.security.android.core.AppContext;
import app.crypto.error.CryptoException;
import app.crypto.error.ErrorCodedException;
import app.crypto.service.IntegrityChecker;
import com.soldevia.rdm.security.impl.SecurityUtils;

public class ProviderPatchUpdater implements IntegrityChecker {
    @Override
    public void checkIntegrity() throws ErrorCodedException {
        try {
            SecurityUtils.logInfo("updatePatch method called for android");
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(AppContext.getApplication());
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException ex) {
            // A repairable or unavailable Play services error is thrown as ErrorCodedException,
            // carrying the Play services status code as text. This happens only when
            // SecurityUtils.filterTlsProtocols(null) returns an empty array; otherwise the error
            // is swallowed and the check passes.
            if (SecurityUtils.filterTlsProtocols(null).length == 0) {
                SecurityUtils.logInfo("Error Message : " + ex.getMessage() + ", ErrorCode : " + ex.getConnectionStatusCode());
                throw new ErrorCodedException(ex.getMessage(), String.valueOf(ex.getConnectionStatusCode()));
            }
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException ex) {
            if (SecurityUtils.filterTlsProtocols(null).length == 0) {
                SecurityUtils.logInfo("Error Message : " + ex.getMessage() + ", ErrorCode : " + ex.errorCode);
                throw new ErrorCodedException(ex.getMessage(), String.valueOf(ex.errorCode));
            }
        } catch (CryptoException e) {
            // A CryptoException raised inside the block is only logged and never rethrown.
            SecurityUtils.logInfo("Exception during ProviderInstaller" + e.getMessage());
        }
    }
}
