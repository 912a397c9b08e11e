/*
 * Drives SelectPrjActivity under Robolectric as a user would. Each test saves an array of Modulo
 * entries with Lan.save, launches the app with AppTest.launch and waits for the start-up scan to
 * end, which is marked by the Reload button turning visible. It then taps rows, long-presses them
 * for the context menu, or opens the Add dialog. Results are read back through Lan.saved(), the
 * row views and the latest dialog or toast, so a saved array index is the slot the screen acts on.
 * The helpers keep no state and rely on Robolectric tracking the latest dialog, so each read must
 * come right after the action that showed that dialog.
 */
package com.evdalia.webeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list screen (SelectPrjActivity) as a user reaches it from the launcher, against the
 * module stand-in: scan and Reload, Add, the row menu, opening a module, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    /** Saves mods, fires the launcher and waits for the start scan to end (port 6090 is free then). */
    private static SelectPrjActivity start(Modulo... mods) throws Exception {
        // Saving comes before launch so the activity finds these modules when it builds its rows.
        // A null entry leaves an empty slot, which the Add test uses to check where a new module
        // goes.
        Lan.save(mods);
        SelectPrjActivity a = AppTest.launch();
        // Without this wait, assertions would race the scan that fills isLocal and the other saved
        // fields.
        scanEnd(a);
        return a;
    }

    private static void scanEnd(SelectPrjActivity a) {
        // Waits up to 15000 ms under the given label; Reload's visibility is the only end-of-scan
        // signal the tests use.
        Lan.waitFor("scan end", 15000, () -> a.findViewById(R.id.btnReload).getVisibility() == View.VISIBLE);
    }

    /** The module with a MAC no stand-in module has: it never answers, its saved fields stay. */
    private static Modulo remote(Lan.Dev d) {
        Modulo m = d.modulo();
        // Only the MAC changes, so every other field from d.modulo() stays as the test expects,
        // such as the external address and port the network dialog later shows.
        m.macAddress = "no-answer";
        return m;
    }

    private static RowModulo row(SelectPrjActivity a, int i) {
        // Row i is the i-th child of the list layout, not a fixed slot. After a delete the
        // children shift, so row(a, 1) then shows what was in slot 2.
        return (RowModulo) ((LinearLayout) a.findViewById(R.id.selecet_prj_form)).getChildAt(i);
    }

    private static int icon(ImageView v) {
        // Compares the resource id the drawable was created from, so assertions can name
        // R.drawable constants directly.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Long-presses row i's button; returns the context menu's items and picks one if asked. */
    private static List<String> menu(SelectPrjActivity a, int i, String pick) {
        // performLongClick returns true only if a listener consumed the press, so a failure here
        // means the row has no long-press menu.
        assertTrue(row(a, i).findViewById(R.id.btn_webe).performLongClick());
        // The menu is read from the most recent AlertDialog, so this must follow the long press
        // with no other dialog in between.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter ad = d.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        // Labels are collected as strings so a caller passing pick as null can check whether an
        // entry is present, as the password rule test does.
        for (int k = 0; k < ad.getCount(); k++)
            items.add(ad.getItem(k).toString());
        if (pick != null) {
            // The item list is the failure message, so a failing test shows what the menu did
            // offer.
            assertTrue(items + "", items.contains(pick));
            // Picking by the label's index keeps tests independent of menu order, which changes
            // with the module because some entries are optional.
            shadowOf(d).clickOnItem(items.indexOf(pick));
            Lan.run(50);
        }
        return items;
    }

    private static Dialog dialog() {
        // Returns whatever dialog was shown last; tests call it after each click to reach the next
        // dialog in a chain such as confirm, password, then name.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // The short run after each click lets the next dialog or toast appear before the caller
        // reads it.
        Lan.run(50);
    }

    /** Taps row i; returns the started Intent (null if none). */
    private static Intent open(SelectPrjActivity a, int i) {
        row(a, i).findViewById(R.id.btn_webe).performClick();
        Lan.run(50);
        // getNextStartedActivity consumes the recorded intent, so each call sees only what its own
        // tap started. Null means the tap showed a dialog instead, as the password check does.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Add button; waits for the dialog's discovery to end; returns the dialog. */
    private static Dialog add(SelectPrjActivity a) {
        a.findViewById(R.id.btnAddMod).performClick();
        Dialog d = dialog();
        // Confirms the Add button opened AddModDialog and not a warning.
        assertTrue(d instanceof AddModDialog);
        // The progress bar going GONE marks the end of discovery; only then is the list of found
        // modules complete.
        Lan.waitFor("add discovery", 12000, () -> d.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return d;
    }

    // ---- tests -----------------------------------------------------------------------------

    @Test
    public void scanMarksAnsweringModulesLocalWithTheirDataAndReloadRescans() throws Exception {
        Modulo b = Lan.B.modulo();
        // Clears every field the scan should fill for B, so the assertions below prove the values
        // came from the answering module and not from saved data.
        b.ipAddress = null; b.address = 0; b.VerFirm = 0; b.isLocal = false; b.ipEsterno = ""; b.port = 0;
        Modulo c = Lan.C.modulo();
        // Zeroing C's mOpt1 checks that the scan writes 0x60 back for it.
        c.mOpt1 = 0;
        // F is saved with a MAC that never answers, so it is the one row left non-local.
        SelectPrjActivity a = start(b, c, remote(Lan.F));
        // s keeps the order passed to start: index 0 is B, 1 is C, 2 is F.
        Modulo[] s = Lan.saved();
        assertEquals("192.0.2.12", s[0].ipAddress);
        assertEquals(0x101, s[0].address);
        assertEquals(1.39, s[0].VerFirm, 0);
        assertEquals("203.0.113.10", s[0].ipEsterno);
        assertEquals(8002, s[0].port);
        assertEquals(0x60, s[1].mOpt1);
        assertEquals("192.0.2.13", s[1].ipEsterno);
        assertTrue(s[0].isLocal && s[1].isLocal);
        assertFalse(s[2].isLocal);
        // Answering rows show the home icon; the row that never answered shows the clouds icon.
        assertEquals(R.drawable.home, icon(row(a, 0).findViewById(R.id.type_con)));
        assertEquals(R.drawable.clouds, icon(row(a, 2).findViewById(R.id.type_con)));

        // Tapping the connection icon turns isLocal off and saves at once, since the next line
        // reads it back with no reload in between.
        row(a, 0).findViewById(R.id.type_con).performClick();
        assertFalse(Lan.saved()[0].isLocal);
        // Reload rescans, so B answers again, becomes local and gets the home icon back.
        a.findViewById(R.id.btnReload).performClick();
        scanEnd(a);
        assertTrue(Lan.saved()[0].isLocal);
        assertEquals(R.drawable.home, icon(row(a, 0).findViewById(R.id.type_con)));
    }

    @Test
    public void addListsUnsavedModulesAndSiSavesInFirstFreeSlotThenAsksPasswordAndName() throws Exception {
        // Slot 1 is null, so the new module must go into that first free slot and not after D.
        SelectPrjActivity a = start(Lan.B.modulo(), null, Lan.D.modulo());
        Dialog d = add(a);
        LinearLayout list = d.findViewById(R.id.selecetNewMod);
        List<String> found = new ArrayList<>();
        View genius = null;
        // Collects the offered labels, each a serial followed by a type name, and keeps the Genius
        // button for the taps below.
        for (int i = 0; i < list.getChildCount(); i++) {
            found.add(((TextView) list.getChildAt(i)).getText().toString());
            if (found.get(i).equals("1000000003 WeBe Genius"))
                genius = list.getChildAt(i);
        }
        // Sorted because discovery order is not fixed. B and D are absent from the list because
        // they are already saved.
        Collections.sort(found);
        assertEquals(Arrays.asList("0100000001 WeBe", "1000000003 WeBe Genius", "2000000005 WeBe GSM", "3000000006 WeBe Lan"), found);

        // The first tap opens a confirm dialog; answering NO must leave slot 1 empty.
        genius.performClick();
        assertEquals("NO", text(dialog(), R.id.btn_annulla));
        click(dialog(), R.id.btn_annulla);
        assertNull(Lan.saved()[1]);

        genius.performClick();
        // Confirming saves into slot 1 with indexList 1 and the MAC found by discovery, shows the
        // success toast, adds a row named by serial and closes the Add dialog.
        click(dialog(), R.id.btn_applica);
        Modulo m = Lan.saved()[1];
        assertEquals("1000000003", m.SN);
        assertEquals(1, m.indexList);
        assertEquals("2:0:0:0:0:13", m.macAddress);
        assertEquals("Modulo aggiunto con successo!", ShadowToast.getTextOfLatestToast());
        assertEquals("1000000003", row(a, 1).getName());
        assertFalse(d.isShowing());

        // A password dialog follows, recognised by its show-password button, then a name dialog
        // prefilled with the serial. Both write into the same slot 1.
        Dialog pswd = dialog();
        assertNotNull(pswd.findViewById(R.id.show_pass_btn));
        type(pswd, R.id.txtNome, "admin");
        click(pswd, R.id.btn_applica);
        Dialog name = dialog();
        assertEquals("1000000003", text(name, R.id.txtNome));
        type(name, R.id.txtNome, "Tapparelle");
        click(name, R.id.btn_applica);
        assertEquals("admin", Lan.saved()[1].password);
        assertEquals("Tapparelle", Lan.saved()[1].nomeModulo);
        assertEquals("Tapparelle", row(a, 1).getName());
    }

    @Test
    public void menuRenameSavesAndShowsTheName() throws Exception {
        SelectPrjActivity a = start(remote(Lan.B));
        // The rename dialog starts with the module's current name, which for B is its serial.
        menu(a, 0, "Modifica nome modulo");
        assertEquals("1000000002", text(dialog(), R.id.txtNome));
        type(dialog(), R.id.txtNome, "Salotto");
        click(dialog(), R.id.btn_applica);
        assertEquals("Salotto", Lan.saved()[0].nomeModulo);
        assertEquals("Salotto", row(a, 0).getName());
    }

    @Test
    public void menuInfoShowsTheModuleFields() throws Exception {
        SelectPrjActivity a = start(Lan.D.modulo());
        menu(a, 0, "Info Modulo");
        Dialog d = dialog();
        assertTrue(d instanceof InfoDialog);
        // ids and want are paired by index. Ind, Mopt and VerFW are formatted text, so each is
        // compared as the dialog renders it.
        int[] ids = {R.id.NomeMod, R.id.Sn, R.id.Tipo, R.id.IP, R.id.Mac, R.id.Ind, R.id.Mopt, R.id.VerFW};
        String[] want = {"2000000004", "2000000004", "GSM ETH", "192.0.2.14", "2:0:0:0:0:14", "259", "0800 - 0000", "1.3"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(want[i], text(d, ids[i]));
        click(d, R.id.btn_ok);
        assertFalse(d.isShowing());
    }

    @Test
    public void menuPasswordShowsHidesAndSaves() throws Exception {
        SelectPrjActivity a = start(remote(Lan.B));
        menu(a, 0, "Password d'accesso");
        Dialog d = dialog();
        EditText pw = d.findViewById(R.id.txtNome);
        ImageView eye = d.findViewById(R.id.show_pass_btn);
        // The dialog is prefilled with the saved password and starts masked.
        assertEquals("1234", pw.getText().toString());
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap on the eye flips masking and swaps the icon to match: hide_password while the
        // text is visible, show_password while it is masked.
        eye.performClick();
        assertTrue(pw.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.hide_password, icon(eye));
        eye.performClick();
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.show_password, icon(eye));
        pw.setText("4321");
        click(d, R.id.btn_applica);
        assertEquals("4321", Lan.saved()[0].password);
    }

    @Test
    public void menuNetworkSettingsSaveAddressAndPort() throws Exception {
        SelectPrjActivity a = start(remote(Lan.B), remote(Lan.C));
        menu(a, 1, "Impostazioni rete");
        Dialog d = dialog();
        // Prefilled from the module's saved external address and port.
        assertEquals("192.0.2.13", text(d, R.id.txtIP));
        assertEquals("8002", text(d, R.id.txtPort));
        type(d, R.id.txtIP, "198.51.100.7");
        // An empty port is refused with a toast and nothing is saved, so slot 1 keeps its old
        // address even though a new one was typed.
        type(d, R.id.txtPort, "");
        click(d, R.id.btn_applica);
        assertTrue("an empty port is refused, the dialog stays", d.isShowing());
        assertEquals("Valore non ammissibile!!", ShadowToast.getTextOfLatestToast());
        assertEquals("192.0.2.13", Lan.saved()[1].ipEsterno);
        type(d, R.id.txtPort, "9001");
        click(d, R.id.btn_applica);
        Modulo[] s = Lan.saved();
        assertEquals("198.51.100.7", s[1].ipEsterno);
        assertEquals(9001, s[1].port);
        // Slot 0 is untouched, showing the dialog saves only into the chosen module's slot.
        assertEquals("192.0.2.12", s[0].ipEsterno);
    }

    @Test
    public void menuDeleteMovesLaterRowsUpAndTheirDialogsSaveIntoTheNewSlot() throws Exception {
        SelectPrjActivity a = start(remote(Lan.A), remote(Lan.B), remote(Lan.C));
        // Deleting slot 0 moves B and C up one slot, clears the last slot and removes one row.
        menu(a, 0, "Elimina modulo");
        assertEquals("Modulo eliminato!", ShadowToast.getTextOfLatestToast());
        Modulo[] s = Lan.saved();
        assertEquals("1000000002", s[0].SN);
        assertEquals("1000000003", s[1].SN);
        assertNull(s[2]);
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.selecet_prj_form)).getChildCount());
        assertEquals("1000000003", row(a, 1).getName());

        // row 1's menu and connection icon act on slot 1; IpDialog saves into the module's slot
        row(a, 1).findViewById(R.id.type_con).performClick();
        // The toggle changed slot 1 and left slot 0 alone, so row indexes match the moved slots.
        assertTrue(Lan.saved()[1].isLocal);
        assertFalse(Lan.saved()[0].isLocal);
        menu(a, 1, "Impostazioni rete");
        type(dialog(), R.id.txtPort, "9003");
        click(dialog(), R.id.btn_applica);
        s = Lan.saved();
        // The port lands in slot 1 and slot 2 stays null, so the dialog did not write back into
        // C's old slot.
        assertEquals(9003, s[1].port);
        assertNull(s[2]);
    }

    @Test
    public void openStartsTappForShutterModeElseControlWithTheModuleAsJson() throws Exception {
        SelectPrjActivity a = start(Lan.B.modulo(), Lan.C.modulo());
        // C opens TappActivity and B opens ControlActivity. The module travels as JSON in the
        // modulo extra, and parsing it back checks that the right one was sent.
        Intent i = open(a, 1);
        assertEquals(TappActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1000000003", new Gson().fromJson(i.getStringExtra("modulo"), Modulo.class).SN);
        i = open(a, 0);
        assertEquals(ControlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1000000002", new Gson().fromJson(i.getStringExtra("modulo"), Modulo.class).SN);
    }

    // ---- rules -----------------------------------------------------------------------------

    @Test
    public void openAsksPasswordOnlyFromFw139AndPicksTappOnlyForGeniusWithModeBits20Or60() throws Exception {
        Modulo noPw = remote(Lan.B);
        noPw.password = "";
        Modulo oldNoPw = remote(Lan.E);
        oldNoPw.password = "";
        Modulo garage = remote(Lan.B);
        garage.mOpt1 = 0x20;
        Modulo carichi = remote(Lan.B);
        carichi.mOpt1 = 0x40;
        Modulo base = remote(Lan.A);
        base.mOpt1 = 0x60;
        // Rows keep this order: 0 is B with no password, 1 is E with no password, 2 is B with
        // mOpt1 0x20, 3 is B with 0x40, 4 is A with 0x60.
        SelectPrjActivity a = start(noPw, oldNoPw, garage, carichi, base);

        // Row 0 has firmware 1.39 and an empty password, so the tap asks for a password instead of
        // starting an activity.
        assertNull(open(a, 0));
        assertNotNull(dialog().findViewById(R.id.show_pass_btn));
        String[] want = {ControlActivity.class.getName(), TappActivity.class.getName(),
                ControlActivity.class.getName(), ControlActivity.class.getName()};
        // Row 1 opens directly because its firmware is older. Only row 2 gets TappActivity: 0x40
        // does not qualify, and A does not qualify even with 0x60.
        for (int i = 1; i < 5; i++)
            assertEquals("row " + i, want[i - 1], open(a, i).getComponent().getClassName());
    }

    @Test
    public void menuOffersPasswordOnlyFromFw139OrForType4822() throws Exception {
        // A gets no password entry. B gets it by firmware 1.39, and D gets it by its type even
        // though Info shows its firmware as 1.3.
        SelectPrjActivity a = start(remote(Lan.A), remote(Lan.D), remote(Lan.B));
        String pw = "Password d'accesso";
        assertFalse(menu(a, 0, null).contains(pw));
        assertTrue(menu(a, 1, null).contains(pw));
        assertTrue(menu(a, 2, null).contains(pw));
    }

    @Test
    public void startFillsMissingIconNamesAndSaves() throws Exception {
        Modulo m = remote(Lan.A);
        // Slot 0's names are all null except one empty entry and bulb. Slot 1 has no array at all.
        m.nomeIco = new String[m.numFun];
        m.nomeIco[0] = "";
        m.nomeIco[2] = "bulb";
        Modulo none = remote(Lan.E);
        none.nomeIco = null;
        Lan.save(m, none);
        // Launched directly rather than through start, and the saved array is read before the scan
        // ends, so the names are filled at start-up and not by the scan.
        SelectPrjActivity a = AppTest.launch();
        Modulo[] s = Lan.saved();
        scanEnd(a);
        // Null and empty names get a default by position and bulb is kept. For A the first five
        // default to sensor and the rest to onoff; for E the first three are sensor.
        assertEquals(Arrays.asList("sensor", "sensor", "bulb", "sensor", "sensor", "onoff", "onoff", "onoff"), Arrays.asList(s[0].nomeIco));
        assertEquals(Arrays.asList("sensor", "sensor", "sensor", "onoff", "onoff"), Arrays.asList(s[1].nomeIco));
    }

    @Test
    public void addShowsNoModuleTextWhenEveryAnsweringModuleIsSaved() throws Exception {
        // Every module that can answer is already saved, so the Add list is empty and the
        // no-module text shows.
        SelectPrjActivity a = start(Lan.A.modulo(), Lan.B.modulo(), Lan.C.modulo(), Lan.D.modulo(), Lan.E.modulo(), Lan.F.modulo());
        Dialog d = add(a);
        assertEquals(View.VISIBLE, d.findViewById(R.id.txtNoWeBe).getVisibility());
        assertEquals(0, ((LinearLayout) d.findViewById(R.id.selecetNewMod)).getChildCount());
    }

    @Test
    public void addWarnsAtTheLimitWhenAll200SlotsAreTaken() throws Exception {
        // All Global.MAX_MOD slots hold copies of F with the changed MAC, so the real modules
        // still count as unsaved but no slot is free.
        Modulo[] full = new Modulo[Global.MAX_MOD];
        for (int i = 0; i < full.length; i++)
            full[i] = remote(Lan.F);
        SelectPrjActivity a = start(full);
        Dialog d = add(a);
        ((LinearLayout) d.findViewById(R.id.selecetNewMod)).getChildAt(0).performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Raggiunto il limite massimo di moduli supportati", shadowOf(warn).getMessage().toString());
        // The warning is the latest dialog, so no confirm dialog followed the tap.
        assertSame(warn, dialog());
    }
}
