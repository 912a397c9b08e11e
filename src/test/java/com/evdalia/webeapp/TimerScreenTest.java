/*
 * Opens the timers screen through row handler 5 of the list, on module A's saved entry.
 * checkTimers then checks the timer choices and the tap cycle of output 04.
 */
package com.evdalia.webeapp;

import static com.evdalia.webeapp.ScreenKit.back;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The timers screen from the list's row handler (TimerDialog: ControlScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {

    /** The spinner offers the five timers; a tap on an output cycles clear, green, red, clear. */
    static void checkTimers(Spinner spinner, MyIco out) {
        // Five entries, labelled Timer 1 to Timer 5.
        assertEquals(5, spinner.getAdapter().getCount());
        for (int i = 0; i < 5; i++)
            assertEquals("Timer " + (i + 1), spinner.getAdapter().getItem(i));
        // Starting from a clear output, four taps give green, red, clear and green again, so the
        // output ends green.
        int[] cycle = {R.drawable.green, R.drawable.red, 0, R.drawable.green};
        for (int want : cycle) {
            out.findViewById(R.id.imageBtn).performClick();
            assertEquals(want, back(out));
        }
    }

    @Test
    public void rowHandlerFiveOpensTimersThatCycleOutputs() throws Exception {
        Lan.save(Lan.A.modulo());
        SelectPrjActivity list = AppTest.launch();
        // The context handler is called directly with item 5; start checks that it started
        // TimerActivity and builds it.
        list.onContextItemSelected(new RoboMenuItem(5));
        TimerActivity t = ScreenKit.start(list, TimerActivity.class);
        checkTimers((Spinner) t.findViewById(R.id.spinnerTimer), (MyIco) t.findViewById(R.id.btn_out04));
        // Leaves the screen the way the user does.
        t.onBackPressed();
    }
}
