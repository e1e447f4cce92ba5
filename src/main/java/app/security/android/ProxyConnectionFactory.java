/*
 * openConnection looks up the CustomProxy for the client id and picks the route from its type.
 * With no settings or NONE it connects directly. USE_SYSTEM_SETTING and
 * USERNAME_AND_PASSWORD_SETTING take host and port from the system proxy, while MANUAL_SETTING
 * keeps the stored ones. applyProxyAuthorization then adds credentials for the two credentialed
 * types, and any exception on the proxy path drops back to a direct connection.
 */
package app.security.android;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import app.security.android.core.AppContext;
import app.crypto.service.ConnectionFactory;
import com.soldevia.rdm.security.impl.ProxySettingType;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CustomProxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens HTTPS connections, through a proxy when the settings for clientId ask for one, otherwise
 * directly.
 */
public class ProxyConnectionFactory implements ConnectionFactory {
    /**
     * The URL must be https, since every return casts the connection to HttpsURLConnection.
     */
    @Override
    public HttpURLConnection openConnection(final URL url, final String clientId) throws IOException {
        try {
            Context context = AppContext.getApplication().getApplicationContext();
            CustomProxy customProxy = SecurityUtils.getProxySetting(clientId);
            if (customProxy == null || customProxy.getProxyType().equals(ProxySettingType.NONE)) {
                return (HttpsURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
            }
            // For these two types the stored host and port are overwritten with the system proxy's
            // on each call, by setters on the object that getProxySetting returned.
            if (customProxy.getProxyType().equals(ProxySettingType.USE_SYSTEM_SETTING)
                || customProxy.getProxyType().equals(ProxySettingType.USERNAME_AND_PASSWORD_SETTING)) {
                customProxy.setHostip(getProxyHost(context));
                customProxy.setPort(getProxyPort(context));
            }
            // Integer.parseInt fails on a null or non-numeric port, for example when
            // https.proxyPort is unset, and a null host makes InetSocketAddress throw; in both
            // cases the catch opens a direct connection instead.
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(customProxy.getHostip(), Integer.parseInt(customProxy.getPort())));

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(proxy);
            applyProxyAuthorization(connection, customProxy);
            return connection;
        } catch (Exception e) {
            // Every failure on the proxy path, including a failed settings lookup, ends in a
            // direct connection, so proxy problems show up only in the log.
            SecurityUtils.logInfo("Error came during getting proxy :" + e.getMessage());
            SecurityUtils.logInfo("Continue using normal connection");
            return (HttpsURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
        }

    }

    /**
     * Returns the proxy host: the https.proxyHost system property on API 14+, otherwise android.net.Proxy's host.
     */
    private String getProxyHost(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo();
        String proxyAddress;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyAddress = System.getProperty("https.proxyHost");
        } else {
            proxyAddress = Proxy.getHost(context);
        }
        return proxyAddress;
    }

    /**
     * Returns the proxy port: the https.proxyPort system property on API 14+, otherwise android.net.Proxy's port.
     */
    private String getProxyPort(Context context) {
        String proxyPort;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyPort = System.getProperty("https.proxyPort");
        } else {
            int portNumber = Proxy.getPort(context);
            proxyPort = String.valueOf(portNumber);
        }
        return proxyPort;
    }

    /**
     * Adds a Basic Proxy-Authorization header for USERNAME_AND_PASSWORD_SETTING and
     * MANUAL_SETTING. The text user:password is encoded with the platform default charset and then
     * Base64 without line breaks, so user a and password b give Basic YTpi. Other types get no
     * header, and the same connection is returned.
     */
    private HttpsURLConnection applyProxyAuthorization(HttpsURLConnection connection, final CustomProxy customProxy) {
        SecurityUtils.logInfo("Current Proxy Setting : " + customProxy.getProxyType());
        SecurityUtils.logInfo("CustomProxy connection : " + connection.usingProxy());
        if (customProxy.getProxyType().equals(ProxySettingType.USERNAME_AND_PASSWORD_SETTING)
            || customProxy.getProxyType().equals(ProxySettingType.MANUAL_SETTING)) {
            String username = customProxy.getProxyUser();
            String password = customProxy.getProxyPassword();

            String auth = username + ":" + password;
            String authorizationHeader = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

            connection.setRequestProperty("Proxy-Authorization", authorizationHeader);
        }
        return connection;
    }
}
