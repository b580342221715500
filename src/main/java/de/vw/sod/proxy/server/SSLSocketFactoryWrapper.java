/*
 * Wraps another SSLSocketFactory so that every socket it creates gets the same SSLParameters
 * before being handed out. Each createSocket variant passes its arguments unchanged to the wrapped
 * factory, casts the result to SSLSocket and applies the parameters in setParameters. The cipher
 * suite queries pass straight through to the wrapped factory.
 */
package de.vw.sod.proxy.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The {@link SSLSocketFactoryWrapper} defines the factory methods
 * for client to create new SSLSockets. This factory wrapper extends the
 * {@link SSLSocketFactory} class and use the methods of the wrapped factory
 * and sets the additional SSL parameters for each new socket.
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory {
    
    /** The wrapped {@link SSLSocketFactory} */
    private final SSLSocketFactory wrappedFactory;
    /** The additional {@link SSLParameters}, which must be set additionally */
    private final SSLParameters sslParameters;

    /**
     * Creates a new {@link SSLSocketFactoryWrapper} instance. The additional parameters
     * are stored as constant for the lifecycle of this wrapper.
     * @param wrappedFactory the {@link SSLSocketFactory}
     * @param sslParameters the {@link SSLParameters}
     */
    public SSLSocketFactoryWrapper(SSLSocketFactory wrappedFactory, SSLParameters sslParameters) {
        this.wrappedFactory = wrappedFactory;
        // The same parameters object is applied to every socket this wrapper creates during its
        // lifetime.
        this.sslParameters = sslParameters;
    }
    
    /**
     * The functionality is executed by the wrapped factory.
     * The additional mechanism adds the optional parameters to each created
     * SSLSocket.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The cast requires the wrapped factory to return SSLSocket instances. Any other socket
        // type would throw a ClassCastException here.
        final SSLSocket socket = (SSLSocket) wrappedFactory.createSocket( host, port );
        setParameters( socket );
        return socket;
    }

    /**
     * The functionality is executed by the wrapped factory.
     * The additional mechanism adds the optional parameters to each created
     * SSLSocket.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        final SSLSocket socket = (SSLSocket) wrappedFactory.createSocket( host, port, localHost, localPort );
        setParameters( socket );
        return socket;
    }

    /**
     * The functionality is executed by the wrapped factory.
     * The additional mechanism adds the optional parameters to each created
     * SSLSocket.
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        final SSLSocket socket = (SSLSocket) wrappedFactory.createSocket( host, port );
        setParameters( socket );
        return socket;
    }

    /**
     * The functionality is executed by the wrapped factory.
     * The additional mechanism adds the optional parameters to each created
     * SSLSocket.
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        final SSLSocket socket = (SSLSocket) wrappedFactory.createSocket( address, port, localAddress, localPort );
        setParameters( socket );
        return socket;
    }

    /**
     * The functionality is executed by the wrapped factory.
     * The additional mechanism adds the optional parameters to each created
     * SSLSocket.
     */
    @Override
    public Socket createSocket() throws IOException {
        // The parameters are set on this unconnected socket before any connect, so they are
        // already in place when the handshake runs later.
        final SSLSocket socket = (SSLSocket) wrappedFactory.createSocket();
        setParameters( socket );
        return socket;
    }

    /**
     * The functionality is executed by the wrapped factory.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        // These methods report the wrapped factory's lists, not the suites chosen in
        // sslParameters.
        return wrappedFactory.getDefaultCipherSuites();
    }

    /**
     * The functionality is executed by the wrapped factory.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return wrappedFactory.getSupportedCipherSuites();
    }

    /**
     * The functionality is executed by the wrapped factory.
     * The additional mechanism adds the optional parameters to each created
     * SSLSocket.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This layered variant builds TLS over an already connected socket. The boolean tells the
        // wrapped factory whether closing the TLS socket also closes the underlying one.
        final SSLSocket created = (SSLSocket) wrappedFactory.createSocket( socket, host, port, autoClose );
        setParameters( created );
        return created;
    }

    /**
     * Sets the additional SSL parameters on the given {@link SSLSocket}.
     * @param socket the socket to configure
     */
    private void setParameters(SSLSocket socket) {
        // Applies the values held in the parameters object, such as protocols and cipher suites,
        // right after creation and before the socket reaches the caller.
        socket.setSSLParameters(sslParameters);
    }

}
