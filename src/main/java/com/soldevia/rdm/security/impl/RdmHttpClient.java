/*
 * Sends JSON requests over HTTPS, building a TLS socket factory for each call and adding signed
 * authentication, tenant, customer and RDS headers. Both post() and get() first run the registry's
 * integrity check, open the connection through the registry's connection factory and install a TLS
 * socket factory. They then read the whole response body, from the input stream on status 200 or
 * from the error stream otherwise. Read timeout, RDS id and RDS version are instance state set
 * through setters before post() is called. Failures are rethrown as CryptoException, or as
 * ErrorCodedException for TLS handshake errors.
 */
package com.soldevia.rdm.security.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.error.CryptoException;
import app.crypto.error.ErrorCodedException;
import app.crypto.service.IntegrityChecker;

/**
 * API client to invoke https APIs
 */
public class RdmHttpClient {

    static {
        // Creating an instance forces RDMCipherNative's class initialization once, when this class
        // is initialized, before post() calls its static buildAuthHeader.
        new RDMCipherNative();
    }

    /**
     * Passed to trust-manager loading, connection opening and the customer-code lookup.
     */
    private String clientId;

    /**
     * Zero means unset; post() replaces it with 60000 ms and keeps that value for later calls.
     */
    private int readTimeout;
    private String rdsVersion;
    private String rdsId;
    /**
     * Replaced by the registry's checker at the start of every post() and get().
     */
    IntegrityChecker connector =null;

    protected RdmHttpClient(String clientId) {
        this.clientId = clientId;
    }
    /**
     * Example: rdsId "R1" and rdsVersion "2.0" give "R1-2.0"; if either trims to zero length the
     * result is null and post() omits the header.
     */
    private String getRdsIdVersion() {
        if (!(SecurityUtils.trimmedLength(rdsId) == 0) && !(SecurityUtils.trimmedLength(rdsVersion) == 0)) {
            return rdsId + "-" + rdsVersion;
        }
        return null;
    }
    /**
     * Used only by get(). It builds a TLS context with the platform's default key and trust
     * material and rejects it when no protocol passes filterTlsProtocols. It then installs the
     * context wrapped in TlsSocketFactory, which requires the connection to be HTTPS.
     */
    private void configureTls(HttpURLConnection connection) throws ErrorCodedException, IOException, KeyManagementException, NoSuchAlgorithmException {
        // configure the SSLContext with the platform's default trust managers
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, new SecureRandom());

        String[] protocols = SecurityUtils.filterTlsProtocols(ctx.getSocketFactory().createSocket());
        if (protocols.length == 0) {
            throw new ErrorCodedException("Latest Cryptographic protocol is not supported");
        }
        HttpsURLConnection sslCon = (HttpsURLConnection) connection;
        sslCon.setSSLSocketFactory(new TlsSocketFactory(ctx));
    }

    private boolean isAuthRequired(UidaiEnvironment env) throws CryptoException {
        String required = SecurityUtils.readProperty("mtom.authentication.required", env);
        // A missing property means authentication is required; any other value disables it unless
        // it is "true" in any letter case.
        return required == null ? true : Boolean.parseBoolean(required);
    }

    private String getTenantCode(UidaiEnvironment env) throws CryptoException {
        return SecurityUtils.readProperty("tenant.code", env);
    }

    /**
     * Create Https connection and send a request against server
     *
     * @param requestUrl          URL to fetch data from
     * @param requestData         Data passed with the request
     * @param requestMethod       HTTP method of request
     * @param environment         UIDAI environment to which transaction will pass
     * @param deviceCode          Device code whose stored customer code is sent
     * @return response body
     * @throws CryptoException
     */
    public String post(String requestUrl, String requestData, String requestMethod, UidaiEnvironment environment, String deviceCode)
            throws CryptoException {
        try {
            this.connector = ExecutorRegistry.getIntegrityChecker();
            this.connector.checkIntegrity();
            SslCertificateManager certs = new SslCertificateManager(environment);
            // Trust managers come from the environment-specific certificate manager for this
            // client, unlike get(), which uses the platform defaults.
            TrustManager[] tms = certs.getTrustManagers(clientId);
            SSLSocketFactory socketFactory;
            try {
                // configure the SSLContext with a TrustManager
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, tms, new SecureRandom());
                // require a supported TLS protocol version
                String[] protocols = SecurityUtils.filterTlsProtocols(ctx.getSocketFactory().createSocket());
                if (protocols.length == 0) {
                    throw new ErrorCodedException("Latest Cryptographic protocol is not supported");
                }
                socketFactory = new TlsSocketFactory(ctx);
            } catch (Exception e) {
                // Any TLS setup failure is logged with its message before being rethrown as
                // CryptoException.
                SecurityUtils.logError(e.getMessage(), e);
                throw new CryptoException(e);
            }

            URL url = new URL(requestUrl);
            // The connection is cast to HttpsURLConnection, so requestUrl must use https; any
            // other scheme fails the cast and ends up as CryptoException.
            HttpURLConnection connection = ExecutorRegistry.getConnectionFactory().openConnection(url, clientId);
            ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection)connection).setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify("*.vendor.example", session);
                }
            });

            connection.setRequestMethod(requestMethod);
            // Output must be enabled before getOutputStream is called below.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The connect timeout is fixed at 60000 ms, while the read timeout comes from the
            // field.
            connection.setConnectTimeout(60000);
            if (this.readTimeout == 0) {
                this.readTimeout = 60000;
            }
            SecurityUtils.logInfo("Request readTimeOut : " + this.readTimeout);
            connection.setReadTimeout(readTimeout);

            boolean isAuthenticationRequired = this.isAuthRequired(environment);
            SecurityUtils.logInfo("API authentication required:" + isAuthenticationRequired);
            SecurityUtils.logInfo("Server Environment:" + environment);
            if (isAuthenticationRequired) {
                Date ts = new Date();
                // The same timestamp string is signed into the auth header, together with the URL,
                // method, body and environment, and is also sent as Service-Date, so both must
                // come from this one Date.
                String tsAsXml = ts.toString();
                String authInfo = RDMCipherNative.buildAuthHeader(requestUrl, requestMethod, requestData, tsAsXml, environment.toString());
                connection.setRequestProperty("Service-Date", tsAsXml);
                connection.setRequestProperty("AuthorizationInformation", authInfo);

            }

            connection.setRequestProperty("tenantCode", this.getTenantCode(environment));
            // The customer code is looked up by client and device, and a blank result leaves the
            // header off.
            String customerCode = SecurityUtils.getCustomerCodeFromDb(clientId, deviceCode);
            if (!(SecurityUtils.trimmedLength(customerCode) == 0)) {
                connection.setRequestProperty("customerCode", customerCode);
            }
            String rdsIdAndVersion = this.getRdsIdVersion();
            if (!(SecurityUtils.trimmedLength(rdsIdAndVersion) == 0)) {
                connection.setRequestProperty("rdsId-rdsVersion", rdsIdAndVersion);
            }

            // Writing the UTF-8 body sends the request, and getResponseCode then waits for the
            // server's reply.
            OutputStream os = connection.getOutputStream();
            byte[] data = requestData.getBytes("UTF-8");
            os.write(data);
            os.flush();
            int responseCode = connection.getResponseCode();
            SecurityUtils.logInfo("Server Response Code:" + responseCode);
            // Check status
            if (responseCode == 404) {
                throw new CryptoException("Got invalid status code POST 404 Not Found");

            }

            InputStream is;
            if (responseCode == 200) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            int read;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bop = new ByteArrayOutputStream();
            // Copies the body in 1024-byte chunks until end of stream, then decodes it with the
            // platform default charset.
            while ((read = is.read(buf)) != -1) {
                bop.write(buf, 0, read);
                bop.flush();
            }
            return new String(bop.toByteArray());
        } catch (MalformedURLException me) {
            throw new CryptoException(me);
        } catch (SSLHandshakeException sslhandshakeException) {
            // Handshake failures are rethrown as ErrorCodedException carrying the handshake
            // message, not as CryptoException.
            throw new ErrorCodedException(sslhandshakeException.getMessage());
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Value is in milliseconds; 0 makes the next post() fall back to 60000.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setRdsVersion(String rdsVersion) {
        this.rdsVersion = rdsVersion;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    /**
     * Fetches a URL using the default-trust TLS setup. Unlike post(), it sends no body, auth,
     * tenant or RDS headers and sets no read timeout, so HttpURLConnection's default GET method is
     * used.
     */
    public String get(String requestUrl) throws CryptoException {
        try {
            URL url = new URL(requestUrl);
            this.connector = ExecutorRegistry.getIntegrityChecker();
            this.connector.checkIntegrity();
            HttpURLConnection connection = ExecutorRegistry.getConnectionFactory().openConnection(url, clientId);
            configureTls(connection);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(60000);

            InputStream is;
            // getResponseCode performs the request; status 200 reads the input stream, and every
            // other status, 404 included, reads the error stream.
            int statusCode = connection.getResponseCode();
            if (statusCode == 200) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

            int read;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bop = new ByteArrayOutputStream();
            while ((read = is.read(buf)) != -1) {
                bop.write(buf, 0, read);
                bop.flush();
            }
            return new String(bop.toByteArray());
        } catch (MalformedURLException me) {
            throw new CryptoException(me);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
