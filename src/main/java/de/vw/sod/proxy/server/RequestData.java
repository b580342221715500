/*
 * One chunk of data relayed between client and host. A chunk that starts with a GET, POST, PUT or
 * HEAD request line and holds the empty line that ends the header is split into the header text
 * and the bytes after it, so that the header can be rewritten. The text is decoded as ISO-8859-1,
 * which maps every byte to one char, so bytes that are no text come out as they went in.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A chunk of relayed data, with access to its HTTP request header where it starts with one.
 */
public class RequestData {

    /** The request methods whose request line starts an HTTP header */
    private static final String[] HTTP_HEADER_ENTRIES = {ProxyConstants.HTTP_HEADER_GET_ENTRY,
        ProxyConstants.HTTP_HEADER_POST_ENTRY, ProxyConstants.HTTP_HEADER_PUT_ENTRY,
        ProxyConstants.HTTP_HEADER_HEAD_ENTRY};
    /** The data as received */
    private final byte[] data;
    /** If {@code true} the data starts with a request line */
    private final boolean httpHeaderStart;
    /** The header text without the empty line that ends it, or {@code null} if it is no header */
    private String httpHeader = null;
    /** The data after the empty line that ends the header */
    private String remainder = "";

    /**
     * Creates a new RequestData instance from the first bytes of the buffer.
     * @param buffer the buffer holding the data
     * @param length the number of bytes of the data
     */
    public RequestData(byte[] buffer, int length) {
        this.data = Arrays.copyOf(buffer, length);
        final String start = new String(this.data, 0, Math.min(length, 5), StandardCharsets.ISO_8859_1).toUpperCase();
        boolean isStart = false;
        for (String entry : HTTP_HEADER_ENTRIES) {
            isStart |= start.startsWith(entry);
        }
        this.httpHeaderStart = isStart;
        // Only a chunk that starts with a request line is decoded as a whole to find its end.
        final String text = isStart ? new String(this.data, StandardCharsets.ISO_8859_1) : "";
        final int end = text.indexOf(ProxyConstants.DOUBLE_LINE_BREAK);
        if (end >= 0) {
            this.httpHeader = text.substring(0, end);
            this.remainder = text.substring(end + ProxyConstants.DOUBLE_LINE_BREAK.length());
        }
    }

    /**
     * Returns whether the data starts with a request line, whether or not the header has ended.
     * @return {@code true} when the data starts with a request line
     */
    public boolean isHttpHeaderStart() {
        return httpHeaderStart;
    }

    /**
     * Returns whether the data holds a whole HTTP request header.
     * @return {@code true} when the data starts with a complete request header
     */
    public boolean isHttpHeader() {
        return httpHeader != null;
    }

    /**
     * Returns the header text up to, not including, the empty line that ends it.
     * @return the header text, or {@code null} if the data is no header
     */
    public String getHttpHeader() {
        return httpHeader;
    }

    /**
     * Replaces the header text.
     * @param httpHeader the new header text, without the empty line that ends it
     */
    public void setHttpHeader(String httpHeader) {
        this.httpHeader = httpHeader;
    }

    /**
     * Returns the bytes to hand on: the header, the empty line and the rest, or the data unchanged
     * when it is no header.
     * @return the bytes to hand on
     */
    public byte[] getData() {
        if (httpHeader == null) {
            return data;
        }
        return (httpHeader + ProxyConstants.DOUBLE_LINE_BREAK + remainder).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns the number of bytes to hand on.
     * @return the length of {@link #getData()}
     */
    public int getLength() {
        return getData().length;
    }
}
