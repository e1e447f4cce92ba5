/*
 * Holds public static identifiers and hex-digit strings, plus one object's worth of device,
 * session, capture, result and error state. Most methods are plain getters or setters over
 * private, package-private or public fields. Values change only when callers store them, and
 * nothing here computes, validates or persists them. Several setters take Boolean wrappers and
 * unbox them into primitive fields, and several getters box primitives back into Boolean, so a
 * null argument to those setters throws NullPointerException.
 */
package com.renratra.rdservice;

public class DeviceConfig {

    /**
     * Static and non-final, so any assignment changes the value for all code in the process. The
     * three identifiers are plain literals and are read as they stand.
     */
    public static String dpId = "ACMEBIO.ACMEBIO";
    public static String rdsId = "ACMEBIO.AND.001";
    public static String rdsVer = "1.0.12";
    /**
     * Hex-digit strings kept as text. Nothing in this class decodes or joins them, and like the
     * identifiers above they are static and reassignable.
     */
    public static String encodedKey1 = "41497A6153794179694E";
    public static String encodedKey2 = "777A3870713247666265";
    public static String encodedKey3 = "7551583976517A36514A";
    public static String encodedKey4 = "664B4C642D70454863";
    public static String encodedKey5 = "6a3566787a2b336b58543559466474"; // First Part
    public static String encodedKey6 = "397a7a6e4e49322b45756243746958"; // Second Part
    public static String encodedKey7 = "347a66376d564d3155674a6c733d"; // Third Part
    /**
     * A second run of hex-digit strings, eight fields long. As with the others, this class only
     * declares them.
     */
    public static String encodedKey8 = "4d466b77457759484b6f5a497a6a30";
    public static String encodedKey9 = "43415159494b6f5a497a6a30444151";
    public static String encodedKey10 = "634451674145506163645758776967";
    public static String encodedKey11 = "7754346a6b704f7535315873413979";
    public static String encodedKey12 = "2b6b7532714e775431666a526b3762";
    public static String encodedKey13 = "70396f446d4148554568354265794e";
    public static String encodedKey14 = "51795135625a31646354434470446c";
    public static String encodedKey15 = "3830456772423672776d312b4843696c773d3d";

    /**
     * Numeric results start at the int default of 0 until a setter stores a value.
     */
    private int qualityScore;
    private int errorCode;
    private int resultFlag;
    private int retryAttempts;


    /**
     * Image fields, each 0 until set. Their setters store values as given with no range check, so
     * negative sizes are accepted.
     */
    private int imageWidth;
    private int imageHeight;
    private int imageQuality;
    private int captureCount;

    /**
     * Also starts at 0, and its setter accepts any int.
     */
    private int threshold;

    /**
     * Both arrays are null until set. Their setters and getters pass the array reference through,
     * so changes a caller makes after storing are visible to every later reader.
     */
    private byte[][] rawTemplates;
    private byte[][] templates;
    /**
     * Both keys start as empty strings and are only ever replaced whole by their setters.
     */
    private String primaryKey = "";
    private String secondaryKey = "";
    /**
     * Public and a String, so it can be changed either directly or through setTimeoutMillis.
     * Nothing here parses it as a number.
     */
    public String timeoutMillis = "15000";
    /**
     * retryDelay and maxAttempts have getters but no setters, so they stay at 30 and 200 for the
     * object's life.
     */
    private int retryDelay = 30;
    private int maxAttempts = 200;

    /**
     * Fixed message strings with getters only.
     */
    private String startError = "BT_FAILED_TO_START";
    private String bondError = "RET_BOND_FAIL";

    /**
     * Device identity strings start empty, and their getters return them unchanged, so an unset
     * value reads as the empty string, not null.
     */
    private String deviceSerial = "";
    private String deviceModel = "";
    private String modelName = "";
    private String serviceVersion = "";
    private String firmwareVersion = "";
    private String hardwareVersion = "";

    private String productName = "";
    private String vendorName = "";

    /**
     * Public and also has a setter; it holds N until changed.
     */
    public String statusFlag = "N";

    /**
     * Ten session strings, each defaulting to empty and each with its own getter and setter.
     */
    private String deviceSession = "";
    private String sessionKey = "";
    private String sessionId = "";
    private String sessionToken = "";
    private String sessionNonce = "";
    private String sessionDigest = "";
    private String sessionSalt = "";
    private String sessionIv = "";
    private String sessionTag = "";
    private String sessionLabel = "";

    /**
     * Result and response strings start empty and are overwritten whole by their setters.
     */
    private String resultCode = "";
    private String resultMessage = "";
    private String responseCode = "";
    private String responseMessage = "";
    private String captureStatus = "";


    private String pidXml = "";
    private String qualityStatus = "";
    private String rdServiceInfo = "";
    private String rdServiceVersion = "";
    private String deviceXml = "";
    private String deviceStatus = "";
    private String deviceMessage = "";
    private String deviceCode = "";
    /**
     * Read back through getWadhCodeValue, which has a different name from its setter.
     */
    private String wadhCode = "";
    /**
     * Defaults to the four-character text null, not a null reference, so an unset error type reads
     * as that word.
     */
    private String errorType = "null";
    private String errorInfo = "";
    private String errorDetail = "";
    private String errorStatus = "";
    private String errorCodeMessage = "";

    /**
     * Package-private, so classes in this package can read or write these fields directly as well
     * as through the accessors. pidBytes starts null, and its setter keeps the caller's array
     * reference.
     */
    String pidData = "";
    byte[] pidBytes = null;


    private String pidHash = "";
    public String deviceId = "";
    /**
     * Public like deviceId above it, and also reachable through its accessors; it starts as N.
     */
    public String rdServiceStatus = "N";

    /**
     * All flags start false except autoRetry. Setters that take Boolean unbox their argument, so
     * passing null throws NullPointerException.
     */
    private boolean sessionReady = false;
    private boolean deviceReady = false;
    private boolean captureEnabled = false;
    private boolean templateReady = false;
    private boolean bondReady = false;
    private boolean connectedFlag = false;
    private boolean initialized = false;
    private boolean validated = false;
    private boolean stored = false;
    private boolean enabled = false;
    private boolean online = false;
/**
 * Starts true, the only flag here that does; setAutoRetry is its only accessor.
 */
private boolean autoRetry = true;

    private boolean secure = false;
    private boolean trusted = false;
    private boolean verified = false;
    private boolean locked = false;
    private boolean active = false;
    private boolean paused = false;
    private boolean ready = false;

    /**
     * Each of these two flags has two getters that return the same field.
     */
    private boolean cancelled = false;
    private boolean failed = false;

    /**
     * Public array of 1382 slots, all null at construction; no method in this class writes to it.
     */
    public String[] pidTable = new String[1382];

    /**
     * Capture strings start empty, and each has a setter and a getter.
     */
    private String captureData = "";
    private String captureCode = "";
    private String captureResult = "";
    private String captureError = "";
    private String captureLog = "";

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getSessionLabel() {
        return sessionLabel;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setPidData(String pidData) {
        this.pidData = pidData;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getProductName() {
        return productName;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * Returns the same field as getCancelledFlag, so the two are interchangeable.
     */
    public boolean getCancelled() {
        return cancelled;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setCaptureError(String error) {
        captureError = error;
    }

    /**
     * Reads the same field as getFailedFlag.
     */
    public boolean getFailed() {
        return failed;
    }

    public String getStatusFlag() {
        return statusFlag;
    }

    public void setCaptureResult(String captureResult) {
        this.captureResult = captureResult;
    }

    public boolean getTrusted() {
        return trusted;
    }

    public String getRdServiceStatus() {
        return rdServiceStatus;
    }

    public void setRdServiceInfo(String rdServiceInfo) {
        this.rdServiceInfo = rdServiceInfo;
    }

    public boolean getActive() {
        return active;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Stores the text unchecked, so a non-numeric timeout is accepted here.
     */
    public void setTimeoutMillis(String timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Reads the ready flag that setReady writes.
     */
    public boolean getReadyFlag() {
        return ready;
    }

    public String getCaptureStatus() {
        return captureStatus;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public boolean getVerified() {
        return verified;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setPidXml(String pidXml) {
        this.pidXml = pidXml;
    }

    public boolean getLocked() {
        return locked;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setCaptureCode(String captureCode) {
        this.captureCode = captureCode;
    }

    public boolean getSecure() {
        return secure;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean getOnline() {
        return online;
    }

    public int getCaptureCount() {
        return captureCount;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public boolean getPaused() {
        return paused;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setDeviceSession(String deviceSession) {
        this.deviceSession = deviceSession;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getQualityStatus() {
        return qualityStatus;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setSessionNonce(String sessionNonce) {
        this.sessionNonce = sessionNonce;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setSessionDigest(String sessionDigest) {
        this.sessionDigest = sessionDigest;
    }

    public String getPidData() {
        return pidData;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public byte[] getPidBytes() {
        return pidBytes;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean getValidated() {
        return validated;
    }

    public void setSessionSalt(String sessionSalt) {
        this.sessionSalt = sessionSalt;
    }


    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setSessionIv(String sessionIv) {
        this.sessionIv = sessionIv;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getCaptureError() {
        return captureError;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getCaptureResult() {
        return captureResult;
    }

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    public String getRdServiceInfo() {
        return rdServiceInfo;
    }

    public void setSessionLabel(String sessionLabel) {
        this.sessionLabel = sessionLabel;
    }

    public String getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public String getStartError() {
        return startError;
    }

    /**
     * Unboxes the argument, so a null argument throws NullPointerException before the field
     * changes.
     */
    public void setStored(Boolean stored) {
        this.stored = stored;
    }

    public void setCaptureLog(String captureLog) {
        this.captureLog = captureLog;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setPidBytes(byte[] pidBytes) {
        this.pidBytes = pidBytes;
    }

    /**
     * Stores the outer array as given, with the same reference behaviour as setPidBytes.
     */
    public void setRawTemplates(byte[][] rawTemplates) {
        this.rawTemplates = rawTemplates;
    }

   /**
    * Stores any int; getResultFlag returns it unchanged.
    */
   public void setResultFlag(int result) {
        this.resultFlag = result;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getBondError() {
        return bondError;
    }

    public void setBondReady(Boolean bondReady) {
        this.bondReady = bondReady;
    }

    public void setWadhCode(String wadhCode) {
        this.wadhCode = wadhCode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the outer array reference, like setRawTemplates.
     */
    public void setTemplates(byte[][] templates) {
        this.templates = templates;
    }

    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    public String getPidXml() {
        return pidXml;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setImageHeight(int height) {
        this.imageHeight = height;
    }

    public void setCaptureEnabled(Boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
    }

    /**
     * Writes the deviceInfo field declared further down. That field has no initializer, so
     * getDeviceInfo returns null, not empty, until this runs.
     */
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }


    public String getCaptureCode() {
        return captureCode;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Unboxes the Boolean, so null throws NullPointerException.
     */
    public void setDeviceReady(Boolean deviceReady) {
        this.deviceReady = deviceReady;
    }

    public void setDeviceXml(String deviceXml) {
        this.deviceXml = deviceXml;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getModelName() {
        return modelName;
    }

    public Boolean getStored() {
        return stored;
    }

    public void setCaptureCount(int captureCount) {
        this.captureCount = captureCount;
    }

    public void setInitialized(Boolean initialized) {
        this.initialized = initialized;
    }

    public void setDeviceMessage(String msg) {
        this.deviceMessage = msg;
    }

    public void resetMessage(String msg) {

    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getCancelledFlag() {
        return cancelled;
    }

    public Boolean getBondReady() {
        return bondReady;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    /**
     * Writes connectedFlag in this object only. Nothing in this class ties it to BluetoothComm's
     * shared connection flag.
     */
    public void setConnected(Boolean connected) {
        this.connectedFlag = connected;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean getFailedFlag() {
        return failed;
    }

    public Boolean getCaptureEnabled() {
        return captureEnabled;
    }

    /**
     * Stores any int, which getErrorCode reads back; the field is 0 until first set.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setTemplateReady(Boolean templateReady) {
        this.templateReady = templateReady;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public byte[][] getRawTemplates() {
        return rawTemplates;
    }

    public Boolean getDeviceReady() {
        return deviceReady;
    }


    public void setQualityScore(int qualityScore) {
        this.qualityScore = qualityScore;
    }

    public void setSessionReady(Boolean sessionReady) {
        this.sessionReady = sessionReady;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }

    public byte[][] getTemplates() {
        return templates;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getErrorCode() {
        return errorCode;
    }


    /**
     * Boxed copy of connectedFlag, false until setConnected stores true.
     */
    public Boolean getConnected() {
        return connectedFlag;
    }

    /**
     * Writes pendingCount, which is declared further down; Java allows a method to use a field
     * declared later.
     */
    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void validateFlag(Boolean flag) {
        flag.booleanValue();
    }


    public void setCaptureData(String captureData) {
        this.captureData = captureData;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getQualityScore() {
        return qualityScore;
    }

    public Boolean getTemplateReady() {
        return templateReady;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public Boolean getSessionReady() {
        return sessionReady;
    }

    /**
     * Unboxes faild into failed, which both getFailed and getFailedFlag read back.
     */
    public void setFailed(Boolean faild) {
        this.failed = faild;
    }

    public void setErrorCodeMessage(String errorCodeMessage) {
        this.errorCodeMessage = errorCodeMessage;
    }

    /**
     * Both counters start at 0 and have no range checks, so negative values are stored as given.
     */
    private int attemptCount = 0;
    private int pendingCount = 0;

    public int getPendingCount() {
        return pendingCount;
    }

    public String getCaptureLog() {
        return captureLog;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    /**
     * Getter paired with setWadhCode.
     */
    public String getWadhCodeValue() {
        return wadhCode;
    }

    public void setPidHash(String pidHash) {
        this.pidHash = pidHash;
    }

    public String getSessionId() {
        return sessionId;
    }

    private String deviceInfo;

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getDeviceSession() {
        return deviceSession;
    }

    public String getDeviceXml() {
        return deviceXml;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getDeviceMessage() {
        return deviceMessage;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getSessionNonce() {
        return sessionNonce;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * Writes a public field that other code can also assign directly.
     */
    public void setStatusFlag(String statusFlag) {
        this.statusFlag = statusFlag;
    }

    public String getSessionDigest() {
        return sessionDigest;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    /**
     * rdServiceStatus is public too, so this setter is one of two ways it changes.
     */
    public void setRdServiceStatus(String rdServiceStatus) {
        this.rdServiceStatus = rdServiceStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * deviceId is public, so this setter and direct assignment both change it.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getCaptureData() {
        return captureData;
    }

    public void setCaptureStatus(String captureStatus) {
        this.captureStatus = captureStatus;
    }

    public String getSessionSalt() {
        return sessionSalt;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String getSessionIv() {
        return sessionIv;
    }

    public String getErrorCodeMessage() {
        return errorCodeMessage;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public int getResultFlag() {
        return resultFlag;
    }

    public void setQualityStatus(String qualityStatus) {
        this.qualityStatus = qualityStatus;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getPidHash() {
        return pidHash;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getSessionTag() {
        return sessionTag;
    }
}
