/*
 * Caches configuration strings in one process-wide map in front of the secure store reached
 * through ExecutorRegistry. Reads try the cache first and fall back to the store. Writes, updates
 * and deletes go to the store first and then mirror the change in the cache.
 */
package com.soldevia.rdm.security.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;

public class ConfigStore {

    private static Map<String, String> cache = new ConcurrentHashMap<>();

    public static String getConfig(String namespace, String key) throws SqlStoreException, CryptoException {
        String value = cache.get(key);
        // A cached value whose trimmed length is zero counts as a miss and falls through to the
        // store.
        if (SecurityUtils.trimmedLength(value) != 0) {
            return value;
        }

        value = ExecutorRegistry.getSecureStore().fetchValue(namespace, key);
        // Only non-blank store results are cached, so a blank entry is fetched from the store
        // again on every call.
        if (SecurityUtils.trimmedLength(value) != 0) {
            cache.put(key, value);
        }

        return value;
    }

    public static void setConfig(String namespace, String key, String value) throws SqlStoreException,
            CryptoException {
        // The store call runs first, so if it throws, the cache is left unchanged.
        ExecutorRegistry.getSecureStore().insertRecord(namespace, key, value);
        cache.put(key, value);
    }

    public static void deleteConfig(String namespace, String key) throws SqlStoreException, CryptoException {
        ExecutorRegistry.getSecureStore().removeValue(namespace, key);
        cache.remove(key);
    }

    public static void updateConfig(String namespace, String key, String val) throws SqlStoreException,
            CryptoException {
        ExecutorRegistry.getSecureStore().updateRecord(namespace, key, val);
        cache.put(key, val);
    }

}
