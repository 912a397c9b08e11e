/*
 * Checks UDP against module B. It sends the frame given to its constructor, hands every reply to
 * its callback (here a queue the test polls), sends further frames with sendMessage, and ends run
 * on stopUDP. Replies are checked by fields of the read frame: byte 3 echoes the register and
 * bytes 4-5 carry its value.
 */
package com.evdalia.webeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The UDP helper against module B of the stand-in (UDP 6090 from the module's address). */
@RunWith(RobolectricTestRunner.class)
public class UdpTest {

    /** A register read frame for module B: 35, address, high nibble | 0x08, register, checksum. */
    private static byte[] read(int reg) {
        int a = Lan.B.address;
        // (a >> 4) & 0xF0 puts address bits 8-11 in the high nibble of byte 2. For address 0x123,
        // byte 1 is 0x23 and byte 2 is 0x10 | 0x08 = 0x18. The checksum is the low byte of the sum
        // of the first four bytes.
        byte[] f = {0x35, (byte) a, (byte) (((a >> 4) & 0xF0) | 0x08), (byte) reg, 0};
        f[4] = (byte) (f[0] + f[1] + f[2] + f[3]);
        return f;
    }

    @Test
    public void sendsFramesHandsOnRepliesFromTheModuleOnlyAndStops() throws Exception {
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        UDP udp = new UDP(got::add, Lan.B.ip, 6090, read(3));
        Thread t = new Thread(udp::run);
        t.start();
        // The first reply answers the frame passed to the constructor.
        byte[] r = got.poll(3, TimeUnit.SECONDS);
        assertNotNull("reply to the first frame", r);
        assertEquals(0x35, r[0]);
        assertEquals(3, r[3]);

        byte[] foreign = read(3);
        // This frame comes from a separate socket; the later 300 ms poll that must find nothing
        // shows that only the sendMessage reply was handed on.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            s.send(new DatagramPacket(foreign, foreign.length, InetAddress.getByName("127.0.0.1"), 6090));
        }
        udp.sendMessage(read(13));
        r = got.poll(3, TimeUnit.SECONDS);
        assertNotNull("reply to sendMessage", r);
        assertEquals(13, r[3]);
        // Register 13's reply carries 2345 big-endian in bytes 4-5.
        assertEquals(2345, ((r[4] & 0xFF) << 8) | (r[5] & 0xFF));
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));

        // stopUDP must make run return within 2 s.
        udp.stopUDP();
        t.join(2000);
        assertFalse(t.isAlive());
    }

    /** Its address given as a number whose host has a name (127.0.0.1 here): the frame sent there comes back and is handed on. */
    @Test
    public void repliesFromANumericAddressWithAHostNameAreHandedOn() throws Exception {
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        UDP udp = new UDP(got::add, "127.0.0.1", 6090, read(3));
        Thread t = new Thread(udp::run);
        t.start();
        try {
            // The reply that comes back equals the frame sent, byte for byte.
            assertArrayEquals(read(3), got.poll(3, TimeUnit.SECONDS));
        } finally {
            udp.stopUDP();
            t.join(2000);
        }
    }
}
