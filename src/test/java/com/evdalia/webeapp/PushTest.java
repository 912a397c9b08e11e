/*
 * Exercises push registration and push messages through the app's real classes under Robolectric.
 * The test calls the Firebase service's onNewToken and onMessageReceived itself. Registrations
 * that reached a server are read from a log file, filtered by host, token and serial, and polled
 * until they appear. Modules are saved with Lan.save; then the row menu, the Add dialog, a row tap
 * or PushDialog triggers the behaviour under test. Each token carries System.nanoTime, so log
 * lines left by other tests never match the current one.
 */
package com.evdalia.webeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The push features through the app's own code: the row menu, adding and opening a module, a
 * new token, push messages and PushDialog. The test plays Firebase's part (onNewToken,
 * onMessageReceived); the push stand-in's log shows what reached the servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Menu, add and open registrations go to PUSH, while a new token registers every saved module
     * with CLOUD.
     */
    static final String PUSH = "push.example", CLOUD = "www.cloudhost.example", MENU_PUSH = "Abilita notifica PUSH";

    // ---- helpers ----

    static MyFirebaseMessagingService service() {
        // A new service instance is made per call. tokenApp is read statically, so a token given
        // to one instance is what the app uses later.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** A fresh token handed to the app as Firebase does. */
    static String newToken(String tag) {
        // The nanoTime suffix makes each token unique, so regs only matches lines from this test.
        String t = tag + "-" + System.nanoTime();
        service().onNewToken(t);
        return t;
    }

    /** The stand-in's registrations for host and token (and serial, unless null). */
    static List<String> regs(String host, String token, String sn) {
        // A missing file means no registrations yet. Matching with the surrounding spaces stops
        // one token or serial from matching as the prefix of another.
        Path p = Paths.get("target/push-registrations.log");
        List<String> out = new ArrayList<>();
        try {
            if (Files.exists(p))
                for (String l : Files.readAllLines(p))
                    if (l.startsWith("host=" + host + " ") && l.contains(" token=" + token + " ")
                            && (sn == null || l.contains(" idProg=" + sn + " ")))
                        out.add(l);
        } catch (IOException e) {
            // Rethrown unchecked so regs can be called inside the waitFor lambda.
            throw new UncheckedIOException(e);
        }
        return out;
    }

    static String waitReg(String host, String token, String sn) {
        // Waits up to 15000 ms for a matching line and returns the first. Callers check its code=
        // suffix: 200 when accepted, 400 when refused.
        Lan.waitFor("registration " + sn, 15000, () -> !regs(host, token, sn).isEmpty());
        return regs(host, token, sn).get(0);
    }

    static void waitToast(String text) {
        // Only the latest toast is compared, so a later toast would hide the expected one.
        Lan.waitFor("toast " + text, 15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static SelectPrjActivity launchScanned() throws Exception {
        SelectPrjActivity a = AppTest.launch();
        Lan.waitFor("scan end", 15000, () -> a.findViewById(R.id.btnReload).getVisibility() == View.VISIBLE);
        return a;
    }

    static View rowButton(SelectPrjActivity a, int row) {
        return ((LinearLayout) a.findViewById(R.id.selecet_prj_form)).getChildAt(row).findViewById(R.id.btn_webe);
    }

    /** Long press on the row's button: the context menu's list. */
    static ListView menu(SelectPrjActivity a, int row) {
        assertTrue(rowButton(a, row).performLongClick());
        Lan.run(50);
        // The long press shows an AlertDialog whose list view holds the menu entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static int indexOf(ListView menu, String label) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (label.equals(menu.getAdapter().getItem(i).toString()))
                return i;
        // -1 means the label is absent, which the rule tests use to check that the push entry is
        // hidden.
        return -1;
    }

    static void choose(SelectPrjActivity a, int row, String label) {
        ListView m = menu(a, row);
        int i = indexOf(m, label);
        assertTrue(label + " in menu", i >= 0);
        shadowOf(m).performItemClick(i);
        Lan.run(50);
    }

    static Modulo withDate(Modulo m, Calendar c) {
        // The saved registration date that the renewal test places just before or just after one
        // month.
        m.dataRegToken = c;
        return m;
    }

    /**
     * Now minus the months plus the hours. monthsAgo(1, -1) is one month and one hour ago;
     * monthsAgo(1, 1) is one hour short of a month.
     */
    static Calendar monthsAgo(int months, int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /** Module A saved in slot 1 with optPush; its ControlActivity's options handler 1. */
    static PushDialog pushDialog(int optPush) {
        Modulo m = Lan.A.modulo();
        m.optPush = optPush;
        // A sits in slot 1 behind F, so PushDialog must write into the module's own slot, and slot
        // 0 must keep 0xFFFF.
        Lan.save(Lan.F.modulo(), m);
        Intent i = new Intent(Lan.app(), ControlActivity.class).putExtra("modulo", new Gson().toJson(m));
        ControlActivity c = Robolectric.buildActivity(ControlActivity.class, i).setup().get();
        // Options item id 1 opens PushDialog.
        c.onOptionsItemSelected(new RoboMenuItem(1));
        Lan.run(50);
        return (PushDialog) ShadowDialog.getLatestDialog();
    }

    static Switch sw(Dialog d, int i) {
        return (Switch) ((LinearLayout) d.findViewById(R.id.layoutSwitch)).getChildAt(i);
    }

    static RemoteMessage message(String... kv) {
        Bundle b = new Bundle();
        // kv holds key and value pairs in turn, so its length must be even.
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    static NotificationManager nm() {
        return (NotificationManager) Lan.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ---- tests ----

    @Test
    public void rowMenuEnablesPush() throws Exception {
        // The token exists before launch, so the menu action has one to send.
        String tok = newToken("menu");
        Lan.save(Lan.A.modulo());
        SelectPrjActivity a = launchScanned();
        choose(a, 0, MENU_PUSH);
        waitToast("Notifiche PUSH ATTIVE");
        // code=200 means the server accepted, and the date saved in slot 0 records the
        // registration.
        assertTrue(waitReg(PUSH, tok, Lan.A.sn).endsWith(" code=200"));
        assertNotNull(Lan.saved()[0].dataRegToken);
    }

    @Test
    public void addingPushModuleRegisters() throws Exception {
        String tok = newToken("add");
        SelectPrjActivity a = AppTest.launch();
        // Nothing is saved before launch, so the Add dialog offers A. Confirming it saves slot 0
        // and registers it.
        Button sel = addDialogButton(a, Lan.A.sn);
        sel.performClick();
        Lan.run(50);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_applica).performClick();
        waitToast("Notifiche PUSH ATTIVE");
        assertTrue(waitReg(PUSH, tok, Lan.A.sn).endsWith(" code=200"));
        assertNotNull(Lan.saved()[0].dataRegToken);
    }

    /** Add button, scan, the button of the found module sn. */
    static Button addDialogButton(SelectPrjActivity a, String sn) {
        a.findViewById(R.id.btnAddMod).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AddModDialog);
        LinearLayout found = (LinearLayout) d.findViewById(R.id.selecetNewMod);
        Lan.waitFor("add scan", 20000, () -> d.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && found.getChildCount() > 0);
        for (int i = 0; i < found.getChildCount(); i++) {
            Button b = (Button) found.getChildAt(i);
            if (b.getText().toString().startsWith(sn))
                return b;
        }
        throw new AssertionError(sn + " not offered");
    }

    @Test
    public void openingModuleRenewsPush() throws Exception {
        String tok = newToken("open");
        Lan.save(Lan.A.modulo());
        SelectPrjActivity a = launchScanned();
        // Tapping the row both renews push for A, which has no saved date, and starts
        // ControlActivity.
        rowButton(a, 0).performClick();
        assertTrue(waitReg(PUSH, tok, Lan.A.sn).endsWith(" code=200"));
        assertEquals(ControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTokenIsKeptSavedAndRegisteredForEverySavedModule() {
        // The second module has an empty serial and a current date. Its refused registration must
        // leave the date null, while A gets one.
        Modulo blank = withDate(Lan.D.modulo(), Calendar.getInstance());
        blank.SN = "";
        Lan.save(Lan.A.modulo(), blank);
        String tok = newToken("new");
        assertEquals(tok, MyFirebaseMessagingService.tokenApp);
        // The token is also kept in the _Token preferences under fb.
        assertEquals(tok, Lan.app().getSharedPreferences("_Token", Context.MODE_PRIVATE).getString("fb", null));
        assertTrue(waitReg(CLOUD, tok, Lan.A.sn).endsWith(" code=200"));
        // Every saved module is registered, even the one with an empty serial.
        assertTrue(waitReg(CLOUD, tok, "").endsWith(" code=400"));
        assertNotNull(Lan.saved()[0].dataRegToken);
        assertNull(Lan.saved()[1].dataRegToken);
    }

    @Test
    public void notificationMessageOpensNotificationActivity() throws Exception {
        // The gcm.n keys make this a notification message. click_action names the action that the
        // notification's intent carries.
        service().onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "WeBe", "gcm.n.body", "Allarme ingresso 1",
                "gcm.n.click_action", "com.evdalia.webeapp.NOTIFICA"));
        List<Notification> all = shadowOf(nm()).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("channelID", all.get(0).getChannelId());

        // The pending intent must resolve to NotificationActivity, and that activity shows the
        // message body.
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        ResolveInfo ri = Lan.app().getPackageManager().resolveActivity(open, 0);
        assertEquals(NotificationActivity.class.getName(), ri.activityInfo.name);
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        assertEquals("Allarme ingresso 1", ((TextView) n.findViewById(R.id.txtNotifica)).getText().toString());
    }

    @Test
    public void pushDialogShowsAndAppliesSwitches() {
        // 0b101 sets the bits for functions 0 and 2, so exactly those switches start checked, and
        // the master switch is on.
        PushDialog d = pushDialog(0b101);
        LinearLayout switches = (LinearLayout) d.findViewById(R.id.layoutSwitch);
        assertEquals(Lan.A.modulo().numFun, switches.getChildCount());
        for (int i = 0; i < switches.getChildCount(); i++)
            assertEquals("switch " + i, i == 0 || i == 2, sw(d, i).isChecked());
        assertTrue(((Switch) d.findViewById(R.id.switchTotPush)).isChecked());

        sw(d, 0).setChecked(false);
        sw(d, 1).setChecked(true);
        d.findViewById(R.id.btn_applica).performClick();
        // Unchecking 0 and checking 1 leaves bits 1 and 2, which is 0b110, saved only in slot 1.
        assertEquals(0b110, Lan.saved()[1].optPush);
        assertEquals(0xFFFF, Lan.saved()[0].optPush);
        assertFalse(d.isShowing());
    }

    // ---- rules ----

    @Test
    public void pushMenuItemOnlyWithOption0800() throws Exception {
        Lan.save(Lan.A.modulo(), Lan.F.modulo());
        SelectPrjActivity a = launchScanned();
        // A offers the push entry and F does not; this rests on option 0800, as the test name
        // says.
        assertTrue(indexOf(menu(a, 0), MENU_PUSH) >= 0);
        // Dismissed so the next long press's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(-1, indexOf(menu(a, 1), MENU_PUSH));
    }

    @Test
    public void menuPushErrorsWithoutTokenAndOnRefusal() throws Exception {
        Modulo blank = Lan.D.modulo();
        blank.SN = "";
        // D with an empty serial and a MAC that never answers, so it keeps its saved fields
        // through the scan.
        blank.macAddress = "no-answer";
        Lan.save(Lan.A.modulo(), blank);
        SelectPrjActivity a = launchScanned();
        // Log lines with token=empty count attempts made without a token. The count must not grow,
        // so nothing was sent.
        int before = regs(PUSH, "empty", null).size();
        choose(a, 0, MENU_PUSH);
        waitToast("Error notifiche PUSH");
        assertEquals(before, regs(PUSH, "empty", null).size());
        assertNull(Lan.saved()[0].dataRegToken);

        // Reset so the wait below sees a new toast and not the one already shown.
        ShadowToast.reset();
        String tok = newToken("refused");
        choose(a, 1, MENU_PUSH);
        waitToast("Error notifiche PUSH");
        // With a token the blank-serial module is sent but refused with code=400, and the same
        // error toast appears.
        assertTrue(waitReg(PUSH, tok, "").endsWith(" code=400"));
    }

    @Test
    public void renewalOnlyWhenDueAndWithOption0800() throws Exception {
        String tok = newToken("renew");
        // A's date is just over a month old and D's just under, and F lacks the push option, so
        // only A is due.
        Lan.save(withDate(Lan.A.modulo(), monthsAgo(1, -1)), withDate(Lan.D.modulo(), monthsAgo(1, 1)), Lan.F.modulo());
        SelectPrjActivity a = launchScanned();
        // D and F are tapped before A, so if they were due their registrations would be sent by
        // the time A's appears. The extra run gives them more time.
        rowButton(a, 1).performClick();
        rowButton(a, 2).performClick();
        rowButton(a, 0).performClick();
        waitReg(PUSH, tok, Lan.A.sn);
        Lan.run(500);
        assertEquals(0, regs(PUSH, tok, Lan.D.sn).size());
        assertEquals(0, regs(PUSH, tok, Lan.F.sn).size());
    }

    @Test
    public void addingModuleWithoutPushSendsNothing() throws Exception {
        String tok = newToken("addnopush");
        SelectPrjActivity a = AppTest.launch();
        // F has no push option, so adding it saves slot 0 but sends nothing, even after a 3000 ms
        // wait.
        addDialogButton(a, Lan.F.sn).performClick();
        Lan.run(50);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_applica).performClick();
        Lan.run(3000);
        assertEquals(Lan.F.sn, Lan.saved()[0].SN);
        assertEquals(0, regs(PUSH, tok, null).size());
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        // Without gcm.n keys the message is data only and posts no notification.
        service().onMessageReceived(message("evento", "1", "testo", "Allarme"));
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
    }

    @Test
    public void pushDialogMasterOffClearsAllAndAnnullaKeepsSaved() {
        PushDialog d = pushDialog(0xFFFF);
        ((Switch) d.findViewById(R.id.switchTotPush)).setChecked(false);
        for (int i = 0; i < Lan.A.modulo().numFun; i++)
            assertFalse("switch " + i, sw(d, i).isChecked());
        d.findViewById(R.id.btn_annulla).performClick();
        assertFalse(d.isShowing());
        assertEquals(0xFFFF, Lan.saved()[1].optPush);
    }
}
