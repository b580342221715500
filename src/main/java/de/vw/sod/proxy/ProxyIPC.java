/*
 * Receives the proxy's start-up configuration from a controlling process over a binary stream and
 * holds it for the rest of the program. A caller builds it with the process streams and runs run()
 * on its own thread, which reads integer command codes and their payloads. Meanwhile the caller
 * blocks in waitForReceivedStartArguments until IPC_REQ_ARG_FINISHED arrives or a timeout ends the
 * process.
 * The received argument list, key material and store bytes stay in fields that the getters read
 * afterwards, with empty defaults when nothing arrived. In test mode the arguments come from the
 * command line instead, and the flags are set so that no waiting is needed. The binary replies and
 * writeCommand's text lines both go out on the same output stream.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manage the communication from an external process to this proxy.
 * With this communication this proxy gets all important data (arguments)
 * for the further operation.
 * <p>
 * The {@link #getKsKey()} get the needed Keystore password when this is available.
 * The {@link #getKeyStore()} get the needed Keystore.
 * The {@link #getTsKey()} get the needed Truststore password when this is available.
 * The {@link #getTrustStore()} get the needed Truststore.
 */
public class ProxyIPC implements Runnable {

    /** The UpdateProxy logger */
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The InputStream to communicate between UpdateProxy and other process */
    private InputStream is;
    /** The OutputStream to communicate between UpdateProxy and other process */
    private OutputStream os;
    /** The OutputStreamWriter to communicate between UpdateProxy and other process */
    private OutputStreamWriter osw;
    /** The given arguments for this UpdateProxy */
    private List<String> args;
    /** The password (KeyStore) to access the keystore content */
    private byte[] ksKey;
    /** The keystore content */
    private byte[] keyStore;
    /** The password (TrustStore) to access the truststore content */
    private byte[] tsKey;
    /** The truststore content */
    private byte[] trustStore;
    /** If {@code true} the receiving of the start arguments is finished */
    private volatile boolean isReceivingArgumentsFinished = false;
    /** If {@code true} the communication between UpdateProxy and other process is skipped (test mode) */
    private boolean isIPCConfigSkipped = false;

    /**
     * Creates a new ProxyIPC instance.
     * @param is the InputStream
     * @param os the OutputStream
     * @param arguments the arguments
     */
    public ProxyIPC(InputStream is, OutputStream os, String[] arguments) {
        this.is = is;
        this.os = os;
        //Create the OutputStreamWriter
        this.osw = new OutputStreamWriter(this.os);

        // Test mode needs more than two arguments whose first two are "-testMode" and "true" in
        // any letter case, for example {"-testMode","TRUE","x"}. The whole array, including those
        // two entries, becomes the argument list. Marking the arguments as finished lets
        // waitForReceivedStartArguments return at once.
        if (isTestModeEnabled(arguments)) {
            //Set the given arguments
            this.args = Arrays.asList(arguments);
            //Set is the communication between UpdateProxy is skipped
            this.isIPCConfigSkipped = true;
            //Set receiving given arguments is finished
            this.isReceivingArgumentsFinished = true;
        }
    }

    /**
     * Check if the test mode is enabled from the given arguments
     *
     * @param arguments the arguments
     * @return {@code true} when test mode is enabled
     */
    private boolean isTestModeEnabled(String[] arguments) {
        //If the arguments starts with "-testMode true" the test mode is enabled
        if (arguments.length > 2 && arguments[0].equalsIgnoreCase("-testMode")
                && arguments[1].equalsIgnoreCase("true")) {

            // A two-element array such as {"-testMode","true"} fails the length check and falls
            // through to false, so the proxy then expects its arguments over the stream.
            return true;
        }
        return false;
    }

    /**
     * Returns the information if the communication between UpdateProxy and other process is skipped.
     * It depends on the activated test mode.
     *
     * @return {@code true} when the communication is skipped
     */
    public boolean isIPCConfigSkipped() {
        // Set only by the constructor and never changed afterwards.
        return isIPCConfigSkipped;
    }

    /**
     * Write a command to the other process, this independ from the communication.
     *
     * @param command the command
     */
    public void writeCommand(String command) {
        try {
            LOGGER.info("Internal command: " + command);
            // Writes the command as one newline-terminated line through the writer, which encodes
            // with the platform default charset. The flush sends it to the reading process at
            // once.
            this.osw.write(command + '\n');
            this.osw.flush();
        } catch (IOException e) {
            // Write failures are only logged, so the caller gets no sign that the command was
            // lost.
            LOGGER.log(Level.SEVERE, "Error writing command <" + command + '>', e);
        }
    }

    /**
     * Run this UpdateProxy and wait for incoming commands. Such commands are depending for
     * the initialization process of this UpdateProxy.
     * The UpdateProxy recognize the following commands: <br>
     * - CONFIG_VERSION <br>
     * - ARGUMENTS <br>
     * - KS_KEY <br>
     * - KEY_STORE <br>
     * - TS_KEY <br>
     * - TRUST_STORE <br>
     * - ARGUMENTS_FINISHED <br>
     * - EXIT <br>
     */
    public void run() {
        try {
            // A fixed text line goes out before any binary reply and before the first readInt.
            this.os.write(ProxyConstants.IPC_MARKER.getBytes());
            this.os.write('\n');
            // Both data streams wrap the shared stream fields directly, so every reply written
            // through dos lands on the same stream as writeCommand's text.
            DataInputStream dis = new DataInputStream(this.is);
            DataOutputStream dos = new DataOutputStream(this.os);
            int code;
            boolean finished = false;
            //monitor input stream
            while (!finished && (code = dis.readInt()) > 0) {
                //start operation
                switch (code) {
                    //process consistent configuration information for this Proxy
                    case ProxyConstants.IPC_REQ_ARG:
                        // The payload of IPC_REQ_ARG is an int count followed by that many
                        // modified-UTF-8 strings. A negative count leaves any earlier argument list
                        // in place, while a count of zero replaces it with an empty list.
                        int numArgs = dis.readInt();
                        if (numArgs >= 0) {
                            //Create arguments list
                            this.args = new ArrayList<String>(numArgs);
                            //Filling argument list
                            for (int i = 0; i < numArgs; i++) {
                                this.args.add(dis.readUTF());
                            }
                        }
                        // IPC_OP_OK is the reply written after every command in this switch that
                        // was handled without error.
                        dos.writeInt(ProxyConstants.IPC_OP_OK);
                        break;
                    //keystore password
                    case ProxyConstants.IPC_REQ_KS_KEY:
                        // Each of the codes IPC_REQ_KS_KEY to IPC_REQ_TS carries a length-prefixed
                        // byte block read by readBytes. A length of zero or less stores null, which
                        // the getters turn into empty arrays.
                        this.ksKey = readBytes(dis);
                        dos.writeInt(ProxyConstants.IPC_OP_OK);
                        break;
                    //keystore content
                    case ProxyConstants.IPC_REQ_KS:
                        this.keyStore = readBytes(dis);
                        dos.writeInt(ProxyConstants.IPC_OP_OK);
                        break;
                    //truststore password
                    case ProxyConstants.IPC_REQ_TS_KEY:
                        this.tsKey = readBytes(dis);
                        dos.writeInt(ProxyConstants.IPC_OP_OK);
                        break;
                    //truststore content
                    case ProxyConstants.IPC_REQ_TS:
                        this.trustStore = readBytes(dis);
                        dos.writeInt(ProxyConstants.IPC_OP_OK);
                        break;
                    //configuration version
                    case ProxyConstants.IPC_REQ_HELLO:
                        //Check the version
                        if (ProxyConstants.IPC_VERSION == dis.readInt()) {
                            // Only IPC_VERSION 4 is accepted. Any other number gets IPC_OP_FAIL and
                            // a UTF text, and the loop keeps reading further commands.
                            dos.writeInt(ProxyConstants.IPC_OP_OK);
                        } else {// answer with error
                            dos.writeInt(ProxyConstants.IPC_OP_FAIL);
                            dos.writeUTF("wrong version, own=4");
                        }
                        break;
                    //all arguments are received
                    case ProxyConstants.IPC_REQ_ARG_FINISHED:
                        // Setting this flag releases a thread waiting in
                        // waitForReceivedStartArguments on its next 100 ms poll.
                        this.isReceivingArgumentsFinished = true;
                        dos.writeInt(ProxyConstants.IPC_OP_OK);
                        break;
                    //stop the proxy
                    case ProxyConstants.IPC_REQ_SHUTDOWN:
                        // exit calls System.exit, so the JVM stops here. The text reply is flushed
                        // first so that it leaves the buffer before the process ends.
                        finished = true;
                        dos.writeBytes(ProxyConstants.IPC_RSP_PROXY_STOPPED + '\n');
                        dos.flush();
                        exit(ExitCode.NO_ERROR);
                        break;
                    default:
                        // An unknown code gets a text line instead of an int reply, and the loop
                        // continues. A code of zero or below ends the loop without any reply and
                        // without exiting.
                        LOGGER.warning("unexpected code: " + code);
                        dos.writeBytes(ProxyConstants.IPC_RSP_UNEXPECTED_CODE + '\n');
                        break;
                }
                // Flushing after every command keeps each reply from sitting in the buffer while
                // the other side waits for it.
                dos.flush();
            }
        } catch (IOException e) {
            // Reaching the end of the stream inside readInt, readUTF or readBytes raises an
            // EOFException. A closed pipe therefore also ends the process here, with the
            // communication failure code.
            LOGGER.log(Level.SEVERE, "the process input stream cannot be initialized: " + e.getMessage(), e );
            exit(ExitCode.FAILURE_INTERPROCESS_COMMUNICATION);
        }
    }
    
    /**
     * Waits until all information of arguments are received from another process.
     * @param timeoutMillis the timeout in milliseconds
     */
    public void waitForReceivedStartArguments(long timeoutMillis) {
        // Polls the flag every 100 ms. For example, with timeoutMillis 5000 the process exits once
        // more than 5000 ms have passed, which is noticed within about one extra sleep.
        long activeTimeInMillis = System.currentTimeMillis();
        while (!isReceivingArgumentsFinished) {
            this.sleep(100);
            if (activeTimeInMillis + timeoutMillis < System.currentTimeMillis()) {
                isReceivingArgumentsFinished = true;
                LOGGER.log(Level.SEVERE, "timeout while collecting arguments during startup process");
                // exit terminates the JVM, so callers never see this method return after a
                // timeout.
                exit(ExitCode.TIMEOUT_COLLECTING_START_ARGUMENTS);
            }
        }
    }
    
    /**
     * Set the current Thread to sleep
     * @param milliSeconds the time to sleep in milliseconds
     */
    private void sleep(int milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            // An interruption is only logged and the wait loop keeps polling, so interrupting the
            // thread does not cut the wait short.
            LOGGER.log(Level.SEVERE, e.getMessage(), e );
        }
    }

    /**
     * Read in bytes from the given input stream
     * @param dis the DataInputStream
     * @return the bytes from input stream
     * @throws IOException thrown if the stream cannot be read
     */
    private byte[] readBytes(DataInputStream dis) throws IOException {
        byte[] data = null;
        // The block is an int length followed by that many bytes. A length of zero or below
        // returns null without reading further.
        int len = dis.readInt();
        if (len > 0) {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
            // Each read asks for at most 8192 bytes and never more than remain. For example, len
            // 20000 is read as 8192, 8192 and 3616 when each read fills its request. A read of -1
            // or 0 ends the loop, so a stream that ends early yields a shorter array rather than
            // an exception.
            for (int bytesRead, count = len;
                    count > 0 && (bytesRead = dis.read(buf, 0, Math.min(buf.length, count))) > 0;
                    count-=bytesRead) {
                baos.write(buf, 0, bytesRead);
            }
            data = baos.toByteArray();
        }
        return data;
    }

    /**
     * This method terminates this Proxy. This is the central method
     * to exit.
     * @param exitCode the exit code
     */
    public static void exit(ExitCode exitCode) {
        //Adequate log level for error or no error
        Level logLevel;
        // Both orderly outcomes are logged at INFO. Every other code is logged at SEVERE, and then
        // the JVM exits with that code's number.
        if (ExitCode.NO_ERROR.equals(exitCode) || ExitCode.AUTOMATIC_SHUTDOWN.equals(exitCode)) {
            logLevel = Level.INFO;
        } else {
            logLevel = Level.SEVERE;
        }
        LOGGER.log(logLevel, "Exit proxy with error code <" + exitCode.getCode() + '>');
        System.exit(exitCode.getCode());
    }

    /**
     * Returns the arguments list from the other process.
     * @return the arguments from other process.
     */
    public List<String> getArguments() {
        // Never returns null. Before any arguments arrive it yields an immutable empty list.
        return (args != null) ? args : Collections.<String>emptyList();
    }

    /**
     * Returns the password to access the keystore, or an empty array if none was received.
     * @return the password to access the keystore
     */
    public char[] getKsKey() {
        char[] ksKeyCopy = new char[0];
        if (this.ksKey != null && this.ksKey.length > 0) {
            // Each call decodes the stored bytes as UTF-8 into a new char array, so a caller can
            // clear its copy without affecting later calls. Null or empty bytes give a zero-length
            // array.
            ksKeyCopy = new String(this.ksKey, StandardCharsets.UTF_8 ).toCharArray();
        }
        return ksKeyCopy;
    }

    /**
     * Returns the keystore, or an empty array if none was received.
     * @return the current keystore
     */
    public byte[] getKeyStore() {
        // Returns the stored array itself rather than a copy, so a caller that writes into it
        // changes what later calls see.
        return this.keyStore != null ? this.keyStore : ProxyConstants.EMPTY_BYTE_ARRAY;
    }

    /**
     * Returns the password to access the truststore, or an empty array if none was received.
     * @return the password to access the truststore
     */
    public char[] getTsKey() {
        char[] tsKeyCopy = new char[0];
        if (this.tsKey != null && this.tsKey.length > 0) {
            // Uses the same decoding as getKsKey, applied to the truststore password bytes.
            tsKeyCopy = new String(this.tsKey, StandardCharsets.UTF_8 ).toCharArray();
        }
        return tsKeyCopy;
    }

    /**
     * Returns the truststore, or an empty array if none was received.
     * @return the current truststore
     */
    public byte[] getTrustStore() {
        // Like getKeyStore, the received array is returned directly.
        return this.trustStore != null ? this.trustStore : ProxyConstants.EMPTY_BYTE_ARRAY;
    }

}
