package com.soldevia.rdm.security.impl;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.error.CryptoException;
import app.crypto.service.KeyService;

/**
 * getDeviceCertificate reads the device certificate of a serial from the key store. getDeviceCode
 * returns the stored device code for a serial.
 */
public class SecurityServiceImpl implements KeyService{
    private final String storeName;

    public SecurityServiceImpl(final String storeName){
        this.storeName = storeName;
        // The instance is not kept. Only its construction matters here.
        new UidaiCertificateStore(storeName);
    }

    @Override
    public String getDeviceCertificate(final String serialNo) throws CryptoException {
        return ExecutorRegistry.getCertificateHelper().getCertificate(storeName, serialNo);
    }

    @Override
    public String getDeviceCode(final String serialNo) throws CryptoException {
        final DeviceCodeStore deviceCodeStore = new DeviceCodeStore(this.storeName);
        return deviceCodeStore.getDeviceCodeForSerial(serialNo);
    }
}
