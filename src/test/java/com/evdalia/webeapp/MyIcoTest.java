/*
 * Checks that a MyIco built in code, with no view id, can run pushGreen. The background is the
 * green drawable right after the call, and is cleared to 0 once the main looper has advanced 200
 * ms.
 */
package com.evdalia.webeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The function icon: made in code (no id), and its short green push. */
@RunWith(RobolectricTestRunner.class)
public class MyIcoTest {

    @Test
    public void iconMadeInCodeShowsGreenForAPushThenClears() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MyIco ico = new MyIco(a);
        a.setContentView(ico);
        ico.pushGreen();
        assertEquals("green while the UI thread goes on", R.drawable.green, ScreenKit.back(ico));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, ScreenKit.back(ico));
    }
}
