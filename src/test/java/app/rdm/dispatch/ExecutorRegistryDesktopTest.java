package app.rdm.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.keystore.DerbySecurityStore;
import app.keystore.KeyStoreManager;
import app.keystore.ProxyConnectionFactory;
import app.keystore.WindowsPatchUpdater;

import com.soldevia.rdm.security.impl.ConfigStore;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;
import com.soldevia.rdm.security.models.CustomProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * On the Java runtime the registry builds the desktop layer; the store then stops at the hidden
 * SQL, whose key only the absent native library holds.
 */
public class ExecutorRegistryDesktopTest {
    private static final String[] COMMANDS = {"_RDM_RotateKey", "_RDM_DestroyDeviceKey", "_RDM_Reregister",
            "_RDM_UpdateDeviceSettings", "_RDM_RotateKeyWithSafetyNetCheck", "_RDM_InformSuspension",
            "_RDM_InformDeviceRemoval", "_RDM_WhitelistCallerApps", "_RDM_UpdateCustomerInfo",
            "_RDM_RenewDeviceSubscription", "_RDM_SyncDateTime", "_RDM_DisplayToUser", "_RDM_RDServiceUpgrade",
            "_RDM_RDServiceDestroy", "_RDM_PerformSafetyNetCheck", "_RDM_InformHostRemoval", "_RDM_RotateSSLCert"};

    @Test
    public void buildsDesktopLayerAndStopsAtHiddenStore() throws Exception {
        assertTrue(ExecutorRegistry.getCertificateHelper() instanceof KeyStoreManager);
        assertTrue(ExecutorRegistry.getConnectionFactory() instanceof ProxyConnectionFactory);
        assertTrue(ExecutorRegistry.getIntegrityChecker() instanceof WindowsPatchUpdater);
        assertEquals("BC", ExecutorRegistry.getIdSupplier().getProviderName());
        assertTrue(ExecutorRegistry.getValueProvider().getValue().length() > 0);
        ExecutorRegistry.getLogger().logMessage("desktop logger");
        CodeSignatureVerifierParams params = new CodeSignatureVerifierParams();
        params.setDisableCodeSignatureVerification(true);
        ExecutorRegistry.getCodeSignatureVerifier().verify(params);
        for (String command : COMMANDS) {
            assertNotNull(command, ExecutorRegistry.findExecutor(command));
        }

        assertTrue(ExecutorRegistry.getSecureStore() instanceof DerbySecurityStore);
        String dir = Files.createTempDirectory("rdm").toString();
        // UnsatisfiedLinkError, or NoClassDefFoundError once the native class has failed to load
        Throwable error = assertThrows(LinkageError.class, () -> ConfigStore.getConfig(dir, "PLATFORM"));
        assertTrue(error.getMessage(), error.getMessage().contains("RDMC"));
    }

    @Test
    public void codeSignatureTrustsASignerOnlyWhenTheTrustedCertificateIssuedIt() throws Throwable {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair trustedKeys = generator.generateKeyPair();
        KeyPair signerKeys = generator.generateKeyPair();
        X509Certificate trusted = certificate("CN=Trusted", trustedKeys.getPublic(), "CN=Trusted", trustedKeys.getPrivate());
        X509Certificate issued = certificate("CN=Signer", signerKeys.getPublic(), "CN=Trusted", trustedKeys.getPrivate());
        X509Certificate selfIssued = certificate("CN=Signer", signerKeys.getPublic(), "CN=Trusted", signerKeys.getPrivate());

        checkJarSignedBy(signerKeys.getPrivate(), issued, trusted);
        assertThrows(SecurityException.class, () -> checkJarSignedBy(signerKeys.getPrivate(), selfIssued, trusted));
    }

    @Test
    public void proxyCredentialsGoOnlyToTheProxy() throws Exception {
        CustomProxy proxy = new CustomProxy();
        proxy.setProxyUser("user");
        proxy.setProxyPassword("secret");
        Method setAuthenticator = ProxyConnectionFactory.class.getDeclaredMethod("setProxyAuthenticator", CustomProxy.class);
        setAuthenticator.setAccessible(true);
        setAuthenticator.invoke(new ProxyConnectionFactory(), proxy);
        try {
            assertEquals("user", Authenticator.requestPasswordAuthentication("proxy", null, 8080, "http", "", "basic",
                    null, Authenticator.RequestorType.PROXY).getUserName());
            assertNull(Authenticator.requestPasswordAuthentication("server", null, 443, "https", "", "basic",
                    new URL("https://server/"), Authenticator.RequestorType.SERVER));
        } finally {
            Authenticator.setDefault(null);
        }
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey)
            throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                new BigInteger(64, new SecureRandom()), new Date(now - 60000), new Date(now + 86400000), new X500Name(subject), key);
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** Signs a one-entry jar under the chain [signer, trusted] and runs the desktop layer's jar check on it. */
    private static void checkJarSignedBy(PrivateKey signerKey, X509Certificate signer, X509Certificate trusted) throws Throwable {
        File unsigned = File.createTempFile("code", ".jar");
        File signed = File.createTempFile("signed", ".jar");
        unsigned.deleteOnExit();
        signed.deleteOnExit();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(unsigned))) {
            jar.putNextEntry(new JarEntry("app/Code.class"));
            jar.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
        }
        try (ZipFile source = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
            new JarSigner.Builder(signerKey, CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(signer, trusted)))
                    .build().sign(source, out);
        }
        Class<?> checkerClass = Class.forName("app.keystore.CodeSignatureVerifier$JarSignatureChecker");
        Constructor<?> constructor = checkerClass.getDeclaredConstructor(URL.class);
        constructor.setAccessible(true);
        Method verifyCertificate = checkerClass.getMethod("verifyCertificate", X509Certificate.class);
        verifyCertificate.setAccessible(true);
        try {
            verifyCertificate.invoke(constructor.newInstance(signed.toURI().toURL()), trusted);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
