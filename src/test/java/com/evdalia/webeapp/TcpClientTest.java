/*
 * Checks that TCPClient.run returns once the peer closes. A loopback server on a free port accepts
 * the client and closes at once, and the thread running run must end within 3 s with connected
 * false.
 */
package com.evdalia.webeapp;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The TCP client of the module screens when the module closes the connection. */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    @Test
    public void runEndsWhenTheModuleClosesTheConnection() throws Exception {
        try (ServerSocket module = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listener ignores messages; only whether run ends matters here.
            TCPClient client = new TCPClient(message -> { }, Lan.E.modulo(), "127.0.0.1", module.getLocalPort());
            Thread t = new Thread(client::run);
            t.start();
            // accept blocks until the client connects, so the close always comes after the
            // connection.
            module.accept().close();
            t.join(3000);
            try {
                assertFalse("run() still reading the closed stream", t.isAlive());
                assertFalse(client.connected);
            } finally {
                // stopClient runs even when an assert fails.
                client.stopClient();
            }
        }
    }
}
