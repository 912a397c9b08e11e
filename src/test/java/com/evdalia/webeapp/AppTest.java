/*
 * Robolectric tests that start the app the way its manifest does. launch() finds the launcher
 * Activity through the package manager, and the tests then drive screens through their lifecycle.
 * Where a test needs a module, it saves one with Lan.save and passes the same module as Gson JSON
 * in the extra each screen reads. Open connections are read from the module log, and running
 * timers from the JVM thread list. Lan.waitFor and Lan.run keep the main looper idling, so UI work
 * that the app's threads post still runs while the test waits.
 */
package com.evdalia.webeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The app as the manifest joins it: the launcher, the list screen's exit, every screen from its
 * Intent, and what Global does at start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The launcher class is resolved from the manifest, loaded by name and set up with the launch
     * Intent itself. The cast throws ClassCastException if that launcher is not SelectPrjActivity.
     */
    @SuppressWarnings("unchecked")
    static SelectPrjActivity launch() throws Exception {
        Intent launch = Lan.app().getPackageManager().getLaunchIntentForPackage(Lan.app().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return (SelectPrjActivity) Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void launcherShowsNoModuleTextWithNothingSaved() throws Exception {
        SelectPrjActivity a = launch();
        // With no saved modules, the "no module" text shows and the list container has no rows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoWeBe).getVisibility());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.selecet_prj_form)).getChildCount());

        // away and back (onRestart) with nothing saved, then Reload
        ActivityController<SelectPrjActivity> c = Robolectric.buildActivity(SelectPrjActivity.class).setup();
        // Calling pause, stop, restart and resume drives onRestart, and Reload then runs against
        // the same empty list.
        c.pause().stop().restart().resume();
        c.get().findViewById(R.id.btnReload).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtNoWeBe).getVisibility());
    }

    @Test
    public void backAsksAndOnlySiLeaves() throws Exception {
        SelectPrjActivity a = launch();
        // The first back press opens an ExitDialog, and NO must close it without finishing the
        // Activity.
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ExitDialog);
        ((Button) d.findViewById(R.id.btn_annulla)).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());

        // A second back press shows a new dialog, picked up again with getLatestDialog, and its SI
        // button finishes the Activity.
        a.onBackPressed();
        d = ShadowDialog.getLatestDialog();
        assertEquals("SI", ((Button) d.findViewById(R.id.btn_applica)).getText().toString());
        ((Button) d.findViewById(R.id.btn_applica)).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void everyScreenOpensFromItsIntent() {
        // The same saved module goes to every screen as JSON. ControlActivity, TappActivity and
        // TimerActivity read the "modulo" extra, and the two configuration screens read
        // "moduloConfig".
        Modulo m = Lan.B.modulo();
        Lan.save(m);
        String json = new Gson().toJson(m);
        Class<?>[] screens = {ControlActivity.class, TappActivity.class, TimerActivity.class};
        for (Class<?> cls : screens) {
            Intent i = new Intent(Lan.app(), cls).putExtra("modulo", json);
            ActivityController<?> c = Robolectric.buildActivity((Class<? extends Activity>) cls, i).setup();
            c.get().onBackPressed();
        }
        Class<?>[] configScreens = {ConfigLoadActivity.class, CronotermostatoActivity.class};
        for (Class<?> cls : configScreens) {
            Intent i = new Intent(Lan.app(), cls).putExtra("moduloConfig", json);
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) cls, i).setup().get();
            assertNotNull(a.findViewById(R.id.progressBar));
            a.onBackPressed();
        }
        // Started with no extras at all, the notification screen shows the "No intent extras"
        // text.
        Activity n = Robolectric.buildActivity(NotificationActivity.class, new Intent(Lan.app(), NotificationActivity.class)).setup().get();
        assertEquals("No intent extras", ((TextView) n.findViewById(R.id.txtNotifica)).getText().toString());
    }

    /** The app's connections to dev that the stand-in holds open (its log: connected, not yet closed). */
    private static Set<String> open(Lan.Dev dev) {
        // Each connection is keyed by the log text that runs from " tcp <ip>:" up to the closing
        // word. A later close line with the same key cancels the earlier connect, so whatever
        // remains in the set is still open.
        Set<String> open = new HashSet<>();
        try {
            for (String l : ControlScreenTest.log().split("\n")) {
                int at = l.indexOf(" tcp " + dev.ip + ":");
                // " connected" is 10 characters long and " closed" is 7, so the substring drops
                // exactly that word. The check at > 0 skips lines that lack the marker.
                if (at > 0 && l.endsWith(" connected"))
                    open.add(l.substring(at, l.length() - 10));
                else if (at > 0 && l.endsWith(" closed"))
                    open.remove(l.substring(at, l.length() - 7));
            }
        } catch (Exception e) {
            // A failure to read the log becomes an AssertionError, so the helper needs no checked
            // exception.
            throw new AssertionError(e);
        }
        return open;
    }

    /**
     * java.util.Timer names its threads "Timer-<n>" by default, so this keeps only the Timer
     * threads that are not in the earlier snapshot.
     */
    private static Set<Thread> newTimerThreads(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).collect(Collectors.toSet());
    }

    /** Each screen of a login module, finished without back (or rotated away), ends its connection and timers. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyModuleScreenLeftWithoutBackClosesItsConnectionAndTimers() {
        Modulo m = Lan.B.modulo();
        Lan.save(m);
        String json = new Gson().toJson(m);
        // Each row gives the screen class, the extra that carries the module, and a view that
        // turns visible once the screen has logged in.
        Object[][] screens = {{ControlActivity.class, "modulo", R.id.mainLayout}, {TappActivity.class, "modulo", R.id.mainLayout},
                {ConfigLoadActivity.class, "moduloConfig", R.id.scroll_form}, {CronotermostatoActivity.class, "moduloConfig", R.id.mainLayout}};
        for (Object[] s : screens) {
            Class<? extends Activity> cls = (Class<? extends Activity>) s[0];
            // The connections and threads that already exist are captured first, so only what this
            // screen opens is counted.
            Set<String> before = open(Lan.B);
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(Lan.app(), cls).putExtra((String) s[1], json)).setup();
            Lan.waitFor(cls.getSimpleName() + " logged in", 8000, () -> c.get().findViewById((int) s[2]).getVisibility() == View.VISIBLE);
            Set<String> ours = open(Lan.B);
            ours.removeAll(before);
            // Exactly one new connection to the module must belong to this screen.
            assertEquals(1, ours.size());
            // The Timer threads are collected after login, when the screen's timers run. Threads
            // that existed before setup are excluded.
            Set<Thread> timers = newTimerThreads(threads);
            // Calling finish and then pause, stop and destroy leaves the screen without
            // onBackPressed, so the cleanup has to happen in the lifecycle callbacks.
            c.get().finish();
            c.pause().stop().destroy();
            // Within 3 seconds, none of this screen's connections may still be open and every
            // Timer thread it started must have ended.
            Lan.waitFor(cls.getSimpleName() + " connection and timers ended", 3000,
                    () -> Collections.disjoint(open(Lan.B), ours) && timers.stream().noneMatch(Thread::isAlive));
        }
    }

    @Test
    public void startFillsIconTableChannelAndToken() {
        assertTrue(Lan.app() instanceof Global);
        // "lock" maps to icon id 64, and an unknown name gets the fallback id 31.
        assertEquals(64, Global.GetIDIco("lock"));
        assertEquals(31, Global.GetIDIco("no-such-icon"));
        NotificationManager nm = (NotificationManager) Lan.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Starting the app creates the notification channel "channelID".
        assertNotNull(nm.getNotificationChannel("channelID"));

        // After onNewToken receives "token-1", tokenApp is overwritten and Global.onCreate is run
        // again. onCreate must bring back the received token rather than keep the value it finds.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        MyFirebaseMessagingService.tokenApp = "empty";
        ((Global) Lan.app()).onCreate();
        assertEquals("token-1", MyFirebaseMessagingService.tokenApp);
    }

    @Test
    public void connectionIconFlipsLocalAndRemote() throws Exception {
        Modulo m = Lan.F.modulo();
        m.macAddress = "no-answer";
        Lan.save(m);
        SelectPrjActivity a = launch();
        // Reload becoming visible again marks the end of the scan, which may take up to 15
        // seconds.
        Lan.waitFor("scan end", 15000, () -> a.findViewById(R.id.btnReload).getVisibility() == View.VISIBLE);
        ImageView conn = (ImageView) a.findViewById(R.id.type_con);
        // Each tap on the connection icon flips the saved isLocal flag. A local module turns
        // remote and shows the clouds drawable, a remote one turns local and shows home, and a
        // second tap restores the starting value.
        boolean before = Lan.saved()[0].isLocal;
        conn.performClick();
        // Running the looper for 100 ms lets the click's work and its save finish before the
        // preferences are read.
        Lan.run(100);
        assertEquals(!before, Lan.saved()[0].isLocal);
        assertEquals(before ? R.drawable.clouds : R.drawable.home, shadowOf(conn.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.type_con).performClick();
        Lan.run(100);
        assertEquals(before, Lan.saved()[0].isLocal);
    }
}
