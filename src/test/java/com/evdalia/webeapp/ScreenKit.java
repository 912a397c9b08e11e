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

import java.nio.charset.StandardCharsets;
import java.time.Duration;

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
