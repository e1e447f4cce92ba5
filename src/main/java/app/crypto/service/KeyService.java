package app.crypto.service;

import app.crypto.error.CryptoException;

public interface KeyService {

    /**
     * Returns the Base64 device certificate stored for the serial number. Both lookups report
     * failures as CryptoException.
     */
    String getDeviceCertificate(String serialNo) throws CryptoException;

    String getDeviceCode(String serialNo) throws CryptoException;

}
