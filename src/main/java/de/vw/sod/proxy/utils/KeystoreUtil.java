/*
 * Loads JKS key and trust stores from files or byte arrays, checks received store bytes, and
 * builds the SSLContext used for TLS. getKeyStore is the common loader that getKeystoreContent,
 * isKeyStoreValid and getSSLContext all go through. getSSLContext caches its result in the static
 * sslContext field. The configuration passed on the first call therefore decides the key managers,
 * trust managers and SNI setting for every later call. With SNI enabled, that first call also
 * replaces the default socket factory of HttpsURLConnection for the whole JVM.
 */
package de.vw.sod.proxy.utils;

import de.vw.sod.proxy.ProxyConfig;
import de.vw.sod.proxy.server.SSLSocketFactoryWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * all keystore related methods
 */
public final class KeystoreUtil {
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

    /**
     * Set by the first getSSLContext call and returned unchanged afterwards, whatever ProxyConfig
     * later calls pass.
     */
    private static SSLContext sslContext = null;

    private KeystoreUtil() {
    }

    /**
     * read a key- or truststore and return it as binary data
     *
     * @param filename
     * @param password
     * @return the content of the key- or truststore
     */
    public static byte[] getKeystoreContent(final String filename, final char[] password) {
        try {
            // The file is loaded and then stored again with the same password. The returned bytes
            // are therefore a serialized JKS image that getKeyStore(byte[], char[]) can load back.
            KeyStore keyStore = getKeyStore(filename, password);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            keyStore.store(byteArrayOutputStream, password);

            return byteArrayOutputStream.toByteArray();
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            LOGGER.log(Level.SEVERE, "the content of the keystore could not be determined", e);
        }
        // Any load or store failure is logged and turns into a zero-length array, so callers
        // detect failure by length 0 rather than by an exception.
        return ProxyConstants.EMPTY_BYTE_ARRAY;
    }

    /**
     * get the keystore
     *
     * @param filename
     * @param password
     * @return the keystore
     * @throws FileNotFoundException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static KeyStore getKeyStore(final String filename, final char[] password)
            throws FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Only the JKS type is requested, so the store must be in that format for load to succeed.
        final KeyStore result = KeyStore.getInstance("JKS");

        // Get keystore

        try (InputStream fis = new FileInputStream(filename)) {

            // Load the jks file
            result.load(fis, password);

            return result;
        }
    }

    /**
     * get the keystore
     *
     * @param content
     * @param password
     * @return the keystore
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static KeyStore getKeyStore(final byte[] content, final char[] password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        final KeyStore result = KeyStore.getInstance("JKS");

        try (ByteArrayInputStream bais = new ByteArrayInputStream(content)) {

            // Load the jks stream
            result.load(bais, password);

            return result;
        }
    }

    /**
     * checks the validity of a received keystore
     *
     * @param keystoreContent the keystore
     * @param keystorePassword the password for the keystore
     * @return true, if the received keystore could be loaded and read
     */
    public static boolean isKeyStoreValid(final byte[] keystoreContent, final char[] keystorePassword) {
        try {
            // Loading checks password and format. With FINE logging disabled, logCertNumber
            // returns true without reading aliases, so validity then rests on loading alone.
            return logCertNumber(getKeyStore(keystoreContent, keystorePassword));
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.log(Level.SEVERE, "the received keystore is invalid", e);
        }

        return false;
    }

    /**
     * @param proxyConfig
     * @return the global SSLContext
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws IOException
     */
    public static SSLContext getSSLContext(final ProxyConfig proxyConfig) throws KeyManagementException, NoSuchAlgorithmException,
            KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {

        if (sslContext == null) {
            // init sslContext

            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            // A missing or zero-length keystore leaves keyManagers null, and a null array makes
            // SSLContext.init use the default key managers. The same holds for the truststore
            // below.
            if (proxyConfig.getKeystoreBytes() != null && proxyConfig.getKeystoreBytes().length > 0) {
                // Get keystore
                KeyStore keystore = KeystoreUtil.getKeyStore(proxyConfig.getKeystoreBytes(), proxyConfig.getKeystorePassword());

                // Get key manager
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The store password also serves as the key password, so each private key must be
                // protected with the store's password.
                keyManagerFactory.init(keystore, proxyConfig.getKeystorePassword());

                keyManagers = keyManagerFactory.getKeyManagers();

                // log key data
                if (keyManagers.length > 0 && keyManagers[0] instanceof X509KeyManager) {
                    // Only the first key manager is wrapped, and only if it is an X509KeyManager.
                    // The wrapper delegates every call and adds FINEST logging of the chosen
                    // certificate.
                    keyManagers[0] = new LoggingKeyManager((X509KeyManager) keyManagers[0]);
                }
            }
            if (proxyConfig.getTruststoreBytes() != null && proxyConfig.getTruststoreBytes().length > 0) {
                // Get truststore
                KeyStore truststore = KeystoreUtil.getKeyStore(proxyConfig.getTruststoreBytes(), proxyConfig.getTruststorePassword());

                // Get truststore manager
                TrustManagerFactory trustStoreManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustStoreManagerFactory.init(truststore);

                trustManagers = trustStoreManagerFactory.getTrustManagers();
            }

            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider choose its default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);
            // SNI is applied only through the wrapped factory installed as HttpsURLConnection's
            // default; the returned sslContext itself carries no SNI parameters.
            if (proxyConfig.isConfigSNI()) {
                LOGGER.info("the configuration of the SNI is enabled for hostname '" + proxyConfig.getHostName() + "'");
                SSLParameters sslParameters = new SSLParameters();
                List<SNIServerName> serverNames = new ArrayList<>(1);
                // The configured host name becomes the only server name in the handshake.
                // SNIHostName throws IllegalArgumentException if it is not a valid host name.
                serverNames.add(new SNIHostName(proxyConfig.getHostName()));
                sslParameters.setServerNames(serverNames);
                SSLSocketFactory socketFactory = new SSLSocketFactoryWrapper(sslContext.getSocketFactory(), sslParameters);
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
            }
        }

        return sslContext;
    }


    /**
     * logs the number of keys and certificates within the keystore (only if FINE logging is enabled)
     *
     * @param keyStore
     * @return false, if the aliases of the keystore could not be read, otherwise true
     */
    private static boolean logCertNumber(final KeyStore keyStore) {
        // Counting runs only when FINE logging is on; otherwise the method returns true without
        // touching the store.
        if (LOGGER.isLoggable(Level.FINE)) {
            int keyCount = 0;
            int certCount = 0;
            try {
                Enumeration<String> enumeration = keyStore.aliases();
                String alias;
                while (enumeration.hasMoreElements()) {
                    alias = enumeration.nextElement();
                    // A key entry and a trusted certificate entry are separate alias kinds, so
                    // each alias adds to at most one count.
                    if (keyStore.isKeyEntry(alias)) {
                        ++keyCount;
                    }
                    if (keyStore.isCertificateEntry(alias)) {
                        ++certCount;
                    }
                }
            } catch (KeyStoreException e) {
                LOGGER.log(Level.SEVERE, "the received keystore is invalid", e);
                return false;
            }
            // Zero counts write nothing, so an empty store produces no log lines but still yields
            // true.
            if (keyCount > 0) {
                LOGGER.fine("number of keys: " + keyCount);
            }
            if (certCount > 0) {
                LOGGER.fine("number of certificates: " + certCount);
            }
        }
        return true;
    }
}
