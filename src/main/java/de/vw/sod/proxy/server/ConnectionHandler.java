/*
 * Serves one accepted client connection as a relay to the configured host. run checks the client
 * address, opens a plain or TLS socket to the host, and starts two forwarders on worker threads
 * through MainSodProxy.executeWaitable. It then waits for both forwarders to finish and closes
 * both sockets. The forwarders receive this handler as an IConnectionHandler, which gives them the
 * two sockets and the dataTransferFinished callbacks. Any ProxyBaseException is turned into an
 * HTTP error status that is written to the client before the sockets close.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.MainSodProxy;
import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.server.forwarder.ClientToHostForwarder;
import de.vw.sod.proxy.server.forwarder.Forwarder;
import de.vw.sod.proxy.server.forwarder.HostToClientForwarder;
import de.vw.sod.proxy.utils.KeystoreUtil;
import de.vw.sod.proxy.utils.NetworkUtil;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An instance of this class handle the incoming client connection.
 * It also creates the direct connection to the host server. This instance
 * creates two additional thread instances realize the forwarding
 * of data between this client and host side (in both directions). It waits,
 * until the forwarding process is finished and closes all related connections.
 */
public class ConnectionHandler implements Runnable, IConnectionHandler {
    
    /** The UpdateProxy logger*/
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The current request counter */
    private int requestCounter = 0;
    /** The Proxy configuration */
    private ProxyConfig proxyConfig;
    /** The client socket, which is connected to this {@link ConnectionHandler} */
    private Socket clientSocket;
    /** The host socket, which is create by this {@link ConnectionHandler} */
    private Socket hostSocket = null;

    /**
     * Creates a new ConnectionHandler instance.
     * @param proxyConfig the proxy configuration
     * @param clientSocket the client socket
     * @param requestCounter the request counter
     */
    public ConnectionHandler(ProxyConfig proxyConfig, Socket clientSocket, int requestCounter) {
        this.proxyConfig = proxyConfig;
        this.clientSocket = clientSocket;
        // The counter is used only to tag log lines, and it is passed on to both forwarders.
        this.requestCounter = requestCounter;
    }

    /**
     * Handle the incoming client request and create the additional thread instances for
     * the further data forwarding process. This method check the client rights and create
     * the connection to the host server.
     * After that this method wait until the data forwarding process is finished (or an error
     * occurs).
     */
    @Override
    public void run() {
        LOGGER.info("client connection (" + requestCounter + "): " + clientSocket.toString());

        // Exceptions from the address check and from opening the host connection leave this block
        // through the outer catches. There, the error ID selects the status line sent to the
        // client.
        try {
            //check the client authorization
            NetworkUtil.checkClientAddress(getProxyConfig(), clientSocket);
            //try to establish a socket connection to the host server 
            hostSocket = createHostConnection();

            try {
                List<Future> futures = new ArrayList<>();
                //send request forwarding in worker process
                Forwarder clientToHostForwarder = new ClientToHostForwarder(getProxyConfig(), this.requestCounter, 
                        this);
                //receive response forwarding in worker process 
                Forwarder hostToClientForwarder = new HostToClientForwarder(getProxyConfig(), this.requestCounter, 
                        this);
                //Start the forwarder instance and store the future object for sending and receiving
                futures.add(MainSodProxy.executeWaitable(clientToHostForwarder, clientToHostForwarder.getName()));
                // Both forwarders are submitted before waiting on either, so data moves in both
                // directions at the same time.
                futures.add(MainSodProxy.executeWaitable(hostToClientForwarder, hostToClientForwarder.getName()));

                //wait for workers completion
                for (Future future : futures) {
                    // get blocks until that forwarder ends, and the loop finishes only after both
                    // have finished. An exception thrown inside a worker arrives wrapped in an
                    // ExecutionException.
                    future.get();
                }
                //any socket will be closed after workers completing
            } catch (InterruptedException | ExecutionException ex) {
                // Interruption or a worker failure becomes COMMUNICATION_FAILURE.
                // sendErrorResponseToClient answers that with 502 if the client socket is still
                // open.
                throw new ProxyBaseException(ProxyBaseException.ProxyErrorID.COMMUNICATION_FAILURE,
                        "communication error occurred during data forwarding", ex);
            }
        } catch (ProxyBaseException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            sendErrorResponseToClient(ex);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            // An IOException carries no error ID, so the null argument selects the generic 500
            // response.
            sendErrorResponseToClient(null );
        } finally {
            // This runs on every path, so both sockets end up closed. Sockets that a forwarder
            // already closed through dataTransferFinished are skipped by closeConnection's
            // isClosed checks.
            closeConnection();
        }
    }

    /**
     * After transfer all data on valid request forwarding, this method needs to set free all
     * related resources. In a failure case this method response with an appropriate
     * http error to the client side and free the related resources.
     * 
     * @param theProxyBaseException the error from the data transfer process
     */
    @Override
    public void dataTransferFinished(ProxyBaseException theProxyBaseException) {
        try {
            // A null argument here also produces the generic 500 response. The finally block
            // closes both sockets whether or not writing the response fails.
            sendErrorResponseToClient(theProxyBaseException);
        } finally {
            closeConnection();
        }
    }

    /**
     * After transfer all data on valid request forwarding, this method sets free all related
     * resources.
     */
    @Override
    public void dataTransferFinished() {
        closeConnection();
    }

    /**
     * Return this {@link ConnectionHandler} - client socket instance.
     * @return the client socket
     */
    @Override
    public Socket getClientSocket() {
        return clientSocket;
    }

    /**
     * Return this {@link ConnectionHandler} - host socket instance.
     * @return the host socket
     */
    @Override
    public Socket getHostSocket() {
        return hostSocket;
    }

    /**
     * This method prepares and send an error response to the client, if a
     * terminating error occurs while handling the client request.
     * @param ex the error
     */
    public void sendErrorResponseToClient(ProxyBaseException ex) {
        LOGGER.fine("send error response to client...");
        //Send response only for open sockets
        if (clientSocket != null && !clientSocket.isClosed()) {
            // Error IDs map to statuses as follows: null or an unlisted ID gives 500,
            // INVALID_HTTP_HEADER gives 431, NO_HOST_CONNECTION and COMMUNICATION_FAILURE give
            // 502, and CLIENT_IP_ADDRESS_NOT_AUTHORIZED gives 403. Each response is only a status
            // line followed by an empty header block.
            if (ex == null) {
                //write a general error response
                NetworkUtil.writeErrorResponseToSocket(clientSocket,
                        "HTTP/1.1 500 Internal Server Error\r\n\r\n");
            } else if (ex.getErrorID() == ProxyBaseException.ProxyErrorID.INVALID_HTTP_HEADER) {
                //write an error response for invalid HTTP header
                NetworkUtil.writeErrorResponseToSocket(clientSocket,
                        "HTTP/1.1 431 Request Header Fields Too Large\r\n\r\n");
            } else if (ex.getErrorID() == ProxyBaseException.ProxyErrorID.NO_HOST_CONNECTION) {
                //write an error response for missing host connection
                NetworkUtil.writeErrorResponseToSocket(clientSocket,
                        "HTTP/1.1 502 Bad Gateway\r\n\r\n");
            } else if (ex.getErrorID() == ProxyBaseException.ProxyErrorID.CLIENT_IP_ADDRESS_NOT_AUTHORIZED) {
                //write an error response for an invalid client
                NetworkUtil.writeErrorResponseToSocket(clientSocket,
                        "HTTP/1.1 403 Forbidden\r\n\r\n");
            } else if (ex.getErrorID() == ProxyBaseException.ProxyErrorID.COMMUNICATION_FAILURE) {
                //write an error response for a communication failure
                NetworkUtil.writeErrorResponseToSocket(clientSocket,
                        "HTTP/1.1 502 Bad Gateway\r\n\r\n");
            } else {
                //write a general error response
                NetworkUtil.writeErrorResponseToSocket(clientSocket,
                        "HTTP/1.1 500 Internal Server Error\r\n\r\n");
            }
        } else {
            LOGGER.fine("error response cannot be sent to socket, because no open socket is available.");
        }
    }

    /**
     * This method closes all related connections for this {@link ConnectionHandler}
     * instance.
     */
    private void closeConnection() {
        //close client socket
        if (clientSocket != null && !clientSocket.isClosed()) {
            try {
                LOGGER.fine("close client socket");
                // Each socket is closed in its own try block, so a failure while closing the
                // client still lets the host socket close.
                clientSocket.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "error occurs when closing this client socket", ex);
            }
        }
        //close host socket
        if (hostSocket != null && !hostSocket.isClosed()) {
            try {
                LOGGER.fine("close host socket");
                hostSocket.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "error occurs when closing this host socket", ex);
            }
        }
    }

    /**
     * Return the {@link ProxyConfig}
     * @return the proxy configuration
     */
    private ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Create a socket connection between this adapter and the host server
     * with data from the {@link ProxyConfig}.
     * @return the successfully created socket
     * @throws ProxyBaseException thrown for occurred errors while creating the socket
     */
    private Socket createHostConnection() throws ProxyBaseException {
        try {
            Socket socket;
            // The TLS choice is read from the configuration on every call. In the TLS case, the
            // socket factory comes from the SSL context that KeystoreUtil builds from the same
            // configuration.
            if (getProxyConfig().isTLSHostConnection()) {
                LOGGER.fine("create secure socket connection to host server ("
                        + getProxyConfig().getHostName() + " / "
                        + getProxyConfig().getHostPort() + ") ...");

                SSLSocketFactory socketFactory = KeystoreUtil.getSSLContext(getProxyConfig()).getSocketFactory();
                SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(getProxyConfig().getHostName(),
                        getProxyConfig().getHostPort());
                // The handshake checks that the host's certificate is issued for the host name.
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
                socket = sslSocket;
            } else {
                LOGGER.fine("create socket connection to host server ("
                        + getProxyConfig().getHostName() + " / "
                        + getProxyConfig().getHostPort() + ") ...");
                // A plain socket connects inside its constructor, so an unreachable host throws an
                // IOException here.
                socket = new Socket(getProxyConfig().getHostName(), getProxyConfig().getHostPort());
            }

            LOGGER.info("host connection: " + socket.toString());
            return socket;
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException | UnrecoverableKeyException
                | KeyStoreException | CertificateException ex) {
            // Every failure, whether from the network or from the key material, is reported as
            // NO_HOST_CONNECTION, which the client receives as 502. hostSocket then stays null,
            // and closeConnection skips it.
            throw new ProxyBaseException(ProxyBaseException.ProxyErrorID.NO_HOST_CONNECTION,
                    "the socket connection to host server cannot be established", ex);
        }
    }

}
