/*
 * Stand-in for the back-end host that the update proxy relays to, for trying and testing the proxy
 * on this machine. It is no copy of the real host: it serves, on 127.0.0.1:PORT with the JDK's
 * com.sun.net.httpserver, HTTPS that requires a client certificate from its trust store (when the
 * stores are given) or plain HTTP. On CHECKPATH it answers 200 to a request that carries
 * "Authorization: Bearer TOKEN" and 401 to any other; every other request gets 200 and a text body
 * that echoes what arrived. It prints a line per request on its standard output.
 *
 * Usage: java stubs/SodHost.java PORT TOKEN CHECKPATH [HOST_KEYSTORE HOST_TRUSTSTORE PASSWORD]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * The back-end host stand-in.
 */
public class SodHost {

    /** The token that the access check expects */
    private final String token;
    /** The path of the access check */
    private final String checkPath;

    /**
     * Creates the host.
     * @param token the expected bearer token
     * @param checkPath the path of the access check
     */
    SodHost(String token, String checkPath) {
        this.token = token;
        this.checkPath = checkPath.startsWith("/") ? checkPath : "/" + checkPath;
    }

    /**
     * Starts the host.
     * @param args PORT TOKEN CHECKPATH [HOST_KEYSTORE HOST_TRUSTSTORE PASSWORD]
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 6) {
            System.err.println("usage: java stubs/SodHost.java PORT TOKEN CHECKPATH "
                    + "[HOST_KEYSTORE HOST_TRUSTSTORE PASSWORD]");
            System.exit(2);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length == 6) {
            HttpsServer https = HttpsServer.create(address, 50);
            SSLContext context = sslContext(args[3], args[4], args[5].toCharArray());
            https.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = context.getDefaultSSLParameters();
                    parameters.setNeedClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            server = https;
        } else {
            server = HttpServer.create(address, 50);
        }
        SodHost host = new SodHost(args[1], args[2]);
        server.createContext("/", host::handle);
        server.start();
        System.out.println("SodHost listening on " + (args.length == 6 ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort());
    }

    /**
     * Builds the TLS context from the host's key store and trust store.
     * @param keystore the key store file
     * @param truststore the trust store file
     * @param password the password of both stores and of the key
     * @return the context
     * @throws Exception if a store cannot be read
     */
    private static SSLContext sslContext(String keystore, String truststore, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keystore, password), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(truststore, password));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * Loads a JKS store.
     * @param file the store file
     * @param password the store password
     * @return the store
     * @throws Exception if the store cannot be read
     */
    private static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    /**
     * Answers one request: the access check, or the echo of what arrived.
     * @param exchange the request and its answer
     * @throws IOException if the answer cannot be sent
     */
    private void handle(HttpExchange exchange) throws IOException {
        String requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] requestBody = exchange.getRequestBody().readAllBytes();
        String client = "";
        String sni = "";
        if (exchange instanceof HttpsExchange) {
            SSLSession session = ((HttpsExchange) exchange).getSSLSession();
            try {
                client = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (SSLPeerUnverifiedException e) {
                client = "";
            }
            if (session instanceof ExtendedSSLSession) {
                for (SNIServerName name : ((ExtendedSSLSession) session).getRequestedServerNames()) {
                    if (name instanceof SNIHostName) {
                        sni = ((SNIHostName) name).getAsciiName();
                    }
                }
            }
        }
        int status;
        StringBuilder body = new StringBuilder();
        if (exchange.getRequestURI().getPath().equals(checkPath)) {
            status = ("Bearer " + token).equals(authorization) ? 200 : 401;
            body.append(status == 200 ? "access granted\n" : "access denied\n");
        } else {
            status = 200;
            body.append("request: ").append(requestLine).append('\n');
            appendIfPresent(body, "host", exchange.getRequestHeaders().getFirst("Host"));
            appendIfPresent(body, "authorization", authorization);
            appendIfPresent(body, "client certificate", client);
            appendIfPresent(body, "sni", sni);
            body.append("body: ").append(new String(requestBody, StandardCharsets.ISO_8859_1)).append('\n');
        }
        System.out.println(requestLine + " -> " + status + (client.isEmpty() ? "" : " client=" + client)
                + (sni.isEmpty() ? "" : " sni=" + sni));
        byte[] answer = body.toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Appends a labelled line where the value is there.
     * @param body the text to append to
     * @param label the label
     * @param value the value, or {@code null} or empty if there is none
     */
    private static void appendIfPresent(StringBuilder body, String label, String value) {
        if (value != null && !value.isEmpty()) {
            body.append(label).append(": ").append(value).append('\n');
        }
    }
}
