/*
 * Gathers shared constants in one interface: property and settings keys, timeouts in milliseconds,
 * keystore and signature settings, event and command type names, table and column names, and the
 * strings used to open, query and shut down an embedded Apache Derby database. All fields are
 * implicitly public static final. Most are literals that the compiler copies into each class that
 * reads them. The three values whose names start with CREATE_ are instead computed by
 * ValueDecryptor.decryptCached when the interface is initialized, so the first read of one of them
 * runs those calls.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.impl.ValueDecryptor;

public interface RDMConstants {

    int MAX_SAFETYNET_RETRY = 3;

    String MODEL_ID = "MODEL_ID";

    String CUSTOMER_CODE_FOR_GIVEN_DEVICE_CODE = "customerCode";
    /**
     * Holds the same string as CUSTOMER_CODE_FOR_GIVEN_DEVICE_CODE, so a value stored under either
     * name is read back under the other.
     */
    String CUSTOMER_CODE = "customerCode";
    /**
     * Ends with an underscore, unlike most keys here, which fits use as a prefix joined to a
     * suffix.
     */
    String SENSOR_DETAIL = "sensor_detail_key_";


    String LICENSE_HASH_PROP_KEY = "mtom.authentication.hash";
    String LICENSE_SECRET_PROP_KEY = "mtom.authentication.secret";

    String ENABLE_DEBUG_LOGS_DB_KEY = "enable.debug.logs";

    String TELEMETRY_REQUEST_TIME_INTERVAL = "telemetry.request.time.interval";
    String COMMAND_COMPLETED_EVENT_TYPE = "_RDM_CommandCompleted";
    String INTERNAL_EVENT_SOURCE = "Internal_Event_Source";
    String DEVICE_CONNECTED_EVENT_TYPE = "_RDM_DeviceConnected";

    String IS_UIDAI_PUBLIC_KEY_VALIDATION_REQUIRED = "is_uidai_public_key_validation_required";

    String IS_UIDAI_CERTIFICATE_UNIFIED = "is_uidai_certificate_unified";

    String DOMAIN_SETTING_KEY = "domain_override_detail_key";

    String PROXY_SETTING_KEY = "proxy_setting_key";


    /**
     * 180000 ms is three times DEFAULT_READ_TIMEOUT_IN_MILLIS (60000 ms), giving a read that may
     * wait three minutes instead of one.
     */
    int MC_BASED_READ_TIMEOUT_IN_MILLIS = 180000; //ms (3 minute)

    int DEFAULT_CONNECT_TIMEOUT_IN_MILLIS = 60000; //ms

    int DEFAULT_READ_TIMEOUT_IN_MILLIS = 60000; //ms

    /**
     * Ends with a colon and no space, so any text appended to it follows the colon directly.
     */
    String RDM_AUTH_CONST = "auth rdm:";

    String RDM_CONSTANT = "rdm";

    String KEY_STORE_TYPE = "PKCS12";

    String ANDROID_KEYSTORE_TYPE = "AndroidKeyStore";

    /**
     * "BC" is the provider name the Bouncy Castle library registers with JCA, used wherever a
     * provider is named explicitly.
     */
    String BOUNCY_CASTLE_CRYPTO = "BC";

    String KS_FILE_NAME = "rdata.ki";

    String KEY_STORE_PWD_KEY = "KEY_STORE_PWD";

    String KS_FILE_KEY = "KS_FILE_KEY";

    String TENANT_PUBLIC_KEY_ID_PROP = "tenant.public.key.id";

    String TENANT_PUBLIC_KEY_PROP = "device.public.key";

    String SDK_VERSION = "1.38";

    String DEVICE_EXPIRY = "deviceExpiry";
    /**
     * Standard JCA name for an RSA signature over a SHA-256 digest.
     */
    String SIGNATURE_ALGO = "SHA256withRSA";

    String TENANT_CODE = "tenant.code";

    String DEVICE_CODE = "DEVICE_CODE";

    String PUBLIC_KEY_ID = "PUBLIC_KEY_ID";

    String COMPLIANCE_LEVEL = "COMPLIANCE_LEVEL";

    String COMPLIANCE_LEVEL_0 = "L0";

    String COMPLIANCE_LEVEL_1 = "L1";

    String DEFAULT_RD_SERVICE_VERSION = "0.0";

    String RD_SERVICE_VERSION = "RD_SERVICE_VERSION";

    String BLANK_STRING = "";

    String NEWLINE_CHAR = "\n";

    String SLASH = "/";

    String HOST_ID = "HOST_ID";

    String RD_SERVICE_ID = "RD_SERVICE_ID";

    String PROPERTIES_FILE_PATH = "props/config.properties";

    String REGISTRATION_URL_PROP = "rdm.registration.url";

    String CLIENT_SIDE_KEY_GEN_TYPE = "clientSide";

    /**
     * Standard Java system property that holds the runtime's name; ANDROID_RUNTIME_VALUE and
     * JAVA_RUNTIME_VALUE are two values it can take.
     */
    String RUNTIME_ENVIRONMENT_KEY = "java.runtime.name";

    String ANDROID_RUNTIME_VALUE = "Android Runtime";

    String JAVA_RUNTIME_VALUE = "Java(TM) SE Runtime Environment";

    String REQUEST_CONTENT_TYPE = "application/json";

    int RSA_KEY_SIZE = 2048;

    String RDSERVICE_SDK_VERSION = "sdk.version";


    //Safety Net
    String AUTHENTICATION_REQUIRED = "mtom.authentication.required";

    /**
     * 180000 ms is three minutes; at SAFETY_NET_CHECK__SLEEP_TIME of 5000 ms, 180000 / 5000 = 36
     * waits fit within this span.
     */
    long SAFETY_NET_CHECK_TIMEOUT_MILLIS = 180000L;

    int SAFETY_NET_USER_RECOVERABLE_ERROR_CODE_PREFIX = 2000;

    int SAFETY_NET_CHECK__SLEEP_TIME = 5 * 1000; //ms (5 seconds)

    String SAFETY_NET_API_KEY = "SAFETY_NET_API_KEY";


    //Key Rotation
    String ENCRYPTED_SESSION_KEY = "ENCRYPTED_SESSION_KEY";

    String KEY_ROTATION_URL_PROP = "rdm.keyrotation.url";

    int KEY_ROTATION_THREAD_SLEEP_TIME = 5 * 1000; //ms (5 seconds)

    //SSL Rotation
    String SSL_CERT_URL_PROP = "rdm.ssl.certificate.url";

    String TOKEN_REQUISITE_URL_PROP = "rdm.token.requisite.url";

    String SSL_CERT_VERSION_KEY = "ssl_cert_version";

    String SSL_CERT_FILE = "sslCert";

    String UIDAI_CERT_FILE = "/uidaiCertData";

    String UIDAI_PRE_PROD_CERT_FILE = "/pre-prodUidaiCert";

    String UIDAI_PREPROD_CERT_URL_PROP = "uidai.preprod.cert.url";

    int MAX_TELEMETRY_RETRIES = 3;

    /**
     * Protocol names in the form SSLSocket.setEnabledProtocols accepts; only TLS 1.2 and 1.3 are
     * listed.
     */
    String[] WHITELISTED_TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    /**
     * Registered Server Environment
     */
    String REGISTERED_SERVER_ENVIRONMENT = "registered_server_environment";


    //Telemetry
    String TELEMETRY_FREQUENCY_DB_KEY = "server.telemetry.frequency.in.min";
    /**
     * A String rather than an int, so callers either concatenate it into text or parse it to 50
     * before numeric use.
     */
    String DEVICE_EVENTS_FETCH_SIZE = "50";

    String TELEMETRY_URL_PROP = "rdm.telemetry.url";

    //Miscellaneous
    String ANDROID_RUNTIME_ENVIRONMENT = "ANDROID";

    String NON_ANDROID_RUNTIME_ENVIRONMENT = "NON-ANDROID";

    String JAVA_RUNTIME_ENVIRONMENT = "JAVA";

    String DEFAULT_OS_NAME = "Windows";

    /**
     * The string "0", which parses to the int 0 that TelemetryRequestParams.sslCertVersion holds
     * when it is never set.
     */
    String DEFAULT_SSL_CERT_VERSION = "0";

    String CONTINUOUS_TELEMETRY_KEY = "continuous_telemetry_key";

    String ENCRYPTED_CREATE_TELEMETRY_CALL_DETAILS_TABLE = "ydAMqPCjV/sJCAmBhRf2jygWR0867gutEef0AgUloM5oibrRdAaGLmUmFVbn6HwWQlu10I3B4Id2p3n0SjPy0pYD/uu6u8SNmgx5XfaaK7oIq6+BxZscJQiyD7TJdbmCuHT45NSKKpb2BdjI3jEcrXilaqiOFG6m9lCeHt0WdQW0tbtdF2EB5Xt1kEzgGo2Eg6af3fgkYX218n2FzuLmVP13vUCe8qD0C7+lQ6Ei2fWxGeLM99Bpty8seGufAGuJWt03UJIxPomxUvYFd2AFgUCijUWxDbjkaITykiYrYxdS6h5IORZhhLUUeF5v1Z52KNJ5yyGkQmg8ssxg2s3OFqWUNBtQ";

    /**
     * Not a compile-time constant: it is computed by passing the encrypted text above to
     * ValueDecryptor.decryptCached during interface initialization. Reading this field therefore
     * triggers that initialization, while reading a literal such as DATABASE_NAME does not. If the
     * call throws, initialization fails with ExceptionInInitializerError, and later accesses to
     * these fields fail as well.
     */
    String CREATE_TELEMETRY_CALL_DETAILS_TABLE = ValueDecryptor.decryptCached(ENCRYPTED_CREATE_TELEMETRY_CALL_DETAILS_TABLE);

    String ENCRYPTED_CREATE_DEVICE_EVENTS_TABLE = "YNjMSOfucJiEoxd0jPf4eYqCKBtnC94O2KcD4ER+efIQvDi+VfORtS53DklVdrB8HsXPyNejuV1knhC6LFTmCTmDmjgpffFHMY0nL+mPyUT0ZsIeU1qFOPgLNxn/40zZCUiYuPvoiUs3MiBLPPVKkeephZtsy4Bar0GCRFrIzPbSCOWPTuaxXSpG/Vm7YB+YYW8NViZ5/4Dnd36tfSl/3aZ+u1GLtuRNoy0IpanwcwGLrU8rUQTx/FUxz1j+gMVkGGcr+oQ7vyrucNdi3z9lMmhOeJ3G+Xo8DA7cy2x5ws37QlAdId3K4J0MUCzWuywcb1DEsG9b4cUnYAfOBMziINdNMQe9/25zxxy4qV9YvKnGZo92lnZmuAISuuhLXU33Rkgj92EKXzQtD5AJaEC/tWReEg816koWcCWfEQXkAwvTlcM/B2c2TupJHIkIXjv3UmnQC/DKe+AlJePjmbF2r+yY3hyb3U6bD5+DrA/1GXHAbb8Q+AkaUmldEYbw9i9FXy1unoZabvVJyD0Kyg+cHd2Sdv6osnKIRunbZS4rrT5eapdPMThqA8HyCg==";

    /**
     * Decrypted in the same way; interface fields are initialized in textual order, so this call
     * runs after the one above.
     */
    String CREATE_DEVICE_EVENTS_TABLE = ValueDecryptor.decryptCached(ENCRYPTED_CREATE_DEVICE_EVENTS_TABLE);

    String ENCRYPTED_CREATE_CLIENT_SETTINGS_TABLE = "V2ggJNiPum/1Zbiy9QtcqFJTFj5H19x0d7v8ik/4e99iJnoto2i2uAhzHah0Qp1iOkyUMveK02acXwOCgVpRKw34K1AGdMFe+f3d56vU5by+NfWpQXo+Qy8g/FrICsMGb5/Wogm2SwjvwAsFL4Ha1X1DiuMaaZDg9FInT1Switrp1V3O+XJiJwQM1PEMDv9dOQ==";

    /**
     * Third and last decrypted value; it is initialized after the two above.
     */
    String CREATE_CLIENT_SETTINGS_TABLE = ValueDecryptor.decryptCached(ENCRYPTED_CREATE_CLIENT_SETTINGS_TABLE);

    String DATABASE_NAME = "rdm-client.db";

    int DATABASE_VERSION = 1;

    String DEVICE_EVENTS_TABLE_NAME = "DEVICE_EVENTS";

    String TELEMETRY_CALL_DETAILS_TABLE_NAME = "TELEMETRY_CALL_DETAILS";

    String CLIENT_SETTINGS_TABLE_NAME = "CLIENT_SETTINGS";

    String SETTINGS_KEY = "STORE_KEY";

    String SETTINGS_VALUE = "VALUE";

    String SUSPENDED_DEVICES_KEY = "SUSPENDED_DEVICES";

    long MC_EXPIRY_THRESHOLD_IN_MILLIS = 86400000L; //24*60*60*1000

    /**
     * A JSON object with one boolean member set to true, kept as ready-made text with escaped
     * quotes.
     */
    String SEND_CUSTOMER_INFO_EVENT_DATA = "{\"sendCustomerInfo\": true}";

    //DB table columns
    String ID = "ID";

    String PLATFORM = "PLATFORM";

    String CREATED_ON = "CREATED_ON";

    String SERIAL_NO = "SERIAL_NO";

    String EVENT_TYPE = "EVENT_TYPE";

    String EVENT_SOURCE = "EVENT_SOURCE";

    String EVENT_TIME_STAMP = "EVENT_TIME_STAMP";

    String SIGNATURE = "SIGNATURE";

    String GEOLOCATION = "GEOLOCATION";

    String EVENT_DATA = "EVENT_DATA";

    String LAST_ACCESS_TIME = "LAST_ACCESS_TIME";

    String PRIVATE_KEY_MODULUS_DIGEST = "PRIVATE_KEY_MODULUS_DIGEST";

    String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * Joined as DERBY_PROTOCOL + DERBY_DB_NAME + DERBY_DB_CREATE_FLAG these give
     * jdbc:derby:rdm-client;create=true, which makes embedded Derby create the database if it does
     * not exist yet.
     */
    String DERBY_PROTOCOL = "jdbc:derby:";
    String DERBY_DB_NAME = "rdm-client";
    String DERBY_DB_CREATE_FLAG = ";create=true";
    /**
     * Both strings end with an opening parenthesis, so the caller must append the quoted arguments
     * and a closing parenthesis to form a complete Derby system call.
     */
    String DERBY_DB_GET_PROPERTY = "VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY(";
    String DERBY_DB_SET_PROPERTY = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(";
    /**
     * Appended to a Derby JDBC URL, ;shutdown=true asks Derby to shut the database down; Derby
     * reports a successful shutdown by throwing an SQLException.
     */
    String DERBY_DB_SHUT_DOWN_FLAG = ";shutdown=true";

    /**
     * SimpleDateFormat pattern with a four-digit year and a 24-hour hour field (HH).
     */
    String PRINT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Ends with a dot, which fits use as a prefix for property keys.
     */
    String WHITELISTED_CALLER_APPS = "whitelisted.caller.apps.";

    String WHITELIST_CALLER_APPS_COMMAND = "_RDM_WhitelistCallerApps";

    String KEY_ROTATION_WITH_SAFETY_NET_COMMAND = "_RDM_RotateKeyWithSafetyNetCheck";

    String KEY_ROTATION_COMMAND = "_RDM_RotateKey";

    String INFORM_SUSPENSION_COMMAND = "_RDM_InformSuspension";


}
