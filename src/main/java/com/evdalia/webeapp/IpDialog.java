/*
 * Dialog for editing a module's external IP and port. It preloads both fields from the module, and
 * on apply parses the port, stores both values in the module and rewrites that module's entry in
 * the saved JSON list. Cancel just closes without touching the module.
 */
package com.evdalia.webeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

public class IpDialog extends Dialog implements View.OnClickListener{
    private Activity actvity;
    private Modulo mod;
    private Button yes,no;
    private EditText iP,port;

    public IpDialog(Activity a,Modulo mod) {
        super(a);
        actvity=a;
        this.mod=mod;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ip_dialog);
        yes=findViewById(R.id.btn_applica);
        no=findViewById(R.id.btn_annulla);
        iP=findViewById(R.id.txtIP);
        port=findViewById(R.id.txtPort);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        iP.setText(mod.ipEsterno);
        // The int port goes through String.valueOf, since setText(int) would look up a string
        // resource.
        port.setText(String.valueOf(mod.port));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_applica:
                // Empty or non-numeric port text is refused before the module is changed; the
                // dialog stays open.
                int newPort;
                try {
                    // parseInt only checks syntax, so any int is accepted, e.g. "70000" or "-1".
                    // Blank text or "80a" throws and is refused.
                    newPort=Integer.parseInt(port.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(actvity, "Valore non ammissibile!!", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The IP text is stored exactly as typed, without checks. The module is changed
                // only after the port has parsed, so a refused port leaves the module untouched.
                mod.ipEsterno=iP.getText().toString();
                mod.port=newPort;
                // Save comes before dismiss and after both fields are set, so the written JSON
                // holds the new values.
                salva();
                this.dismiss();
                break;
            case R.id.btn_annulla:
                this.dismiss();
                break;
        }
    }

    /**
     * Same read-modify-write as the icon dialog: the stored array must have an entry at
     * mod.indexList, and the whole module object replaces it.
     */
    private void salva(){

        SharedPreferences prefs = actvity.getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE);
        String json = prefs.getString(Global.MOD_SAVED, "");

        Modulo[] modList = new Gson().fromJson(json, Modulo[].class);
        modList[mod.indexList]=mod;

        SharedPreferences.Editor editor =  prefs.edit();

        Gson gson = new Gson();
        json = gson.toJson(modList);
        editor.putString(Global.MOD_SAVED, json);
        editor.apply();
    }
}
