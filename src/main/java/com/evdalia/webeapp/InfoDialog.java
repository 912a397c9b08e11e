/*
 * Read-only dialog that fills text views with the identity and network details of one module and
 * closes on its single button. Values are converted to strings, and the numeric type code is
 * mapped to a product label.
 */
package com.evdalia.webeapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class InfoDialog extends Dialog implements View.OnClickListener{
    private Activity actvity;
    private Modulo mod;
    private TextView nome,sn,modello,indirizzo,ip,mac,verfw,mOpzioni;
    private Button ok;

    public InfoDialog(Activity a, Modulo mod) {
        super(a);
        actvity=a;
        this.mod=mod;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_dialog);
        nome=findViewById(R.id.NomeMod);
        sn=findViewById(R.id.Sn);
        modello=findViewById(R.id.Tipo);
        ip=findViewById(R.id.IP);
        mac=findViewById(R.id.Mac);
        indirizzo=findViewById(R.id.Ind);
        mOpzioni=findViewById(R.id.Mopt);
        verfw=findViewById(R.id.VerFW);
        ok=findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);

        nome.setText(mod.nomeModulo);
        sn.setText(mod.SN);
        ip.setText(mod.ipAddress);
        mac.setText(mod.macAddress);
        // String.valueOf is needed because setText(int) would treat the number as a string
        // resource id.
        indirizzo.setText(String.valueOf(mod.address));
        // Each option word prints as at least four uppercase hex digits, zero-padded. For example,
        // 255 and 4096 give "00FF - 1000", and values above 0xFFFF print more digits.
        mOpzioni.setText(String.format("%04X", mod.mOpt1)+" - "+String.format("%04X", mod.mOpt2));

        // VerFirm is a double, so e.g. 1.0 shows as "1.0".
        verfw.setText(String.valueOf(mod.VerFirm));

        // Known type constants get a label. Any other code is shown as its raw number instead of
        // being left blank.
        switch(mod.mType){
            case Global.WEBE:
                modello.setText("WeBe");
                break;
            case Global.WEBE_LOAD:
                modello.setText("WeBe Genius");
                break;
            case Global.WEBE_GSM_ETH:
                modello.setText("GSM ETH") ;

                break;
            case Global.WEBE_GSM:
                modello.setText("WeBe GSM");

                break;
            case Global.WEBE_LAN:
                modello.setText("WeBe Lan");
                break;
            default:
                modello.setText(String.valueOf(mod.mType));

                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the ok button is registered, so no other id reaches this switch.
        switch (v.getId()){
            case R.id.btn_ok:
                this.dismiss();
                break;
        }
    }
}
