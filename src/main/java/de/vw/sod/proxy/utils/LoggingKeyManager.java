/*
 * Wraps another X509KeyManager and forwards every call to it unchanged. It adds a FINEST log line
 * naming the certificate subject whenever a client or server alias is chosen. Alias lookups,
 * chains and private keys pass straight through without logging.
 */
package de.vw.sod.proxy.utils;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509KeyManager;

/**
 * the {@link LoggingKeyManager} could be used to add a logging information, which certificate is used
 */
public class LoggingKeyManager implements X509KeyManager {
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

    /**
     * The wrapped manager supplies every result, including the chain read for logging.
     */
    private final X509KeyManager originalKeyManager;

    public LoggingKeyManager(X509KeyManager originalKeyManager) {
        this.originalKeyManager = originalKeyManager;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return this.originalKeyManager.getClientAliases(keyType, issuers);
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[],
     *      java.net.Socket)
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        String alias = this.originalKeyManager.chooseClientAlias(keyType, issuers, socket);
        // The alias is logged before it is returned, and the return value is exactly the wrapped
        // manager's choice, null included.
        logCertificate(alias);
        return alias;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return this.originalKeyManager.getServerAliases(keyType, issuers);
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[],
     *      java.net.Socket)
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        String alias = this.originalKeyManager.chooseServerAlias(keyType, issuers, socket);
        logCertificate(alias);
        return alias;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return this.originalKeyManager.getCertificateChain(alias);
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.originalKeyManager.getPrivateKey(alias);
    }

    private void logCertificate(String alias) {
        // A null alias, meaning no match was found, or a disabled FINEST level skips the extra
        // getCertificateChain call.
        if (alias != null && LOGGER.isLoggable(Level.FINEST)) {
            X509Certificate[] certificateChain = this.originalKeyManager.getCertificateChain(alias);
            // Only the first chain element, the certificate of the chosen key, is logged; an empty
            // or missing chain writes nothing.
            if (certificateChain != null && certificateChain.length > 0) {
                // write information to log
                LOGGER.finest("used certificate: " + certificateChain[0].getSubjectX500Principal());
            }
        }
    }
}
