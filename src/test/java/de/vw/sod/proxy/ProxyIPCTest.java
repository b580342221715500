/*
 * Feeds ProxyIPC a scripted request stream and compares its whole answer stream byte by byte. It
 * then reads back what ProxyIPC stored from the payloads.
 */
package de.vw.sod.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** ProxyIPC's reading of requests and its answers, up to a code of 0, which ends the loop. */
class ProxyIPCTest {

    @Test
    void answersAndKeepsPayloads() throws Exception {
        // Requests in order: 512 with version 3, a code with no meaning, 513 with two arguments,
        // 513 with count -1, 514 with four key bytes, 517 with none, 768, and finally 0 to end the
        // loop.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        DataOutputStream in = new DataOutputStream(request);
        in.writeInt(512);
        in.writeInt(3);
        in.writeInt(0x999);
        in.writeInt(513);
        in.writeInt(2);
        in.writeUTF("-proxyPort");
        in.writeUTF("81");
        in.writeInt(513);
        in.writeInt(-1);
        in.writeInt(514);
        in.writeInt(4);
        // The first four UTF-8 bytes are p, the two bytes of ä, and s, so the stored key is päs.
        in.write("pässw".getBytes("UTF-8"), 0, 4);
        in.writeInt(517);
        in.writeInt(0);
        in.writeInt(768);
        in.writeInt(0);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        ProxyIPC ipc = new ProxyIPC(new ByteArrayInputStream(request.toByteArray()), answer, new String[0]);
        ipc.run();

        // The answer starts with the marker line, then 257 with its text for the wrong version,
        // then a plain text line for the unknown code. After that comes 256 for each of the five
        // remaining requests; the closing 0 gets no answer.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.writeBytes(ProxyConstants.IPC_MARKER + "\n");
        out.writeInt(257);
        out.writeUTF("wrong version, own=4");
        out.writeBytes("UNEXPECTED CODE\n");
        for (int i = 0; i < 5; i++) {
            out.writeInt(256);
        }
        assertArrayEquals(expected.toByteArray(), answer.toByteArray());
        // a negative count keeps the arguments received before
        assertEquals(List.of("-proxyPort", "81"), ipc.getArguments());
        assertArrayEquals("päs".toCharArray(), ipc.getKsKey());
        assertEquals(0, ipc.getTrustStore().length);
    }
}
