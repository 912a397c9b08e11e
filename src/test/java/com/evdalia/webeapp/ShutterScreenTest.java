/*
 * Checks TappActivity against module C. After reaching it through the list, the test waits for the
 * polled temperature and time. Its up, down, stop and relay-time controls write registers 3, 5 and
 * 6, which the test reads back directly. A second test builds the screen from an Intent with a
 * changed saved module, to check the row layout under mOpt1 0x20. It also checks the menu handlers
 * that open other screens, write the names and read them back. Every register or name block a test
 * changes is restored in finally.
 */
package com.evdalia.webeapp;

import static com.evdalia.webeapp.ScreenKit.back;
import static com.evdalia.webeapp.ScreenKit.openFromList;
import static com.evdalia.webeapp.ScreenKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The shutter screen (TappActivity) against module C. */
@RunWith(RobolectricTestRunner.class)
public class ShutterScreenTest {

    /** Up, down and stop set register 3 bits 2 and 3 and keep bits 0-1; relay time 1..65535 only. */
    @Test
    public void buttonsDriveRegisterThreeAndRelayTimeIsChecked() throws Exception {
        try (Lan.Client c = new Lan.Client(Lan.C)) {
            int old3 = c.reg(3), old5 = c.reg(5), old6 = c.reg(6), old13 = c.reg(13);
            // Bits 0-1 are set to 01, so each step can show that they survive the buttons.
            c.setReg(3, 0x0001);
            TappActivity a = null;
            try {
                a = openFromList(Lan.C.modulo(), TappActivity.class);
                TappActivity s = a;
                // The two texts arrive with the poll; only once both show does the integer part
                // get checked.
                Lan.waitFor("poll", 8000, () -> text(s, R.id.txtTempVirgola).equals(".5") && text(s, R.id.txtTime).equals("20"));
                assertEquals("21", text(a, R.id.txtTempDec));
                assertEquals(R.drawable.red, back(a.findViewById(R.id.btn_in00)));
                for (int id : new int[] {R.id.txtIn, R.id.txInLine, R.id.RowIn})
                    assertEquals("inputs hidden in mode 0x60", View.GONE, a.findViewById(id).getVisibility());

                View su = a.findViewById(R.id.btn_su), giu = a.findViewById(R.id.btn_giu);
                // Each step is a control and the register 3 value expected after it. Up sets bit 2
                // (0x05); down sets bit 3 and clears bit 2 (0x09); down again clears it (0x01); up
                // sets bit 2 again; stop clears both. Bit 0 stays set throughout.
                Object[][] steps = {{su, 0x05}, {giu, 0x09}, {giu, 0x01}, {su, 0x05}, {a.findViewById(R.id.btn_Stop), 0x01}};
                for (Object[] st : steps) {
                    View v = (View) st[0];
                    (v instanceof MyIco ? v.findViewById(R.id.imageBtn) : v).performClick();
                    Lan.run(300);
                    int want = (int) st[1];
                    assertEquals(want, c.reg(3));
                    // The backgrounds follow the register: up is green only while bit 2 is set,
                    // and down only while bit 3 is set.
                    assertEquals((want & 4) != 0 ? R.drawable.green : 0, back(su));
                    assertEquals((want & 8) != 0 ? R.drawable.green : 0, back(giu));
                }

                // The new value 2345 shows only after tapping the temperature view, as 23.45, so
                // the decimals read .45.
                c.setReg(13, 2345);
                a.findViewById(R.id.temp).performClick();
                Lan.waitFor("temperature tap", 3000, () -> text(s, R.id.txtTempVirgola).equals(".45"));

                EditText time = (EditText) a.findViewById(R.id.txtTime);
                // 1 and 65535 are the accepted bounds. 0, 65536, 70000 and non-digits must give
                // the error toast and leave registers 5 and 6 as they were.
                for (String v : new String[] {"1", "0", "65535", "65536", "70000", "abc"}) {
                    int before = c.reg(5);
                    time.setText(v);
                    a.findViewById(R.id.btn_SetTime).performClick();
                    Lan.run(300);
                    boolean ok = v.equals("1") || v.equals("65535");
                    assertEquals(v, ok ? "Tempi relay aggiornati!!" : "Valore non ammissibile!!", ShadowToast.getTextOfLatestToast());
                    assertEquals(v, ok ? Integer.parseInt(v) : before, c.reg(5));
                    assertEquals(v, ok ? Integer.parseInt(v) : before, c.reg(6));
                }
            } finally {
                // The screen is closed first, so its loop cannot write after the registers are
                // restored.
                ScreenKit.close(a);
                c.setReg(3, old3);
                c.setReg(5, old5);
                c.setReg(6, old6);
                c.setReg(13, old13);
            }
        }
    }

    /** Mode 0x20 hides only the first input; handlers 5, 4, 3 and 2. */
    @Test
    public void modeTwentyRowAndHandlersFiveFourThreeTwo() throws Exception {
        Modulo m = Lan.C.modulo();
        // These changes are saved before the screen is built, so the layout and handler 4 both use
        // them.
        m.mOpt1 = 0x20;
        m.nomeFunzioni[1] = "Finestra";
        m.nomeIco[1] = "door";
        Lan.save(m);
        try (Lan.Client c = new Lan.Client(Lan.C)) {
            byte[] names = c.read('I');
            TappActivity a = null;
            try {
                // This screen takes the module in the modulo extra, not in moduloConfig.
                Intent i = new Intent(Lan.app(), TappActivity.class).putExtra("modulo", new Gson().toJson(m));
                a = Robolectric.buildActivity(TappActivity.class, i).setup().get();
                TappActivity s = a;
                Lan.waitFor("login", 8000, () -> s.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
                assertEquals(View.GONE, a.findViewById(R.id.btn_in00).getVisibility());
                for (int id : new int[] {R.id.txtIn, R.id.RowIn, R.id.btn_in01})
                    assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
                RoboMenu menu = new RoboMenu();
                a.onCreateOptionsMenu(menu);
                assertNotNull(menu.findItem(2));

                // Handler 5 opens the table screen with this module in moduloConfig; only the
                // address is compared.
                a.onOptionsItemSelected(new RoboMenuItem(5));
                Intent crono = ScreenKit.next(a, CronotermostatoActivity.class);
                assertEquals(Lan.C.address, new Gson().fromJson(crono.getStringExtra("moduloConfig"), Modulo.class).address);

                // After the confirmation, handler 4 writes the saved names. Byte 86 holds the icon
                // id, and the second 15-byte name field starts at 90 + 15.
                a.onOptionsItemSelected(new RoboMenuItem(4));
                ScreenKit.proceed();
                Lan.run(500);
                byte[] held = c.read('I');
                assertEquals(Global.GetIDIco("door"), held[86]);
                assertEquals("Finestra", ScreenKit.field(held, 90 + 15, 15));
                // Restoring the names right away lets handler 3 read back the module's own IN1 and
                // sensor.
                c.restoreNames(names);

                a.onOptionsItemSelected(new RoboMenuItem(3));
                ScreenKit.proceed();
                Lan.waitFor("names read", 3000, () -> "IN1".equals(Lan.saved()[0].nomeFunzioni[1]));
                assertEquals("sensor", Lan.saved()[0].nomeIco[1]);
                assertEquals("TAPP1000000003", Lan.saved()[0].nomeModulo);
                assertEquals("IN1", ((MyIco) a.findViewById(R.id.btn_in01)).getNameText());

                // Handler 2 leaves for the settings form and passes on the module with mOpt1 0x20.
                a.onOptionsItemSelected(new RoboMenuItem(2));
                assertTrue(a.isFinishing());
                Intent cfg = ScreenKit.next(a, ConfigLoadActivity.class);
                assertEquals(0x20, new Gson().fromJson(cfg.getStringExtra("moduloConfig"), Modulo.class).mOpt1);
            } finally {
                ScreenKit.close(a);
                // The names are written back only if the block still differs, for example when an
                // assert failed between handler 4 and the restore.
                if (!Arrays.equals(names, c.read('I')))
                    c.restoreNames(names);
            }
        }
    }

    /** Handler 3 reads the whole address text, not only its first 30 characters. */
    @Test
    public void readNamesKeepsTheWholeAddressText() throws Exception {
        assertEquals(ScreenKit.ADDRESS, ScreenKit.addressAfterNamesRead(Lan.C, TappActivity.class));
    }
}
