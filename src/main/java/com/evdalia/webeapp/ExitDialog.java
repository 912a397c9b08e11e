/*
 * Shows a yes/no exit prompt on the shared custom_dialog layout, and both buttons go through the
 * one onClick. SI dismisses the prompt and then finishes the Activity given to the constructor,
 * while NO only dismisses it.
 */
package com.evdalia.webeapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks whether to leave the app: SI finishes the list screen, NO only closes the dialog.
 */
public class ExitDialog extends Dialog implements View.OnClickListener {
    private Activity actvity;

    public ExitDialog(Activity a) {
        super(a);
        actvity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        // The layout's name field is hidden because this prompt asks for no input.
        findViewById(R.id.txtNome).setVisibility(View.GONE);
        TextView txtTitolo = findViewById(R.id.txtTitolo);
        TextView txtTesto = findViewById(R.id.txtTesto);
        Button no = findViewById(R.id.btn_annulla);
        Button si = findViewById(R.id.btn_applica);
        txtTitolo.setText("Uscita");
        txtTesto.setText("Vuoi uscire dall'applicazione?");
        txtTesto.setVisibility(View.VISIBLE);
        no.setText("NO");
        si.setText("SI");
        no.setOnClickListener(this);
        si.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_applica:
                // The dialog is closed first and only then the Activity that owns its window.
                dismiss();
                actvity.finish();
                break;
            case R.id.btn_annulla:
                dismiss();
                break;
        }
    }
}
