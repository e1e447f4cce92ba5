/*
 * Wraps the socket factory of a given SSLContext so that every socket it creates has its enabled
 * TLS protocols replaced by the list SecurityUtils.filterTlsProtocols picks for it. This covers
 * unconnected sockets, sockets connected to a host or address, and sockets layered over an
 * existing one. Cipher suite queries are passed straight to the wrapped factory.
 */
package com.soldevia.rdm.security.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that sets the enabled protocols on every socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory(SSLContext context) {
        this.delegate = context.getSocketFactory();
    }


    /**
     * Sets the enabled protocols on the socket if it is an SSLSocket.
     */
    private Socket getSocketWithProtocol(Socket socket) {
        // Any exception while setting protocols is only logged, so the socket is still returned
        // with the delegate's protocols unchanged. Non-SSL sockets are returned untouched.
        try {
            if (socket != null && socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(SecurityUtils.filterTlsProtocols(socket));
            }
        } catch (Exception e) {
            SecurityUtils.logInfo(e.getMessage());
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols before the caller connects it, so the later
        // handshake uses the filtered list.
        Socket socket = delegate.createSocket();
        // The return value is ignored because the socket is changed in place and is the same
        // object.
        getSocketWithProtocol(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        getSocketWithProtocol(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        getSocketWithProtocol(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        getSocketWithProtocol(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        getSocketWithProtocol(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s, and autoClose decides whether closing
        // the new socket also closes s.
        Socket createdSocket = delegate.createSocket(s, host, port, autoClose);
        getSocketWithProtocol(createdSocket);
        return createdSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

}
