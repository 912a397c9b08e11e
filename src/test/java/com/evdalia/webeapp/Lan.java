/*
 * Dev rows describe the modules, and modulo() turns one into the Modulo that tests save or pass as
 * JSON. save and saved write and read the app's module list in SharedPreferences with Gson.
 * waitFor and run let time pass on the test thread while idling Robolectric's main looper, so work
 * posted by the app's threads runs. Client opens its own socket to a module and sends the password
 * frame first when the firmware or type calls for it. It then builds checksummed frames for
 * register reads, register writes and extended reads.
 */
package com.evdalia.webeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the modules that stubs/lan.sh starts, the saved list, waiting with the main
 * looper running, and a plain protocol client to look at the module stand-in.
 */
final class Lan {
    /** One module of the stand-in's default set (stubs/lan.sh). */
    static final class Dev {
        final String ip, mac, sn, password;
        final int type, address, opt1;
        final double fw;

        Dev(String ip, String mac, String sn, int type, int address, double fw, int opt1, String password) {
            this.ip = ip; this.mac = mac; this.sn = sn; this.type = type; this.address = address;
            this.fw = fw; this.opt1 = opt1; this.password = password;
        }

        /** The module as the add dialog saves it. */
        Modulo modulo() {
            // ipEsterno repeats ip and port is 8002, so a module marked remote still reaches the
            // same host.
            Modulo m = new Modulo(type, address);
            m.nomeModulo = sn;
            m.SN = sn;
            m.ipAddress = ip;
            m.macAddress = mac;
            m.VerFirm = fw;
            m.mOpt1 = opt1;
            m.password = password;
            m.ipEsterno = ip;
            m.port = 8002;
            return m;
        }
    }

    /**
     * Each row gives the ip, mac, serial text, type, bus address, firmware, mOpt1 and password.
     * Client splits the serial into its first digit and the remaining number.
     */
    static final Dev A = new Dev("192.0.2.11", "2:0:0:0:0:11", "0100000001", 0x4820, 0x2A5, 1.20, 0x0800, "admin");
    static final Dev B = new Dev("192.0.2.12", "2:0:0:0:0:12", "1000000002", 0x4821, 0x101, 1.39, 0x0000, "1234");
    static final Dev C = new Dev("192.0.2.13", "2:0:0:0:0:13", "1000000003", 0x4821, 0x102, 1.39, 0x0060, "admin");
    static final Dev D = new Dev("192.0.2.14", "2:0:0:0:0:14", "2000000004", 0x4822, 0x103, 1.30, 0x0800, "admin");
    static final Dev E = new Dev("192.0.2.15", "2:0:0:0:0:15", "2000000005", 0x4823, 0x104, 1.20, 0x0000, "admin");
    static final Dev F = new Dev("192.0.2.16", "2:0:0:0:0:16", "3000000006", 0x4818, 0x105, 1.10, 0x0000, "admin");

    private Lan() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves the modules in slots 0.. of the 200-slot list, as the app keeps it. */
    static void save(Modulo... mods) {
        // Unused slots stay null in the JSON, and indexList records the slot each module was
        // given.
        Modulo[] list = new Modulo[Global.MAX_MOD];
        for (int i = 0; i < mods.length; i++) {
            list[i] = mods[i];
            if (mods[i] != null)
                mods[i].indexList = i;
        }
        // commit writes synchronously, so a screen started right after this reads the new list.
        app().getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE).edit()
                .putString(Global.MOD_SAVED, new Gson().toJson(list)).commit();
    }

    static Modulo[] saved() {
        String json = app().getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE).getString(Global.MOD_SAVED, "");
        return new Gson().fromJson(json, Modulo[].class);
    }

    /** Runs the main looper until cond holds; fails after ms milliseconds. */
    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // idle runs every task due on the main looper before cond is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            // The deadline is checked after cond, so a condition that first holds on the last pass
            // still succeeds. The 50 ms sleep gives the app's worker threads time to run.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    /** Runs the main looper for ms milliseconds. */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A plain client of the module protocol, to read what the stand-in holds. */
    static final class Client implements AutoCloseable {
        private final Dev dev;
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        Client(Dev dev) throws Exception {
            this.dev = dev;
            // The client connects on Global.PORT, not the module's external port. Reads time out
            // after 3 s, so a missing reply fails with SocketTimeoutException instead of hanging.
            socket = new Socket(dev.ip, Global.PORT);
            socket.setSoTimeout(3000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            if (dev.fw >= Global.verFwPass || dev.type == Global.WEBE_GSM_ETH) {
                // The payload holds 20 bytes of the password's SHA1, a zero at 20, the first
                // serial digit at 21 and the remaining serial big-endian at 22..25. For
                // "1000000002" that is 1, then 00 00 00 02.
                byte[] p = new byte[26];
                System.arraycopy(TCPClient.SHA1(dev.password), 0, p, 0, 20);
                p[21] = (byte) (dev.sn.charAt(0) - '0');
                long serial = Long.parseLong(dev.sn.substring(1));
                for (int i = 0; i < 4; i++)
                    p[22 + i] = (byte) (serial >> (24 - 8 * i));
                ask(frame(0x0C, 12, 0xFF, p));
            }
        }

        /** Header 35, address, command, then b3, b4, the payload and the checksum. */
        byte[] frame(int cmd, int b3, int b4, byte[] payload) {
            byte[] f = new byte[6 + payload.length];
            f[0] = 0x35;
            f[1] = (byte) dev.address;
            // Address bits 8..11 move into the command's high nibble. For 0x2A5, f[1] = 0xA5 and
            // f[2] = 0x20 | cmd.
            f[2] = (byte) (((dev.address >> 4) & 0xF0) | cmd);
            f[3] = (byte) b3;
            f[4] = (byte) b4;
            System.arraycopy(payload, 0, f, 5, payload.length);
            // The sum runs over signed bytes, but keeping only the low 8 bits gives the same
            // result as an unsigned sum.
            int sum = 0;
            for (int i = 0; i < f.length - 1; i++)
                sum += f[i];
            f[f.length - 1] = (byte) sum;
            return f;
        }

        byte[] ask(byte[] f) throws Exception {
            out.write(f);
            out.flush();
            byte[] buf = new byte[256];
            // A single read of up to 256 bytes, and the reply is whatever that read returns.
            int n = in.read(buf);
            return Arrays.copyOf(buf, n);
        }

        int reg(int r) throws Exception {
            // The 6-byte frame is cut to 5, with the checksum of the first four bytes at index 4.
            // For register 3 of Lan.A that is 35 a5 28 03 05.
            byte[] f = Arrays.copyOf(frame(0x08, r, 0, new byte[0]), 5);
            f[4] = (byte) (f[0] + f[1] + f[2] + f[3]);
            byte[] res = ask(f);
            // The value is the big-endian pair at reply bytes 4 and 5.
            return ((res[4] & 0xFF) << 8) | (res[5] & 0xFF);
        }

        void setReg(int r, int v) throws Exception {
            // The high byte goes in b4 and the low byte is the one payload byte, so 0x00C1 sends
            // 0x00 and then 0xC1.
            ask(frame(0x09, r, v >> 8, new byte[] {(byte) v}));
        }

        /** The extended read cmd ('L', 'I', 'T'); the whole reply. */
        byte[] read(char cmd) throws Exception {
            // Extended reads use command 0x0C with the letter in b4 and no payload.
            return ask(frame(0x0C, 0, cmd, new byte[0]));
        }

        /** Sends a frame the module does not answer, then an extended read; its reply. */
        byte[] writeThenRead(byte[] write, char cmd) throws Exception {
            // Both frames go out in one write. The module answers only the read, so the reply is
            // the read's block as it stands after the write.
            byte[] r = frame(0x0C, 0, cmd, new byte[0]);
            byte[] both = Arrays.copyOf(write, write.length + r.length);
            System.arraycopy(r, 0, both, write.length, r.length);
            return ask(both);
        }

        /** Writes back the names block of an 'I' reply (read with one more icon byte for 0x4821). */
        void restoreNames(byte[] iReply) throws Exception {
            // names is the reply index where the name texts begin, and the 5 header bytes are
            // skipped. With numFun 8, bytes 5..92 fill p[0..87]. For WEBE_LOAD the icon byte at 93
            // is skipped and 71 bytes from 94 fill p[88..158], leaving p[159] zero. Otherwise 72
            // bytes from 93 fill p[88..159].
            int names = 85 + new Modulo(dev.type, 0).numFun;
            int shift = dev.type == Global.WEBE_LOAD ? 1 : 0;
            byte[] p = new byte[160];
            System.arraycopy(iReply, 5, p, 0, names - 5);
            System.arraycopy(iReply, names + shift, p, names - 5, 165 - names - shift);
            // The block is sent with 'O' and 'i' in b3 and b4, followed by an 'I' read in the same
            // write.
            writeThenRead(frame(0x0C, 'O', 'i', p), 'I');
        }

        @Override
        public void close() throws Exception {
            // Closing the socket also closes its input and output streams.
            socket.close();
        }
    }
}
