/*
 * Maps each ProxyErrorID, and a missing exception, to the bare HTTP status line that
 * ConnectionHandler writes to the client when a transfer ends.
 */
package de.vw.sod.proxy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.sod.proxy.Support;
import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.exception.ProxyBaseException.ProxyErrorID;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The status lines that ConnectionHandler answers failures with. */
class ConnectionHandlerTest {

    /**
     * Builds a handler on the accepted end of a loopback pair and reads from the client end.
     * readAllBytes returns only at end of stream, so the handler must close its socket after
     * writing the line.
     */
    private static String answer(ProxyErrorID id) throws Exception {
        Socket[] pair = Support.socketPair();
        try (Socket client = pair[0]) {
            new ConnectionHandler(Support.config(), pair[1], 1)
                    .dataTransferFinished(id == null ? null : new ProxyBaseException(id, "test"));
            return new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void statusLines() throws Exception {
        assertEquals("HTTP/1.1 403 Forbidden\r\n\r\n", answer(ProxyErrorID.CLIENT_IP_ADDRESS_NOT_AUTHORIZED));
        assertEquals("HTTP/1.1 431 Request Header Fields Too Large\r\n\r\n", answer(ProxyErrorID.INVALID_HTTP_HEADER));
        // Both host connection loss and communication failure give 502; a null exception gives
        // 500.
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", answer(ProxyErrorID.NO_HOST_CONNECTION));
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", answer(ProxyErrorID.COMMUNICATION_FAILURE));
        assertEquals("HTTP/1.1 500 Internal Server Error\r\n\r\n", answer(null));
    }
}
