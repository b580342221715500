/*
 * Network helpers of the relay: the check of the client's address against the configured VCI
 * address, which is an IPv4 address (203.0.113.33) or an address with a mask
 * (203.0.113.0<255.255.255.0>); the search for the local interface address on the VCI address's
 * subnet, which the proxy server binds to; and the writing of error answers to a socket.
 */
package de.vw.sod.proxy.utils;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.exception.ProxyBaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All network related methods.
 */
public final class NetworkUtil {

    /** The UpdateProxy logger */
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The mask of an address given without one: all bits must match */
    private static final byte[] FULL_MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};

    /**
     * No instance is necessary.
     */
    private NetworkUtil() {
    }

    /**
     * Checks that the client's address matches the configured VCI address, if the check is
     * enabled.
     * @param proxyConfig the proxy configuration
     * @param clientSocket the socket of the client
     * @throws ProxyBaseException CLIENT_IP_ADDRESS_NOT_AUTHORIZED if the address does not match
     *         or the configured address cannot be parsed
     */
    public static void checkClientAddress(ProxyConfig proxyConfig, Socket clientSocket) throws ProxyBaseException {
        if (!proxyConfig.isClientAddressCheckEnabled()) {
            return;
        }
        final byte[][] vci = parseAddressWithMask(proxyConfig.getVciIPAddress());
        final byte[] client = clientSocket.getInetAddress().getAddress();
        if (vci == null || !isInSubnet(client, vci[0], vci[1])) {
            throw new ProxyBaseException(ProxyBaseException.ProxyErrorID.CLIENT_IP_ADDRESS_NOT_AUTHORIZED,
                    "the client address " + clientSocket.getInetAddress().getHostAddress()
                            + " is not authorized by '" + proxyConfig.getVciIPAddress() + "'");
        }
    }

    /**
     * Writes the text to the socket and flushes it; a failure is logged.
     * @param socket the socket
     * @param response the text to write
     */
    public static void writeErrorResponseToSocket(Socket socket, String response) {
        try {
            OutputStream os = socket.getOutputStream();
            os.write(response.getBytes(StandardCharsets.ISO_8859_1));
            os.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "the error response cannot be written to the socket", ex);
        }
    }

    /**
     * Finds the address of the local interface whose subnet holds the given VCI address.
     * @param vciIPAddress the VCI address, with or without a mask
     * @return the local address, or {@code null} if no interface matches or the text cannot be
     *         parsed
     */
    public static InetAddress getLocalSubnetAddress(String vciIPAddress) {
        final byte[][] vci = parseAddressWithMask(vciIPAddress);
        if (vci == null) {
            return null;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getAddress() instanceof Inet4Address && isInSubnet(vci[0],
                            ia.getAddress().getAddress(), prefixToMask(ia.getNetworkPrefixLength()))) {
                        return ia.getAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            LOGGER.log(Level.WARNING, "the network interfaces cannot be read", ex);
        }
        return null;
    }

    /**
     * Parses an IPv4 address with an optional mask in angle brackets.
     * @param text e.g. 203.0.113.33 or 203.0.113.0&lt;255.255.255.0&gt;
     * @return the address and the mask, or {@code null} if the text cannot be parsed
     */
    private static byte[][] parseAddressWithMask(String text) {
        final String trimmed = text.trim();
        final int maskStart = trimmed.indexOf('<');
        if (maskStart < 0) {
            final byte[] address = parseIPv4(trimmed);
            return address == null ? null : new byte[][] {address, FULL_MASK};
        }
        if (!trimmed.endsWith(">")) {
            return null;
        }
        final byte[] address = parseIPv4(trimmed.substring(0, maskStart).trim());
        final byte[] mask = parseIPv4(trimmed.substring(maskStart + 1, trimmed.length() - 1).trim());
        return address == null || mask == null ? null : new byte[][] {address, mask};
    }

    /**
     * Parses a dotted IPv4 address without any name lookup.
     * @param text the address text
     * @return the four bytes, or {@code null} if the text is no IPv4 address
     */
    private static byte[] parseIPv4(String text) {
        final String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        final byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            result[i] = (byte) Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * Builds the IPv4 mask of a network prefix length.
     * @param prefixLength the number of leading one bits
     * @return the mask
     */
    private static byte[] prefixToMask(int prefixLength) {
        final byte[] mask = new byte[4];
        for (int i = 0; i < 4; i++) {
            final int bits = Math.max(0, Math.min(8, prefixLength - 8 * i));
            mask[i] = (byte) (0xFF00 >> bits);
        }
        return mask;
    }

    /**
     * Checks whether two addresses are equal under the mask.
     * @param address the address to check
     * @param network the address of the subnet
     * @param mask the mask of the subnet
     * @return {@code true} if both are IPv4 addresses and equal under the mask
     */
    private static boolean isInSubnet(byte[] address, byte[] network, byte[] mask) {
        if (address.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if ((address[i] & mask[i]) != (network[i] & mask[i])) {
                return false;
            }
        }
        return true;
    }
}
