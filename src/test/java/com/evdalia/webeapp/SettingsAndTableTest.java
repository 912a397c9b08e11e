/*
 * Checks the module settings form and the weekly table screen against module B. Each test first
 * copies the module's current block: 'L' for settings, 'T' for the table. It writes a known block,
 * drives the screen, then reads the block back to compare. The original block and registers are
 * written back in finally, so later tests meet the module unchanged. The first settings test
 * reaches the form through the control screen's menu; the other two build their screens straight
 * from an Intent carrying the module as JSON.
 */
package com.evdalia.webeapp;

import static com.evdalia.webeapp.ScreenKit.frames;
import static com.evdalia.webeapp.ScreenKit.openFromList;
import static com.evdalia.webeapp.ScreenKit.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** Module settings (ConfigLoadActivity) and the weekly table, on module B. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndTableTest {
    /**
     * Expected start of the description text for mode indexes 0-3, checked with startsWith.
     */
    private static final String[] DESCR = {"Ogni ingresso", "In modalità serranda", "L'ingresso IN1 comanda", "L'ingresso IN1 apre"};
    /** Per mode: views shown, then views hidden. */
    private static final int[][][] MODES = {
            {{R.id.spinnerIn00, R.id.spinnerOut00b, R.id.spinnerOut01b}, {R.id.descrIn00, R.id.descrOut00, R.id.RowTime}},
            {{R.id.descrIn00, R.id.descrOut00, R.id.descrOut01, R.id.RowTime},
                    {R.id.spinnerIn00, R.id.descrIn01, R.id.spinnerOut00a, R.id.spinnerOut00b, R.id.RowTime00, R.id.RowTime01}},
            {{R.id.descrIn00, R.id.descrIn01, R.id.spinnerOut00b, R.id.spinnerOut01b},
                    {R.id.spinnerIn00, R.id.spinnerIn01, R.id.descrOut00, R.id.RowTime}},
            {{R.id.descrIn00, R.id.descrIn01, R.id.descrOut00, R.id.descrOut01, R.id.RowTime},
                    {R.id.spinnerIn00, R.id.spinnerIn01, R.id.spinnerOut00a, R.id.spinnerOut00b, R.id.RowTime00, R.id.RowTime01}},
    };

    /**
     * Selected position of the spinner, compared with the option the module's bits should give.
     */
    private static int sel(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    /**
     * Big-endian 16-bit value. Masking with 0xFF stops sign extension: 0x00,0x63 gives 0x63, and
     * 0x80,0x01 gives 0x8001 rather than a negative value.
     */
    private static int word(byte[] f, int at) {
        return ((f[at] & 0xFF) << 8) | (f[at + 1] & 0xFF);
    }

    @Test
    public void settingsFormFromModuleEachModeAndApplyWritesOptionsTimesRestart() throws Exception {
        try (Lan.Client c = new Lan.Client(Lan.B)) {
            // Bytes 5-26 of the 'L' reply are the 22-byte block that the 0x0C frame writes back.
            // This copy is what finally restores.
            byte[] cfg = Arrays.copyOfRange(c.read('L'), 5, 27);
            int old5 = c.reg(5), old6 = c.reg(6);
            byte[] known = cfg.clone();
            known[8] = 0;            // mOpt1 0x0009: mode 0, OUT1 polarity 1, OUT2 bistable
            known[9] = 0x09;
            known[14] = 0;           // mOpt2 0x0010: IN2 pulsed
            known[15] = 0x10;
            // Reading 'L' right after the write makes sure the module holds the known block before
            // the screen connects.
            c.writeThenRead(c.frame(0x0C, 10, 0x43, known), 'L');
            // Registers 5 and 6 get different values, so the form's two time fields can be told
            // apart as 30 and 45.
            c.setReg(5, 30);
            c.setReg(6, 45);
            ControlActivity ctl = null;
            ConfigLoadActivity a = null;
            try {
                ctl = openFromList(Lan.B.modulo(), ControlActivity.class);
                ControlActivity s = ctl;
                Lan.waitFor("login", 8000, () -> s.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
                RoboMenu menu = new RoboMenu();
                ctl.onCreateOptionsMenu(menu);
                // Menu item 2 of the control screen is the settings entry. Selecting it must
                // finish the control screen and start ConfigLoadActivity.
                assertEquals("Impostazioni modulo", menu.findItem(2).getTitle().toString());
                ctl.onOptionsItemSelected(new RoboMenuItem(2));
                assertTrue(ctl.isFinishing());
                a = ScreenKit.start(ctl, ConfigLoadActivity.class);
                ConfigLoadActivity f = a;
                // Waiting for txtTime01 to read 45, not just for the form to be visible, makes
                // sure the register values have reached the form too.
                Lan.waitFor("form", 8000, () -> f.findViewById(R.id.scroll_form).getVisibility() == View.VISIBLE
                        && text(f, R.id.txtTime01).equals("45"));
                frames();
                assertEquals("30", text(a, R.id.txtTime00));
                int[] spinners = {R.id.spinnerModFun, R.id.spinnerIn00, R.id.spinnerIn01, R.id.spinnerOut00a,
                        R.id.spinnerOut00b, R.id.spinnerOut01a, R.id.spinnerOut01b};
                // Expected positions, in the same order as spinners. The resource entry name in
                // each message tells which spinner differs.
                int[] want = {0, 0, 1, 1, 0, 0, 1};
                for (int i = 0; i < spinners.length; i++)
                    assertEquals(a.getResources().getResourceEntryName(spinners[i]), want[i], sel(a, spinners[i]));
                assertEquals(View.GONE, a.findViewById(R.id.RowTime01).getVisibility());

                // Each mode is selected in turn, and frames lets the selection callback run before
                // checking. Mode 3 stays selected for Apply.
                for (int mode : new int[] {0, 1, 2, 3}) {
                    ((Spinner) a.findViewById(R.id.spinnerModFun)).setSelection(mode);
                    frames();
                    assertTrue("mode " + mode, text(a, R.id.txtDescrizione).startsWith(DESCR[mode]));
                    for (int id : MODES[mode][0])
                        assertEquals("mode " + mode + " shows " + a.getResources().getResourceEntryName(id),
                                View.VISIBLE, a.findViewById(id).getVisibility());
                    for (int id : MODES[mode][1])
                        assertEquals("mode " + mode + " hides " + a.getResources().getResourceEntryName(id),
                                View.GONE, a.findViewById(id).getVisibility());
                }
                ((EditText) a.findViewById(R.id.txtTime)).setText("55");
                a.findViewById(R.id.btn_applica).performClick();
                assertTrue(a.isFinishing());
                // Gives the screen's writes 500 ms to reach the module before the block is read
                // back.
                Lan.run(500);
                byte[] held = c.read('L');
                // Offsets 13 and 19 of the full 'L' reply are block bytes 8 and 14 plus the 5-byte
                // header.
                assertEquals("mOpt1: mode 3, both polarities", 0x63, word(held, 13));
                assertEquals("mOpt2: both inputs pulsed, + mode", 0x1B, word(held, 19));
                assertEquals("shared time to register 5", 55, c.reg(5));
                assertEquals("shared time to register 6", 55, c.reg(6));
                // The log line shows that Apply also restarted the module.
                assertTrue(ControlScreenTest.log().contains("GENI1000000002: restart #"));
                // The saved copy of the module is updated as well, both mOpt1 and regActual[6].
                assertEquals(0x63, Lan.saved()[0].mOpt1);
                assertEquals(55, Lan.saved()[0].regActual[6]);
            } finally {
                // The screen is closed before the block and registers are restored, so it cannot
                // write over them.
                ScreenKit.close(a);
                c.writeThenRead(c.frame(0x0C, 10, 0x43, cfg), 'L');
                c.setReg(5, old5);
                c.setReg(6, old6);
            }
        }
    }

    /**
     * Loaded in mode 2 (Carichi), then mode 0: the IN2 choice shows again and Apply writes what it
     * holds, with mode 0 in mOpt2's low bits. Polling never holds up the UI thread.
     */
    @Test
    public void inTwoChoiceShowsAgainAfterCarichiAndApplyWritesIt() throws Exception {
        try (Lan.Client c = new Lan.Client(Lan.B)) {
            // Same 22-byte block as above, kept to restore in finally.
            byte[] cfg = Arrays.copyOfRange(c.read('L'), 5, 27);
            byte[] carichi = cfg.clone();
            carichi[8] = 0;          // mOpt1 0x0040: mode 2
            carichi[9] = 0x40;
            carichi[14] = 0;         // mOpt2 0x0002: IN2 at level, mode 2 from an earlier Apply
            carichi[15] = 0x02;
            c.writeThenRead(c.frame(0x0C, 10, 0x43, carichi), 'L');
            Modulo m = Lan.B.modulo();
            Lan.save(m);
            ConfigLoadActivity a = null;
            try {
                // The moduloConfig extra carries the module as JSON, in the same way as the menu
                // route.
                Intent i = new Intent(Lan.app(), ConfigLoadActivity.class).putExtra("moduloConfig", new Gson().toJson(m));
                // created only, so that the loading polls run in the idles measured here
                ActivityController<ConfigLoadActivity> ctl = Robolectric.buildActivity(ConfigLoadActivity.class, i).create();
                a = ctl.get();
                // longest keeps the slowest single idle, in ms. If one idle ran past 500 ms, a
                // poll would have blocked the UI thread.
                long longest = 0;
                // Each pass sleeps 20 ms with the looper stopped, so the background polls can
                // answer, and then times one idle. The loop ends when the form shows, and fails
                // after 8 s.
                for (long end = System.currentTimeMillis() + 8000; a.findViewById(R.id.scroll_form).getVisibility() != View.VISIBLE; Lan.sleep(20)) {
                    assertTrue("timed out waiting for the form", System.currentTimeMillis() < end);
                    long t = System.nanoTime();
                    shadowOf(Looper.getMainLooper()).idle();
                    // Dividing the nanoTime difference by 1,000,000 gives milliseconds; for
                    // example, 12,500,000 ns counts as 12 ms.
                    longest = Math.max(longest, (System.nanoTime() - t) / 1000000);
                }
                assertTrue("UI thread held " + longest + " ms", longest < 500);
                // The rest of the lifecycle runs only after loading, so the spinners are laid out
                // before the visibility checks.
                ctl.start().resume().visible();
                frames();
                assertEquals(View.GONE, a.findViewById(R.id.spinnerIn01).getVisibility());
                ((Spinner) a.findViewById(R.id.spinnerModFun)).setSelection(0);
                frames();
                assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerIn01).getVisibility());
                assertEquals("pulsed, as mode 2 set it", 1, sel(a, R.id.spinnerIn01));
                ((Spinner) a.findViewById(R.id.spinnerIn01)).setSelection(0);
                a.findViewById(R.id.btn_applica).performClick();
                Lan.run(500);
                // Mask 0x13 keeps bit 0x10 (IN2 pulsed) and mOpt2's two low mode bits. A result of
                // 0 means IN2 is at level and mode is 0.
                assertEquals("mOpt2: IN2 at level, as chosen, and mode 0", 0, word(c.read('L'), 19) & 0x13);
            } finally {
                ScreenKit.close(a);
                c.writeThenRead(c.frame(0x0C, 10, 0x43, cfg), 'L');
            }
        }
    }

    /**
     * Cells have ids named cord_<slot>_<day>, looked up by name. Each tag holds the drawable
     * resource the cell shows, so the state can be read without looking at the image.
     */
    private static int tag(Activity a, int slot, int day) {
        return (Integer) a.findViewById(a.getResources().getIdentifier("cord_" + slot + "_" + day, "id", a.getPackageName())).getTag();
    }

    private static void tap(Activity a, int slot, int day) {
        a.findViewById(a.getResources().getIdentifier("cord_" + slot + "_" + day, "id", a.getPackageName())).performClick();
    }

    /** 84 bytes, day 6 first then days 0-5, 48 slots a day, four slots a byte from the low bits. */
    @Test
    public void weeklyTableReadTappedAppliedAndTemperaturesStep() throws Exception {
        try (Lan.Client c = new Lan.Client(Lan.B)) {
            // Bytes 5-88 of the 'T' reply are the 84-byte table, kept for restoring in finally.
            byte[] orig = Arrays.copyOfRange(c.read('T'), 5, 89);
            // 48 slots of 2 bits make 12 bytes a day, and 7 days make 84 bytes. Every slot not set
            // below stays code 0, which is Off.
            byte[] table = new byte[84];
            // 0x86 is binary 10 00 01 10. Reading from the low bits, that is slot 0 = 2 (Day),
            // slot 1 = 1 (Night), slot 2 = 0 (Off) and slot 3 = 2 (Day).
            table[0] = (byte) 0x86;  // day 6, slots 0-3: Day, Night, Off, Day
            table[12] = 0x01;        // day 0, slot 0: Night
            // Day 5's block is bytes 72-83, and slot 47 is the top two bits of byte 83, so 0x80
            // puts code 2 there.
            table[83] = (byte) 0x80; // day 5, slot 47: Day
            c.writeThenRead(c.frame(0x0C, 0, 't', table), 'T');
            Modulo m = Lan.B.modulo();
            Lan.save(m);
            Intent i = new Intent(Lan.app(), CronotermostatoActivity.class).putExtra("moduloConfig", new Gson().toJson(m));
            CronotermostatoActivity a = Robolectric.buildActivity(CronotermostatoActivity.class, i).setup().get();
            try {
                // Cell 0 of day 6 showing sole means the table reply has reached the screen.
                Lan.waitFor("table", 8000, () -> tag(a, 0, 6) == R.drawable.sole);
                // Each entry is slot, day and expected drawable. Slot 5 of day 3 is an untouched
                // zero slot, so it must show z.
                int[][] shown = {{1, 6, R.drawable.luna}, {2, 6, R.drawable.z}, {3, 6, R.drawable.sole},
                        {0, 0, R.drawable.luna}, {47, 5, R.drawable.sole}, {5, 3, R.drawable.z}};
                for (int[] k : shown)
                    assertEquals("slot " + k[0] + " day " + k[1], k[2], tag(a, k[0], k[1]));

                ((RadioButton) a.findViewById(R.id.rdbNotte)).setChecked(true);
                tap(a, 10, 2);
                ((RadioButton) a.findViewById(R.id.rdbOff)).setChecked(true);
                tap(a, 0, 6);
                ((RadioButton) a.findViewById(R.id.rdbGiorno)).setChecked(true);
                tap(a, 47, 0);
                assertEquals(R.drawable.luna, tag(a, 10, 2));
                // The tag and the drawable actually loaded into the cell agree.
                assertEquals(R.drawable.luna, ScreenKit.img((ImageView) a.findViewById(
                        a.getResources().getIdentifier("cord_10_2", "id", a.getPackageName()))));
                a.findViewById(R.id.btnApplica).performClick();
                Lan.run(500);
                // Day d (0-5) starts at byte 12×(d+1), and slot s sits in byte s/4 at bits
                // 2×(s%4). So slot 10 of day 2 is byte 36+2 = 38, bits 4-5, and Night is 1<<4 =
                // 0x10. 0x86 with bits 0-1 cleared gives 0x84.
                byte[] want = table.clone();
                want[0] = (byte) 0x84;  // day 6 slot 0 now Off
                want[38] = 0x10;        // day 2 (block 3) slot 10: Night in bits 4-5
                want[23] = (byte) 0x80; // day 0 (block 1) slot 47: Day in bits 6-7
                assertArrayEquals(want, Arrays.copyOfRange(c.read('T'), 5, 89));

                // Each tap moves a value by 0.5. One step up gives 20.5 and two steps down give
                // 15.0, so the screen started at 20.0 and 16.0; one step back each gives 20.0 and
                // 15.5.
                a.findViewById(R.id.imgUpGiorno).performClick();
                a.findViewById(R.id.imgDownNotte).performClick();
                a.findViewById(R.id.imgDownNotte).performClick();
                assertEquals("20.5", text(a, R.id.txtTempGiorno));
                assertEquals("15.0", text(a, R.id.txtTempNotte));
                a.findViewById(R.id.imgDownGiorno).performClick();
                a.findViewById(R.id.imgUpNotte).performClick();
                assertEquals("20.0", text(a, R.id.txtTempGiorno));
                assertEquals("15.5", text(a, R.id.txtTempNotte));

                // Annulla only has to finish the screen here.
                a.findViewById(R.id.btnAnnulla).performClick();
                assertTrue(a.isFinishing());
            } finally {
                // Writes the module's original table back even if an assert failed.
                c.writeThenRead(c.frame(0x0C, 0, 't', orig), 'T');
            }
        }
    }
}
