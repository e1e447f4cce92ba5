/*
 * Opens connections for a context after applying the proxy setting that SecurityUtils returns for
 * it. A null setting or the NONE type opens directly. USE_SYSTEM_SETTING throws, and that
 * exception, like any other, is caught so the connection is opened directly. The manual type sets
 * the HTTPS proxy host and port, while the username-and-password type turns on system proxies;
 * either way, credentials that are present are installed for proxy challenges only.
 */
package app.keystore;

import com.soldevia.rdm.security.impl.ProxySettingType;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CustomProxy;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.crypto.error.CryptoException;
import app.crypto.service.ConnectionFactory;

/**
 * Applies the proxy configured for context through JVM-wide system properties and the default
 * Authenticator. These settings then affect every later connection in the process.
 */
public class ProxyConnectionFactory implements ConnectionFactory {

	private void setManualProxy(final CustomProxy customProxy) {
		System.setProperty("https.proxyHost", customProxy.getHostip());
		System.setProperty("https.proxyPort", customProxy.getPort());
		// An empty list of disabled schemes lets Basic authentication be used when tunnelling
		// HTTPS through a proxy, which the JDK disables by default.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	private void setSystemProxy(CustomProxy customProxy) {
		System.setProperty("java.net.useSystemProxies", "true");
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	private void setProxyAuthenticator(final CustomProxy customProxy) {
		// Without both a user and a password the default Authenticator is left as it was, possibly
		// one installed by an earlier call.
		if (customProxy.getProxyPassword() != null && customProxy.getProxyUser() != null) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					// Only the proxy gets the proxy credentials; servers asking for their own are
					// answered with none.
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(customProxy.getProxyUser(),
							customProxy.getProxyPassword().toCharArray());
				}
			});
		}
	}

	@Override
	public HttpURLConnection openConnection(URL url, String context) throws IOException {
		try { 
			CustomProxy customProxy = SecurityUtils.getProxySetting(context);
			if (customProxy != null && !customProxy.getProxyType().equals(ProxySettingType.NONE)) {

				/*
				 * 1. MANUAL_SETTING 2. USE_SYSTEM_SETTING 3.
				 * USERNAME_AND_PASSWORD_SETTING
				 */
				if (customProxy.getProxyType().equals(ProxySettingType.USE_SYSTEM_SETTING)) {
					throw new CryptoException(customProxy.getProxyType() + " is not supported in windows");
				}
				if (customProxy.getProxyType().equals(ProxySettingType.MANUAL_SETTING)) {
					this.setManualProxy(customProxy);
				}
				if (customProxy.getProxyType().equals(ProxySettingType.USERNAME_AND_PASSWORD_SETTING)) {
					this.setSystemProxy(customProxy);
				}
				this.setProxyAuthenticator(customProxy);

				SecurityUtils.logInfo("Current Proxy Setting : " + customProxy.getProxyType());
				// Only https URLs are accepted: any other URL fails the cast here, is caught,
				// fails again in the fallback, and the ClassCastException reaches the caller.
				return (HttpsURLConnection) url.openConnection();
			} else {
				return (HttpsURLConnection) url.openConnection(); 
			}
		} catch (Exception ex) {
			// The fallback connection still uses any proxy properties that earlier calls left set.
			SecurityUtils.logInfo("Error came during getting proxy :" + ex.getMessage());
			SecurityUtils.logInfo("Continue using normal connection");
			return (HttpsURLConnection) url.openConnection();
		}
	}
}
