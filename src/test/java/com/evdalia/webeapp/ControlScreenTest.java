/*
 * Opens ControlActivity for each module type against the modules Lan describes and checks what the
 * screen shows and what it writes back. Registers are set beforehand through a separate Lan.Client
 * connection. Every test keeps the register or names block it changes and restores it in finally,
 * after ScreenKit.close, so the next test meets the module in the same state. log() rereads the
 * module log, so frames and connections can be checked as text.
 */
package com.evdalia.webeapp;

import static com.evdalia.webeapp.ScreenKit.back;
import static com.evdalia.webeapp.ScreenKit.img;
import static com.evdalia.webeapp.ScreenKit.openFromList;
import static com.evdalia.webeapp.ScreenKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.nio.file.Paths;

/** The control screen of every module type against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /**
     * These views have their visibility checked for every type: GONE when listed in the type's
     * last column, VISIBLE otherwise.
     */
    private static final int[] VIEWS = {R.id.Row1, R.id.Row3, R.id.btn_in02, R.id.btn_in05, R.id.btn_out02,
            R.id.btn_out05, R.id.tempLayout, R.id.gsmLayout, R.id.RowExtra};

    /** dev, register 3 to show, red inputs, green outputs, output tapped, register 3 after, hidden views. */
    private static final Object[][] TYPES = {
            {Lan.F, 0x0141, new int[] {0}, new int[] {0, 2}, 2, 0x0041, new int[] {R.id.btn_out05, R.id.RowExtra}},
            {Lan.A, 0x00C2, new int[] {1}, new int[] {1, 2}, 0, 0x00E2, new int[] {R.id.Row3, R.id.btn_in05, R.id.RowExtra}},
            {Lan.B, 0x0006, new int[] {1}, new int[] {0}, 1, 0x000E,
                    new int[] {R.id.Row1, R.id.Row3, R.id.btn_in02, R.id.btn_out02, R.id.gsmLayout}},
            {Lan.D, 0x0009, new int[] {0}, new int[] {1}, 0, 0x000D,
                    new int[] {R.id.Row1, R.id.Row3, R.id.btn_in02, R.id.btn_out02, R.id.tempLayout}},
            {Lan.E, 0x0014, new int[] {2}, new int[] {1}, 0, 0x001C,
                    new int[] {R.id.Row1, R.id.Row3, R.id.btn_out02, R.id.tempLayout}},
    };

    /**
     * Index i matches icon in0i here and out0i in outs, so the indices in TYPES address the icons
     * directly.
     */
    static MyIco[] ins(ControlActivity a) {
        return new MyIco[] {a.in00, a.in01, a.in02, a.in03, a.in04, a.in05};
    }

    static MyIco[] outs(ControlActivity a) {
        return new MyIco[] {a.out00, a.out01, a.out02, a.out03, a.out04, a.out05};
    }

    @Test
    public void everyTypeLogsInPollsShowsItsViewsAndTogglesByItsBitRule() throws Exception {
        for (Object[] t : TYPES) {
            Lan.Dev dev = (Lan.Dev) t[0];
            String type = Integer.toHexString(dev.type);
            int reg = (int) t[1], after = (int) t[5];
            try (Lan.Client c = new Lan.Client(dev)) {
                // The current value of register 3 is kept so that finally can put it back after
                // the screen has changed it.
                int old = c.reg(3);
                c.setReg(3, reg);
                ControlActivity a = null;
                try {
                    a = openFromList(dev.modulo(), ControlActivity.class);
                    ControlActivity s = a;
                    Modulo m = dev.modulo();
                    // The first listed green output is the poll probe: its green background shows
                    // the screen has read register 3 at least once.
                    MyIco first = ((int[]) t[3]).length > 0 ? outs(s)[((int[]) t[3])[0]] : null;
                    Lan.waitFor(type + " poll", 8000, () -> back(first) == R.drawable.green);
                    // Only the first numIn inputs and numOut outputs are checked. A listed index
                    // must show red for an input or green for an output, and any other index must
                    // show no background (0).
                    for (int i = 0; i < m.numIn; i++)
                        assertEquals(type + " in" + i, contains((int[]) t[2], i) ? R.drawable.red : 0, back(ins(s)[i]));
                    for (int i = 0; i < m.numOut; i++)
                        assertEquals(type + " out" + i, contains((int[]) t[3], i) ? R.drawable.green : 0, back(outs(s)[i]));
                    for (int id : VIEWS)
                        assertEquals(type + " " + a.getResources().getResourceEntryName(id),
                                contains((int[]) t[6], id) ? View.GONE : View.VISIBLE, a.findViewById(id).getVisibility());
                    if (dev == Lan.B)
                        Lan.waitFor("temperature", 3000, () -> text(s, R.id.txtTempDec).equals("23"));
                    if (dev == Lan.D)
                        Lan.waitFor("gsm", 3000, () -> text(s, R.id.txtGSM).equals("18"));
                    // For Lan.A, address 0x2A5 gives the byte a5 and ((0x2A5 >> 4) & 0xF0) | 0x08
                    // = 0x28. The checksum is 0x35 + 0xA5 + 0x28 + 0x03 = 0x105, kept as 05, and
                    // the reply carries 00 c2, which is the 0x00C2 set above.
                    if (dev == Lan.A)
                        assertTrue("frames for 0x2A5 as the module sees them",
                                log().contains("<- 35 a5 28 03 05") && log().contains("-> 35 a5 29 03 00 c2 c8"));

                    MyIco tap = outs(s)[(int) t[4]];
                    tap.findViewById(R.id.imageBtn).performClick();
                    // 300 ms of looper time lets the tap's write reach the module before register
                    // 3 is read back.
                    Lan.run(300);
                    assertEquals(type + " register 3 after the tap", after, c.reg(3));
                    // For Lan.F, 0x0041 & ~0x0141 is 0, so the tapped output must lose its green.
                    // For Lan.A, 0x00E2 & ~0x00C2 is 0x0020, so the tapped output must turn green.
                    assertEquals(type + " tapped output", (after & ~reg) != 0 ? R.drawable.green : 0, back(tap));
                } finally {
                    // The screen is closed first and register 3 written back after it. This runs
                    // even when an assertion has failed.
                    ScreenKit.close(a);
                    c.setReg(3, old);
                }
            }
        }
    }

    @Test
    public void wrongSavedPasswordLeavesTheScreenAfterFiveSeconds() throws Exception {
        Modulo m = Lan.D.modulo();
        m.password = "wrong";
        ControlActivity a = openFromList(m, ControlActivity.class);
        // After 3.5 s the screen must still be open with its progress bar showing, and by 7.5 s at
        // most it must be finishing. The two checks bracket the five seconds.
        Lan.run(3500);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        Lan.waitFor("leaving", 4000, a::isFinishing);
    }

    @Test
    public void remoteModuleWorksThroughExternalAddressAndPort() throws Exception {
        Modulo m = Lan.B.modulo();
        // The module is marked remote and its local address and MAC are changed, so ipEsterno and
        // port, which Dev.modulo sets to B's address and 8002, are what the screen is left with.
        m.isLocal = false;
        m.macAddress = "no-answer";
        m.ipAddress = "192.0.2.250";
        try (Lan.Client c = new Lan.Client(Lan.B)) {
            int old = c.reg(3);
            c.setReg(3, 0x0004);
            ControlActivity a = null;
            try {
                a = openFromList(m, ControlActivity.class);
                ControlActivity s = a;
                Lan.waitFor("poll", 8000, () -> back(s.out00) == R.drawable.green && text(s, R.id.txtTempVirgola).equals(".45"));
                // This log line shows the connection went to B's own address on port 8002.
                assertTrue(log().contains("GENI1000000002 tcp 192.0.2.12:8002"));
                RoboMenu menu = new RoboMenu();
                a.onCreateOptionsMenu(menu);
                // Menu item id 2 must be absent while the module is remote.
                assertNull("no module settings when remote", menu.findItem(2));
                a.out00.findViewById(R.id.imageBtn).performClick();
                Lan.run(300);
                // With register 3 at 0x0004 and out00 green, one tap must clear the register to 0.
                assertEquals(0, c.reg(3));
                assertEquals(0, back(a.out00));
            } finally {
                ScreenKit.close(a);
                c.setReg(3, old);
            }
        }
    }

    @Test
    public void iconDialogSavesAndHandlersWriteReadNamesAndOpenDialogs() throws Exception {
        try (Lan.Client c = new Lan.Client(Lan.B)) {
            // The whole 'I' reply is kept so the names block can be written back at the end.
            byte[] names = c.read('I');
            ControlActivity a = null;
            try {
                a = openFromList(Lan.B.modulo(), ControlActivity.class);
                ControlActivity s = a;
                Lan.waitFor("login", 8000, () -> s.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);

                // The long click sets icoSelected, and context item 1 then edits that icon through
                // IcoDialog.
                a.out01.findViewById(R.id.imageBtn).performLongClick();
                assertEquals(a.out01, a.icoSelected);
                a.onContextItemSelected(new RoboMenuItem(1));
                IcoDialog d = (IcoDialog) ShadowDialog.getLatestDialog();
                assertEquals("OUT1", ((EditText) d.findViewById(R.id.txtNome)).getText().toString());
                d.findViewById(R.id.lock).performClick();
                ((EditText) d.findViewById(R.id.txtNome)).setText("Pompa");
                d.findViewById(R.id.btn_applica).performClick();
                assertFalse(d.isShowing());
                assertEquals("Pompa", a.out01.getNameText());
                assertEquals(R.drawable.lock, a.out01.getImgIco());
                // The saved list holds out01 under function index 3.
                assertEquals("Pompa", Lan.saved()[0].nomeFunzioni[3]);
                assertEquals("lock", Lan.saved()[0].nomeIco[3]);

                // Option 4 writes the names to the module once ScreenKit.proceed confirms. In the
                // 'I' reply, function 3's icon byte is at 85 + 3 = 88 and its 15-byte name starts
                // at 90 + 3 * 15 = 135.
                a.onOptionsItemSelected(new RoboMenuItem(4));
                ScreenKit.proceed();
                Lan.run(500);
                byte[] held = c.read('I');
                assertEquals(Global.GetIDIco("lock"), held[88]);
                assertEquals("Pompa", ScreenKit.field(held, 90 + 3 * 15, 15));
                // The names are restored right away, so option 3 below reads back the module's own
                // names.
                c.restoreNames(names);

                a.onOptionsItemSelected(new RoboMenuItem(3));
                ScreenKit.proceed();
                // Option 3 replaces the saved names with the module's, and "OUT1" reappearing at
                // index 3 marks the read as done.
                Lan.waitFor("names read", 3000, () -> "OUT1".equals(Lan.saved()[0].nomeFunzioni[3]));
                Modulo saved = Lan.saved()[0];
                assertEquals("GENI1000000002", saved.nomeModulo);
                assertEquals("onoff", saved.nomeIco[3]);
                assertEquals("IN0", saved.nomeFunzioni[0]);
                assertEquals("sensor", saved.nomeIco[0]);
                assertEquals("Impostazioni caricate e salvate", ShadowToast.getTextOfLatestToast());

                // Option 0 opens TimerDialog, checked the same way the timer screen's test checks
                // it, and option 1 opens PushDialog.
                a.onOptionsItemSelected(new RoboMenuItem(0));
                TimerDialog timers = (TimerDialog) ShadowDialog.getLatestDialog();
                assertTrue(timers.isShowing());
                TimerScreenTest.checkTimers(timers.spinnerTimer, timers.out02);
                timers.dismiss();
                a.onOptionsItemSelected(new RoboMenuItem(1));
                assertTrue(ShadowDialog.getLatestDialog() instanceof PushDialog);
                ShadowDialog.getLatestDialog().dismiss();
            } finally {
                ScreenKit.close(a);
                // The names are written back only when they differ, because the test may already
                // have restored them.
                if (!Arrays.equals(names, c.read('I')))
                    c.restoreNames(names);
            }
        }
    }

    /** Handler 3 reads the whole address text, not only its first 30 characters. */
    @Test
    public void readNamesKeepsTheWholeAddressText() throws Exception {
        assertEquals(ScreenKit.ADDRESS, ScreenKit.addressAfterNamesRead(Lan.B, ControlActivity.class));
    }

    /** Handler 4 on 8 and 11 functions: every icon, and the four names that fit before the checksum. */
    @Test
    public void writeNamesOnEightAndElevenFunctionsSendsEveryIconAndTheNamesThatFit() throws Exception {
        for (Lan.Dev dev : new Lan.Dev[] {Lan.A, Lan.F}) {
            Modulo m = dev.modulo();
            // The 'I' reply is checked field by field. The module name sits at 5 (30 bytes) and
            // the address at 35 (50 bytes). There is one icon byte per function from 85, then
            // 15-byte names from 85 + numFun. Only the last function gets "lock".
            m.indirizzo = ScreenKit.ADDRESS;
            for (int i = 0; i < m.numFun; i++)
                m.nomeFunzioni[i] = "Fun" + i;
            m.nomeIco[m.numFun - 1] = "lock";
            try (Lan.Client c = new Lan.Client(dev)) {
                byte[] names = c.read('I');
                ControlActivity a = null;
                try {
                    a = openFromList(m, ControlActivity.class);
                    ControlActivity s = a;
                    Lan.waitFor("login", 8000, () -> s.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
                    a.onOptionsItemSelected(new RoboMenuItem(4));
                    ScreenKit.proceed();
                    Lan.run(500);
                    assertTrue(ShadowToast.showedToast("Configurazione inivata"));
                    byte[] held = c.read('I');
                    assertEquals(m.nomeModulo, ScreenKit.field(held, 5, 30));
                    assertEquals(ScreenKit.ADDRESS, ScreenKit.field(held, 35, 50));
                    for (int i = 0; i < m.numFun; i++)
                        assertEquals(Global.GetIDIco(m.nomeIco[i]), held[85 + i]);
                    for (int i = 0; i < 4; i++)
                        assertEquals("Fun" + i, ScreenKit.field(held, 85 + m.numFun + 15 * i, 15));
                } finally {
                    ScreenKit.close(a);
                    c.restoreNames(names);
                }
            }
        }
    }

    /** Tapping the temperature reads register 13: dashes, HOT, COLD or "23" ".45" at the bounds. */
    @Test
    public void temperatureTapShowsItsRangesAndGsmTapShowsNothingOnLoadModule() throws Exception {
        int[][] cases = {{10001}, {10000}, {5000}, {5001}, {-795}, {-791}, {-790}, {-794}, {2345}};
        String[][] shown = {{"--,", "--"}, {"HOT ", ""}, {"50", ".0"}, {"HOT ", ""}, {"--,", "--"}, {"COLD ", ""},
                {"-7", ".9"}, {"COLD ", ""}, {"23", ".45"}};
        try (Lan.Client c = new Lan.Client(Lan.B)) {
            int old13 = c.reg(13), old7 = c.reg(7);
            ControlActivity a = null;
            try {
                a = openFromList(Lan.B.modulo(), ControlActivity.class);
                ControlActivity s = a;
                Lan.waitFor("poll", 8000, () -> text(s, R.id.txtTempDec).equals("23"));
                for (int i = 0; i < cases.length; i++) {
                    // Values go in as 16-bit two's complement, for example -795 & 0xFFFF = 0xFCE5.
                    // Each shown pair holds the integer text and the decimal text for the case
                    // with the same index.
                    c.setReg(13, cases[i][0] & 0xFFFF);
                    a.findViewById(R.id.temp).performClick();
                    String[] want = shown[i];
                    Lan.waitFor(cases[i][0] + " shown as " + want[0] + want[1], 3000,
                            () -> text(s, R.id.txtTempDec).equals(want[0]) && text(s, R.id.txtTempVirgola).equals(want[1]));
                }
                assertEquals("Temperatura aggiornata!!", ShadowToast.getTextOfLatestToast());
                c.setReg(7, 30);
                // The text is set to "x" first, so a later "--" proves the tap wrote it. Register
                // 7 holds 30, yet the load module must show no GSM level.
                a.txtGSM.setText("x");
                a.findViewById(R.id.gsm).performClick();
                Lan.waitFor("no gsm level", 3000, () -> text(s, R.id.txtGSM).equals("--"));
                assertEquals(R.drawable.gsm0, img(a.signalGsm));
            } finally {
                ScreenKit.close(a);
                c.setReg(13, old13);
                c.setReg(7, old7);
            }
        }
    }

    /** Tapping GSM reads register 7: its low 6 bits against the thresholds 24, 16, 9 and 1. */
    @Test
    public void gsmTapShowsItsLevelsAndTemperatureTapShowsDashesOnGsmModule() throws Exception {
        // Each row gives the register 7 value, the level shown and the drawable. 0x52 & 0x3F =
        // 0x12 = 18, so only the low 6 bits count. Each of 24, 16, 9 and 1 is the lowest value
        // that gets its drawable.
        int[][] cases = {{0x52, 18, R.drawable.gsm3}, {24, 24, R.drawable.gsm4}, {23, 23, R.drawable.gsm3},
                {16, 16, R.drawable.gsm3}, {15, 15, R.drawable.gsm2}, {9, 9, R.drawable.gsm2}, {8, 8, R.drawable.gsm1},
                {1, 1, R.drawable.gsm1}, {0, 0, R.drawable.gsm0}};
        try (Lan.Client c = new Lan.Client(Lan.E)) {
            int old7 = c.reg(7), old13 = c.reg(13);
            ControlActivity a = null;
            try {
                a = openFromList(Lan.E.modulo(), ControlActivity.class);
                ControlActivity s = a;
                Lan.waitFor("poll", 8000, () -> text(s, R.id.txtGSM).equals("30"));
                for (int[] k : cases) {
                    c.setReg(7, k[0]);
                    a.findViewById(R.id.gsm).performClick();
                    Lan.waitFor("gsm " + k[0], 3000, () -> text(s, R.id.txtGSM).equals(String.valueOf(k[1])));
                    assertEquals("gsm " + k[0], k[2], img(a.signalGsm));
                }
                c.setReg(13, 2345);
                // On the GSM module a temperature tap must overwrite "x" with dashes, even though
                // register 13 holds 2345.
                a.txtTempDec.setText("x");
                a.findViewById(R.id.temp).performClick();
                Lan.waitFor("no temperature", 3000, () -> text(s, R.id.txtTempDec).equals("--,"));
            } finally {
                ScreenKit.close(a);
                c.setReg(7, old7);
                c.setReg(13, old13);
            }
        }
    }

    /** 0x4818: an output whose bit nFun + 1 of mOpt1 is set is forced on, the others toggle. */
    @Test
    public void lanModuleForcesAnOutputOnWhenItsOptionBitIsSet() throws Exception {
        Modulo m = Lan.F.modulo();
        m.mOpt1 = 0x0080;
        Lan.save(m);
        try (Lan.Client c = new Lan.Client(Lan.F)) {
            int old = c.reg(3);
            c.setReg(3, 0x0041);
            ControlActivity a = null;
            try {
                Intent i = new Intent(Lan.app(), ControlActivity.class).putExtra("modulo", new Gson().toJson(m));
                // The module with mOpt1 0x0080 is both saved and passed in the Intent, and the
                // screen is opened directly, not from the list.
                a = Robolectric.buildActivity(ControlActivity.class, i).setup().get();
                ControlActivity s = a;
                Lan.waitFor("poll", 8000, () -> back(s.out00) == R.drawable.green);
                a.out00.findViewById(R.id.imageBtn).performClick();
                Lan.run(300);
                a.out01.findViewById(R.id.imageBtn).performClick();
                Lan.run(300);
                // Only 0x0080 is added to 0x0041: tapping out00 left its bit set and out00 stays
                // green, while tapping out01 set the new bit.
                assertEquals(0x00C1, c.reg(3));
                assertEquals(R.drawable.green, back(a.out00));
            } finally {
                ScreenKit.close(a);
                c.setReg(3, old);
            }
        }
    }

    /**
     * A linear scan, which returns false for an empty array.
     */
    private static boolean contains(int[] a, int v) {
        for (int x : a)
            if (x == v)
                return true;
        return false;
    }

    /**
     * The log is read fresh on every call from a path relative to the working directory, so
     * conditions polled by waitFor see new lines.
     */
    static String log() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/module-standin.log")));
    }
}
