/*
 * Runs the app once from its launcher Intent and reports what the list screen shows after a set
 * time. Each letter in start.modules is looked up by reflection as a static Lan.Dev field of Lan.
 * The modules are saved together, before the launch. After the looper has run, the rows are
 * printed and the window is drawn into a PNG.
 */
package com.evdalia.webeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): does the host's part only. The device's storage holds the modules named
 * by -Dstart.modules (letters of the stand-in's set in Lan, as if the user had added them; none
 * by default); then it fires the manifest's launcher Intent, keeps the main looper running for
 * -Dstart.seconds, prints what the list screen shows and saves target/screen.png. Not part of the
 * plain test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        List<Modulo> mods = new ArrayList<>();
        // Each character must name a static field of Lan that holds a Lan.Dev. Any other character
        // throws and stops the run.
        for (char c : System.getProperty("start.modules", "").toCharArray())
            mods.add(((Lan.Dev) Lan.class.getDeclaredField(String.valueOf(c)).get(null)).modulo());
        // With no letters nothing is saved, and the storage is left as it is.
        if (!mods.isEmpty())
            Lan.save(mods.toArray(new Modulo[0]));

        Activity a = AppTest.launch();
        // Seconds are turned into milliseconds; the default of 20 gives 20,000 ms of looper time
        // for the scan.
        Lan.run(1000L * Integer.getInteger("start.seconds", 20));

        LinearLayout rows = (LinearLayout) a.findViewById(R.id.selecet_prj_form);
        TextView none = (TextView) a.findViewById(R.id.txtNoWeBe);
        System.out.println("List screen:");
        if (none.getVisibility() == View.VISIBLE)
            System.out.println("  " + none.getText());
        for (int i = 0; i < rows.getChildCount(); i++) {
            RowModulo row = (RowModulo) rows.getChildAt(i);
            // Each row prints its name and whether it is reached over the local network or
            // remotely.
            System.out.println("  " + row.getName() + (row.isLocalCon() ? "  [home: local]" : "  [clouds: remote]"));
        }

        View screen = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing into it relies on the
        // class's NATIVE graphics mode.
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        // The path is relative to the working directory, so the target folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
