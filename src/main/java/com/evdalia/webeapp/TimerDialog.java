/*
 * The dialog form of the timer screen: six MyIco outputs from R.layout.timer_dialog cycle
 * transparent, green and red when tapped, and a spinner of five timers only toasts the choice. The
 * host activity supplies the context for the adapter, the toast and resource lookups, while views
 * are searched in the dialog's own content. The Modulo passed in is kept in mod.
 */
package com.evdalia.webeapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

public class TimerDialog extends Dialog implements android.view.View.OnClickListener  {

    Spinner spinnerTimer;
    private Modulo mod;
    private Activity actvity;
    MyIco out00;
    MyIco out01;
    MyIco out02;
    MyIco out03;
    MyIco out04;
    MyIco out05;

    public TimerDialog(Activity a, Modulo m) {
        super(a);
        actvity = a;
        mod = m;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timer_dialog);
        spinnerTimer = findViewById(R.id.spinnerTimer);
        out00 = findViewById(R.id.btn_out00);
        out01 = findViewById(R.id.btn_out01);
        out02 = findViewById(R.id.btn_out02);
        out03 = findViewById(R.id.btn_out03);
        out04 = findViewById(R.id.btn_out04);
        out05 = findViewById(R.id.btn_out05);

        out00.setOnClickListener(click);
        out01.setOnClickListener(click);
        out02.setOnClickListener(click);
        out03.setOnClickListener(click);
        out04.setOnClickListener(click);
        out05.setOnClickListener(click);

        String[] opzioni = {"Timer 1", "Timer 2", "Timer 3", "Timer 4", "Timer 5"};
        // The activity is used as context here because the adapter needs it to inflate the spinner
        // rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actvity, android.R.layout.simple_spinner_item, opzioni);
        spinnerTimer.setAdapter(adapter);
        spinnerTimer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                String messaggio = (String) arg0.getItemAtPosition(arg2);
                Toast.makeText(actvity.getApplicationContext(), "hai selezionato: "+messaggio, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



    }

    /**
     * Shared by all six outputs; it forwards the tapped icon image to selectClick.
     */
    View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View view) {
            selectClick(view);
        }
    };

    public void selectClick(View view) {
        // the icon's tag holds the resource entry name of its MyIco
        String nomeRisS = view.getTag().toString();
        // The tag is turned back into an id with the activity's resources, but the dialog's own
        // views are searched, so only outputs inside this dialog are found. If nothing matches,
        // findViewById returns null and the next line throws.
        MyIco tmpBn = findViewById(actvity.getResources().getIdentifier(nomeRisS, "id", actvity.getPackageName()));
        tmpBn.rotationTraspGreenRed();
    }

    /**
     * No view ids are handled, so any click routed here does nothing; the outputs use the click
     * listener instead.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

}
