/*
 * Runs ClientToHostForwarder.adjustHttpHeader on a single request buffer and checks the rewritten
 * request line, Host line and Authorization line. It also tests the static request-line rewrite on
 * its own.
 */
package de.vw.sod.proxy.server.forwarder;

import static de.vw.sod.proxy.Support.config;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.Support;
import de.vw.sod.proxy.exception.ProxyBaseException;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** ClientToHostForwarder's rewriting of the request line, the Host line and the token. */
class ClientToHostForwarderTest {

    /**
     * The handler stub only hands out the two ends of a loopback pair, and both ends are closed
     * after the one call. ISO-8859-1 maps each byte to one char, so body bytes survive the round
     * trip.
     */
    private static String adjust(ProxyConfig config, String request) throws Exception {
        Socket[] pair = Support.socketPair();
        IConnectionHandler handler = new IConnectionHandler() {
            public Socket getClientSocket() {
                return pair[1];
            }

            public Socket getHostSocket() {
                return pair[0];
            }

            public void dataTransferFinished() {
            }

            public void dataTransferFinished(ProxyBaseException ex) {
            }
        };
        try (Socket a = pair[0]; Socket b = pair[1]) {
            byte[] bytes = request.getBytes(StandardCharsets.ISO_8859_1);
            RequestData data = new ClientToHostForwarder(config, 1, handler).adjustHttpHeader(new RequestData(bytes, bytes.length));
            return new String(data.getData(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void httpsHostGetsAbsoluteTargetHostLineAndToken() throws Exception {
        ProxyConfig config = config("-hostURL", "https://h.example:8443", "-token", "tok");
        // For an https host the absolute target loses its user part, host, port and fragment and
        // takes those of the host URL. The lowercase host line is replaced, and the bearer token
        // is added as the last header line.
        assertEquals("GET https://h.example:8443/a/b?x=1 HTTP/1.1\r\nHost: h.example:8443\r\nAccept: */*\r\n"
                + "Authorization: Bearer tok\r\n\r\nbody\u00ff",
                adjust(config, "GET http://u@other:1/a/b?x=1#f HTTP/1.1\r\nhost: other:1\r\nAccept: */*\r\n\r\nbody\u00ff"));
    }

    @Test
    void httpHostGetsNoTokenAndRelativeTargetStays() throws Exception {
        ProxyConfig config = config("-allowHttp", "true", "-hostURL", "http://h", "-token", "tok");
        assertEquals("POST http://h:80/p HTTP/1.1\r\nHost: h:80\r\n\r\n",
                adjust(config, "POST http://x/p HTTP/1.1\r\nHost: x\r\n\r\n"));
        assertEquals("PUT /a?x=1 HTTP/1.1\r\nHost: h:80\r\n\r\n", adjust(config, "PUT /a?x=1 HTTP/1.1\r\nHost: x\r\n\r\n"));
        // an encoded target stays encoded
        assertEquals("GET http://h:80/a%20b?x=1%26y HTTP/1.1",
                ClientToHostForwarder.getModifiedRequestLine(config, "GET http://x/a%20b?x=1%26y HTTP/1.1"));
        // a request line that is not three words stays as it came
        assertEquals("GET  /a HTTP/1.1", ClientToHostForwarder.getModifiedRequestLine(config, "GET  /a HTTP/1.1"));
    }

    @Test
    void emptyTokenAddsNoAuthorization() throws Exception {
        assertEquals("GET / HTTP/1.1\r\nHost: h:443\r\n\r\n",
                adjust(config("-hostURL", "https://h", "-token", ""), "GET / HTTP/1.1\r\nHost: x\r\n\r\n"));
    }
}
