/*
 * Finds new devices on the local network and lets the user add one to the saved module list. On
 * creation the dialog loads the saved `Modulo` array from shared preferences as JSON, then starts
 * `SendUdpNewMod`. That task broadcasts a UDP message and collects each reply whose MAC address is
 * not already saved into `newMod`. Its `onPostExecute` turns each found module into a button whose
 * tag is its `newMod` index. Tapping one asks for confirmation, copies the module into the first
 * empty slot of `moduli`, saves the whole array back as JSON and hands it to `SelectPrjActivity`.
 */
package com.evdalia.webeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class AddModDialog extends Dialog implements View.OnClickListener {
    /**
     * Set by a cast in the constructor, so the dialog can only be opened from a
     * `SelectPrjActivity`; any other `Activity` throws `ClassCastException`.
     */
    private SelectPrjActivity activity;

    private AddModDialog.SendUdpNewMod mUdpTask;

    private LinearLayout selecetNewMod;
    private ProgressBar progBar;
    private Button annulla;
    private Button btnReload;
    private TextView txtNoWeBe;

    /**
     * Free slot and selected button index, held as fields because the confirm listener reads them
     * later, at click time; a later tap on another device button overwrites them.
     */
    private int iFree;
    private int iSel;
    private Modulo[] moduli;
    /**
     * Filled by the background task and read on the UI thread after it finishes; entries are
     * packed from index 0, and the first null marks the end.
     */
    private Modulo[] newMod;

    private SharedPreferences mPrefs;
    private Gson gson;

    public AddModDialog(Activity context) {
        super(context);
        activity = ((SelectPrjActivity)context);
    }
    //-----------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_modulo_dialog);

        annulla = findViewById(R.id.btn_annulla);
        btnReload = findViewById(R.id.btnReload);
        progBar = findViewById(R.id.progressBar);
        selecetNewMod = findViewById(R.id.selecetNewMod);
        txtNoWeBe = findViewById(R.id.txtNoWeBe);

        annulla.setOnClickListener(this);
        btnReload.setOnClickListener(this);

        //letura delle preferenze memorizzate
        mPrefs = activity.getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE);
        gson = new Gson();
        // If the key is missing, the default empty string makes Gson return null, which the next
        // check replaces with an empty array of `Global.MAX_MOD` slots.
        String json = mPrefs.getString(Global.MOD_SAVED, "");
        moduli = gson.fromJson(json, Modulo[].class);
        if(moduli==null) {
            moduli = new Modulo[Global.MAX_MOD]; //max 200 moduli salvati
        }

        // Discovery starts as soon as the dialog is built, so the progress bar is the first thing
        // the user sees.
        sendUDP();
    }
    //-----------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnReload:
                showProgress(true);
                sendUDP();
                break;
            case R.id.btn_annulla:
                dismiss();
                break;
            default: //per i pulsanti creati dinamicamente
                // Dynamic buttons carry an `Integer` tag set in `onPostExecute`, so this is an
                // index into `newMod`.
                iSel = Integer.valueOf(v.getTag().toString());
                //cerco la prima posizione libera in moduli
                iFree = 0;
                while(iFree<moduli.length && moduli[iFree]!=null) iFree++;
                // The limit is the array's actual length, which comes from the saved JSON when one
                // exists, not always `Global.MAX_MOD`.
                if(iFree<moduli.length) {
                    //ok, inserisco
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final AlertDialog customDialog = builder.create();
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
                    final EditText txtNome = dialogLayout.findViewById(R.id.txtNome);
                    final TextView txtTesto = dialogLayout.findViewById(R.id.txtTesto);
                    final TextView txtTitolo = dialogLayout.findViewById(R.id.txtTitolo);
                    final Button btnAnnulla = dialogLayout.findViewById(R.id.btn_annulla);
                    final Button btnApplica = dialogLayout.findViewById(R.id.btn_applica);
                    txtNome.setVisibility(View.GONE);
                    txtTesto.setText("Vuoi aggiungere il modulo selezionato?");
                    txtTesto.setVisibility(View.VISIBLE);
                    txtTitolo.setText("Conferma");
                    btnAnnulla.setText("NO");
                    btnApplica.setText("SI");
                    btnAnnulla.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { //Annulla
                            customDialog.dismiss();
                        }
                    });
                    btnApplica.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { //Salva il modulo selected in posizione iFree
                            // The chosen module gets `indexList` equal to its slot, replacing the
                            // -1 set during discovery, so list position and stored index stay in
                            // step.
                            moduli[iFree] = newMod[iSel];
                            moduli[iFree].indexList = iFree;
                            // Saved before the activity is updated, so the persisted JSON already
                            // holds the new module when the activity lists it.
                            salva();
                            activity.setListModuli(moduli);
                            if((moduli[iFree].mOpt1 & Global.MOPT_MS)==Global.MOPT_MS) { //se in_9 abilitato, costruisco il token per push
                                activity.regTokePush(moduli[iFree].SN, iFree);
                            }
                            activity.showAllModuli();
                            activity.showToast("Modulo aggiunto con successo!");
                            // `showPswdDialog` receives the new slot index and `true`, then both
                            // the confirm dialog and this dialog close.
                            activity.showPswdDialog(iFree, true);
                            customDialog.dismiss();
                            dismiss();
                        }
                    });
                    customDialog.setView(dialogLayout);
                    customDialog.show();

                }
                else {
                    // Reached only when every slot in `moduli` is non-null; nothing is added.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Attenzione!!").setMessage("Raggiunto il limite massimo di moduli supportati").show();
                }
                break;
        }
    }
    //-----------------------------------------------------------------------------------------------------------
    private boolean salva() {
        //scrittura delle preferenze
        SharedPreferences.Editor editor = mPrefs.edit();
        gson = new Gson();
        // Serializes the full array including null slots, so slot positions survive a reload;
        // `apply` writes asynchronously and the method always returns true.
        String json = gson.toJson(moduli);
        editor.putString(Global.MOD_SAVED, json);
        editor.apply();
        return true;
    }
    private void sendUDP() {
        showProgress(true);
        txtNoWeBe.setVisibility(View.GONE);
        // Fixed discovery request sent unchanged on every scan, including the one triggered by the
        // reload button.
        byte[] msgBC = {(byte)0xff,(byte)0x04,(byte)0x02,(byte)0xfb};
                //connecting and sending
        mUdpTask = new AddModDialog.SendUdpNewMod(this, msgBC);
        mUdpTask.execute((Void) null);

    }

    /**
     * Swaps the device list and the spinner: `show` true hides the list and shows the progress
     * bar, and false does the reverse.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again in `onAnimationEnd`, so the final state holds
            // even if the fade is cut short.
            selecetNewMod.setVisibility(show ? View.GONE : View.VISIBLE);
            selecetNewMod.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    selecetNewMod.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older platforms lack `ViewPropertyAnimator`, so only visibility is toggled.
            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            selecetNewMod.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    //==============================================================================================================
    /**
     * Broadcasts a UDP discovery message and collects the modules that answer
     * and are not yet saved.
     */
    public class SendUdpNewMod extends AsyncTask<Void, Void, Boolean> {
        private AddModDialog mContext;
        private final byte[] msgToSend;

        SendUdpNewMod(AddModDialog aContext, byte[] msg) {
            mContext = aContext;
            msgToSend = msg;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each reply is read into a fresh 100-byte buffer; the fields parsed below sit at
            // fixed offsets up to byte 66.
            byte[] lMsg = new byte[100];
            String[] IPaddr = new String[Global.MAX_MOD];
            //discovery
            newMod = new Modulo[Global.MAX_MOD]; //max 200 nuovi possibili moduli
            DatagramSocket ds = null;
            try {
                // The same socket and port are used to send the broadcast and to receive every
                // reply.
                ds = new DatagramSocket(Global.UDP_PORT);
                DatagramPacket dp;
                dp = new DatagramPacket(msgToSend, msgToSend.length, InetAddress.getByName("255.255.255.255"), Global.UDP_PORT);
                ds.setBroadcast(true);
                ds.send(dp);
                int indIP = 0;
                int indMod = 0; //indice nuovi moduli
                // Exits only by exception; the normal end is a `SocketTimeoutException` when 5
                // seconds pass with no packet. The timeout restarts on each receive, so steady
                // replies extend the scan.
                while(true) {
                    lMsg = new byte[100];
                    dp = new DatagramPacket(lMsg, lMsg.length);
                    ds.setSoTimeout(5000); //5sec
                    ds.receive(dp);
                    //controllo la validità del msg
                    if(lMsg[0]!=-2 || lMsg[1]!='T' || lMsg[2]!=0x02) continue;

                    //controllo se l'indirizzo ip è già stato ricevuto
                    String sIPaddr = dp.getAddress().getHostAddress();
                    // Linear scan over known IPs; on a match `t` is set to the array length and
                    // the loop's `t++` pushes it past that length, so the following test fails and
                    // a duplicate reply is ignored.
                    int t = 0;
                    for(; t<IPaddr.length && IPaddr[t]!=null; t++) if(IPaddr[t].equals(sIPaddr)) t=IPaddr.length; //indirizzo gia conosciuto interrompo
                    if (t<IPaddr.length) {
                        //nuovo indirizzo salvo
                        IPaddr[indIP] = sIPaddr;
                        //verifico se è un modulo già inserito
                        String macAddress = Integer.toHexString(lMsg[9] & 0xff) +":"+
                                Integer.toHexString(lMsg[10] & 0xff) +":"+
                                Integer.toHexString(lMsg[11] & 0xff) +":"+
                                Integer.toHexString(lMsg[12] & 0xff) +":"+
                                Integer.toHexString(lMsg[13] & 0xff) +":"+
                                Integer.toHexString(lMsg[14] & 0xff);

                        // A device already saved under the same MAC (built the same way, lowercase
                        // hex without zero padding, e.g. byte 0x0A gives "a") leaves `t` below the
                        // length and is skipped. Its IP is still recorded, so repeat replies are
                        // ignored too.
                        for(t=0; t<moduli.length; t++) {
                            if(moduli[t]!=null) {
                                if(moduli[t].macAddress.equals(macAddress)) break; //MacAddress già inserito
                            }
                        }
                        if(t>=moduli.length) {
                            //aggiungo a newMod
                            String sName = "";
                            // Name bytes start at offset 27 and stop at the first zero byte or
                            // after 40 characters.
                            for(int i=0; i<40; i++) {
                                if(lMsg[27+i]==0) break;
                                sName+=(char)lMsg[27+i];
                            }
                            // Keeps the last 10 characters, e.g. a 14-character name yields
                            // characters 4 to 13; a shorter name is kept whole.
                            String sSerial = sName.substring(Math.max(0, sName.length()-10), sName.length());
                            // Each two-byte field is big-endian, e.g. bytes 0x01,0x02 give 258.
                            newMod[indMod] = new Modulo((lMsg[3] & 0xff) << 8 | (lMsg[4] & 0xff), (lMsg[17] & 0xff) << 8 | (lMsg[18] & 0xff));
                            newMod[indMod].nomeModulo = sSerial;
                            newMod[indMod].ipAddress = IPaddr[indIP];
                            newMod[indMod].address = (lMsg[17] & 0xff) << 8 | (lMsg[18] & 0xff);
                            newMod[indMod].mOpt1 = (lMsg[19] & 0xff) << 8 | (lMsg[20] & 0xff);
                            newMod[indMod].mOpt2 = (lMsg[21] & 0xff) << 8 | (lMsg[22] & 0xff);
                            newMod[indMod].macAddress = macAddress;
                            newMod[indMod].SN = sSerial;
                            newMod[indMod].indexList = -1;
                            // Version built from two bytes as text, e.g. 2 and 5 give "2.5" and
                            // then 2.5.
                            newMod[indMod].VerFirm = Double.parseDouble(lMsg[15]+"."+lMsg[16]);
                            //moduloEsterno
                            newMod[indMod].ipEsterno = "203.0.113.10";
                            newMod[indMod].port = Global.PORT_SERVER;
                            indMod++;
                        }
                        // `indIP` only advances for a new address, keeping `IPaddr` packed so the
                        // duplicate scan can stop at the first null.
                        indIP++; //enable a nuovo indirizzo
                    }

                }

            }
            catch (SocketTimeoutException si) {
                // The timeout is the normal end of discovery; the `finally` block then closes the
                // socket.
                si.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
                if(ds!=null) ds.close();
                return true;
            }
            finally {
                // Runs on every path and returns true, so the result passed to `onPostExecute` is
                // always true and is not used there.
                if(ds!=null) ds.close();
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mUdpTask = null;
            // Old buttons are cleared, so a reload shows only the latest scan.
            selecetNewMod.removeAllViews();
            int i = 0;
            boolean isNew = false;
            // Stops at the first null because `newMod` is filled from index 0.
            while(i<newMod.length && newMod[i]!=null) {
                isNew = true;
                String nome = newMod[i].SN;
                // A type code outside these cases leaves the label as the bare serial.
                switch (newMod[i].mType) {
                    case Global.WEBE_LAN:
                        nome+= " WeBe Lan";
                        break;
                    case Global.WEBE:
                        nome+= " WeBe";
                        break;
                    case Global.WEBE_LOAD:
                        nome+= " WeBe Genius";
                        break;
                    case Global.WEBE_GSM_ETH:
                        nome+= " WeBe GSM ETH";
                        break;
                    case Global.WEBE_GSM:
                        nome+= " WeBe GSM";
                        break;
                }

                Button btn = new Button(mContext.getContext());
                btn.setText(nome);
                // The tag is the `newMod` index that `onClick` parses back into `iSel`; the
                // listener is this dialog, so the tap reaches its default branch.
                btn.setTag(i);
                btn.setOnClickListener(mContext);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    btn.setTextAlignment(Button.TEXT_ALIGNMENT_TEXT_START);
                registerForContextMenu(btn);
                selecetNewMod.addView(btn);
                i++;
            }
            // Shown only when no new module was found; `sendUDP` hides it again before each scan.
            if(!isNew) {
                txtNoWeBe.setVisibility(View.VISIBLE);
            }
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // Clears the task reference and restores the list, so a cancelled scan does not leave
            // the spinner showing.
            mUdpTask = null;
            showProgress(false);
        }
    }
}
