package app.rdm.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.keystore.DerbySecurityStore;
import app.keystore.KeyStoreManager;
import app.keystore.ProxyConnectionFactory;
import app.keystore.WindowsPatchUpdater;

import com.soldevia.rdm.security.impl.ConfigStore;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 14: on the Java runtime the registry builds the desktop layer; the store then stops at the
 * hidden SQL, whose key only the absent native library holds.
 */
public class ExecutorRegistryDesktopTest {
    private static final String[] COMMANDS = {"_RDM_RotateKey", "_RDM_DestroyDeviceKey", "_RDM_Reregister",
            "_RDM_UpdateDeviceSettings", "_RDM_RotateKeyWithSafetyNetCheck", "_RDM_InformSuspension",
            "_RDM_InformDeviceRemoval", "_RDM_WhitelistCallerApps", "_RDM_UpdateCustomerInfo",
            "_RDM_RenewDeviceSubscription", "_RDM_SyncDateTime", "_RDM_DisplayToUser", "_RDM_RDServiceUpgrade",
            "_RDM_RDServiceDestroy", "_RDM_PerformSafetyNetCheck", "_RDM_InformHostRemoval", "_RDM_RotateSSLCert"};

    @Test
    public void buildsDesktopLayerAndStopsAtHiddenStore() throws Exception {
        assertTrue(ExecutorRegistry.getDeviceHandler() instanceof KeyStoreManager);
        assertTrue(ExecutorRegistry.getDeviceService() instanceof ProxyConnectionFactory);
        assertTrue(ExecutorRegistry.getSessionService() instanceof WindowsPatchUpdater);
        assertEquals("BC", ExecutorRegistry.getHostService().getDeviceId());
        assertTrue(ExecutorRegistry.getServiceHandler().getValue().length() > 0);
        ExecutorRegistry.getHostHandler().logMessage("desktop logger");
        CodeSignatureVerifierParams params = new CodeSignatureVerifierParams();
        params.setDisableCodeSignatureVerification(true);
        ExecutorRegistry.getCryptoHandler().verify(params);
        for (String command : COMMANDS) {
            assertNotNull(command, ExecutorRegistry.findExecutor(command));
        }

        assertTrue(ExecutorRegistry.getTelemetryHandler() instanceof DerbySecurityStore);
        String dir = Files.createTempDirectory("rdm").toString();
        // UnsatisfiedLinkError, or NoClassDefFoundError once the native class has failed to load
        Throwable error = assertThrows(LinkageError.class, () -> ConfigStore.getConfig(dir, "PLATFORM"));
        assertTrue(error.getMessage(), error.getMessage().contains("RDMC"));
    }
}
