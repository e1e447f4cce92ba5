package com.soldevia.rdm.security.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.crypto.error.CryptoException;
import java.util.ArrayList;
import java.util.List;

/**
 * The suspended list is kept under "SUSPENDED_DEVICES" as a JSON array of serial numbers, e.g.
 * ["A1","B2"]. Every failure, including unparsable JSON, is logged and rethrown as
 * CryptoException.
 */
public class SuspendedDeviceStore {
    protected boolean isDeviceSuspended(String appContext, String serialNo) throws CryptoException {
        try {
            String suspendedDevicesCSV = ConfigStore.getConfig(appContext, "SUSPENDED_DEVICES");
            // Nothing is stored yet, so no device is suspended.
            if (SecurityUtils.trimmedLength(suspendedDevicesCSV) == 0) {
                return false;
            }
            ObjectMapper deviceCodeMapper = new ObjectMapper();
            deviceCodeMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<String> suspendedDeviceList = deviceCodeMapper.readValue(suspendedDevicesCSV, List.class);
            return suspendedDeviceList.contains(serialNo);
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e);
        }
    }

    /**
     * Adds the serial once. A serial already present is not duplicated, but the list is still
     * rewritten.
     */
    public void suspendDevice(String appContext, String serialNo) throws CryptoException {
        try {
            String suspendedDevicesCSV = ConfigStore.getConfig(appContext, "SUSPENDED_DEVICES");
            ObjectMapper deviceCodeMapper = new ObjectMapper();
            deviceCodeMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            if (SecurityUtils.trimmedLength(suspendedDevicesCSV) == 0) {
                List<String> suspendedDeviceList = new ArrayList<String>();
                suspendedDeviceList.add(serialNo);
                // The first entry uses setConfig. Later writes use updateConfig on the existing
                // entry.
                ConfigStore.setConfig(appContext, "SUSPENDED_DEVICES", deviceCodeMapper.writeValueAsString(suspendedDeviceList));
            } else {
                List<String> suspendedDeviceList = deviceCodeMapper.readValue(suspendedDevicesCSV, List.class);
                if (!suspendedDeviceList.contains(serialNo)) {
                    suspendedDeviceList.add(serialNo);
                }
                ConfigStore.updateConfig(appContext, "SUSPENDED_DEVICES", deviceCodeMapper.writeValueAsString(suspendedDeviceList));
            }
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e);
        }
    }

    /**
     * Does nothing when the list is empty or lacks the serial. remove drops one occurrence.
     */
    protected void unsuspendDevice(String appContext, String serialNo) throws CryptoException {
        try {
            String suspendedDevicesCSV = ConfigStore.getConfig(appContext, "SUSPENDED_DEVICES");
            if (SecurityUtils.trimmedLength(suspendedDevicesCSV) == 0) {
                return;
            }
            ObjectMapper deviceCodeMapper = new ObjectMapper();
            deviceCodeMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<String> suspendedDeviceList = deviceCodeMapper.readValue(suspendedDevicesCSV, List.class);
            if (suspendedDeviceList.contains(serialNo)) {
                suspendedDeviceList.remove(serialNo);
                ConfigStore.updateConfig(appContext, "SUSPENDED_DEVICES", deviceCodeMapper.writeValueAsString(suspendedDeviceList));
            }
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e);
        }
    }
}
