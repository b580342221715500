/*
 * Rewrites HTTP request headers on the client-to-host stream so that they address the configured
 * host and, over TLS, carry a bearer token. adjustHttpHeader takes each RequestData and logs its
 * size. Only data flagged as an HTTP header goes on to modifyHttpHeader, which rewrites the Host
 * line and the request line line by line and then appends the entry built by getIdTokenEntry.
 * getModifiedRequestLine and getModifiedRequestLineUri are static, so the request-line rewrite
 * works without a forwarder instance. The two byte counters are per-instance state used only by
 * the size-logging methods.
 */
package de.vw.sod.proxy.server.forwarder;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.server.IConnectionHandler;
import de.vw.sod.proxy.server.RequestData;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientToHostForwarder extends Forwarder {
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /**
     * Bytes summed since the last received-size log line. It grows only while FINE logging is
     * enabled and is reset to zero whenever a line is written.
     */
    private long numberOfReceivedBytesSinceLastLogging = 0;
    private long numberOfSentBytesSinceLastLogging = 0;

    public ClientToHostForwarder(final ProxyConfig proxyConfig, final int threadNumber, final IConnectionHandler connectionHandler) throws IOException {
        // The handler's client socket is passed before its host socket. The thread number becomes
        // a name suffix, e.g. ClientToHostForwarder-3.
        super(proxyConfig, "ClientToHostForwarder-" + threadNumber, connectionHandler.getClientSocket(), connectionHandler.getHostSocket(), connectionHandler);
    }

	@Override
	public RequestData adjustHttpHeader(RequestData requestData) {
		final RequestData result;
        // The received size is counted for every chunk, header or not, while the sent size below
        // is counted only for rewritten headers.
        logReceivedByteSize(requestData);

        if (requestData.isHttpHeader()) {
            logHttpHeader(requestData, false);
			// modifyHttpHeader changes requestData in place and returns that same object, so
			// requestData and modifiedRequestData are one instance after this call.
			RequestData modifiedRequestData = modifyHttpHeader(requestData);
            logSentByteSize(modifiedRequestData);
            logHttpHeader(modifiedRequestData, true);
			result = modifiedRequestData;
		} else {
			// nothing to do, it isn't a header
			result = requestData;
		}
		return result;
	}

	private RequestData modifyHttpHeader(RequestData requestData) {
        final StringBuffer result = new StringBuffer("");
		final String header = requestData.getHttpHeader();
		int pos = 0;

		// Each CRLF-separated line is either replaced (the Host line or a GET/POST/PUT/HEAD
		// request line) or copied. Matching upper-cases the line first, so 'host:' or 'get ' in
		// any case also match.
		for (String line : header.split(ProxyConstants.LINE_BREAK)) {
			if (line.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_HOST_ENTRY)) {
				// The port is always written whatever the client sent, e.g. host name h and port
				// 8443 give 'Host: h:8443'.
				final String modifiedHostLine = "Host: " + this.getProxyConfig().getHostName() + ":" + this.getProxyConfig().getHostPort();
				LOGGER.fine("change host line from '" + line + "' to '" + modifiedHostLine + "'.");
				result.append(modifiedHostLine);
			} else if (line.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_GET_ENTRY)
					|| line.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_POST_ENTRY)
					|| line.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_PUT_ENTRY)
					|| line.toUpperCase().startsWith(ProxyConstants.HTTP_HEADER_HEAD_ENTRY)) {
				final String modifiedRequestLine = getModifiedRequestLine(this.getProxyConfig(), line);
				result.append(modifiedRequestLine);
			} else {
				result.append(line);
			}

			pos++;
			// A CRLF is added only between lines, never after the last one. E.g. 'GET / HTTP/1.1'
			// and 'Host: a' become 'GET / HTTP/1.1\r\nHost: h:p' with no trailing break.
			if (pos < header.split(ProxyConstants.LINE_BREAK).length) {
				result.append(ProxyConstants.LINE_BREAK);
			}
		}

		// An empty header splits into one empty line and leaves result empty, so it gets no token.
		// Otherwise the token entry, which starts with its own CRLF, becomes a new last line.
		if (result.length() > 0) {
			result.append(getIdTokenEntry());
		}

		// The rewritten text replaces the header in the caller's object, not in a copy.
		requestData.setHttpHeader(result.toString());
		return requestData;
	}

    public static String getModifiedRequestLine(final ProxyConfig proxyConfig, final String line) {
        final StringBuffer result = new StringBuffer("");

        // Splitting on single spaces means the line must be exactly method, target and version. A
        // double space or a target containing a space gives a different count, and the line is
        // kept as received.
        String[] splitLines = line.split(" ");
        // e.g. GET /ipc/update?New_IPC_Version=04.01.126_01_DEU HTTP/1.1
        if (splitLines.length == 3) {
            result.append(splitLines[0]);
            result.append(" ");
            result.append(getModifiedRequestLineUri(proxyConfig, splitLines[1]));
            result.append(" ");
            result.append(splitLines[2]);
            LOGGER.fine("change request line from '" + line + "' to '" + result.toString() + "'.");
        } else {
            LOGGER.warning("request line '" + line + "' couldn't be parsed. use original header entry.");
            result.append(line);
        }

        return result.toString();
    }

    public static String getModifiedRequestLineUri(final ProxyConfig proxyConfig, final String uriText) {
        final StringBuffer result = new StringBuffer("");
        // URI.create throws IllegalArgumentException for text that is not a valid URI; it is not
        // caught here and reaches the caller.
        final URI uri = URI.create(uriText);
        // Only a target with a host is pointed at the configured host. A relative target such as
        // '/a?x=1' has no host and is rebuilt from path and query alone, giving '/a?x=1'.
        if (uri.getHost() != null) {
            // the host will be replaced by the configured host
            // using the correct scheme http / https
            if (proxyConfig.isTLSHostConnection()) {
                result.append("https://");
            } else {
                result.append("http://");
            }
            result.append(proxyConfig.getHostName());
            result.append(":");
            result.append(proxyConfig.getHostPort());
        }
        // Only path and query are carried over, still encoded as received; user info and fragment
        // of the target are not part of the result.
        result.append(uri.getRawPath());
        if (uri.getRawQuery() != null) {
            result.append("?" + uri.getRawQuery());
        }

        return result.toString();
    }

    /**
     * Hint: the idToken is only attached, if the host connection uses TLS
     *
     * @return if an id-token is available, a string is returned which can added to the HTTP header, otherwise an empty string
     */
    private String getIdTokenEntry() {
        String result = "";
        // A non-empty result needs both a TLS host connection and a non-empty token from the
        // configuration.
        if (!getProxyConfig().isTLSHostConnection()) {
            LOGGER.fine("no id-token required for http-protocol. token not added to request.");
        } else {
            final String idToken = getProxyConfig().getToken();
            // if the id-token is empty, no authorization header entry will be added!
            if (!idToken.isEmpty()) {
                final StringBuffer workBuffer = new StringBuffer("");
                // The leading CRLF separates the entry from the last header line it is appended
                // to, giving '\r\nAuthorization: Bearer ' followed by the token.
                workBuffer.append(ProxyConstants.LINE_BREAK);
                workBuffer.append(ProxyConstants.HTTP_HEADER_AUTH_ENTRY);
                workBuffer.append(idToken);
                result = workBuffer.toString();
                LOGGER.fine("added id-token to request (" + result.length() + " bytes)");
            } else {
                LOGGER.warning("no id-token available. token not added to request.");
            }
        }
        return result;
    }

    private void logReceivedByteSize(final RequestData requestData) {
        if (LOGGER.isLoggable(Level.FINE)) {
            numberOfReceivedBytesSinceLastLogging += requestData.getLength();
            // to avoid a lot of messages for small data packages (e.g. keep alive messages)-> log only if package size != normal package size or
            // if many data was sent
            if (requestData.getLength() != BUFFER_SIZE || numberOfReceivedBytesSinceLastLogging > 2 * 1024 * 1024) {
                LOGGER.fine(getName() + "- size of the received data: " + numberOfReceivedBytesSinceLastLogging);
                numberOfReceivedBytesSinceLastLogging = 0;
            }
        }
    }

    private void logSentByteSize(final RequestData requestData) {
        if (LOGGER.isLoggable(Level.FINE)) {
            // Same throttling as logReceivedByteSize, with its own counter, applied to rewritten
            // headers only.
            numberOfSentBytesSinceLastLogging += requestData.getLength();
            // to avoid a lot of messages for small data packages (e.g. keep alive messages)-> log only if package size != normal package size or
            // if many data was sent
            if (requestData.getLength() != BUFFER_SIZE || numberOfSentBytesSinceLastLogging > 2 * 1024 * 1024) {
                LOGGER.fine(getName() + "- size of the sent data: " + numberOfSentBytesSinceLastLogging);
                numberOfSentBytesSinceLastLogging = 0;
            }
        }
    }
}
