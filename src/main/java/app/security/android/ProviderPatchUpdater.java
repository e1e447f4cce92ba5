package app.security.android;

import app.security.client.sdk.android.platform.AppContext;
import app.crypto.error.CryptoException;
import app.crypto.error.ErrorCodedException;
import app.crypto.service.IntegrityChecker;
import com.soldevia.rdm.security.impl.SecurityUtils;

import java.net.Socket;

public class ProviderPatchUpdater implements IntegrityChecker {
    @Override
    public void checkIntegrity() throws ErrorCodedException {
        try {
            SecurityUtils.logInfo("updatePatch method called for android");
            b.c.a.a.h.a_2.a(AppContext.getInstance());
        } catch (com.google.android.gms.common.f ex) {
            // These failures are raised only when filterTlsProtocols(null) returns no entries;
            // otherwise they are dropped and the check passes.
            if (SecurityUtils.filterTlsProtocols((Socket) null).length == 0) {
                SecurityUtils.logInfo("Error Message : " + ex.getMessage() + ", ErrorCode : " + ex.a());
                throw new ErrorCodedException(ex.getMessage(), String.valueOf(ex.a()));
            }
        } catch (com.google.android.gms.common.e ex) {
            if (SecurityUtils.filterTlsProtocols((Socket) null).length == 0) {
                SecurityUtils.logInfo("Error Message : " + ex.getMessage() + ", ErrorCode : " + ex.a);
                throw new ErrorCodedException(ex.getMessage(), String.valueOf(ex.a));
            }
        } catch (CryptoException e) {
            // Only logged; the caller continues as if the check passed.
            SecurityUtils.logInfo("Exception during ProviderInstaller" + e.getMessage());
        }
    }
}
