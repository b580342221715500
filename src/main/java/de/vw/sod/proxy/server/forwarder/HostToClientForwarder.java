/*
 * Forwards the host's answers to the client as they come.
 */
package de.vw.sod.proxy.server.forwarder;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;

import java.io.IOException;

/**
 * Forwards the data from the host socket to the client socket without changing it.
 */
public class HostToClientForwarder extends Forwarder {

    /**
     * Creates a new HostToClientForwarder instance.
     * @param proxyConfig the proxy configuration
     * @param threadNumber the number of the client connection, a suffix of the name
     * @param connectionHandler the handler of the connection
     * @throws IOException thrown if a stream of the sockets cannot be opened
     */
    public HostToClientForwarder(final ProxyConfig proxyConfig, final int threadNumber,
            final IConnectionHandler connectionHandler) throws IOException {
        super(proxyConfig, "HostToClientForwarder-" + threadNumber, connectionHandler.getHostSocket(),
                connectionHandler.getClientSocket(), connectionHandler);
    }

    /**
     * Hands the data on unchanged.
     * @param requestData the received data
     * @return the same data
     */
    @Override
    public RequestData adjustHttpHeader(RequestData requestData) {
        return requestData;
    }
}
