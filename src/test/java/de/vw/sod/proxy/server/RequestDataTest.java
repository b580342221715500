/*
 * Checks how RequestData recognises a complete HTTP request header, returns it without the blank
 * line, and rebuilds the bytes after the header is replaced.
 */
package de.vw.sod.proxy.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** RequestData's header detection and split. */
class RequestDataTest {

    /**
     * The buffer is ten bytes longer than the content, so every result must be bounded by the
     * given length, not by the array size.
     */
    private static RequestData data(byte[] bytes) {
        byte[] buffer = new byte[bytes.length + 10];
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        return new RequestData(buffer, bytes.length);
    }

    @Test
    void headerWithBodyIsSplitAndJoined() {
        // The lowercase method still counts as a header. Only the first blank line ends it, so the
        // later CRLF pair and the é byte belong to the body.
        RequestData data = data("head /a HTTP/1.1\r\nHost: a\r\n\r\nbody\r\n\r\n\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(data.isHttpHeader());
        assertEquals("head /a HTTP/1.1\r\nHost: a", data.getHttpHeader());
        // The new header is joined back with CRLF CRLF before the unchanged body, and the length
        // follows the new total.
        data.setHttpHeader("HEAD /b HTTP/1.1");
        byte[] joined = "HEAD /b HTTP/1.1\r\n\r\nbody\r\n\r\n\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(joined, data.getData());
        assertEquals(joined.length, data.getLength());
    }

    @Test
    void otherDataPassesUnchanged() {
        // Without the closing blank line the bytes are a header start but not a full header, and
        // they come back as given.
        byte[] unfinished = "PUT /a HTTP/1.1\r\nHost: a\r\n".getBytes(StandardCharsets.ISO_8859_1);
        RequestData started = data(unfinished);
        assertTrue(started.isHttpHeaderStart());
        assertFalse(started.isHttpHeader());
        assertArrayEquals(unfinished, started.getData());

        // A response status line and the unknown method GETX are not request starts. Bytes 0 to
        // 255 come back exactly, without the padding.
        byte[] answer = "HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertFalse(data(answer).isHttpHeaderStart());
        assertFalse(data("GETX / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)).isHttpHeaderStart());
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        assertArrayEquals(binary, data(binary).getData());
    }
}
