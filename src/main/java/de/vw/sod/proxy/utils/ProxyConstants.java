/*
 * Holds the proxy's shared constants: header text used when rewriting HTTP requests, logging
 * names, and the codes and replies of its IPC exchange.
 */
package de.vw.sod.proxy.utils;

public final class ProxyConstants {
    public static final String PROXY_VERSION = "1.0.0";

    /**
     * CRLF serves both as the split pattern and as the join string in header rewriting. As a
     * regular expression it matches the same two characters literally.
     */
    public static final String LINE_BREAK = "\r\n";

    public static final String DOUBLE_LINE_BREAK = "\r\n\r\n";

    public static final String LOG_FILE = "proxy.log";

    public static final String LOGGER_NAME = "UpdateProxy";

    /**
     * Ends in a space so the token can be appended directly after it.
     */
    public static final String HTTP_HEADER_AUTH_ENTRY = "Authorization: Bearer ";
    /**
     * The method prefixes end in a space so they match only a whole method word at the start of an
     * upper-cased line.
     */
    public static final String HTTP_HEADER_GET_ENTRY = "GET ";
    public static final String HTTP_HEADER_POST_ENTRY = "POST ";
    public static final String HTTP_HEADER_PUT_ENTRY = "PUT ";
    public static final String HTTP_HEADER_HEAD_ENTRY = "HEAD ";
    /**
     * Upper case because header lines are upper-cased before comparing, so 'Host:' and 'host:'
     * both match.
     */
    public static final String HTTP_HEADER_HOST_ENTRY = "HOST:";

    // the time in ms to wait for the successful proxy start up (answer STARTED)
    public static final long IPC_TIMEOUT_START_PROCESS = 5000L;

    // proxy IPC constants
    public static final int IPC_VERSION = 0x0004; // version of this communication
    public static final String IPC_MARKER = "-------------+---------";

    public static final int IPC_OP_OK = 0x0100;
    public static final int IPC_OP_FAIL = 0x0101;

    public static final int IPC_REQ_HELLO = 0x200; // initial hello
    public static final int IPC_REQ_ARG = 0x201; // proxy parameters follow
    public static final int IPC_REQ_KS_KEY = 0x202; // here comes the keystore key
    public static final int IPC_REQ_KS = 0x203; // here comes the keystore data
    public static final int IPC_REQ_TS_KEY = 0x204; // here comes the truststore key
    public static final int IPC_REQ_TS = 0x205; // here comes the truststore data
    public static final int IPC_REQ_ARG_FINISHED = 0x300; // all proxy parameters sent

    public static final int IPC_REQ_SHUTDOWN = 0x0400; // terminate

    public static final String IPC_RSP_PROXY_STARTED = "STARTED"; // proxy is ready (to handle requests)
    public static final String IPC_RSP_PROXY_STOPPED = "PROXY STOPPED"; // proxy is stopped
    public static final String IPC_RSP_UNEXPECTED_CODE = "UNEXPECTED CODE"; // received code is unknown

    /**
     * A zero-length array has no elements to change, so one shared instance serves every failed
     * getKeystoreContent call.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private ProxyConstants() {
    }

}
