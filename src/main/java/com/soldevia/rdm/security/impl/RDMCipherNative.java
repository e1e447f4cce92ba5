package com.soldevia.rdm.security.impl;

public class RDMCipherNative {

    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown and every native method here becomes unusable.
        System.loadLibrary("RDMCryptoNative");
    }

    /**
     * Encrypt a data with RSA public key
     *
     * @param clearData data
     * @param publicKey RSA public key
     * @return encrypted data
     */
    public static native byte[] encryptDataWithPublicKey(final byte[] clearData, final String publicKey);

    /**
     * sign a data with RSA private key
     *
     * @param clearData data
     * @param privateKey RSA private key
     * @return signature
     */
    public static native byte[] signWithPrivateKey(final byte[] clearData, final String privateKey);

    /**
     * Get the cert pin key
     *
     * @return cert pin key
     */
    public static native String getCertPinKey();

    /**
     * Get the transaction cipher secret key
     *
     * @return secret key
     */
    public static native String getTransCipherSecretKey();

    /**
     * Get the DB credential
     *
     * @param password password string of DB
     * @return credential value
     */
    public static native String getDbCred(final String password);

    /**
     * Get the library path
     *
     * @return library path
     */
    public static native String getLibraryFilePaths(final String libName);

    /**
     * The key is passed as a String, while the ciphertext, IV and additional authenticated data
     * are passed as byte arrays.
     */
    public static native byte[] decryptDataUsingGCM(String key, byte[] cipherData, byte[] iv, byte[] authData);

    public static native String decryptUsingAESCBCPKCS5Padding(String input, String key);

    /**
     * Builds the header from five strings in native code, so their order matters.
     */
    public static native String buildAuthHeader(String ts, String txnId, String requestUrl, String serverTime, String appKey);
}
