/*
 * A dialog that edits which functions of one Modulo send push notifications, stored as bits of
 * mod.optPush. onCreate builds one Switch per function from numFun and nomeFunzioni and checks
 * those whose bit is set. A master switch clears all of them when turned off. Applying writes the
 * switch states back into optPush, then salva replaces this module's entry in the JSON list kept
 * in shared preferences. Cancelling leaves optPush untouched.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

public class PushDialog extends Dialog implements android.view.View.OnClickListener {

    private Switch sTotPush;
    private LinearLayout layoutSwitch;
    private Button applica;
    private Button annulla;
    private Switch[] switchsPushs;
    private Modulo mod;
    private Activity actvity;

    public PushDialog(Activity a, Modulo m) {
        super(a);
        actvity = a;
        mod = m;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.push_dialog);

        sTotPush =  findViewById(R.id.switchTotPush);
        layoutSwitch =  findViewById(R.id.layoutSwitch);

        applica = findViewById(R.id.btn_applica);
        annulla = findViewById(R.id.btn_annulla);

        applica.setOnClickListener(this);
        annulla.setOnClickListener(this);

        // One switch per function. removeAllViews drops whatever the layout placed in the
        // container, so only these switches remain.
        switchsPushs = new Switch[mod.numFun];
        layoutSwitch.removeAllViews();

        for (int i = 0; i < mod.numFun; i++) {
            switchsPushs[i] = new Switch(actvity);
            switchsPushs[i].setText(mod.nomeFunzioni[i]);
            switchsPushs[i].setTextColor(ContextCompat.getColor(actvity, R.color.colorText));
            switchsPushs[i].setTextSize(15);
            // bit i of optPush enables push for function i
            if ((mod.optPush & (int) Math.pow(2, i)) > 0) {
                switchsPushs[i].setChecked(true);
                // The master switch turns on if at least one function is enabled. For example,
                // optPush = 5 (binary 101) checks switches 0 and 2 and the master.
                sTotPush.setChecked(true);
            }

            layoutSwitch.addView(switchsPushs[i]);
        }

        // Turning the master off unchecks every function switch; turning it on checks none of
        // them.
        sTotPush.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked)
                    for (int i=0;i<switchsPushs.length;i++) {
                        switchsPushs[i].setChecked(false);
                    }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_annulla:
                dismiss();
                break;
            case R.id.btn_applica:
                // bit i of optPush follows switch i
                for (int i = 0; i < switchsPushs.length; i++) {
                    // For example, with switch 1 checked, 2^1 = 2 is ORed in; when unchecked, ~2
                    // clears only that bit and keeps the others.
                    if (switchsPushs[i].isChecked())
                        mod.optPush |= (int) Math.pow(2, i);
                    else
                        mod.optPush &= ~(int) Math.pow(2, i);
                }
                // Saved before dismissing, so the stored list matches optPush once the dialog is
                // gone.
                salva();
                dismiss();
                break;
            default:
                dismiss();
                break;
        }
    }

    /**
     * Reads the saved Modulo array, replaces the element at mod.indexList with this module and
     * writes the whole array back. A list must already be saved and indexList must be a valid
     * index into it. apply() writes to disk asynchronously.
     */
    private void salva() {

        SharedPreferences prefs = actvity.getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE);
        Modulo[] listModule;
        listModule = new Gson().fromJson(prefs.getString(Global.MOD_SAVED, ""), Modulo[].class);
        listModule[mod.indexList] = mod;

        SharedPreferences.Editor editor = prefs.edit();
        String json = new Gson().toJson(listModule);
        editor.putString(Global.MOD_SAVED, json);

        editor.apply();
    }
}
