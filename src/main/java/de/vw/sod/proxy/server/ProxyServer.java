/*
 * Listens on the proxy port and hands each accepted client to its own ConnectionHandler on the
 * shared pool. It binds to all addresses, or to the local address on the subnet of the configured
 * VCI address, and reports the start to the controlling process with STARTED.
 */
package de.vw.sod.proxy.server;

import de.vw.sod.proxy.ExitCode;
import de.vw.sod.proxy.MainSodProxy;
import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.ProxyIPC;
import de.vw.sod.proxy.utils.NetworkUtil;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server of the proxy port.
 */
public class ProxyServer implements Runnable {

    /** The UpdateProxy logger */
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The Proxy configuration */
    private final ProxyConfig proxyConfig;
    /** The IPC to the controlling process */
    private final ProxyIPC proxyIpc;

    /**
     * Creates a new ProxyServer instance.
     * @param proxyConfig the proxy configuration
     * @param proxyIpc the IPC to the controlling process
     */
    public ProxyServer(ProxyConfig proxyConfig, ProxyIPC proxyIpc) {
        this.proxyConfig = proxyConfig;
        this.proxyIpc = proxyIpc;
    }

    /**
     * Binds the proxy port, reports the start and accepts clients until the process ends.
     */
    @Override
    public void run() {
        InetAddress bindAddress = null;
        if (!proxyConfig.isBindAllSubnetsEnabled()) {
            bindAddress = NetworkUtil.getLocalSubnetAddress(proxyConfig.getVciIPAddress());
            if (bindAddress == null) {
                LOGGER.warning("no local address on the subnet of '" + proxyConfig.getVciIPAddress()
                        + "'. bind to all addresses.");
            }
        }
        try (ServerSocket serverSocket = new ServerSocket(proxyConfig.getProxyPort(), 50, bindAddress)) {
            LOGGER.info("proxy server listens on " + serverSocket.getLocalSocketAddress());
            proxyIpc.writeCommand(ProxyConstants.IPC_RSP_PROXY_STARTED);
            int requestCounter = 0;
            while (true) {
                Socket clientSocket = serverSocket.accept();
                requestCounter++;
                MainSodProxy.execute(new ConnectionHandler(proxyConfig, clientSocket, requestCounter),
                        "ConnectionHandler-" + requestCounter);
            }
        } catch (BindException ex) {
            LOGGER.log(Level.SEVERE, "the proxy port " + proxyConfig.getProxyPort() + " is in use", ex);
            ProxyIPC.exit(ExitCode.ADDRESS_IN_USE);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "the proxy server failed", ex);
            ProxyIPC.exit(ExitCode.INTERNAL_ERROR);
        }
    }
}
