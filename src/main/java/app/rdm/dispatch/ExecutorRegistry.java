/*
 * Maps remote command names to executor classes and lazily builds one platform-specific
 * implementation of each crypto service interface. For each, it either loads an Android class by
 * name or constructs a local class directly. Every public method first asks
 * SecurityUtils.detectPlatform for the runtime: the exact, case-sensitive string "ANDROID" selects
 * the Android path, and any other value selects the Java path. The service getters share one
 * pattern. Each returns its cached static field if set, and otherwise builds, stores and returns
 * an instance, so the platform choice is fixed at the first successful call. findExecutor caches
 * nothing and creates a fresh executor on each call, and reflection failures everywhere are
 * rethrown wrapped in CryptoException.
 */
package app.rdm.dispatch;

import app.crypto.api.CertificateHelper;
import app.crypto.api.CodeSignatureVerifier;
import app.crypto.api.CommandExecutor;
import app.crypto.api.Logger;
import app.crypto.api.SecureStore;
import app.crypto.api.ValueProvider;
import app.crypto.error.CryptoException;
import app.crypto.service.ConnectionFactory;
import app.crypto.service.IdSupplier;
import app.crypto.service.IntegrityChecker;
import app.keystore.BcProvider;
import app.keystore.ConsoleLogger;
import app.keystore.DerbySecurityStore;
import app.keystore.KeyStoreManager;
import app.keystore.OsPlatformInfo;
import app.keystore.ProxyConnectionFactory;
import app.keystore.WindowsPatchUpdater;

import com.soldevia.rdm.security.impl.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

public class ExecutorRegistry {

    /**
     * Each of these static fields caches the instance its getter built, and null means no
     * successful build yet. A getter whose construction throws leaves its field null and tries
     * again on the next call. Nothing in this class clears a field once set, so a later
     * detectPlatform result is never consulted by that getter.
     */
    private static CertificateHelper certificateHelper;
    private static Logger logger;
    private static SecureStore secureStore;
    private static CodeSignatureVerifier codeSignatureVerifier;
    private static ValueProvider valueProvider;
    private static ConnectionFactory connectionFactory;
    private static IdSupplier idSupplier;
    private static IntegrityChecker integrityChecker;
    // Command name to executor class name, used on the Java runtime
    private static final Map<String, String> deviceExecutors;
    // Command name to executor class name, used on the Android runtime
    private static final Map<String, String> hostExecutors;

    static {
        // Each value is a fully qualified class name handed to Class.forName. A misspelt string
        // therefore only surfaces at the first findExecutor call for that key, as a
        // ClassNotFoundException wrapped in CryptoException. Keys are matched exactly and
        // case-sensitively by HashMap.
        deviceExecutors = new HashMap<String, String>();
        deviceExecutors.put("_RDM_RotateKey", "com.soldevia.rdm.security.core.telemetry.device.RotateKeyCommandExecutor");
        deviceExecutors.put("_RDM_DestroyDeviceKey", "com.soldevia.rdm.security.android.telemetry.device.DestroyDeviceKeyCommandExecutor");
        deviceExecutors.put("_RDM_Reregister", "com.soldevia.rdm.security.core.telemetry.device.ReRegisterCommandExecutor");
        deviceExecutors.put("_RDM_UpdateDeviceSettings", "com.soldevia.rdm.security.android.telemetry.device.UpdateDeviceSettingsCommandExecutor");
        deviceExecutors.put("_RDM_RotateKeyWithSafetyNetCheck", "com.soldevia.rdm.security.core.telemetry.device.RotateKeyWithSafetyNetCheckCommandExecutor");
        deviceExecutors.put("_RDM_InformSuspension", "com.soldevia.rdm.security.core.telemetry.device.InformSuspensionCommandExecutor");
        deviceExecutors.put("_RDM_InformDeviceRemoval", "com.soldevia.rdm.security.core.telemetry.device.InformDeviceRemovalCommandExecutor");
        deviceExecutors.put("_RDM_WhitelistCallerApps", "com.soldevia.rdm.security.android.telemetry.device.WhitelistCallerAppsCommandExecutor");
        deviceExecutors.put("_RDM_UpdateCustomerInfo", "com.soldevia.rdm.security.android.telemetry.device.UpdateCustomerInfoCommandExecutor");
        deviceExecutors.put("_RDM_RenewDeviceSubscription", "com.soldevia.rdm.security.core.telemetry.device.RenewDeviceSubscriptionCommandExecutor");
        deviceExecutors.put("_RDM_SyncDateTime", "com.soldevia.rdm.security.core.telemetry.host.DateSyncCommandExecutor");
        deviceExecutors.put("_RDM_DisplayToUser", "com.soldevia.rdm.security.core.telemetry.host.DisplayToUserCommandExecutor");
        deviceExecutors.put("_RDM_RDServiceUpgrade", "com.soldevia.rdm.security.core.telemetry.host.ServiceUpgradeCommandExecutor");
        deviceExecutors.put("_RDM_RDServiceDestroy", "com.soldevia.rdm.security.android.telemetry.host.ServiceDestroyCommandExecutor");
        deviceExecutors.put("_RDM_PerformSafetyNetCheck", "com.soldevia.rdm.security.core.telemetry.host.SafetyNetCheckCommandExecutor");
        deviceExecutors.put("_RDM_InformHostRemoval", "com.soldevia.rdm.security.core.telemetry.host.InformHostRemovalCommandExecutor");
        deviceExecutors.put("_RDM_RotateSSLCert", "com.soldevia.rdm.security.android.telemetry.host.RotateSSLCertCommandExecutor");
        // Holds the same seventeen command keys as deviceExecutors. A command added to only one
        // map is found on that runtime and misses the lookup on the other.
        hostExecutors = new HashMap<String, String>();
        hostExecutors.put("_RDM_RotateKey", "com.soldevia.rdm.security.android.telemetry.device.RotateKeyCommandExecutor");
        hostExecutors.put("_RDM_DestroyDeviceKey", "com.soldevia.rdm.security.android.telemetry.device.DestroyDeviceKeyCommandExecutor");
        hostExecutors.put("_RDM_Reregister", "com.soldevia.rdm.security.android.telemetry.device.ReRegisterCommandExecutor");
        hostExecutors.put("_RDM_UpdateDeviceSettings", "com.soldevia.rdm.security.android.telemetry.device.UpdateDeviceSettingsCommandExecutor");
        hostExecutors.put("_RDM_RotateKeyWithSafetyNetCheck", "com.soldevia.rdm.security.android.telemetry.device.RotateKeyWithSafetyNetCheckCommandExecutor");
        hostExecutors.put("_RDM_InformSuspension", "com.soldevia.rdm.security.android.telemetry.device.InformSuspensionCommandExecutor");
        hostExecutors.put("_RDM_InformDeviceRemoval", "com.soldevia.rdm.security.android.telemetry.device.InformDeviceRemovalCommandExecutor");
        hostExecutors.put("_RDM_WhitelistCallerApps", "com.soldevia.rdm.security.android.telemetry.device.WhitelistCallerAppsCommandExecutor");
        hostExecutors.put("_RDM_UpdateCustomerInfo", "com.soldevia.rdm.security.android.telemetry.device.UpdateCustomerInfoCommandExecutor");
        hostExecutors.put("_RDM_RenewDeviceSubscription", "com.soldevia.rdm.security.android.telemetry.device.RenewDeviceSubscriptionCommandExecutor");
        hostExecutors.put("_RDM_SyncDateTime", "com.soldevia.rdm.security.android.telemetry.host.DateSyncCommandExecutor");
        hostExecutors.put("_RDM_DisplayToUser", "com.soldevia.rdm.security.android.telemetry.host.DisplayToUserCommandExecutor");
        hostExecutors.put("_RDM_RDServiceUpgrade", "com.soldevia.rdm.security.android.telemetry.host.ServiceUpgradeCommandExecutor");
        hostExecutors.put("_RDM_RDServiceDestroy", "com.soldevia.rdm.security.android.telemetry.host.ServiceDestroyCommandExecutor");
        hostExecutors.put("_RDM_PerformSafetyNetCheck", "com.soldevia.rdm.security.android.telemetry.host.SafetyNetCheckCommandExecutor");
        hostExecutors.put("_RDM_InformHostRemoval", "com.soldevia.rdm.security.android.telemetry.host.InformHostRemovalCommandExecutor");
        hostExecutors.put("_RDM_RotateSSLCert", "com.soldevia.rdm.security.android.telemetry.host.RotateSSLCertCommandExecutor");
    }

    /**
     * Looks up the command name in the map for the detected runtime and instantiates the named
     * class through its no-argument constructor. For example, "_RDM_SyncDateTime" on a non-Android
     * runtime resolves to DateSyncCommandExecutor in the core host package, and on Android to the
     * one in the android host package. A class that loads but does not implement CommandExecutor
     * fails the cast with an uncaught ClassCastException. Class.newInstance also passes on any
     * exception the constructor throws without wrapping it.
     */
    public static CommandExecutor findExecutor(String executorName) throws CryptoException {
        String className;
        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            // This message is printed on every call, unlike the service getters, which print only
            // while their cached field is still null.
            System.out.println("Detected - Android Runtime.");

            try {
                className = hostExecutors.get(executorName);
                // An unknown command yields null from the map. When trimmedLength reports zero the
                // method returns null instead of loading anything, so callers must treat a null
                // result as "no executor for this command" rather than expect an exception.
                if (SecurityUtils.trimmedLength(className) == 0) {
                    return null;
                }

                // Class.forName resolves the name through this class's loader. Each of the three
                // caught reflection exceptions is wrapped in CryptoException with the original
                // kept as its cause.
                return (CommandExecutor) Class.forName(className).newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            try {
                // Same lookup, zero-length rule and error wrapping as the Android branch, applied
                // to deviceExecutors.
                className = deviceExecutors.get(executorName);
                if (SecurityUtils.trimmedLength(className) == 0) {
                    return null;
                }

                return (CommandExecutor) Class.forName(className).newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        }
    }

    // Android implementations are loaded reflectively; the Java runtime uses the local ones
    public static CertificateHelper getCertificateHelper() throws CryptoException {
        // The cache check comes before platform detection, so once an instance exists,
        // detectPlatform is not called again and nothing is printed.
        if (certificateHelper != null) {
            return certificateHelper;
        }
        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");

            try {
                // The Android class is named only as a string, so this file compiles and loads
                // without that class on the classpath. Resolution happens only when this branch
                // runs, and the class must offer an accessible no-argument constructor and
                // implement CertificateHelper.
                certificateHelper = (CertificateHelper) Class.forName("app.security.android.AndroidKeyStoreManager").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            // Only the reflective branch catches exceptions, so anything thrown by this
            // constructor propagates unwrapped and leaves the field null.
            certificateHelper = new KeyStoreManager();
        }
        return certificateHelper;
    }

    /**
     * This method uses an else-if chain, but it follows the same cache, detect and build pattern
     * as getCertificateHelper.
     */
    public static Logger getLogger() throws CryptoException {
        if (logger != null) {
            return logger;
        } else if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");

            try {
                // If this load throws, the exception escapes before the assignment, so logger
                // stays null and the next call repeats detection and loading.
                logger = (Logger) Class.forName("app.security.android.AndroidLogger").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            // The Java-runtime logger is built directly and cached in the same field, so every
            // later getLogger call returns this one ConsoleLogger.
            logger = new ConsoleLogger();
        }
        return logger;
    }

    public static SecureStore getSecureStore() throws CryptoException {
        if (secureStore != null) {
            return secureStore;
        }

        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            // The printed text differs from the other getters by a trailing ellipsis; anything
            // matching log output on the exact message sees a different string here.
            System.out.println("Detected - Android Runtime...");
            try {
                // The cast to SecureStore happens before the assignment. If the loaded class has
                // the wrong type, secureStore stays null.
                secureStore = (SecureStore) Class.forName("app.security.android.ClientSettingsStore").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            // The Java-runtime store is constructed with no arguments, so any setup it needs
            // happens inside its own constructor on this first call, not at class load.
            secureStore = new DerbySecurityStore();
        }
        return secureStore;
    }

    public static CodeSignatureVerifier getCodeSignatureVerifier() throws CryptoException {
        if (codeSignatureVerifier != null) {
            return codeSignatureVerifier;
        }
        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");

            try {
                // On success this assigns a non-null instance, so a caller after the first
                // successful call always receives this same Android object.
                codeSignatureVerifier = (CodeSignatureVerifier) Class.forName("app.security.android.UnsupportedCodeSignatureVerifier").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");

            // Written fully qualified because the simple name CodeSignatureVerifier in this file
            // refers to the imported interface from app.crypto.api, which is the return type. This
            // line builds the concrete class of the same simple name from app.keystore.
            codeSignatureVerifier = new app.keystore.CodeSignatureVerifier();
        }
        return codeSignatureVerifier;
    }

    public static ValueProvider getValueProvider() throws CryptoException {
        if (valueProvider != null) {
            return valueProvider;
        }

        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // The Android and Java sides fill the ValueProvider role with unrelated classes,
                // so callers can rely only on the ValueProvider interface, never on a concrete
                // type.
                valueProvider = (ValueProvider) Class.forName("app.security.android.ReleaseVersionProvider").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            // Assigned to the cache field before returning, so OsPlatformInfo is constructed at
            // most once per successful first call.
            valueProvider = new OsPlatformInfo();
        }
        return valueProvider;
    }

    public static ConnectionFactory getConnectionFactory() throws CryptoException {
        if (connectionFactory != null) {
            return connectionFactory;
        }

        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // The string names the android package explicitly, so the imported
                // app.keystore.ProxyConnectionFactory, which shares this simple name, has no
                // effect on which class is loaded here.
                connectionFactory = (ConnectionFactory) Class.forName("app.security.android.ProxyConnectionFactory").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            // This simple name resolves through the import to the app.keystore class, not to the
            // Android class named in the string above.
            connectionFactory = new ProxyConnectionFactory();
        }
        return connectionFactory;
    }

    public static IdSupplier getIdSupplier() throws CryptoException {
        if (idSupplier != null) {
            return idSupplier;
        }

        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");

            try {
                // As with the other getters, the field is written only after newInstance and the
                // cast both succeed, so any failure keeps idSupplier null for a retry.
                idSupplier = (IdSupplier) Class.forName("app.security.android.AndroidIdSupplier").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");
            // On the Java runtime the IdSupplier role is filled by BcProvider, built directly with
            // its no-argument constructor and cached for every later call.
            idSupplier = new BcProvider();
        }
        return idSupplier;
    }

    public static IntegrityChecker getIntegrityChecker() throws CryptoException {
        if (integrityChecker != null) {
            return integrityChecker;
        }
        if (SecurityUtils.detectPlatform().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");

            try {
                // The Android integrity checker is loaded by name like the other services, and its
                // reflection failures are wrapped in CryptoException in the same way.
                integrityChecker = (IntegrityChecker) Class.forName("app.security.android.ProviderPatchUpdater").newInstance();
            } catch (ClassNotFoundException ex) {
                throw new CryptoException(ex);
            } catch (InstantiationException ex) {
                throw new CryptoException(ex);
            } catch (IllegalAccessException ex) {
                throw new CryptoException(ex);
            }
        } else {
            System.out.println("Detected - Java Runtime.");

            // The first successful call fixes WindowsPatchUpdater as the checker for the rest of
            // the process, because nothing resets integrityChecker once it is set.
            integrityChecker = new WindowsPatchUpdater();
        }
        return integrityChecker;
    }
}
