/*
 * Stand-in for the controlling program that starts the update proxy as its child process, for
 * trying the proxy on this machine. It is no copy of the real program: it starts
 * "java -jar target/update-proxy.jar" and hands it, over the child's standard input and output,
 * the IPC exchange of ProxyIPC: 512 with version 4, 513 with the proxy arguments, 514/515 the key
 * store password and bytes, 516/517 the trust store password and bytes, then 768, printing each
 * answer. Then it prints the lines the proxy writes (STARTED). A line on its own standard input,
 * or the end of that input, sends 1024 (stop); the proxy's exit code is printed when it ends.
 *
 * Usage: java stubs/ControlProcess.java KEYSTORE TRUSTSTORE PASSWORD PROXY_ARG...
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controlling program stand-in.
 */
public class ControlProcess {

    /** The stream of the proxy's answers */
    private final DataInputStream in;
    /** The stream of the requests to the proxy */
    private final DataOutputStream out;

    /**
     * Creates the controller of a started proxy.
     * @param proxy the proxy process
     */
    ControlProcess(Process proxy) {
        this.in = new DataInputStream(proxy.getInputStream());
        this.out = new DataOutputStream(proxy.getOutputStream());
    }

    /**
     * Starts the proxy, hands it its configuration and relays its output until it ends.
     * @param args KEYSTORE TRUSTSTORE PASSWORD PROXY_ARG...
     * @throws Exception if the proxy cannot be started
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/ControlProcess.java KEYSTORE TRUSTSTORE PASSWORD PROXY_ARG...");
            System.exit(2);
        }
        List<String> proxyArgs = Arrays.asList(args).subList(3, args.length);
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-jar", "target/update-proxy.jar"));
        int logDir = proxyArgs.lastIndexOf("-logDir");
        if (logDir >= 0 && logDir < proxyArgs.size() - 1) {
            command.addAll(proxyArgs.subList(logDir, logDir + 2));
        }
        Process proxy = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ControlProcess control = new ControlProcess(proxy);
        byte[] password = args[2].getBytes(StandardCharsets.UTF_8);
        try {
            System.out.println("marker: " + control.readLine());
            control.request(512, 4);
            control.out.writeInt(513);
            control.out.writeInt(proxyArgs.size());
            for (String arg : proxyArgs) {
                control.out.writeUTF(arg);
            }
            control.answer(513);
            control.request(514, password);
            control.request(515, Files.readAllBytes(Paths.get(args[0])));
            control.request(516, password);
            control.request(517, Files.readAllBytes(Paths.get(args[1])));
            control.out.writeInt(768);
            control.answer(768);
            Thread stopper = new Thread(() -> control.stopOnInput(proxy), "stopper");
            stopper.setDaemon(true);
            stopper.start();
            for (String line = control.readLine(); line != null; line = control.readLine()) {
                System.out.println("proxy: " + line);
            }
        } catch (IOException e) {
            System.out.println("IPC ended: " + e);
        }
        System.out.println("proxy exit code: " + proxy.waitFor());
    }

    /**
     * Sends a request with an int payload and prints its answer.
     * @param code the request code
     * @param value the payload
     * @throws IOException if the IPC fails
     */
    private void request(int code, int value) throws IOException {
        out.writeInt(code);
        out.writeInt(value);
        answer(code);
    }

    /**
     * Sends a request with a length-prefixed byte block and prints its answer.
     * @param code the request code
     * @param data the payload
     * @throws IOException if the IPC fails
     */
    private void request(int code, byte[] data) throws IOException {
        out.writeInt(code);
        out.writeInt(data.length);
        out.write(data);
        answer(code);
    }

    /**
     * Flushes the request and prints the proxy's answer: 256, or 257 with its text.
     * @param code the request code
     * @throws IOException if the IPC fails
     */
    private void answer(int code) throws IOException {
        out.flush();
        int answer = in.readInt();
        System.out.println(code + " -> " + answer + (answer == 257 ? " " + in.readUTF() : ""));
    }

    /**
     * Reads one text line of the proxy's output.
     * @return the line, or {@code null} at the end of the output
     * @throws IOException if the output cannot be read
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    /**
     * Waits for a line on standard input, or its end, and then sends 1024 to stop the proxy.
     * @param proxy the proxy process
     */
    private void stopOnInput(Process proxy) {
        try {
            new BufferedReader(new InputStreamReader(System.in)).readLine();
            if (proxy.isAlive()) {
                System.out.println("sending 1024 (stop)");
                out.writeInt(1024);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("stop request failed: " + e);
        }
    }
}
