package de.vw.sod.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Shared helpers of the tests: child processes, key stores, free ports and raw HTTP. */
public final class Support {
    /** The password of the stores made by stubs/make-stores.sh. */
    public static final String PASSWORD = "secret";
    private static Path stores;
    private static Path logDir;

    private Support() {
    }

    /** The stores of stubs/make-stores.sh, made once per test JVM. */
    public static synchronized Path stores() throws Exception {
        if (stores == null) {
            Path dir = Files.createTempDirectory("stores");
            Process p = new ProcessBuilder("bash", "stubs/make-stores.sh", dir.toString(), PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("make-stores.sh failed");
            }
            stores = dir;
        }
        return stores;
    }

    /** A store file of stubs/make-stores.sh, e.g. proxy-keystore. */
    public static String store(String name) throws Exception {
        return stores().resolve(name + ".jks").toString();
    }

    /** A ProxyConfig built from test mode arguments, as the proxy builds it. */
    public static ProxyConfig config(String... args) throws IOException {
        synchronized (Support.class) {
            if (logDir == null) {
                logDir = Files.createTempDirectory("log");
            }
        }
        List<String> all = new ArrayList<>(Arrays.asList("-testMode", "true", "-logDir", logDir.toString()));
        all.addAll(Arrays.asList(args));
        ProxyIPC ipc = new ProxyIPC(InputStream.nullInputStream(), OutputStream.nullOutputStream(), all.toArray(new String[0]));
        return new ProxyConfig(ipc);
    }

    /** A port on the loopback address that is free now. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Two connected loopback sockets: the client side first, then the accepted side. */
    public static Socket[] socketPair() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
            return new Socket[] {client, server.accept()};
        }
    }

    /** Sends the raw request to 127.0.0.1:port and returns all that comes back until the end. */
    public static String http(int port, String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A child process whose standard input and output the test speaks over. */
    public static final class Child implements AutoCloseable {
        public final Process process;
        public final DataInputStream in;
        public final DataOutputStream out;
        private final List<String> lines = new ArrayList<>();

        private Child(List<String> command, File stderr, boolean collectLines) throws IOException {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.environment().put("ProgramData", stderr.getParent());
            pb.redirectError(ProcessBuilder.Redirect.appendTo(stderr));
            process = pb.start();
            in = new DataInputStream(process.getInputStream());
            out = new DataOutputStream(process.getOutputStream());
            if (collectLines) {
                Thread t = new Thread(() -> {
                    try {
                        for (String l = readLine(); l != null; l = readLine()) {
                            synchronized (lines) {
                                lines.add(l);
                                lines.notifyAll();
                            }
                        }
                    } catch (IOException e) {
                        // the process ended
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        }

        /** Starts the proxy from the built classes; its ProgramData and stderr lie in dir. */
        public static Child proxy(Path dir, List<String> jvmOptions, String... args) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(java()));
            cmd.addAll(jvmOptions);
            cmd.addAll(List.of("-cp", "target/classes", "de.vw.sod.proxy.MainSodProxy"));
            cmd.addAll(Arrays.asList(args));
            return new Child(cmd, dir.resolve("stderr.txt").toFile(), false);
        }

        /** Starts stubs/SodHost.java and waits until it listens. */
        public static Child sodHost(Path dir, String... args) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(java(), "stubs/SodHost.java"));
            cmd.addAll(Arrays.asList(args));
            Child host = new Child(cmd, dir.resolve("host-stderr.txt").toFile(), true);
            host.awaitLine("listening");
            return host;
        }

        private static String java() {
            return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        }

        /** Waits for a collected line that contains the text. */
        public String awaitLine(String text) {
            synchronized (lines) {
                while (true) {
                    for (String l : lines) {
                        if (l.contains(text)) {
                            return l;
                        }
                    }
                    if (!process.isAlive()) {
                        throw new IllegalStateException("ended without a line containing " + text + ": " + lines);
                    }
                    try {
                        lines.wait(200);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        /** Reads one text line of the output, or null at its end. */
        public String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
                }
                line.write(b);
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        /** Sends a request with an int payload and returns the answer code. */
        public int request(int code, int value) throws IOException {
            out.writeInt(code);
            out.writeInt(value);
            out.flush();
            return in.readInt();
        }

        /** Sends a request with a length-prefixed byte block and returns the answer code. */
        public int request(int code, byte[] data) throws IOException {
            out.writeInt(code);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            return in.readInt();
        }

        /** Sends the start arguments (513) and returns the answer code. */
        public int arguments(String... args) throws IOException {
            out.writeInt(513);
            out.writeInt(args.length);
            for (String a : args) {
                out.writeUTF(a);
            }
            out.flush();
            return in.readInt();
        }

        /** Waits for the end of the process and returns its exit code. */
        public int exitCode(long seconds) throws InterruptedException {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the process did not end");
            }
            return process.exitValue();
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
