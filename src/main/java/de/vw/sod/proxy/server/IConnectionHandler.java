/*
 * The view of one client connection that the forwarders work with: its two sockets and the
 * callbacks through which a forwarder reports the end of its data transfer.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.exception.ProxyBaseException;

import java.net.Socket;

/**
 * The handler of one client connection, as seen by the forwarders of its data.
 */
public interface IConnectionHandler {

    /**
     * Returns the socket of the connected client.
     * @return the client socket
     */
    Socket getClientSocket();

    /**
     * Returns the socket of the connection to the host server.
     * @return the host socket
     */
    Socket getHostSocket();

    /**
     * Called when a data stream has ended; frees the resources of the connection.
     */
    void dataTransferFinished();

    /**
     * Called when the data transfer failed; answers the client with an error and frees the
     * resources of the connection.
     * @param theProxyBaseException the error from the data transfer process
     */
    void dataTransferFinished(ProxyBaseException theProxyBaseException);
}
