/*
 * Keeps process-wide configuration in static maps that every instance shares. getInstance treats
 * null as PRODUCTION, stores the environment in a static field and writes that environment's
 * defaults into the properties map. Each later call overwrites the same keys, so getProperty on
 * any instance returns the most recently loaded environment's values. Service URLs go through
 * resolveUrl, which decrypts them, may apply a host override and caches the result until
 * clearCache runs.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.DomainOverrideDetail;

import java.util.HashMap;
import java.util.Map;

public class RdmConfig {
    private static RdmConfig instance;
    private static final Map<String, String> properties = new HashMap();
    private static final Map<String, String> urlCache = new HashMap();
    private static UidaiEnvironment environment;
    /**
     * Read each time a URL is resolved without a cache hit, so it must be set before getInstance
     * to affect the loaded URLs.
     */
    private static String hostOverrideId;

    private RdmConfig(UidaiEnvironment env) {
        environment = env;
    }

    public static RdmConfig getInstance(UidaiEnvironment environment) {
        if (environment == null) {
            environment = UidaiEnvironment.PRODUCTION;
        }

        // Calls for the same environment serialize on that enum constant; calls for different
        // environments use different locks.
        synchronized(environment) {
            // A new instance replaces the static one on every call, but the data it reads lives in
            // the static maps.
            instance = new RdmConfig(environment);
            loadEnvironmentDefaults();
            return instance;
        }
    }

    /**
     * After this, the next getInstance resolves URLs again, picking up any host override changed
     * since.
     */
    protected static void clearCache() {
        properties.clear();
        urlCache.clear();
    }

    private static void loadEnvironmentDefaults() {
        // Staging, pre-production and QA load the same tenant key id and telemetry interval;
        // production uses its own values.
        if (environment.equals(UidaiEnvironment.STAGING)) {
                 properties.put("rdm.registration.url", resolveUrl(""));
           properties.put("rdm.token.requisite.url", resolveUrl(""));
            properties.put("rdm.keyrotation.url", resolveUrl(""));
            properties.put("rdm.telemetry.url", resolveUrl(""));
            properties.put("rdm.ssl.certificate.url", resolveUrl(""));
            properties.put("tenant.public.key.id", "123");
            properties.put("mtom.authentication.required", "true");
            properties.put("telemetry.request.time.interval", "1200000");
            properties.put("device.public.key", "");
            properties.put("enable.debug.logs", "false");
            properties.put("tenant.code", "sampletenant1496742502");
            properties.put("sdk.version", "1.38");
        } else if (environment.equals(UidaiEnvironment.PRE_PROD)) {
            properties.put("rdm.registration.url", resolveUrl(""));
              properties.put("rdm.token.requisite.url", resolveUrl(""));
                properties.put("rdm.keyrotation.url", resolveUrl(""));
                   properties.put("rdm.telemetry.url", resolveUrl(""));
               properties.put("rdm.ssl.certificate.url", resolveUrl(""));
            properties.put("tenant.public.key.id", "123");
            properties.put("mtom.authentication.required", "true");
             properties.put("telemetry.request.time.interval", "1200000");
                properties.put("device.public.key", "");
            properties.put("enable.debug.logs", "false");
                     properties.put("tenant.code", "sampletenant1496742502");
            properties.put("sdk.version", "1.38");

        } else if (environment.equals(UidaiEnvironment.PRODUCTION)) {
            properties.put("rdm.registration.url", resolveUrl(""));
            properties.put("rdm.token.requisite.url", resolveUrl(""));
              properties.put("rdm.keyrotation.url", resolveUrl(""));
            properties.put("rdm.telemetry.url", resolveUrl(""));
            properties.put("rdm.ssl.certificate.url", resolveUrl(""));
            properties.put("tenant.public.key.id", "1499767180");
               properties.put("mtom.authentication.required", "true");
            properties.put("telemetry.request.time.interval", "10800000");
            properties.put("device.public.key", "");
            properties.put("enable.debug.logs", "false");
            properties.put("tenant.code", "sampletenant1499767180");
            properties.put("sdk.version", "1.38");

        } else {
            // An environment matching none of the four branches adds nothing, leaving whatever the
            // properties map already holds.
            if (environment.equals(UidaiEnvironment.QA)) {
                properties.put("rdm.registration.url", resolveUrl(""));
                 properties.put("rdm.token.requisite.url", resolveUrl(""));
                     properties.put("rdm.keyrotation.url", resolveUrl(""));
                     properties.put("rdm.telemetry.url", resolveUrl(""));
                   properties.put("rdm.ssl.certificate.url", resolveUrl(""));
                 properties.put("tenant.public.key.id", "123");
                 properties.put("mtom.authentication.required", "true");
                    properties.put("telemetry.request.time.interval", "1200000");
                  properties.put("device.public.key", "");
                properties.put("enable.debug.logs", "false");
                  properties.put("tenant.code", "sampletenant1496742502");
                 properties.put("sdk.version", "1.38");

            }

        }
    }

    protected static void setHostOverrideId(String hostOverrideId) {
        RdmConfig.hostOverrideId = hostOverrideId;
    }

    // Decrypts a stored URL for the current environment, applying any host override, and caches the result.
    private static String resolveUrl(String encryptedUrl) {
        // The key joins the environment's string form with the encrypted text, so the same text
        // resolves separately for each environment.
        String cacheKey = environment + encryptedUrl;
        String cachedUrl = urlCache.get(cacheKey);
        if (cachedUrl != null) {
            return cachedUrl;
        } else {
          // The environment name is passed to the decryption along with the text.
          String resolvedUrl = RDMCipherNative.decryptUsingAESCBCPKCS5Padding(encryptedUrl, environment.name());
            if (hasHostOverride()) {
                  resolvedUrl = applyHostOverride(resolvedUrl);
            }

         // The URL is cached after the override is applied, so a later change to hostOverrideId
         // has no effect until clearCache.
         urlCache.put(cacheKey, resolvedUrl);
          return resolvedUrl;
        }
    }

    private static boolean hasHostOverride() {
        // An override counts as present whenever a detail exists for the current id, including a
        // null id if the lookup returns one.
        DomainOverrideDetail dd = SecurityUtils.getDomainOverrideDetail(hostOverrideId);
        return dd != null;
    }

    // Replaces the host part of the URL with the override's IP and port, keeping scheme and path.
    private static String applyHostOverride(String targetURL) {
        DomainOverrideDetail dd = SecurityUtils.getDomainOverrideDetail(hostOverrideId);
         String[] urlPortions = targetURL.split("//");
        String[] urlSuffixPortions = urlPortions[1].split("/", 2);
        return urlPortions[0] + "//" + dd.getIp() + ":" + dd.getPort() + "/" + urlSuffixPortions[1];
    }

    /**
     * Returns null for any key the loaded environment did not set.
     */
    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
