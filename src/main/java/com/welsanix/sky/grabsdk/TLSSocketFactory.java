/*
 * Wraps the socket factory of a given SSLContext and passes every call through to it. Every socket
 * it creates goes through enableTLS before it is returned, so HTTPS clients given this factory get
 * the protocol list below on each connection.
 */
package com.welsanix.sky.grabsdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of an SSLContext that switches on TLS 1.1 and 1.2 on every socket it makes;
 * Android 4.1 to 4.4 support them but leave them off by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Taken once from the context at construction. Cipher suite queries and socket creation are
     * all forwarded to it.
     */
    private final SSLSocketFactory delegate;

    public TLSSocketFactory(SSLContext sslContext) {
        delegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * This overload layers TLS over an already connected socket, as proxies need. The wrapped
     * socket gets the same protocol list.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Replaces the enabled protocols with exactly TLS 1.1 and 1.2, so other protocol versions are
     * not offered on these sockets. Sockets that are not SSLSocket instances are returned
     * untouched.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
