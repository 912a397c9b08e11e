/*
 * Drives module screens the way a user reaches them and reads back what they show. A module is
 * saved, the list is launched, and its first row is tapped once the scan has drawn it. Each
 * started Intent is checked against the expected class and then built into a live activity.
 * Reading helpers turn views and raw reply frames into plain values to compare: resource ids,
 * texts and zero-ended fields. addressAfterNamesRead chains these steps and always puts the
 * module's name block back, even when a step fails.
 */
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Helpers of the module-screen tests: open a screen as the user does, read what it shows. */
final class ScreenKit {
    private ScreenKit() {
    }

    /** Saves m, launches the list, waits for the scan to draw its row and taps it. */
    static <T extends Activity> T openFromList(Modulo m, Class<T> expected) throws Exception {
        Lan.save(m);
        // The list fills its rows from a network scan, so the row container may still be empty
        // here; waitFor holds the test until the first row exists, for up to 15 s.
        SelectPrjActivity list = AppTest.launch();
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.selecet_prj_form);
        Lan.waitFor("list row", 15000, () -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.btn_webe).performClick();
        return start(list, expected);
    }

    /** The next Intent a started, checked to be for the screen expected. */
    static Intent next(Activity a, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the Intent from Robolectric's queue, so a second call for
        // the same start finds no Intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Builds the screen that a started. */
    static <T extends Activity> T start(Activity a, Class<T> expected) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the test touches it.
        return Robolectric.buildActivity(expected, next(a, expected)).setup().get();
    }

    /** Runs the main looper, letting the layout frames (spinner selections) through too. */
    static void frames() {
        // Five idles of 20 ms advance the paused main looper by 100 ms of virtual time. Delayed
        // runnables such as spinner selection callbacks get to run.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The state background of an icon: R.drawable.red, green, or 0 for none. */
    static int back(View ico) {
        Drawable d = ((ImageView) ico.findViewById(R.id.imageBack)).getDrawable();
        // getCreatedFromResId gives the resource the drawable was loaded from. A missing drawable
        // and any resource other than red or green both come back as 0.
        int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return id == R.drawable.red || id == R.drawable.green ? id : 0;
    }

    /**
     * Requires iv to be an ImageView that holds a drawable, and returns the resource that drawable
     * was loaded from.
     */
    static int img(View iv) {
        return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the TextView with that id as a String, so it can be compared with equals.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses PROCEDI on the confirmation the last handler showed. */
    static void proceed() {
        // The latest dialog is taken to be the handler's AlertDialog; clicking its positive button
        // runs the action the handler asked to confirm.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The zero-ended text of a reply at [at, at + len). */
    static String field(byte[] f, int at, int len) {
        // Stops at the first zero byte or after len bytes, whichever comes first. For example,
        // 'I','N','1',0 at the start of a 15-byte field gives "IN1". ISO-8859-1 maps one byte to
        // one char.
        int end = at;
        while (end < at + len && f[end] != 0)
            end++;
        return new String(f, at, end - at, StandardCharsets.ISO_8859_1);
    }

    /**
     * 40 characters long, so it only comes back whole if the read keeps more than the first 30
     * characters.
     */
    static final String ADDRESS = "Via Giuseppe Garibaldi 128, 20121 Milano";

    /** Handler 3 on the screen dev opens, with ADDRESS in the module's 50-byte address field; the saved address. */
    static String addressAfterNamesRead(Lan.Dev dev, Class<? extends Activity> screen) throws Exception {
        try (Lan.Client c = new Lan.Client(dev)) {
            byte[] names = c.read('I');
            // The clone leaves names untouched for the finally block. Because ADDRESS is
            // ISO-8859-1, its length in chars equals its byte count, and it is copied into the
            // block from byte 35.
            byte[] block = names.clone();
            System.arraycopy(ADDRESS.getBytes(StandardCharsets.ISO_8859_1), 0, block, 35, ADDRESS.length());
            c.restoreNames(block);
            Activity a = null;
            try {
                a = openFromList(dev.modulo(), screen);
                Activity s = a;
                // The lambda captures s because a is reassigned and so is not effectively final.
                Lan.waitFor("login", 8000, () -> s.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
                a.onOptionsItemSelected(new RoboMenuItem(3));
                proceed();
                Lan.waitFor("names read", 3000, () -> ShadowToast.showedToast("Impostazioni caricate e salvate"));
                // The first saved module holds what handler 3 read from the module.
                return Lan.saved()[0].indirizzo;
            } finally {
                // Closing first stops the screen's connection loop before the names are written
                // back. a is still null if openFromList threw.
                close(a);
                c.restoreNames(names);
            }
        }
    }

    /** Finishes a screen that has a connection loop, the way the user leaves it. */
    static void close(Activity a) {
        // Screens that a menu handler has already finished are skipped, so onBackPressed is not
        // sent twice.
        if (a != null && !a.isFinishing())
            a.onBackPressed();
    }
}
