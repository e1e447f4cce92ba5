package com.soldevia.rdm.security.impl;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.error.CryptoException;
import app.crypto.service.KeyService;

/**
 * encryptString forwards the text to processRequest under the host key. decryptString returns the
 * stored device code for a serial.
 */
public class SecurityServiceImpl implements KeyService{
    private final String appKey;

    public SecurityServiceImpl(final String host){
        this.appKey = host;
        // The instance is not kept. Only its construction matters here.
        new UidaiCertificateStore(host);
    }

    @Override
    public String encryptString(final String plainText) throws CryptoException {
        return ExecutorRegistry.getCertificateHelper().processRequest(appKey, plainText);
    }

    @Override
    public String decryptString(final String identifier) throws CryptoException {
        final DeviceCodeStore deviceCodeStore = new DeviceCodeStore(this.appKey);
        return deviceCodeStore.getDeviceCodeForSerial(identifier);
    }
}
