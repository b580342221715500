/*
 * The common part of the two forwarders of a client connection: it reads the data from one socket
 * in chunks of at most 8192 bytes, hands each chunk to adjustHttpHeader, writes the result to the
 * other socket and restarts the idle time. A chunk that starts a request header is read on until
 * the header has ended. The end of the stream or a failure is reported to the connection handler,
 * which closes both sockets.
 */
package de.vw.sod.proxy.server.forwarder;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;
import de.vw.sod.proxy.utils.AutomaticIdleShutdownHandler;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards the data of one direction of a client connection.
 */
public abstract class Forwarder implements Runnable {

    /** The UpdateProxy logger */
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The size of the read buffer, which is also the largest HTTP header accepted */
    protected static final int BUFFER_SIZE = 8192;
    /** The Proxy configuration */
    private final ProxyConfig proxyConfig;
    /** The name of this forwarder */
    private final String name;
    /** The stream the data is read from */
    private final InputStream inputStream;
    /** The stream the data is written to */
    private final OutputStream outputStream;
    /** The handler of the connection, which is told when the transfer ends */
    private final IConnectionHandler connectionHandler;

    /**
     * Creates a new Forwarder instance.
     * @param proxyConfig the proxy configuration
     * @param name the name of this forwarder
     * @param from the socket the data is read from
     * @param to the socket the data is written to
     * @param connectionHandler the handler of the connection
     * @throws IOException thrown if a stream of the sockets cannot be opened
     */
    protected Forwarder(ProxyConfig proxyConfig, String name, Socket from, Socket to,
            IConnectionHandler connectionHandler) throws IOException {
        this.proxyConfig = proxyConfig;
        this.name = name;
        this.inputStream = from.getInputStream();
        this.outputStream = to.getOutputStream();
        this.connectionHandler = connectionHandler;
    }

    /**
     * Returns the name of this forwarder.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the Proxy configuration.
     * @return the proxy configuration
     */
    protected ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Adjusts the data before it is forwarded.
     * @param requestData the received data
     * @return the data to forward
     */
    public abstract RequestData adjustHttpHeader(RequestData requestData);

    /**
     * Logs the HTTP header of the data, leaving out the value of the bearer token.
     * @param requestData the data with the header
     * @param modified {@code true} if the header was modified
     */
    protected void logHttpHeader(RequestData requestData, boolean modified) {
        if (LOGGER.isLoggable(Level.FINE)) {
            final String header = requestData.getHttpHeader().replaceAll(
                    "(?im)^(" + ProxyConstants.HTTP_HEADER_AUTH_ENTRY + ").*$", "$1...");
            LOGGER.fine(getName() + (modified ? "- modified" : "- received") + " http header:"
                    + ProxyConstants.LINE_BREAK + header);
        }
    }

    /**
     * Forwards the data until the stream ends or an error occurs.
     */
    @Override
    public void run() {
        final byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int length;
            while ((length = inputStream.read(buffer)) >= 0) {
                RequestData requestData = new RequestData(buffer, length);
                // A request header is read on until the empty line that ends it has arrived.
                while (requestData.isHttpHeaderStart() && !requestData.isHttpHeader()) {
                    if (length == BUFFER_SIZE) {
                        throw new ProxyBaseException(ProxyBaseException.ProxyErrorID.INVALID_HTTP_HEADER,
                                "the http header exceeds " + BUFFER_SIZE + " bytes");
                    }
                    final int count = inputStream.read(buffer, length, BUFFER_SIZE - length);
                    if (count < 0) {
                        break;
                    }
                    length += count;
                    requestData = new RequestData(buffer, length);
                }
                final RequestData adjusted = adjustHttpHeader(requestData);
                outputStream.write(adjusted.getData());
                outputStream.flush();
                AutomaticIdleShutdownHandler.getInstance().restartIdleTime();
            }
            LOGGER.fine(getName() + "- end of stream");
            connectionHandler.dataTransferFinished();
        } catch (ProxyBaseException ex) {
            LOGGER.log(Level.WARNING, getName() + "- " + ex.getMessage(), ex);
            connectionHandler.dataTransferFinished(ex);
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, getName() + "- " + ex.getMessage(), ex);
            connectionHandler.dataTransferFinished(new ProxyBaseException(
                    ProxyBaseException.ProxyErrorID.COMMUNICATION_FAILURE, "data forwarding failed", ex));
        }
    }
}
