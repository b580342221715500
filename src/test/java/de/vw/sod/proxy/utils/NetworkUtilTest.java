/*
 * Checks NetworkUtil's client check against -vciIPAddress, given plain or with a mask in angle
 * brackets. It also checks the lookup of a local address for a masked subnet.
 */
package de.vw.sod.proxy.utils;

import static de.vw.sod.proxy.Support.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.sod.proxy.Support;
import de.vw.sod.proxy.exception.ProxyBaseException;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** NetworkUtil's matching of the client address and of the local subnet. */
class NetworkUtilTest {

    @Test
    void clientAddressMatchesExactlyOrUnderMask() throws Exception {
        Socket[] pair = Support.socketPair();
        try (Socket a = pair[0]; Socket client = pair[1]) {
            NetworkUtil.checkClientAddress(config(), client);
            NetworkUtil.checkClientAddress(config("-vciIPAddress", "127.0.0.1"), client);
            NetworkUtil.checkClientAddress(config("-vciIPAddress", "127.0.0.77<255.255.255.0>"), client);
            // Another address, another /24 subnet, a host name and a two-octet mask are each
            // rejected with CLIENT_IP_ADDRESS_NOT_AUTHORIZED.
            for (String vci : new String[] {"127.0.0.2", "127.0.1.0<255.255.255.0>", "localhost", "127.0.0.1<255.0>"}) {
                ProxyBaseException ex = assertThrows(ProxyBaseException.class,
                        () -> NetworkUtil.checkClientAddress(config("-vciIPAddress", vci), client), vci);
                assertEquals(ProxyBaseException.ProxyErrorID.CLIENT_IP_ADDRESS_NOT_AUTHORIZED, ex.getErrorID());
            }
        }
    }

    @Test
    void localSubnetAddress() {
        assertEquals(InetAddress.getLoopbackAddress(), NetworkUtil.getLocalSubnetAddress("127.9.9.0<255.255.255.0>"));
        assertNull(NetworkUtil.getLocalSubnetAddress("203.0.113.33"));
    }
}
