package com.evdalia.webeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** Helpers of the issue-5 screen tests: open a screen as the user does, read what it shows. */
final class ScreenKit {
    private ScreenKit() {
    }

    /** Saves m, launches the list, waits for the scan to draw its row and taps it. */
    static <T extends Activity> T openFromList(Modulo m, Class<T> expected) throws Exception {
        Lan.save(m);
        SelectPrjActivity list = AppTest.launch();
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.selecet_prj_form);
        Lan.waitFor("list row", 15000, () -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.btn_webe).performClick();
        return start(list, expected);
    }

    /** The next Intent a started, checked to be for the screen expected. */
    static Intent next(Activity a, Class<? extends Activity> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Builds the screen that a started. */
    static <T extends Activity> T start(Activity a, Class<T> expected) {
        return Robolectric.buildActivity(expected, next(a, expected)).setup().get();
    }

    /** Runs the main looper, letting the layout frames (spinner selections) through too. */
    static void frames() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The state background of an icon: R.drawable.red, green, or 0 for none. */
    static int back(View ico) {
        Drawable d = ((ImageView) ico.findViewById(R.id.imageBack)).getDrawable();
        int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return id == R.drawable.red || id == R.drawable.green ? id : 0;
    }

    static int img(View iv) {
        return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses PROCEDI on the confirmation the last handler showed. */
    static void proceed() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A protocol client to look at the stand-in. Lan.Client can't be used: its login sums the
     * checksum before the SHA-1 and serial are put in, and its reg() cuts the checksum off.
     */
    static final class Probe implements AutoCloseable {
        private final Lan.Dev dev;
        private final Socket socket;

        Probe(Lan.Dev dev) throws Exception {
            this.dev = dev;
            socket = new Socket(dev.ip, Global.PORT);
            socket.setSoTimeout(3000);
            if (dev.fw >= Global.verFwPass || dev.type == Global.WEBE_GSM_ETH) {
                byte[] p = new byte[26];
                System.arraycopy(TCPClient.SHA1(dev.password), 0, p, 0, 20);
                p[21] = (byte) (dev.sn.charAt(0) - '0');
                long serial = Long.parseLong(dev.sn.substring(1));
                for (int i = 0; i < 4; i++)
                    p[22 + i] = (byte) (serial >> (24 - 8 * i));
                ask(frame(0x0C, 12, 0xFF, p));
            }
        }

        /** 35, address low byte, address bits 8-11 | cmd, b3, b4, payload, checksum. */
        byte[] frame(int cmd, int b3, int b4, byte[] payload) {
            byte[] f = new byte[6 + payload.length];
            f[0] = 0x35;
            f[1] = (byte) dev.address;
            f[2] = (byte) (((dev.address >> 4) & 0xF0) | cmd);
            f[3] = (byte) b3;
            f[4] = (byte) b4;
            System.arraycopy(payload, 0, f, 5, payload.length);
            int sum = 0;
            for (int i = 0; i < f.length - 1; i++)
                sum += f[i];
            f[f.length - 1] = (byte) sum;
            return f;
        }

        byte[] ask(byte[] f) throws Exception {
            socket.getOutputStream().write(f);
            byte[] buf = new byte[256];
            return Arrays.copyOf(buf, socket.getInputStream().read(buf));
        }

        int reg(int r) throws Exception {
            byte[] f = frame(0x08, r, 0, new byte[0]);
            byte[] res = ask(new byte[] {f[0], f[1], f[2], f[3], f[5]});
            return ((res[4] & 0xFF) << 8) | (res[5] & 0xFF);
        }

        void setReg(int r, int v) throws Exception {
            ask(frame(0x09, r, v >> 8, new byte[] {(byte) v}));
        }

        /** The extended read cmd ('L', 'I', 'T'): the whole reply. */
        byte[] read(char cmd) throws Exception {
            return ask(frame(0x0C, 0, cmd, new byte[0]));
        }

        /** Sends a frame the module does not answer, then an extended read; its reply. */
        byte[] writeThenRead(byte[] write, char cmd) throws Exception {
            byte[] r = frame(0x0C, 0, cmd, new byte[0]);
            byte[] both = Arrays.copyOf(write, write.length + r.length);
            System.arraycopy(r, 0, both, write.length, r.length);
            return ask(both);
        }

        /** Writes back the names block of an 'I' reply (read with one more icon byte for 0x4821). */
        void restoreNames(byte[] iReply) throws Exception {
            int names = 85 + new Modulo(dev.type, 0).numFun;
            int shift = dev.type == Global.WEBE_LOAD ? 1 : 0;
            byte[] p = new byte[160];
            System.arraycopy(iReply, 5, p, 0, names - 5);
            System.arraycopy(iReply, names + shift, p, names - 5, 75);
            writeThenRead(frame(0x0C, 'O', 'i', p), 'I');
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** The zero-ended text of a reply at [at, at + len). */
    static String field(byte[] f, int at, int len) {
        int end = at;
        while (end < at + len && f[end] != 0)
            end++;
        return new String(f, at, end - at, StandardCharsets.ISO_8859_1);
    }

    /** Finishes a screen that has a connection loop, the way the user leaves it. */
    static void close(Activity a) {
        if (a != null && !a.isFinishing())
            a.onBackPressed();
    }
}
