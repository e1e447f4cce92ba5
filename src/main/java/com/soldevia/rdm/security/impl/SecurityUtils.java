/*
 * Static helpers for a device client's crypto and registration flow: they build encrypted request
 * envelopes, derive IV and AAD byte arrays from a timestamp string, convert keys and certificates
 * between PEM, Base64 and Java objects, and read or write per-device settings in ConfigStore.
 * Store-backed helpers key entries by a store or device name plus a fixed key string such as
 * "customerCode." + id, so writers and readers must agree on those keys and on value formats
 * (code.id pairs, Base64 SHA-256 digests, JSON text). Set-style helpers read the current value
 * first and then call setConfig or updateConfig. Many helpers log failures through the
 * ExecutorRegistry logger and return null, false, "" or a default, while others wrap store errors
 * in CryptoException. fetchPreProdCertificate combines store flags, local files, signature checks
 * and public-key hash comparison.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DataHolder;
import com.soldevia.rdm.security.models.DomainOverrideDetail;
import com.soldevia.rdm.security.models.ProxyDAO;
import com.soldevia.rdm.security.models.RDMConstants;
import com.soldevia.rdm.security.models.UidaiCertificateData;
import com.soldevia.rdm.security.models.UidaiPreprodCertData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.api.ValueProvider;
import app.crypto.error.CryptoException;
import app.crypto.error.DefaultCodeException;
import app.crypto.error.SqlStoreException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class SecurityUtils {
    /**
     * Lowercase digit table indexed by toHex with a value from 0 to 15, so output is lowercase hex
     * such as "0f" rather than "0F".
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    /**
     * Null-tolerant length, so callers can test a possibly null array without a separate null
     * check; null and empty both give 0.
     */
    public static int sizeOf(int[] arr) {
        return arr == null ? 0 : arr.length;
    }

    /**
     * Same null-to-zero rule for object arrays; extractSafetyNetErrorCode uses it on the result of
     * String.split.
     */
    public static int sizeOf(Object[] arr) {
        return arr == null ? 0 : arr.length;
    }

    /**
     * Produces a DataHolder pairing the encrypted payload with the session key encrypted for the
     * given store and environment; callers need both halves to rebuild the request on the other
     * side.
     */
    public static DataHolder encryptRequest(final String strData, final long timestamp,
                                            final String storeName, final UidaiEnvironment uidaiEnvironment)
            throws CryptoException {
        // A fresh helper per call, so no helper state is shared between requests.
        final CryptoHelper jsonHelper = new CryptoHelper();

        // A new random key for every request, so two requests never share the session key produced
        // here.
        final byte[] randomKey = KeyGenerator.generateRandomBytes();
        // Formats the caller's millisecond timestamp in the JVM default time zone, so the same
        // millis can give different strings on hosts with different zones.
        final String timeStamp = formatIsoTimestamp(timestamp);
        // The same timestamp string goes into the payload encryption. The random session key is
        // then encrypted separately with the server key, and both travel in the
        // DataHolder.
        final String encryptedRequest = jsonHelper.encryptGcmPayload(
                strData.getBytes(), randomKey, timeStamp, false);
        final String encryptedSkey = jsonHelper.encryptWithLoadedKey(storeName,
                randomKey, uidaiEnvironment);
        return new DataHolder(encryptedRequest, encryptedSkey);
    }

    /**
     * Builds a new SimpleDateFormat per call because that class is not thread-safe; the pattern
     * yields 19 characters in the form yyyy-MM-ddTHH:mm:ss, which ivFromTimestamp and
     * aadFromTimestamp then slice.
     */
    public static String formatIsoTimestamp(final long millis) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(new Date(millis));
    }

    /**
     * Generic JSON-to-object reader; unknown JSON fields are ignored, and any parse or mapping
     * IOException is logged and turned into null, so callers must null-check before use.
     */
    public static Object fromJson(final String requestString, final Class responseType) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(requestString, (Class<Object>) responseType);
        } catch (final IOException e) {
            SecurityUtils.logError(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns "JAVA" only when java.runtime.name is non-blank and not "Android Runtime" (ignoring
     * case); a missing or blank property also yields "ANDROID".
     */
    public static String detectPlatform() {
        final String runtime = System.getProperty("java.runtime.name");
        if (SecurityUtils.trimmedLength(runtime) != 0 && !runtime.equalsIgnoreCase("Android Runtime")) {
            return "JAVA";
        }

        return "ANDROID";
    }

    /**
     * Draws count characters uniformly from a 62-character pool with SecureRandom; count 0 gives
     * "" and a negative count makes the StringBuilder constructor throw.
     */
    public static String randomAlphanumeric(final int count) {
        final SecureRandom rnd = new SecureRandom();
        final String pool = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        final StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(pool.charAt(rnd.nextInt(pool.length())));
        }
        return sb.toString();
    }

    // Concatenation of the certificate data fields that the signature covers
    private static String concatCertFields(final UidaiCertificateData certData) {
        // The fields are joined with no separators, so the exact order below defines the signed
        // text; the first six fields are appended as they are (a null becomes "null"), while the
        // last six turn null into "". For example txnId "t1", status "OK" and null nonce start the
        // text as "t1OK" and add nothing for the nonce.
        final StringBuilder sb = new StringBuilder();
        sb.append(certData.getTxnId());
        sb.append(certData.getStatus());
        sb.append(certData.getModulus());
        sb.append(certData.getExponent());
        sb.append(certData.getCertIdentifier());
        sb.append(certData.getSignedDeviceCert());
        sb.append(certData.getDeviceCode() != null ? certData.getDeviceCode() : "");
        sb.append(certData.getTimestamp() != null ? certData.getTimestamp() : "");
        sb.append(certData.getNonce() != null ? certData.getNonce() : "");
        sb.append(certData.getPreProdCI() != null ? certData.getPreProdCI() : "");
        sb.append(certData.getPreProdKeyModulas() != null ? certData.getPreProdKeyModulas() : "");
        sb.append(certData.getPreProdKeyPublicExponent() != null ? certData.getPreProdKeyPublicExponent() : "");
        return sb.toString();
    }

    /**
     * Serializes with NON_NULL inclusion, so null fields are left out of the JSON entirely rather
     * than written as null.
     */
    public static String toJson(final Object object) {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.writeValueAsString(object);
        } catch (final IOException e) {
            // A Jackson IOException is rethrown unchanged and undeclared through sneakyThrow
            // instead of being wrapped, so callers see the original exception type.
            throw SecurityUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Reads one key from props/config.properties, resolved against the working directory; when
     * that file is absent the lookup is handed to RdmConfig for the given environment instead.
     */
    public static String readProperty(final String propkey, final UidaiEnvironment uidaiEnvironment)
            throws CryptoException {
        InputStream is = null;
        final Properties prop = new Properties();
        try {
            final File propsfile = new File("props/config.properties");
            if (!propsfile.exists()) {
                final RdmConfig rdmConfig = RdmConfig.getInstance(uidaiEnvironment);
                return rdmConfig.getProperty(propkey);
            }
            is = new FileInputStream(propsfile);
            prop.load(is);

            final String value = prop.getProperty(propkey);
            // A missing key in the file is an error, not a null result, unlike the RdmConfig
            // branch whose null handling is not visible here.
            if (value == null) {
                throw new CryptoException("Property Value not found.");
            }
            return value;
        } catch (final CryptoException ce) {
            // Rewraps the "not found" CryptoException with the same message so it is not swallowed
            // by the IOException handler below.
            throw new CryptoException(ce.getMessage());
        } catch (final FileNotFoundException fe) {
            throw new CryptoException("File Not found ::" + fe.getMessage());
        } catch (final IOException ie) {
            throw new CryptoException("IO Exception " + ie.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final Exception ig) {
            }
        }
    }

    /**
     * Secure-store value wins; only a null or whitespace-only result falls back to readProperty
     * under defaultKey, whose own errors propagate as CryptoException.
     */
    public static String readPropertyOrDefault(final String tenant, final String configKey, final String defaultKey,
                                               final UidaiEnvironment uidaiEnvironment)
            throws CryptoException {
        try {
            String configValue = ExecutorRegistry.getSecureStore().fetchValue(tenant, configKey);

            if (SecurityUtils.trimmedLength(configValue) == 0) {
                configValue = SecurityUtils.readProperty(defaultKey, uidaiEnvironment);
            }

            return configValue;
        } catch (final SqlStoreException ce) {
            throw new CryptoException("Property read exception ::" + ce.getMessage());
        }
    }

    /**
     * Reads the customerCode.<id> entry written by setCustomerCode and returns the part before the
     * first dot; for a stored "C7.42" it returns "C7". Blank id, no entry or any exception gives
     * null.
     */
    public static String getCustomerCodeFromDb(final String storeName, final String id) {
        String customerCodeFromDb = null;
        try {
            if (SecurityUtils.trimmedLength(id) == 0) {
                return null;
            }
            final String deviceConfigKey = "customerCode." + id;
            final String deviceConfigKeyValue = ConfigStore.getConfig(storeName, deviceConfigKey);
            if (SecurityUtils.trimmedLength(deviceConfigKeyValue) == 0) {
                return null;
            }
            // split takes a regex, so the dot is escaped to split on a literal '.'.
            customerCodeFromDb = deviceConfigKeyValue.split("\\.")[0];
            SecurityUtils.logInfo("Customer code from DB: " + customerCodeFromDb);

        } catch (final Exception ce) {
            SecurityUtils.logError("Error while getting customer code from DB : " + ce.getMessage(), ce);
        }
        return customerCodeFromDb;
    }

    /**
     * BigInteger.toByteArray is big-endian two's complement and adds a leading zero byte when the
     * top bit is set, so buildRsaPublicKey's new BigInteger(bytes) reads the value back as
     * positive.
     */
    public static String toBase64(final BigInteger value) {
        return new String(Base64.encode(value.toByteArray()));
    }

    /**
     * Writes the key as PEM text; on an IOException it logs and returns whatever reached the
     * writer, possibly an empty string, so callers get no exception.
     */
    public static String privateKeyToPem(final PrivateKey privKey) {
        final StringWriter writer = new StringWriter();
        final PemWriter pw = new PemWriter(writer);
        try {
            pw.writeObject(new JcaMiscPEMGenerator(privKey));
            pw.flush();
            return writer.toString();
        } catch (final IOException e) {
            // After logging, control falls through to the return after the finally block, which
            // yields the partial writer contents.
            SecurityUtils.logInfo("Error while getting privateKey: " + e.getMessage());
        } finally {
            try {
                pw.close();
            } catch (final IOException ex) {
                SecurityUtils.logInfo("Error while getting privateKey: " + ex.getMessage());
            }
        }

        return writer.toString();
    }

    /**
     * Wraps key.getEncoded() (the key's standard X.509 encoding) in a "PUBLIC KEY" PEM block; on
     * write failure it logs and returns the partial text, as privateKeyToPem does.
     */
    public static String publicKeyToPem(final RSAPublicKey key) {
        final StringWriter writer = new StringWriter();
        final PemWriter pw = new PemWriter(writer);
        try {
            pw.writeObject(new PemObject("PUBLIC KEY", key.getEncoded()));
            pw.flush();
            return writer.toString();
        } catch (final IOException e) {
            SecurityUtils.logInfo("Unable to write a public rsa key: " + e.getMessage());
        } finally {
            try {
                pw.close();
            } catch (final IOException ex) {
                SecurityUtils.logInfo("Unable to write a public rsa key: " + ex.getMessage());
            }
        }

        return writer.toString();
    }

    /**
     * Builds yyyyMMdd in the JVM default time zone; Calendar.MONTH counts from 0, so a month index
     * of 0 becomes "01" after the +1 below.
     */
    public static String formatCompactDate(final Date timestamp) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d", year)
                + String.format("%02d", month)
                + String.format("%02d", dayOfMonth);
    }

    /**
     * Flattens a map into one string by visiting keys in sorted String order and concatenating
     * values with no separators; lists contribute each element and nested maps recurse. For
     * {b=[1,2], a="x"} the result is "x12". Null or empty maps give "".
     */
    public static String flattenMap(final Map<String, Object> map) {
        String sb = "";
        if (map != null && !map.isEmpty()) {
            // Copying the keys into a TreeSet makes the output independent of the map's iteration
            // order, so equal maps always flatten to the same string.
            for (final String key : new TreeSet<String>(map.keySet())) {
                final Object o = map.get(key);
                if (o instanceof List) {
                    for (final Object object : (List) o) {
                        sb += stringifyValue(object);
                    }
                } else {
                    sb += stringifyValue(o);
                }
            }
        }
        return sb;
    }

    /**
     * Two hex characters per byte, high nibble first; an empty array gives "".
     */
    public static String toHex(final byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // For a negative byte, adding 128 clears the sign bit and adding 8 to the high nibble
            // puts it back: -1 gives (127/16)+8 = 15, 'f', and -128 gives 0+8 = 8, '8'.
            chars[i * 2] = HEX_DIGITS[bytes[i] < 0 ? (bytes[i] + 128) / 16 + 8 : bytes[i] / 16];
            // Low nibble taken from the same sign-cleared value: -1 gives 127 % 16 = 15, so -1
            // prints as "ff" and -128 as "80".
            chars[i * 2 + 1] = HEX_DIGITS[(bytes[i] < 0 ? bytes[i] + 128 : bytes[i]) % 16];
        }
        return new String(chars);
    }

    /**
     * Removes both entries tied to one id, the modulus digest and the customer code, so a later
     * registration starts with no stored digest for verifyKeyPairIntegrity to compare against.
     */
    public static void clearCertDigestAndCustomerCodeFromDb(final String storeName, final String id)
            throws CryptoException {
        final String configKey = "PRIVATE_KEY_MODULUS_DIGEST." + id;

        try {

            // If the first delete throws, the second is not attempted and the error surfaces as
            // CryptoException.
            ConfigStore.deleteConfig(storeName, configKey);
            ConfigStore.deleteConfig(storeName, "customerCode." + id);

        } catch (final SqlStoreException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Stores the Base64 SHA-256 of the modulus string under PRIVATE_KEY_MODULUS_DIGEST.<id>, the
     * same key getPrivateKeyDigest and verifyKeyPairIntegrity read.
     */
    public static void setPrivateKeyDigest(final String storeName, final String modulus, final String id)
            throws CryptoException {
        final String configKey = "PRIVATE_KEY_MODULUS_DIGEST." + id;
        try {

            // Uses the String overload, so the digest covers the modulus text's default-charset
            // bytes, not the numeric value.
            final String digest = sha256Base64(modulus);

            final String deviceConfigKeyValue = ConfigStore.getConfig(storeName, configKey);

            if (SecurityUtils.trimmedLength(deviceConfigKeyValue) != 0) {

                // When a value is already stored, updateConfig is used; when none is stored,
                // setConfig is used. setCustomerCode and refreshTelemetryKey follow the same
                // pattern.
                ConfigStore.updateConfig(storeName, configKey, digest);

            } else {
                ConfigStore.setConfig(storeName, configKey, digest);
            }

        } catch (final SqlStoreException e) {
            throw new CryptoException(e);
        }
    }


    /**
     * Deletes stored telemetry keys after a command batch, keeping each key whose matching command
     * flag is set; store and other exceptions are only logged.
     */
    public static void clearTelemetryKeys(final String deviceCode, final String serialNo,
                                          final boolean hasReregisterCommand, final boolean hasSyncDateTimeCommand) {
        try {
            // The serial number is appended with no separator.
            final String contTelConfigKey = "continuous_telemetry_key" + serialNo;
            // The deviceCode argument is passed as the store name for the lookup.
            final String telemetryKeyValue = ConfigStore.getConfig(deviceCode, contTelConfigKey);
            // The per-serial key is kept when the device batch held a re-register command, and the
            // generic key when the host batch held a date sync command. resetTelemetryKeys rewrites
            // exactly those keys under the same flags.
            if (SecurityUtils.trimmedLength(telemetryKeyValue) != 0 && !hasReregisterCommand) {
                ConfigStore.deleteConfig(deviceCode, contTelConfigKey);
            }

            final String pureTelConfigKey = "continuous_telemetry_key";
            final String pureTelemetryKeyValue = ConfigStore.getConfig(deviceCode, pureTelConfigKey);
            if (SecurityUtils.trimmedLength(pureTelemetryKeyValue) != 0 && !hasSyncDateTimeCommand) {
                ConfigStore.deleteConfig(deviceCode, pureTelConfigKey);
            }

        } catch (final SqlStoreException ce) {
            SecurityUtils.logInfo(ce.getMessage());
        } catch (final Exception e) {
            SecurityUtils.logInfo(e.getMessage());
        }

    }

    /**
     * Re-saves a PKCS12 keystore under a new name and password; both files live in dstFolderPath.
     * A missing source returns silently and any failure is only logged, so callers cannot tell
     * whether the copy happened.
     */
    public static void copyKeyStore(final String dstFolderPath, final String srcFileName, final char[] srcPassword,
                                    final char[] dstPassword, final String dstFileName) {
        final PKCS12KeyStoreSpi srcKeyStore = new PKCS12KeyStoreSpi.DefPKCS12KeyStore();
        OutputStream out = null;
        InputStream is = null;
        try {
            final File ksFile = new File(dstFolderPath + File.separator + srcFileName);
            if (!ksFile.exists()) {
                return;
            }

            is = new FileInputStream(
                    new File(dstFolderPath + File.separator + srcFileName));
            // Loading with srcPassword must succeed before anything is written, so a wrong source
            // password leaves any existing destination file untouched.
            srcKeyStore.engineLoad(is, srcPassword);
            // Closed here so the source is released before the output opens; the finally block
            // repeats the close in case an exception skipped this line.
            is.close();
            out = new FileOutputStream(
                    new File(dstFolderPath + File.separator + dstFileName));
            // engineStore writes all loaded entries protected by dstPassword.
            srcKeyStore.engineStore(out, dstPassword);
            out.close();

        } catch (final Exception e) {
            SecurityUtils.logInfo("Failed to copy KS File");
        } finally {
            try {

                if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }

            } catch (final IOException ig) {
            }
        }
    }

    /**
     * Logging failures print a stack trace instead of propagating, so logging never changes the
     * caller's control flow.
     */
    public static void logError(final String message, final Throwable e) {
        try {
            ExecutorRegistry.getLogger().logException(message, e);
        } catch (final CryptoException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Logs only when isLog is true, with the same swallow-and-print rule for logger failures as
     * logError.
     */
    public static void logMessageIfEnabled(final String message, final boolean isLog) {
        if (isLog) {
            try {
                ExecutorRegistry.getLogger().logMessage(message);
            } catch (final CryptoException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Logs the not-before and not-after dates in the JVM default time zone; the flag is passed as
     * true, so these lines are always written.
     */
    public static void logCertificateValidity(final X509Certificate certificate) {
        final String subjectDN = certificate.getSubjectDN().getName();
        final String issuerDN = certificate.getIssuerDN().getName();
        final Date notBefore1 = certificate.getNotBefore();
        final Date notAfter1 = certificate.getNotAfter();
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String notBefore = formatter.format(notBefore1);
        final String notAfter = formatter.format(notAfter1);

        SecurityUtils.logMessageIfEnabled("DeviceCert NotBefore:" + notBefore, true);
        SecurityUtils.logMessageIfEnabled("DeviceCert NotAfter:" + notAfter, true);
    }

    /**
     * Decides whether blocked commands must stop the caller: each command name matching a
     * DeregisterReason (core) or TimeSyncErrorCode (Tf) constant overwrites the message and flag,
     * so the last match wins and Tf matches run after core ones. A CryptoException with that
     * message is thrown only when the final flag is true.
     */
    public static void checkBlockedCommands(final CommandDetails[] blockedCommandsForCore,
                                            final CommandDetails[] blockedCommandsForTf, final boolean isDeviceBlockedCommand,
                                            final boolean isDeviceBlockedCommandWarning) throws CryptoException {
        String errorMessage = null;
        boolean isSyncrequired = false;

        if (isDeviceBlockedCommand) {

            for (final CommandDetails block : blockedCommandsForCore) {
                try {
                    // Enum valueOf throws IllegalArgumentException for unknown names, which the
                    // empty catch below absorbs, so unknown commands are skipped.
                    if (DeregisterReason.valueOf(block.getCommand()) != null) {
                        errorMessage = DeregisterReason.valueOf(block.getCommand()).getDescription();
                        isSyncrequired = DeregisterReason.valueOf(block.getCommand()).isTerminal();
                    }
                } catch (final IllegalArgumentException ie) {
                }
            }
        }
        if (isDeviceBlockedCommandWarning) {

            for (final CommandDetails warning : blockedCommandsForTf) {
                try {
                    if (TimeSyncErrorCode.valueOf(warning.getCommand()) != null) {
                        errorMessage = TimeSyncErrorCode.valueOf(warning.getCommand()).getErrorMessage();
                        isSyncrequired = TimeSyncErrorCode.valueOf(warning.getCommand()).isSyncRequired();
                    }
                } catch (final IllegalArgumentException ie) {
                }
            }
        }
        // An earlier terminal match can be cleared by a later non-terminal one, since the flag is
        // overwritten rather than accumulated.
        if (isSyncrequired) {
            throw new CryptoException(errorMessage);
        }
    }

    /**
     * True as soon as any command name matches a constant of the chosen enum (DeregisterReason
     * when isCore, TimeSyncErrorCode otherwise); unknown names are skipped and an empty array
     * gives false.
     */
    public static boolean containsCommand(final CommandDetails[] commands, final boolean isCore) {
        if (isCore) {

            for (final CommandDetails command : commands) {
                try {
                    if (DeregisterReason.valueOf(command.getCommand()) != null) {
                        return true;
                    }
                } catch (final IllegalArgumentException ie) {
                    continue;
                }
            }
        } else {

            for (final CommandDetails command : commands) {
                try {
                    if (TimeSyncErrorCode.valueOf(command.getCommand()) != null) {
                        return true;
                    }
                } catch (final IllegalArgumentException ie) {
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Random UUID text; loadKeyStoreFromPem uses it so each certificate entry gets a distinct
     * alias.
     */
    public static String random() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the stored digest or whatever ConfigStore gives for a missing key; store errors
     * become CryptoException.
     */
    public static String getPrivateKeyDigest(final String storeName, final String id)
            throws CryptoException {
        final String configKey = "PRIVATE_KEY_MODULUS_DIGEST." + id;
        try {

            return ConfigStore.getConfig(storeName, configKey);

        } catch (final SqlStoreException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Byte-array overload, used where the input is already binary, such as encoded public keys.
     */
    public static String sha256Base64(final byte[] data) throws CryptoException {
        final CryptoHelper helper = new CryptoHelper();
        // Base64 of a SHA-256 digest: 32 bytes give 44 characters ending in one '='.
        final byte[] digest = helper.sha256(data);
        return new String(Base64.encode(digest));
    }

    /**
     * Checks that the given modulus hashes to the digest stored by setPrivateKeyDigest; when
     * nothing is stored yet the check passes silently, so the first run cannot fail here.
     */
    public static void verifyKeyPairIntegrity(final String storeName, final String modulus,
                                              final String id) throws CryptoException {

        final String modulusDigest = getPrivateKeyDigest(storeName, id);
        if (SecurityUtils.trimmedLength(modulusDigest) == 0) {
            return;
        }

        // The stored digest and this one must both come from sha256Base64, or equal moduli
        // will not match.
        final String digest = sha256Base64(modulus);
        // Digests are compared ignoring case.
        if (!digest.equalsIgnoreCase(modulusDigest)) {
            SecurityUtils.logInfo("Key pair integrity failed");
            throw new CryptoException("Key pair integrity failed");
        }

    }

    /**
     * Returns the last 12 bytes of the timestamp's default-charset bytes; for the 19-character
     * yyyy-MM-ddTHH:mm:ss form that is "-ddTHH:mm:ss". Blank input is rejected here, and non-blank
     * input shorter than 12 bytes makes lastBytes throw.
     */
    public static byte[] ivFromTimestamp(final String isoTimestamp) {
        if (SecurityUtils.trimmedLength(isoTimestamp) == 0) {
            throw new RuntimeException("Blank/Null isoTimestamp. Can not generate IV.");
        }

        final byte[] iv = SecurityUtils.lastBytes(isoTimestamp, 12);
        return iv;
    }

    /**
     * Takes the tail of the string's bytes; copyOfRange throws when required exceeds the available
     * length because the start index turns negative.
     */
    private static byte[] lastBytes(final String isoTimestamp, final int required) {
        final byte[] full = isoTimestamp.getBytes();
        final int available = full.length;
        return Arrays.copyOfRange(full, available - required, available);
    }

    public static void resetTelemetryKeys(final String serialNo, final String tenantId, final boolean hasReregisterCommand,
                                          final boolean hasSyncDateTimeCommand) {
        // Rewrites the per-serial key when the device batch held a re-register command and the
        // generic key when the host batch held a date sync command, the two cases
        // clearTelemetryKeys leaves in place.
        if (hasReregisterCommand) {
            refreshTelemetryKey(tenantId, "continuous_telemetry_key" + serialNo);
        }

        if (hasSyncDateTimeCommand) {
            refreshTelemetryKey(tenantId, "continuous_telemetry_key");
        }
    }

    /**
     * Tests whether the text maps to the class using the same lenient settings as fromJson; a
     * parse error gives false, as does JSON that reads back as null.
     */
    public static boolean isValidJson(final String value, final Class responseType) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(value, (Class<Object>) responseType) != null;
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Checks the certificate dates against the current time; either out-of-range case is logged
     * and gives false instead of throwing.
     */
    public static boolean isCertificateValid(final X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (final CertificateNotYetValidException cnye) {
            SecurityUtils.logError(cnye.getMessage(), cnye);
            return false;
        } catch (final CertificateExpiredException cee) {
            SecurityUtils.logError(cee.getMessage(), cee);
            return false;
        }
    }

    /**
     * Same as ivFromTimestamp but takes the last 16 bytes; for yyyy-MM-ddTHH:mm:ss that is the
     * last year digit followed by "-MM-ddTHH:mm:ss".
     */
    public static byte[] aadFromTimestamp(final String isoTimestamp) {
        if (SecurityUtils.trimmedLength(isoTimestamp) == 0) {
            throw new RuntimeException("Blank/Null isoTimestamp. Can not generate AAD.");
        }

        final byte[] aad = SecurityUtils.lastBytes(isoTimestamp, 16);
        return aad;
    }

    /**
     * Shared blank test used throughout: null, "" and whitespace-only strings all give 0.
     */
    public static int trimmedLength(final String value) {
        return value == null ? 0 : value.trim().length();
    }

    /**
     * The serialNo and storeName arguments go to getSensorDetail, which reads
     * sensor_detail_key_<serialNo> from the storeName store.
     */
    public static String describePlatformVersion(final String serialNo, final String storeName) {
        try {
            final ValueProvider serviceHandler = ExecutorRegistry.getValueProvider();
            final String deviceInfo = getSensorDetail(serialNo, storeName);
            // Result is "<value>_<sensor detail>" or just the value. Any failure gives "NA".
            if (trimmedLength(deviceInfo) != 0) {
                return serviceHandler.getValue() + "_" + deviceInfo;
            } else {
                return serviceHandler.getValue();
            }
        } catch (final Exception ex) {
            SecurityUtils.logError(ex.getMessage(), ex);
            return "NA";
        }
    }

    /**
     * Stores "<customerCode>.<id>" under customerCode.<id>; getCustomerCodeFromDb later returns
     * only the part before the first dot.
     */
    public static void setCustomerCode(final String storeName, final String customerCode,
                                       final String id) throws CryptoException {
        final String configKey = "customerCode." + id;
        final String configValue = customerCode + "." + id;
        try {
            final String deviceConfigKeyValue = ConfigStore.getConfig(storeName, configKey);

            if (SecurityUtils.trimmedLength(deviceConfigKeyValue) != 0) {

                // Do not update the customer code if it is the same as the one already
                // stored in the db for the same id.
                final String[] custCodeArr = deviceConfigKeyValue.split("\\.");
                final String custFromDB = custCodeArr[0];
                // The comparison ignores case, so a code differing only in letter case leaves the
                // stored value unchanged.
                if (!customerCode.equalsIgnoreCase(custFromDB)) {
                    // Same id but a different customer code: update the stored value.
                    ConfigStore.updateConfig(storeName, configKey, configValue);
                }

            } else {
                ConfigStore.setConfig(storeName, configKey, configValue);
            }
        } catch (final SqlStoreException e) {
            // Logged here and also rethrown, so the caller still sees the failure.
            SecurityUtils.logError("Error while setting customerCode in DB" + e.getMessage(), e);
            throw new CryptoException(e);
        }
    }

    /**
     * Collects every certificate in PEM input into an in-memory BKS keystore under random aliases;
     * other PEM object types are skipped, empty input yields an empty keystore, and any failure,
     * including BKS being unavailable, becomes a CryptoException carrying only the message.
     */
    public static KeyStore loadKeyStoreFromPem(final byte[] pem) throws CryptoException {
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(pem);

        try {
            final PEMParser pemParser = new PEMParser(new InputStreamReader(inputStream));
            final KeyStore ks = KeyStore.getInstance("BKS");
            // load(null) initializes an empty keystore; entries cannot be added before this call.
            ks.load(null);
            Object object = pemParser.readObject();
            while (object != null) {
                if (object instanceof X509CertificateHolder) {
                    final X509CertificateHolder certificateHolder = (X509CertificateHolder) object;
                    final X509Certificate javaCert = new JcaX509CertificateConverter().getCertificate(certificateHolder);
                    ks.setCertificateEntry(SecurityUtils.random(), javaCert);
                }
                object = pemParser.readObject();
            }
            return ks;
        } catch (final Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Always logs, unlike logMessageIfEnabled; logger failures are printed, not thrown.
     */
    public static void logInfo(final String message) {
        try {
            ExecutorRegistry.getLogger().logMessage(message);
        } catch (final CryptoException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first parameter is appended to the sensor_detail_key_ prefix and the second names the
     * store.
     */
    public static String getSensorDetail(final String configKey, final String tenantId) throws CryptoException {
        try {
            final String deviceConfigKeyValue = ConfigStore.getConfig(tenantId, "sensor_detail_key_" + configKey);
            return deviceConfigKeyValue;
        } catch (final SqlStoreException ce) {
            throw new CryptoException(ce);
        }

    }

    /**
     * create=true lets Derby create the database when the folder has none; for "db" the URL is
     * jdbc:derby:db/rdm-client;create=true.
     */
    public static String buildDerbyUrl(final String dFolder) {
        return "jdbc:derby:" + dFolder + "/rdm-client;create=true";
    }

    /**
     * Decodes Base64 modulus and exponent as signed big-endian integers, matching toBase64's
     * output; bytes with the top bit set and no leading zero would read as negative.
     */
    public static RSAPublicKey buildRsaPublicKey(final String modulus, final String exponent) throws CryptoException {
        final byte[] modulusBytes = Base64.decode(modulus);
        final byte[] exponentBytes = Base64.decode(exponent);
        final BigInteger modulusInteger = new BigInteger(modulusBytes);
        final BigInteger exponentInteger = new BigInteger(exponentBytes);

            try {
                final RSAPublicKeySpec spec = new RSAPublicKeySpec(modulusInteger, exponentInteger);
                final KeyFactory factory = KeyFactory.getInstance("RSA");
                return (RSAPublicKey) factory.generatePublic(spec);
            } catch (final NoSuchAlgorithmException e) {
                throw new CryptoException(e);
            } catch (final InvalidKeySpecException e) {
                throw new CryptoException(e);
            }
    }

    public static int getReadTimeout(final String storeName, final String serialNo) {
        // If device certificate expiry is within 24 hours then return 3
        // minutes as read timeout.
        try {
            // Read timeout in milliseconds chosen from how close the stored device certificate is
            // to expiry; any failure reading or parsing it falls back to the default 60000 (one
            // minute).
            final String deviceCertAsString =
                    ExecutorRegistry.getCertificateHelper().getCertificate(storeName, serialNo);
            final Certificate clientCert = parseCertificate(deviceCertAsString);
            final X509Certificate x509Certificate = (X509Certificate) clientCert;
            final Date clientCertExpiryDate = x509Certificate.getNotAfter();
            // Now verify last 24 hours time of certificate expiry
            final Date cur = new Date();
            final long timeDiff = clientCertExpiryDate.getTime() - cur.getTime();
            // 86400000 ms is 24 hours; an already expired certificate gives a negative difference
            // and also lands here. A certificate expiring in 12 hours gives 43200000, which is
            // below the limit, so 180000 (three minutes) is returned.
            if (timeDiff < 86400000L) {
                SecurityUtils.logInfo("Device certificate is expired or about to expire. ReadTimeout : 180000");
                return 180000;
            } else {
                SecurityUtils.logInfo("We have still time in device certificate expiry. ReadTimeout :60000");
            }
        } catch (final Exception e) {
            SecurityUtils.logInfo("Error occured while getting readTimeout based on cert expiry so returning the default readTimeout : 60000 :: errorMessage : " + e.getMessage());
        }
        return 60000;
    }

    /**
     * Decodes Base64 text into DER bytes and parses one X.509 certificate; parse errors become
     * CryptoException.
     */
    public static Certificate parseCertificate(final String certificate) throws CryptoException {
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final byte[] decoded = Base64.decode(certificate);
            final Certificate result = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(decoded));
            return result;
        } catch (final CertificateException cee) {
            throw new CryptoException(cee);
        }
    }

    /**
     * Same digest as the byte-array overload, taken over the string's default-charset bytes; this
     * is the overload setPrivateKeyDigest and verifyKeyPairIntegrity both use.
     */
    public static String sha256Base64(final String value) throws CryptoException {
        final CryptoHelper helper = new CryptoHelper();
        final byte[] digest = helper.sha256(value.getBytes());
        return new String(Base64.encode(digest));
    }

    /**
     * Returns the text after one of six fixed numeric prefixes, trimmed; for "1133 ABC" the split
     * gives ["", " ABC"] and the result is "ABC". A matching prefix with nothing usable after it
     * gives "0"; blank input, "-1" or no matching prefix gives "".
     */
    public static String extractSafetyNetErrorCode(final String errorMessage) {
        String errorCode = "";
        try {
            final String[] snError1 = {"1133", "1134", "1138", "1320", "1321", "1325"};
            if (SecurityUtils.trimmedLength(errorMessage) != 0
                    && !errorMessage.equalsIgnoreCase("-1")) {

                // The bound 6 equals the prefix array's length; checking stops at the first prefix
                // the message starts with.
                for (int i = 0; i < 6; i++) {
                    if (errorMessage.startsWith(snError1[i])) {
                        // split treats the prefix as a regex; plain digits match literally, and a
                        // message equal to the prefix yields an empty array, hence "0" below.
                        final String[] errors = errorMessage.split(snError1[i]);
                        if (SecurityUtils.sizeOf(errors) == 2
                                && SecurityUtils.trimmedLength(errors[1]) != 0) {
                            errorCode = errors[1].trim();
                        } else {
                            errorCode = "0";
                        }
                        return errorCode;
                    }
                }
            }
        } catch (final Exception e) {
            SecurityUtils.logError("Error occured while getting actual safetyNet errorCode. errorMessage : "
                    + e.getMessage(), e);
        }
        return errorCode;
    }

    /**
     * Writes deviceCode + configKey as the value, creating the entry or updating it; for store "T"
     * and key "continuous_telemetry_keyS1" the value is "Tcontinuous_telemetry_keyS1". Errors are
     * only logged.
     */
    public static void refreshTelemetryKey(final String deviceCode, final String configKey) {
        try {
            final String deviceConfigKeyValue = ConfigStore.getConfig(deviceCode, configKey);
            if (SecurityUtils.trimmedLength(deviceConfigKeyValue) == 0) {
                ConfigStore.setConfig(deviceCode, configKey, deviceCode + configKey);
            } else {
                ConfigStore.updateConfig(deviceCode, configKey, deviceCode + configKey);
            }
        } catch (final SqlStoreException se) {
            SecurityUtils.logInfo(se.getMessage());
        } catch (final Exception e) {
            SecurityUtils.logInfo(e.getMessage());
        }
    }

    /**
     * Returns the PRE_PROD certificate from CertificateSource only after its public key matches a
     * key read from local files in configDir; configDir also serves as the store name for the
     * environment and flag lookups.
     */
    public static String fetchPreProdCertificate(String configDir) throws CryptoException {
        final CryptoHelper jsonHelper = new CryptoHelper();
        new CertificateSource();
        RSAPublicKey clientRSAPublicKey = null;
        final UidaiEnvironment environment = UidaiEnvironment.PRE_PROD;
        BufferedReader reader = null;

        boolean isUidaiCertificateUnified = false;

        boolean isUidaiPublicKeyValidationRequired = false;

        try {
            // A null environment (nothing stored) is allowed; only a stored non-PRODUCTION
            // environment is rejected.
            final UidaiEnvironment registeredServerEnvironment = SecurityUtils.getRegisteredServerEnvironment(configDir);
            if (registeredServerEnvironment != null
                    && registeredServerEnvironment != UidaiEnvironment.PRODUCTION) {
                SecurityUtils.logInfo("Registered server environment is not eligible for preprod cert. " +
                        "registeredServerEnvironment : " + registeredServerEnvironment);
                throw new CryptoException("Registered server environment is not eligible for preprod cert");
            }
            final String certificate = CertificateSource.getCertificate("PRE_PROD");

            final X509Certificate x509Certificate = (X509Certificate) SecurityUtils.parseCertificate(certificate);

            if (!SecurityUtils.isCertificateValid(x509Certificate)) {
                SecurityUtils.logInfo("UIDAI certificate is not valid. Environment : " + environment);
                throw new DefaultCodeException("UIDAI certificate is not valid");
            }

            // The server key taken from the fetched certificate is compared at the end with the
            // locally sourced client key.
            final RSAPublicKey serverRSAPublicKey = (RSAPublicKey) x509Certificate.getPublicKey();

            isUidaiCertificateUnified = isUidaiCertificateUnified(configDir);

            isUidaiPublicKeyValidationRequired = isUidaiPublicKeyValidationRequired(configDir);

            // The two store flags pick the local source: unified reads JSON fields from
            // uidaiCertData, validation-required reads a signed certificate from
            // pre-prodUidaiCert, and neither reads a plain Base64 certificate from
            // pre-prodUidaiCert.
            if (isUidaiCertificateUnified || isUidaiPublicKeyValidationRequired) {


                if (isUidaiCertificateUnified) {
                    //Reading for unified uidai public key
                    final File preProdUidaiCertFile = new File(configDir + "/uidaiCertData");

                    if (!preProdUidaiCertFile.exists()) {
                        throw new CryptoException("given UIDAI certificate doesnt exist");
                    }

                    SecurityUtils.logInfo("File Exists Reading the Certdata from File.");
                    reader = new BufferedReader(new FileReader(configDir + "/uidaiCertData"));
                    // Only the first line of the file is read, so the JSON must sit on one line.
                    final String certData = reader.readLine();
                    final boolean isValid = SecurityUtils.isValidJson(certData, UidaiCertificateData.class);

                    if (isValid) {
                        final UidaiCertificateData uidaiCertificateDetail =
                                (UidaiCertificateData) SecurityUtils.fromJson(certData,
                                        UidaiCertificateData.class);

                        if (uidaiCertificateDetail.getDeviceCode().isEmpty()
                                || uidaiCertificateDetail.getTimestamp().isEmpty()) {
                            throw new CryptoException("given UIDAI Pre-Prod certificate is compromised");
                        }

                        // The signature covers concatCertFields' joined text and is checked with
                        // the PRODUCTION environment key.
                        if (!jsonHelper.verifySignature(configDir,
                                SecurityUtils.concatCertFields(uidaiCertificateDetail),
                                uidaiCertificateDetail.getSignature(), UidaiEnvironment.PRODUCTION)) {
                            throw new DefaultCodeException("Uidai preprod certificate compromised");
                        }

                        // The client key is rebuilt from the Base64 modulus and exponent carried
                        // in the verified JSON.
                        clientRSAPublicKey =
                                SecurityUtils.buildRsaPublicKey(uidaiCertificateDetail.getPreProdKeyModulas(),
                                        uidaiCertificateDetail.getPreProdKeyPublicExponent());
                    }


                } else {
                    //Reading for preprod Uidai Public
                    final File preProdUidaiCertFile = new File(configDir + "/pre-prodUidaiCert");

                    if (!preProdUidaiCertFile.exists()) {
                        throw new CryptoException("given UIDAI Pre-Prod certificate doesnt exist");
                    }
                    SecurityUtils.logInfo("File Exists Reading the Certdata from File.");
                    reader = new BufferedReader(new FileReader(configDir + "/pre-prodUidaiCert"));
                    final String preProdCertData = reader.readLine();

                    final boolean isValid = SecurityUtils.isValidJson(preProdCertData, UidaiPreprodCertData.class);

                    if (isValid) {
                        final UidaiPreprodCertData uidaiPreprodCertificateDetail =
                                (UidaiPreprodCertData) SecurityUtils.fromJson(preProdCertData,
                                        UidaiPreprodCertData.class);

                        // Here the signature covers the Base64 certificate text itself, again
                        // checked against the PRODUCTION environment.
                        if (!jsonHelper.verifySignature(configDir, uidaiPreprodCertificateDetail.getCertificate(),
                                uidaiPreprodCertificateDetail.getSignature(), UidaiEnvironment.PRODUCTION)) {
                            throw new DefaultCodeException("Uidai preprod certificate compromised");
                        }

                        final X509Certificate parsedCert =
                                (X509Certificate) SecurityUtils.parseCertificate(uidaiPreprodCertificateDetail
                                        .getCertificate());

                        clientRSAPublicKey = (RSAPublicKey) parsedCert.getPublicKey();
                    }
                }
            } else {

                //Reading for the old pre-prod UIDAI certificate file
                final File preProdCertFile = new File(configDir + "/pre-prodUidaiCert");
                if (preProdCertFile.exists()) {

                    SecurityUtils.logInfo("File Exists Reading the Certdata from File.");
                    // The older layout stores the Base64 certificate directly as the file's first
                    // line, with no signature check.
                    reader = new BufferedReader(new FileReader(configDir + "/pre-prodUidaiCert"));
                    final String preProdCert = reader.readLine();

                    final X509Certificate parsedCert =
                            (X509Certificate) SecurityUtils.parseCertificate(preProdCert);

                    clientRSAPublicKey = (RSAPublicKey) parsedCert.getPublicKey();

                } else {
                    throw new CryptoException("given UIDAI Pre-Prod certificate doesnt exist");
                }
            }

            // Both keys are hashed over their standard encodings, so equal keys give equal digests
            // whatever certificate carried them.
            final String serverCertificatehash = SecurityUtils.sha256Base64(serverRSAPublicKey.getEncoded());
            final String clientCertificatehash = SecurityUtils.sha256Base64(clientRSAPublicKey.getEncoded());

            if (!clientCertificatehash.equalsIgnoreCase(serverCertificatehash)) {
                SecurityUtils.logInfo("UIDAI client and server public key hash mismatch");
                throw new DefaultCodeException("UIDAI public key mismatch");
            }

            return certificate;

        } catch (final IOException e) {
            // Only I/O failures are translated here; CryptoException and other exceptions thrown
            // above propagate unchanged.
            throw new CryptoException("Not able to download the certificate or Not able to read the certificate from " +
                    "file.");
        } finally {
            // The single reader, whichever branch opened it, is closed here; close failures are
            // ignored.
            try {
                if (reader != null) {
                    reader.close();
                }

            } catch (final IOException e) {
            }
        }
    }

    /**
     * True when the per-device key continuous_telemetry_key<deviceCode> or, failing that, the
     * generic continuous_telemetry_key holds a non-blank value; any exception gives false.
     */
    public static boolean hasTelemetryKey(final String tenantId, final String deviceCode) {
        try {
            final String contTelConfigKey = "continuous_telemetry_key" + deviceCode;
            String deviceConfigKeyValue = ConfigStore.getConfig(tenantId, contTelConfigKey);

            if (SecurityUtils.trimmedLength(deviceConfigKeyValue) == 0) {
                final String defaultConfigKeyValue = ConfigStore.getConfig(tenantId, "continuous_telemetry_key");
                deviceConfigKeyValue = defaultConfigKeyValue;
            }

            return SecurityUtils.trimmedLength(deviceConfigKeyValue) != 0;
        } catch (final SqlStoreException e) {
            SecurityUtils.logInfo(e.getMessage());
            return false;
        } catch (final Exception e) {
            SecurityUtils.logInfo(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the environment stored under registered_server_environment, or null when none is
     * stored, the store fails or the stored name matches no enum constant.
     */
    public static UidaiEnvironment getRegisteredServerEnvironment(final String deviceCode) {
        try {
            final String registeredEnvironment =
                    ConfigStore.getConfig(deviceCode, "registered_server_environment");
            SecurityUtils.logInfo("Registered environment from db: " + registeredEnvironment);
            if (SecurityUtils.trimmedLength(registeredEnvironment) != 0) {
                return UidaiEnvironment.valueOf(registeredEnvironment);
            }
        } catch (final Exception e1) {
            SecurityUtils.logError("Error while getting registered server environment. error : "
                    + e1.getMessage(), e1);
        }
        return null;
    }

    /**
     * True only when the stored device certificate can be fetched and parsed and is within its
     * validity dates right now; every failure is logged and gives false.
     */
    public static boolean isCertificateValidFor(final String storeName, final String serialNo) {
        boolean isCertExpiryDateValidityValid = false;
        try {
            final String deviceCertAsString = ExecutorRegistry.getCertificateHelper().getCertificate(storeName, serialNo);
            final Certificate clientCert = SecurityUtils.parseCertificate(deviceCertAsString);
            final X509Certificate x509Certificate = (X509Certificate) clientCert;
            isCertExpiryDateValidityValid = SecurityUtils.isCertificateValid(x509Certificate);
            if (isCertExpiryDateValidityValid) {
                return true;
            }
        } catch (final Exception e) {
            SecurityUtils.logInfo(e.getMessage());
        }
        return false;
    }

    /**
     * Write-once: when an environment is already stored nothing changes, otherwise the value
     * loaded from the device's certificate store is saved.
     */
    public static void persistRegisteredEnvironment(final String deviceCode) throws CryptoException {
        final UidaiEnvironment registeredEnvironmentFromDB = getRegisteredServerEnvironment(deviceCode);
        if (registeredEnvironmentFromDB != null) {
            return;
        }

        try {
            final String registeredEnvironment = new UidaiCertificateStore(deviceCode).loadEnvironment();
            SecurityUtils.logInfo("Registered environment from file : " + registeredEnvironment);
            ConfigStore.setConfig(deviceCode, "registered_server_environment", registeredEnvironment);
        } catch (final SqlStoreException e) {
            SecurityUtils.logError("Exception occured while persisting registered server environment. error : "
                    + e.getMessage(), e);
            throw new CryptoException(e);
        } catch (CryptoException ce) {
            SecurityUtils.logInfo("Exception occured while persisting registered server environment because device is not registered. error : "
                    + ce.getMessage());
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; blank or any other text gives
     * false, while store errors become CryptoException.
     */
    public static boolean isUidaiPublicKeyValidationRequired(final String deviceCode) throws CryptoException {
        boolean isUidaiPublicKeyValidationRequired;
        try {
            final String isRequired = ConfigStore.getConfig(deviceCode,
                    "is_uidai_public_key_validation_required");
            if (SecurityUtils.trimmedLength(isRequired) == 0) {
                isUidaiPublicKeyValidationRequired = false;
            } else {
                isUidaiPublicKeyValidationRequired = Boolean.valueOf(isRequired);
            }
        } catch (final SqlStoreException e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e);
        }
        return isUidaiPublicKeyValidationRequired;
    }

    /**
     * An absent file counts as success; otherwise the result is whether File.delete succeeded.
     */
    public static boolean deleteFile(final String keystorepath) {
        final File file = new File(keystorepath);
        if (!file.exists()) {
            return true;
        }
        final File file1 = new File(keystorepath);
        final boolean deleted = file1.delete();
        return deleted;
    }

    /**
     * Sets the unified flag to "true" only when no value is stored yet, so an existing value,
     * whatever it is, is never overwritten.
     */
    public static void markUidaiCertificateUnified(final String deviceCode) throws CryptoException {
        try {

            final String regUidaiCertUnifiedValue =
                    ConfigStore.getConfig(deviceCode, "is_uidai_certificate_unified");

            if (SecurityUtils.trimmedLength(regUidaiCertUnifiedValue) != 0) {
                return;
            }

            ConfigStore.setConfig(deviceCode, "is_uidai_certificate_unified", "true");

        } catch (final SqlStoreException e) {
            SecurityUtils.logError("Error while setting setUidaiCertificateUnifiedStatus" + e.getMessage(), e);
            throw new CryptoException(e);
        }
    }

    /**
     * Any non-blank stored value, even "false", counts as unified; blank or any exception gives
     * false.
     */
    public static boolean isUidaiCertificateUnified(final String deviceCode) {
        try {

            final String regUidaiCertUnifiedValue
                    = ConfigStore.getConfig(deviceCode, "is_uidai_certificate_unified");

            boolean isUidaiCertificateUnified = false;
            if (SecurityUtils.trimmedLength(regUidaiCertUnifiedValue) != 0) {
                isUidaiCertificateUnified = true;
            }

            SecurityUtils.logInfo("isUidaiCertificateUnified : " + isUidaiCertificateUnified);

            return isUidaiCertificateUnified;

        } catch (final Exception ce) {
            SecurityUtils.logError("Error while getting UIDAI certificate unified field fromDB : " + ce.getMessage(), ce);
            return false;
        }
    }

    /**
     * Parses the JSON proxy setting and copies fields according to type: manual copies user,
     * password, port and host; username-and-password copies only the credentials; other types
     * carry only the type. No stored value or any failure, including an unknown type name, gives
     * null.
     */
    public static CustomProxy getProxySetting(final String deviceCode) {
        new ConfigStore();
        try {
            final String proxySettingDetailString = ConfigStore.getConfig(deviceCode, "proxy_setting_key");
            if (SecurityUtils.trimmedLength(proxySettingDetailString) != 0) {
                final ProxyDAO proxyDAO = (ProxyDAO) fromJson(proxySettingDetailString, ProxyDAO.class);
                final CustomProxy customProxy = new CustomProxy();
                customProxy.setProxyType(ProxySettingType.valueOf(proxyDAO.getProxyType()));

                // The switch re-derives the constant from the already set type's string form, so
                // it branches on the same value stored just above.
                switch (ProxySettingType.valueOf(customProxy.getProxyType().toString())) {

                    case MANUAL_SETTING: {
                        customProxy.setProxyUser(proxyDAO.getProxyUser());
                        customProxy.setProxyPassword(proxyDAO.getProxyPassword());
                        customProxy.setPort(proxyDAO.getPort());
                        customProxy.setHostip(proxyDAO.getHostip());
                        customProxy.setProxyType(ProxySettingType.valueOf(proxyDAO.getProxyType()));
                        break;
                    }

                    case USERNAME_AND_PASSWORD_SETTING: {
                        customProxy.setProxyUser(proxyDAO.getProxyUser());
                        customProxy.setProxyPassword(proxyDAO.getProxyPassword());
                        customProxy.setProxyType(ProxySettingType.valueOf(proxyDAO.getProxyType()));
                        break;
                    }

                    default:
                        customProxy.setProxyType(ProxySettingType.valueOf(proxyDAO.getProxyType()));
                        break;
                }

                return customProxy;
            }
        } catch (final SqlStoreException se) {
            SecurityUtils.logInfo("Error in db :" + se.getMessage());
        } catch (final Exception ex) {
            SecurityUtils.logInfo(ex.getMessage());
        }
        return null;
    }

    /**
     * Blank or missing value gives 0; non-numeric text throws NumberFormatException, which is
     * caught, logged and also gives 0.
     */
    public static int getSslCertVersion(final String deviceCode) {
        try {
            final String sslCertVersion = ConfigStore.getConfig(deviceCode, "ssl_cert_version");
            return Integer.parseInt((SecurityUtils.trimmedLength(sslCertVersion) == 0) ? "0" : sslCertVersion);
        } catch (final SqlStoreException se) {
            SecurityUtils.logInfo("Error in DB :" + se.getMessage());
        } catch (final Exception ex) {
            SecurityUtils.logInfo("Error :" + ex.getMessage());
        }
        return Integer.parseInt("0");
    }

    public static boolean fileExists(final String filePath) {
        final File nonexistentFile = new File(filePath);
        if (nonexistentFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Parses the stored JSON into a DomainOverrideDetail; no stored value, a store error or
     * unparseable JSON (fromJson returns null) gives null.
     */
    public static DomainOverrideDetail getDomainOverrideDetail(final String deviceCode) {
        new ConfigStore();
        try {
            final String domainOverrideDetailString =
                    ConfigStore.getConfig(deviceCode, "domain_override_detail_key");
            if (SecurityUtils.trimmedLength(domainOverrideDetailString) != 0) {
                return (DomainOverrideDetail) fromJson(domainOverrideDetailString, DomainOverrideDetail.class);
            }
        } catch (final SqlStoreException se) {
            SecurityUtils.logInfo("Error in db :" + se.getMessage());
        } catch (final Exception ex) {
            SecurityUtils.logInfo(ex.getMessage());
        }
        return null;
    }

    /**
     * Nested maps are flattened recursively with flattenMap's sorted-key rule; everything else
     * goes through String.valueOf, so a null value adds "null".
     */
    private static Object stringifyValue(final Object object) {
        String sb = "";
        if (object instanceof Map) {
            return SecurityUtils.flattenMap((Map<String, Object>) object);
        } else {
            sb = String.valueOf(object);
        }
        return sb;
    }

    /**
     * Returns the socket's enabled protocols that also appear in
     * RDMConstants.WHITELISTED_TLS_PROTOCOLS, keeping the socket's order; with a null argument a
     * socket from the default SSL context is used. The socket must be an SSLSocket for the cast
     * below.
     */
    public static String[] filterTlsProtocols(Socket socket) {
        try {
            if (socket == null) {
                socket = SSLContext.getDefault().getSocketFactory().createSocket();
            }
        } catch (final Exception e) {
            SecurityUtils.logInfo(e.getMessage());
        }

        final List<String> filteredTlsProtocols = new ArrayList<String>();
        final String[] enabledProtocols = ((SSLSocket) socket).getEnabledProtocols();
        SecurityUtils.logInfo("Device enabled protocols :" + Arrays.toString(enabledProtocols));

        for (final String enabledProtocol : enabledProtocols) {
            // Membership test against the whitelist array, rebuilt as a list on each loop pass;
            // protocols not listed are dropped.
            if (Arrays.asList(RDMConstants.WHITELISTED_TLS_PROTOCOLS).contains(enabledProtocol)) {
                filteredTlsProtocols.add(enabledProtocol);
            }
        }
        SecurityUtils.logInfo("Filtered protocols list :" + filteredTlsProtocols);
        return filteredTlsProtocols.toArray(new String[0]);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception object is
        // thrown as it is; the RuntimeException return type exists only so callers can write throw
        // sneakyThrow(e) and satisfy the compiler's flow analysis.
        throw (T) thrown;
    }
}
