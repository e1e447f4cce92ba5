/*
 * Checks, under Robolectric with java.runtime.name made to read as Android, that ExecutorRegistry
 * hands out the Android implementations. It also checks that building the registration manager,
 * the PID cipher and the config store each fails with LinkageError. The property is changed before
 * each test and restored after, and the four registry fields are cleared so later classes do not
 * inherit these services.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.rdm.dispatch.ExecutorRegistry;
import app.security.android.AndroidKeyStoreManager;
import app.security.android.ClientSettingsStore;
import app.security.android.UnsupportedCodeSignatureVerifier;

import com.renratra.rdservice.Locker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On the Android host the SDK takes the Android layer and the application Locker handed over, and
 * registration ends where the native library (server secrets, the store's SQL key) is needed, with
 * a LinkageError the caller can catch.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private String runtime;

    @Before
    public void playAndroid() {
        runtime = System.getProperty("java.runtime.name");
        // Set before any registry getter runs in the test, because the assertions below expect the
        // Android implementations.
        System.setProperty("java.runtime.name", "Android Runtime");
    }

    @After
    public void restore() throws Exception {
        System.setProperty("java.runtime.name", runtime);
        // Clears the services that this test caused the registry to hold, field by field through
        // SdkDoubles.install.
        for (String field : new String[]{"secureStore", "certificateHelper", "codeSignatureVerifier", "logger"}) {
            SdkDoubles.install(field, null);
        }
    }

    @Test
    public void registrationStopsAtTheNativeLibrary() throws Exception {
        // Robolectric builds the manifest's application class, and the SDK checks below rely on it
        // being Locker.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Locker);
        assertTrue(ExecutorRegistry.getSecureStore() instanceof ClientSettingsStore);
        assertTrue(ExecutorRegistry.getCertificateHelper() instanceof AndroidKeyStoreManager);
        assertTrue(ExecutorRegistry.getCodeSignatureVerifier() instanceof UnsupportedCodeSignatureVerifier);
        // The application's files directory serves as the SDK directory for all three calls below.
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();

        // The constructor is expected to fail with LinkageError, never to return.
        LinkageError registration = assertThrows(LinkageError.class, () -> new DeviceRegistrationManagerImpl(dir, null, "tenant"));
        // a test class run before this one in the same sandbox may have met the library first
        assertTrue(registration.getMessage(), registration.getMessage().matches(".*(RDMC|initialize class .*RdmHttpClient).*"));
        // PidDataCipher fails with LinkageError in the same way.
        assertThrows(LinkageError.class, () -> new PidDataCipher(dir, "S1"));
        // the store's tables are created from SQL that only the native key decrypts
        assertThrows(LinkageError.class, () -> ConfigStore.getConfig(dir, "PLATFORM"));
    }
}
