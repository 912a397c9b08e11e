/*
 * A dialog that lets the user rename one function slot of a module and pick a new drawable for it.
 * It is built with the activity, a MyIco whose nFun indexes the slot, and the Modulo that holds
 * the slot's name and icon arrays. onCreate shows the current image and name and registers the
 * dialog as listener on the two buttons and on every picker image. Tapping a picker image only
 * changes the preview; apply resolves the preview's tag to a drawable id, writes it into ico and
 * into the module's arrays, and salva then replaces this module inside the JSON list kept in
 * shared preferences before the dialog closes.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

public class IcoDialog extends Dialog implements View.OnClickListener{
    /**
     * Used for resources, the package name and shared preferences, not only as the dialog's owner.
     */
    private Activity actvity;
    /**
     * ico.nFun is the index into mod.nomeFunzioni and mod.nomeIco, so it must be below mod.numFun.
     */
    private MyIco ico;
    private Modulo mod;
    private Button ok,annulla;
    private ImageView icoA,icoSelected;
    private TextView txtNome;


    public IcoDialog(Activity a, MyIco ico,Modulo mod) {
        super(a);
        actvity=a;
        this.ico=ico;
        this.mod=mod;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ico_dialog);
        icoSelected=findViewById(R.id.icoSelected);
        icoSelected.setImageResource(ico.getImgIco());
        // The tag carries the drawable's entry name, e.g. "sensor", and apply rebuilds the id from
        // that name. Image and tag must therefore always change together.
        icoSelected.setTag(actvity.getResources().getResourceEntryName(ico.getImgIco()));
        txtNome=findViewById(R.id.txtNome);
        txtNome.setText(mod.nomeFunzioni[ico.nFun]);

        ok=findViewById(R.id.btn_applica);
        ok.setOnClickListener(this);
        annulla=findViewById(R.id.btn_annulla);
        annulla.setOnClickListener(this);
        // icoA is reused for each lookup because only the listener registration matters. Every
        // picker view needs a tag naming a drawable, because the default branch of onClick reads
        // it.
        icoA=findViewById(R.id.i0);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i1);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i2);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i3);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i4);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i5);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i6);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i7);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i8);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.i9);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.a);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.b);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.c);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.d);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.e);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.f);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.save);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.load);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.on);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.off);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.back);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.cancel);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.opt);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.calendar);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.bulb);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.burn);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.unlock);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.gate);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.onoff);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.lock);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.plug);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.sensor);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.flash);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.shield);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.up);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.down);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.right);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.left);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.temperature);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.freeze);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.sun);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.door);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.curtain);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.led);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.key);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.clock);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.car);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.battery);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.alarm);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.police);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.setting);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.wifi);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.macro);
        icoA.setOnClickListener(this);
        icoA=findViewById(R.id.fun);
        icoA.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Any registered id other than the two buttons falls to the default branch, which casts
        // the view to ImageView, so only image views may be registered besides the buttons.
        switch(v.getId()) {
            case R.id.btn_applica:
                String nomeFun=txtNome.getText().toString();
                // A tag of "lock" gives "@drawable/lock". With a null type argument getIdentifier
                // parses this full form against the app package and returns 0 when no such
                // resource exists.
                String nome="@drawable/"+icoSelected.getTag();
                int idimg=actvity.getResources().getIdentifier(nome, null, actvity.getPackageName());
                ico.setImgIco(idimg);
                // The entry name, not the numeric id, is what goes into the module and so into the
                // saved JSON.
                mod.nomeIco[ico.nFun]=icoSelected.getTag().toString();
                ico.setNameText(nomeFun);
                mod.nomeFunzioni[ico.nFun]=nomeFun;
                // All fields of mod are set before salva, because salva serializes the whole
                // object as it stands at that moment.
                salva();
                this.dismiss();
                break;
            case R.id.btn_annulla:
                this.dismiss();
                break;
            default:
                ImageView im=(ImageView)v;
                String nome1="@drawable/"+im.getTag();
                int idimg1=actvity.getResources().getIdentifier(nome1, null, actvity.getPackageName());
                // Only the preview and its tag change here. Nothing reaches ico or mod until
                // apply, so cancel discards the choice.
                icoSelected.setImageResource(idimg1);
                icoSelected.setTag(im.getTag());
                break;
        }

    }

    /**
     * Read-modify-write of the saved module array: the stored array must hold an entry at
     * mod.indexList.
     */
    private void salva(){

        SharedPreferences prefs = actvity.getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE);
        String json = prefs.getString(Global.MOD_SAVED, "");

        Modulo[] modList = new Gson().fromJson(json, Modulo[].class);
        // The whole stored entry is replaced by the in-memory object, so any other unsaved changes
        // on mod are persisted too.
        modList[mod.indexList]=mod;
        // save the module list to preferences
        SharedPreferences.Editor editor =  prefs.edit();

        Gson gson = new Gson();
        json = gson.toJson(modList);
        editor.putString(Global.MOD_SAVED, json);
        // apply() commits to memory at once and writes to disk in the background.
        editor.apply();
    }
}
