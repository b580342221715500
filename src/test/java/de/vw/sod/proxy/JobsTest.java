/*
 * Runs each job of the proxy against test hosts started as child processes, checking what a user
 * sees: the IPC replies and lines on the proxy's output, its exit codes, the HTTP answers relayed
 * through its port and the log files it writes. One TLS host and one plain host are started once
 * for the class and shared by every test. Each test starts its proxies in one of three ways:
 * plainly with arguments, in test mode with the proxy's store files, or through the IPC handshake.
 * Each test then closes them through try-with-resources.
 */
package de.vw.sod.proxy;

import static de.vw.sod.proxy.Support.PASSWORD;
import static de.vw.sod.proxy.Support.freePort;
import static de.vw.sod.proxy.Support.http;
import static de.vw.sod.proxy.Support.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.sod.proxy.Support.Child;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of shared/JOBS.md, each through the proxy started as its users start it. */
@Timeout(90)
class JobsTest {
    /**
     * The store password as bytes, sent in the IPC password steps 514 and 516.
     */
    private static final byte[] PW = PASSWORD.getBytes(StandardCharsets.UTF_8);
    private static Child tlsHost;
    private static Child plainHost;
    private static int tlsPort;
    private static int plainPort;
    @TempDir
    Path dir;

    /**
     * The TLS host gets host stores and the plain one none; both take the token "tok" and the
     * check path "/check", which the tests' requests must match.
     */
    @BeforeAll
    static void startHosts(@TempDir Path hostDir) throws Exception {
        tlsPort = freePort();
        tlsHost = Child.sodHost(hostDir, "" + tlsPort, "tok", "/check", store("host-keystore"),
                store("host-truststore"), PASSWORD);
        plainPort = freePort();
        plainHost = Child.sodHost(hostDir, "" + plainPort, "tok", "/check");
    }

    @AfterAll
    static void stopHosts() {
        tlsHost.close();
        plainHost.close();
    }

    private static byte[] bytes(String file) throws IOException {
        return Files.readAllBytes(Paths.get(file));
    }

    /** Starts the proxy and hands it its configuration over IPC, up to 768. */
    private Child ipc(Path logDir, byte[] keystore, byte[] truststore, String... args) throws Exception {
        // The proxy gets only -logDir on its command line; everything else arrives over IPC.
        Child proxy = Child.proxy(logDir, List.of(), "-logDir", logDir.toString());
        assertEquals(ProxyConstants.IPC_MARKER, proxy.readLine());
        // Request 512 carries the version; 4 is the proxy's own, as ipcErrors shows when 3 is
        // refused.
        assertEquals(256, proxy.request(512, 4));
        assertEquals(256, proxy.arguments(args));
        assertEquals(256, proxy.request(514, PW));
        // A null store skips its step entirely; configurationCheckExitCodes uses this to reach
        // exit code 105.
        if (keystore != null) {
            assertEquals(256, proxy.request(515, keystore));
        }
        assertEquals(256, proxy.request(516, PW));
        if (truststore != null) {
            assertEquals(256, proxy.request(517, truststore));
        }
        // Code 768 takes no payload, so it is written directly rather than through request, but it
        // is still answered with 256 like every other step.
        proxy.out.writeInt(768);
        proxy.out.flush();
        assertEquals(256, proxy.in.readInt());
        return proxy;
    }

    /** Starts the proxy in test mode with the proxy's store files; the last argument is -configSNI's. */
    private Child testMode(List<String> jvmOptions, String... args) throws Exception {
        // Settings placed earlier in the list can be repeated by a test, as keyFailure does with
        // -keystore.
        List<String> all = new ArrayList<>(List.of("-testMode", "true", "-password", PASSWORD, "-keystore",
                store("proxy-keystore"), "-truststore", store("proxy-truststore"), "-logDir", dir.toString()));
        all.addAll(List.of(args));
        // Inserts the flag before the last element, so arguments ending in "..., true" become
        // "..., -configSNI, true".
        all.add(all.size() - 1, "-configSNI");
        return Child.proxy(dir, jvmOptions, all.toArray(new String[0]));
    }

    private static String get(String path) {
        return "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n";
    }

    @Test
    void ipcStartChecksAccessRelaysOverTlsAndStops() throws Exception {
        int port = freePort();
        try (Child proxy = ipc(dir, bytes(store("proxy-keystore")), bytes(store("proxy-truststore")),
                "-hostURL", "https://localhost:" + tlsPort, "-token", "tok", "-hostAccessCheckPath", "check",
                "-configSNI", "true", "-proxyPort", "" + port, "-logDir", dir.toString())) {
            assertEquals("STARTED", proxy.readLine());
            // The host's log line proves the access check reached /check with status 200 and sent
            // the SNI name localhost.
            assertTrue(tlsHost.awaitLine("/check HTTP/1.1 -> 200").contains("sni=localhost"));
            String answer = http(port, get("/some/path?x=1"));
            assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
            assertTrue(answer.contains("request: GET /some/path?x=1 HTTP/1.1"), answer);
            // The answer echoes what the host received: the Host header rewritten to the host's
            // own address, the bearer token added, and the proxy's client certificate.
            assertTrue(answer.contains("host: localhost:" + tlsPort), answer);
            assertTrue(answer.contains("authorization: Bearer tok"), answer);
            assertTrue(answer.contains("client certificate: CN=update-proxy"), answer);
            // Code 1024 stops the proxy, which prints PROXY STOPPED and exits with 0.
            proxy.out.writeInt(1024);
            proxy.out.flush();
            assertEquals("PROXY STOPPED", proxy.readLine());
            assertEquals(0, proxy.exitCode(10));
        }
    }

    @Test
    void ipcErrors() throws Exception {
        try (Child wrong = Child.proxy(dir, List.of(), "-logDir", dir.toString());
                Child closed = Child.proxy(dir, List.of(), "-logDir", dir.toString())) {
            assertEquals(ProxyConstants.IPC_MARKER, wrong.readLine());
            // Version 3 is refused with 257, followed by a UTF message naming the proxy's own
            // version.
            assertEquals(257, wrong.request(512, 3));
            assertEquals("wrong version, own=4", wrong.in.readUTF());
            wrong.out.writeInt(999);
            wrong.out.flush();
            assertEquals("UNEXPECTED CODE", wrong.readLine());
            // Closing the proxy's input ends its IPC and makes it exit with 8; wrong, which
            // received the unknown code 999, exits with 9.
            closed.out.close();
            assertEquals(8, closed.exitCode(20));
            assertEquals(9, wrong.exitCode(20));
        }
    }

    @Test
    void configurationCheckExitCodes() throws Exception {
        byte[] keystore = bytes(store("proxy-keystore"));
        byte[] junk = "no store".getBytes(StandardCharsets.UTF_8);
        String[] https = {"-hostURL", "https://localhost:1", "-token", "t", "-logDir", dir.toString()};
        // Each case leaves out one more piece than the next needs, so each exits on the first
        // check that fails: 101 without a URL, 102 without a token, 103 to 106 for missing or
        // unreadable stores.
        try (Child noUrl = Child.proxy(dir, List.of(), "-testMode", "true", "-proxyPort", "1");
                Child noToken = Child.proxy(dir, List.of(), "-testMode", "true", "-hostURL", "http://localhost:1");
                Child noKeystore = Child.proxy(dir, List.of(), "-testMode", "true", "-hostURL", "https://localhost:1",
                        "-token", "t", "-logDir", dir.toString());
                Child badKeystore = ipc(dir, junk, null, https);
                Child noTruststore = ipc(dir, keystore, null, https);
                Child badTruststore = ipc(dir, keystore, junk, https)) {
            assertEquals(101, noUrl.exitCode(20));
            // without -logDir the log goes below ProgramData
            assertTrue(Files.exists(dir.resolve("OS\\UpdateProxy\\log").resolve("proxy.log.0")));
            assertEquals(102, noToken.exitCode(20));
            assertEquals(103, noKeystore.exitCode(20));
            assertEquals(104, badKeystore.exitCode(20));
            assertEquals(105, noTruststore.exitCode(20));
            assertEquals(106, badTruststore.exitCode(20));
        }
    }

    @Test
    void testModeHostAccessCheckFailures(@TempDir Path other) throws Exception {
        // The hosts file knows only localhost, so unknown-host.invalid cannot be resolved and the
        // check exits with 4.
        Path hosts = Files.writeString(other.resolve("hosts"), "127.0.0.1 localhost\n");
        Path keyPassword = other.resolve("keypass.jks");
        // Creates a keystore whose key password differs from the store password; the proxy exits
        // with 5 when given it.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "k", "-keyalg", "RSA", "-dname", "CN=k", "-storetype", "JKS", "-storepass", PASSWORD,
                "-keypass", "other-pass", "-keystore", keyPassword.toString()).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        String url = "https://localhost:" + tlsPort;
        // The token "bad" is rejected by the host, giving exit code 3.
        try (Child badToken = testMode(List.of(), "-hostURL", url, "-token", "bad", "-hostAccessCheckPath", "/check",
                    "true");
                Child unknownHost = testMode(List.of("-Djdk.net.hosts.file=" + hosts), "-hostURL",
                    "https://unknown-host.invalid", "-token", "tok", "-hostAccessCheckPath", "/check", "true");
                Child keyFailure = testMode(List.of(), "-keystore", keyPassword.toString(), "-hostURL", url,
                    "-token", "tok", "-hostAccessCheckPath", "/check", "true");
                Child noSni = testMode(List.of(), "-hostURL", url, "-token", "tok", "-hostAccessCheckPath", "/check",
                    "false")) {
            assertEquals(3, badToken.exitCode(20));
            assertEquals(4, unknownHost.exitCode(20));
            assertEquals(5, keyFailure.exitCode(20));
            // without -configSNI the check does not trust the host's own certificate
            assertEquals(6, noSni.exitCode(20));
        }
    }

    @Test
    void plainHttpRelayLoggingHeaderLimitAndIdleShutdown() throws Exception {
        int port = freePort();
        Path logDir = Files.createDirectory(dir.resolve("log"));
        // The file raises the file log level to FINEST and turns on SNI and SSL debugging, while
        // the console stays at INFO.
        Files.writeString(dir.resolve("updateproxy.properties"), "de.vw.sod.proxy.logLevel=FINEST\n"
                + "de.vw.sod.proxy.configSNI=true\nde.vw.sod.proxy.debugSSL=true\n");
        try (Child proxy = Child.proxy(dir, List.of(), "-testMode", "true", "-allowHttp", "true", "-hostURL",
                "http://localhost:" + plainPort, "-token", "tok", "-maxIdleTime", "3", "-proxyPort", "" + port,
                "-logDir", logDir.toString(), "-logLevelConsole", "INFO")) {
            assertEquals(ProxyConstants.IPC_MARKER, proxy.readLine());
            assertEquals("STARTED", proxy.readLine());
            long started = System.currentTimeMillis();
            Thread.sleep(2000);
            // A POST relayed with its body shows that the bytes after the header pass through
            // unchanged.
            String answer = http(port, "POST /p HTTP/1.1\r\nHost: x\r\nContent-Length: 4\r\nConnection: close\r\n\r\nbody");
            assertTrue(answer.contains("request: POST /p HTTP/1.1"), answer);
            assertTrue(answer.contains("host: localhost:" + plainPort), answer);
            assertTrue(answer.contains("body: body"), answer);
            assertFalse(answer.contains("authorization"), answer);
            String start = "GET /big HTTP/1.1\r\nX: ";
            // The start is 22 bytes, so the request fills exactly 8192 bytes without the empty
            // line that ends a header; the forwarder reads until its buffer is full and answers
            // 431.
            String tooLong = start + "a".repeat(8192 - start.length());
            assertTrue(http(port, tooLong).startsWith("HTTP/1.1 431"));
            // the relayed data restarted the idle time of 3 s
            Thread.sleep(Math.max(0, started + 4500 - System.currentTimeMillis()));
            assertTrue(proxy.process.isAlive());
            // The idle shutdown ends the process with exit code 1.
            assertEquals(1, proxy.exitCode(20));
        }
        String log = Files.readString(logDir.resolve("proxy.log.0"));
        assertTrue(log.contains("new file log level: FINEST"));
        assertTrue(log.contains("ConfigSNI:              true"));
        assertTrue(log.contains("<FINE>"));
        assertTrue(Files.exists(logDir.resolve("debug_SSL.log")));
        // The console, captured in stderr.txt, still shows INFO lines while the file shows FINE
        // lines.
        assertTrue(Files.readString(dir.resolve("stderr.txt")).contains("<INFO>"));
    }

    @Test
    void clientAddressRestrictionAndErrorAnswers() throws Exception {
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 other.test\n");
        int deadPort = freePort();
        int other = freePort();
        int subnet = freePort();
        int tls = freePort();
        int otherName = freePort();
        String dead = "http://localhost:" + deadPort;
        try (Child otherClient = Child.proxy(dir, List.of(), "-testMode", "true", "-allowHttp", "true", "-hostURL",
                    dead, "-vciIPAddress", "127.0.0.2", "-proxyPort", "" + other, "-logDir", dir.toString());
                Child sameSubnet = Child.proxy(dir, List.of(), "-testMode", "true", "-allowHttp", "true",
                    "-hostURL", dead, "-vciIPAddress", "127.0.0.0<255.0.0.0>", "-proxyPort", "" + subnet,
                    "-logDir", dir.toString());
                Child untrusted = testMode(List.of(), "-truststore", store("host-truststore"), "-hostURL",
                    "https://localhost:" + tlsPort, "-token", "tok", "-proxyPort", "" + tls, "false");
                Child wrongName = testMode(List.of("-Djdk.net.hosts.file=" + hosts), "-hostURL",
                    "https://other.test:" + tlsPort, "-token", "tok", "-proxyPort", "" + otherName, "false")) {
            for (Child proxy : List.of(otherClient, sameSubnet, untrusted, wrongName)) {
                assertEquals(ProxyConstants.IPC_MARKER, proxy.readLine());
                assertEquals("STARTED", proxy.readLine());
            }
            assertTrue(http(other, get("/")).startsWith("HTTP/1.1 403 Forbidden"));
            assertTrue(http(subnet, get("/")).startsWith("HTTP/1.1 502 Bad Gateway"));
            // bound to the loopback address on that subnet, not to all addresses
            assertThrows(IOException.class, () -> new Socket(InetAddress.getByName("127.0.0.2"), subnet).close());
            assertTrue(http(tls, get("/")).startsWith("HTTP/1.1 502 Bad Gateway"));
            // the host's certificate is not issued for other.test
            assertTrue(http(otherName, get("/")).startsWith("HTTP/1.1 502 Bad Gateway"));
        }
    }

    @Test
    void portInUseExits2() throws Exception {
        // The taken port is bound on loopback, so the proxy's bind fails with a BindException,
        // which ProxyServer maps to exit code 2.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Child proxy = Child.proxy(dir, List.of(), "-testMode", "true", "-allowHttp", "true", "-hostURL",
                    "http://localhost:1", "-proxyPort", "" + taken.getLocalPort(), "-logDir", dir.toString())) {
            assertEquals(2, proxy.exitCode(20));
        }
    }
}
