package com.soldevia.rdm.security.impl;

import app.crypto.api.SecureStore;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.rdm.dispatch.ExecutorRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up and stores device codes by serial number in the secure store,
 * and migrates device codes from the legacy dcode.cd file.
 */
public class DeviceCodeStore {
    private final String basePath;

    public DeviceCodeStore(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Returns one entry per line, blank lines included, and an empty list when the file is
     * missing. A read error becomes CryptoException, while a close error is ignored.
     */
    private List<String> readLegacyDeviceCodes() throws CryptoException {
        BufferedReader bufferedReader = null;
        try {
            File cdFile = new File(basePath + "/dcode.cd");
            if (!cdFile.exists()) {
                return new ArrayList<String>();
            }
            String readLine;
            bufferedReader = new BufferedReader(new FileReader(basePath + "/dcode.cd"));
            List<String> devicesCodes = new ArrayList<String>();
            while ((readLine = bufferedReader.readLine()) != null) {
                devicesCodes.add(readLine);
            }
            return devicesCodes;
        } catch (IOException e) {
            throw new CryptoException("Error reading serial number from file.", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A stored value whose trimmedLength is 0 counts as absent. A store error is logged and also
     * treated as absent.
     */
    private boolean serialExists(String serial) throws CryptoException {
        SecureStore store = ExecutorRegistry.getSecureStore();

        try {
            String storedDCode = store.fetchValue(basePath, serial);
            return SecurityUtils.trimmedLength(storedDCode) != 0;
        } catch (SqlStoreException e) {
            SecurityUtils.logInfo("Error Checking the serial number exists:" + e.getMessage());
        }
        return false;
    }


    /**
     * get the DEVICE CODE stored for the given serialNumber
     * and return DeviceCode else raise exception
     *
     * @param serialNumber
     * @return
     * @throws CryptoException
     */
    public String getDeviceCodeForSerial(String serialNumber) throws CryptoException {
        SecureStore store = ExecutorRegistry.getSecureStore();

        // A store error and an empty stored value both end in the same CryptoException below.
        try {
            String deviceCode = store.fetchValue(basePath, serialNumber);
            if (SecurityUtils.trimmedLength(deviceCode) != 0) {
                SecurityUtils.logInfo("Found DeviceCode in DB for the given serial Number.");
                return deviceCode;
            }
        } catch (SqlStoreException e) {
            SecurityUtils.logInfo("Error retrieving serial number." + e.getMessage());
        }
        throw new CryptoException("No Device Code found for the serialNo.");
    }


    /**
     * checks for the legacy device codes from the file (if exists),
     * upgrades the found legacy device codes to the database
     * and deletes the legacy dcode.cd file
     *
     * @throws CryptoException
     */
    public void upgradeLegacyDeviceCodes() throws CryptoException {
        File cdFile = new File(basePath + "/dcode.cd");
        // Once the file has been deleted, every later call returns here, so the upgrade runs at
        // most once per base path.
        if (!cdFile.exists()) {
            return;
        }
        SecurityUtils.logInfo("Start handling device code upgrade");
        List<String> deviceCodes = readLegacyDeviceCodes();
        for (String readDCode : deviceCodes) {
            // Only lines splitting into exactly two parts are used. "abc:" gives one part and is
            // skipped, while "a:b:" gives two because split drops trailing empty strings. ":x"
            // stores an empty serial.
            String[] dCodeValues = readDCode.split(":");
            if (dCodeValues.length != 2) {
                continue;
            }
            String serialNumber = dCodeValues[0];
            String deviceCode = dCodeValues[1];
            // Serials already in the store keep their code, and the boolean result is ignored.
            storeDeviceCode(deviceCode, serialNumber);
        }
        // If storeDeviceCode throws, the loop aborts before this point and the file stays in place
        // for a later retry. Skipped lines are lost once it is deleted.
        File dCodeFile = new File(basePath + "/dcode.cd");
        dCodeFile.delete();
        SecurityUtils.logInfo("Device code upgrade handled successfully");
    }


    /**
     * checks whether the serial already exists in secure storage;
     * if not, stores the device code with the serialNo in the secure store for further retrieval
     *
     * @param deviceCode
     * @param serialNumber
     * @return boolean
     * @throws CryptoException
     */
    protected boolean storeDeviceCode(String deviceCode, String serialNumber) throws CryptoException {
        // Returns false without writing when the serial already has a code. Any other exception is
        // wrapped in CryptoException.
        try {
            SecureStore store = ExecutorRegistry.getSecureStore();
            if (serialExists(serialNumber)) {
                return false;
            }
            SecurityUtils.logInfo("Inserting Serial Number & DeviceCode in DB..");
            store.insertRecord(basePath, serialNumber, deviceCode);
        } catch (Exception e) {
            throw new CryptoException("Error storing device code in DB.", e);
        }
        return true;
    }
}
