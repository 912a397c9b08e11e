/*
 * Keeps a persisted list of network modules and lets the user open, rename, protect, configure or
 * delete them, and find them on the local network. The list is a fixed-size array stored as JSON
 * in shared preferences; caricaModuli loads it and salvaModuli writes it back after each change. A
 * search starts SendUdpTask, which broadcasts a request over UDP and matches replies to saved
 * modules by MAC address, marking them local and refreshing their address and option fields. A
 * timer stops the search, and the task then saves the list and redraws it. ReqToReg registers the
 * app's push token with a web service for one or more module serial numbers.
 */
package com.evdalia.webeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Slot i of moduli, slot i of elencoRow and the tag of the row built for it all refer to the same
 * module, so handlers read the module back from a row's tag.
 */
public class SelectPrjActivity extends AppCompatActivity {

    private LinearLayout mainLayout;
    private ScrollView selectProg;
    private ProgressBar progBar;
    private Button btnReload;
    private Button btnAddMod;
    private Button btnSelected;
    private TextView txtNoWeBe;
    /**
     * Rows indexed like moduli, filled by showAllModuli; clickConn updates a row through this
     * array without redrawing the list.
     */
    private RowModulo[] elencoRow= new RowModulo[Global.MAX_MOD];
    private SendUdpTask mUdpTask;
    /**
     * Module index that the context menu, the row click handlers and the dialogs they open all
     * share.
     */
    private int indexModSelected;
    /**
     * The persisted module list; empty slots are null and live entries are kept packed from index
     * 0 by the delete step.
     */
    private Modulo[] moduli;
    /**
     * Addresses that have already answered the current search, used to ignore repeated replies
     * from the same host.
     */
    private String[] ipAddress;

    private SharedPreferences mPrefs;
    public Context context;

    private Timer timer;
    private Timer timerSearchMod;
    private TimerTask timerTask;
    private TimerTask timerTaskSearchMod;
    /**
     * Created on the main thread with the activity, so runnables posted from timer threads run on
     * the main thread.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_select_prj);
        context = this;

        progBar = findViewById(R.id.progressBar);
        selectProg = findViewById(R.id.select_form);
        btnReload = findViewById(R.id.btnReload);
        btnAddMod = findViewById(R.id.btnAddMod);
        txtNoWeBe = findViewById(R.id.txtNoWeBe);
        mainLayout = findViewById(R.id.selecet_prj_form);
        ipAddress = new String[Global.MAX_MOD];

        mPrefs = getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE);
        // A null result means no list has been saved, so an empty array is made and the empty-list
        // label is shown.
        caricaModuli();
        if (moduli==null) {
            moduli = new Modulo[Global.MAX_MOD];
            txtNoWeBe.setVisibility(View.VISIBLE);
        } else {
            // Icon names filled in by the check are saved at once so the repair happens only once.
            if(checkIntegritaMod())
                salvaModuli();
            // With a saved list, a network search starts as soon as the screen opens.
            btnReloadClick(btnReload);
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        caricaModuli();
        // With nothing saved yet the list stays the empty 200-slot array of the first start.
        if (moduli==null)
            moduli = new Modulo[Global.MAX_MOD];
    }

    @Override
    public void onBackPressed(){
        ExitDialog exitDialog = new ExitDialog(this);
        exitDialog.show();
    }

    //mostra tutti i moduli nella lista
    public void showAllModuli(){
        RowModulo rowMol;

        mainLayout.removeAllViews();
        // The label is shown first and hidden as soon as any row is added, so it stays only when
        // every slot is null.
        txtNoWeBe.setVisibility(View.VISIBLE);
        for(int i=0; i<moduli.length;i++){
            if(moduli[i]!=null){
                rowMol=new RowModulo(this);
                rowMol.setName(moduli[i].nomeModulo);
                rowMol.setLocalCon(moduli[i].isLocal);//in locale
                // The tag is the array index, which btnPrgClick, clickConn and onCreateContextMenu
                // read back.
                rowMol.set_Tag(i);
                rowMol.setOnClickListener(click);
                rowMol.setOnClickConnListener(clickConn);
                registerForContextMenu((rowMol));
                mainLayout.addView(rowMol);
                elencoRow[i]=rowMol;
                txtNoWeBe.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // The row is kept so a rename can update its text in place; the cast requires the row view
        // to be a Button.
        btnSelected = (Button) v;
        indexModSelected=(int) btnSelected.getTag();
        menu.setHeaderTitle("Strumenti");
        menu.add(0,0,0,"Modifica nome modulo");
        menu.add(0,1,1,"Info Modulo");
        // Item ids map to the cases of onContextItemSelected; the password item appears only above
        // a firmware version or for one module type.
        if(moduli[indexModSelected].VerFirm>=Global.verFwPass || moduli[indexModSelected].mType==Global.WEBE_GSM_ETH)
            menu.add(0,2,2,"Password d'accesso");
        // The third argument is the display order, so delete (order 6) is listed last even though
        // it is added earlier.
        menu.add(0,3,6,"Elimina modulo");
        menu.add(0,4,3,"Impostazioni rete");
        //( se ha opzioni Push)
        if((moduli[indexModSelected].mOpt1 & Global.MOPT_MS)==Global.MOPT_MS)
            menu.add(0,6,5,"Abilita notifica PUSH");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                showNomeDialog(indexModSelected);
                break;
            case 1:
                InfoDialog info=new InfoDialog(this,moduli[indexModSelected]);
                info.show();
                break;
            case 2:
                showPswdDialog(indexModSelected,false);
                break;
            case 3:
                int i;
                // Removal shifts every later entry one slot left, so modules stay packed from
                // index 0 and list tags match array indices after the redraw; each moved module
                // takes its new slot as indexList, where IpDialog and IcoDialog save it.
                moduli[indexModSelected]=null;
                if(indexModSelected<moduli.length-1){
                    // Deleting slot 1 of modules in slots 0, 1 and 2 moves the module in slot 2 to
                    // slot 1 with indexList 1 and leaves slot 2 null.
                    for(i=indexModSelected;i<moduli.length-1;i++){
                        moduli[i]=moduli[i+1];//sposto tutti i moduli di una posizione
                        moduli[i+1]=null;
                        if(moduli[i]!=null)
                            moduli[i].indexList=i;
                    }
                }
                salvaModuli();
                showAllModuli();
                showToast("Modulo eliminato!");
                break;
            case 4:
                IpDialog configHttpDialog=new IpDialog(this,moduli[indexModSelected]);
                configHttpDialog.show();
                break;

            case 5:

                Intent intent2timer = new Intent(this , TimerActivity.class);
                Gson gson = new Gson();
                intent2timer.putExtra("modulo",gson.toJson(moduli[indexModSelected]));
                startActivity(intent2timer);

                break;

            case 6:
                // Item 6 exists only for modules with the MOPT_MS option bit set.
                ReqToReg reqToReg = new ReqToReg(moduli[indexModSelected].SN,indexModSelected);
                reqToReg.execute();
                break;
            default:
                break;
        }
        return true;
    }

    //DIALOGS
    public void showNomeDialog(final int index){

        final AlertDialog customDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
        final EditText editText = dialogLayout.findViewById(R.id.txtNome);
        editText.setText(moduli[index].nomeModulo);
        Button annulla = dialogLayout.findViewById(R.id.btn_annulla);
        Button applica = dialogLayout.findViewById(R.id.btn_applica);
        annulla.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        applica.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                moduli[index].nomeModulo = editText.getText().toString();
                salvaModuli();
                // btnSelected is set only by the context menu; without it the whole list is
                // rebuilt to show the new name.
                if(btnSelected!=null)
                    btnSelected.setText(editText.getText());
                else
                    showAllModuli();
                customDialog.dismiss();
            }
        });
        customDialog.setView(dialogLayout);
        customDialog.show();
    }

    public void showPswdDialog(final int index, final boolean openNomeDialog){

        final AlertDialog customDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.pswd_dialog, null);
        final EditText editPswd = dialogLayout.findViewById(R.id.txtNome);
        editPswd.setText(moduli[index].password);
        Button annulla = dialogLayout.findViewById(R.id.btn_annulla);
        Button applica = dialogLayout.findViewById(R.id.btn_applica);
        final ImageView btnShowPass = dialogLayout.findViewById(R.id.show_pass_btn);
        annulla.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        applica.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                moduli[index].password = editPswd.getText().toString();
                salvaModuli();
                // Passing true chains to the rename dialog after the password is saved.
                if(openNomeDialog)
                    showNomeDialog(index);
                customDialog.dismiss();
            }
        });
        btnShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transformation methods are shared instances, so comparing with getInstance
                // tells whether the text is currently masked.
                if (editPswd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                    btnShowPass.setImageResource(R.drawable.hide_password);

                    //Show Password
                    editPswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else {
                    btnShowPass.setImageResource(R.drawable.show_password);

                    //Hide Password
                    editPswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        customDialog.setView(dialogLayout);
        customDialog.show();
    }
    //END DIALOGS

    //On CLick
    View.OnClickListener click = new View.OnClickListener() {
        /** Called when the user taps the button */
        public void onClick(View v) {
            btnPrgClick(v);
        }
    };

    View.OnClickListener clickConn = new View.OnClickListener() {
        /** Called when the user taps the button */
        public void onClick(View v) {
            indexModSelected=(int) v.getTag();
            // Toggling flips between local and remote connection for this module; the change is
            // shown on its row and saved at once.
            if(moduli[indexModSelected].isLocal)
                moduli[indexModSelected].isLocal=false;
            else
                moduli[indexModSelected].isLocal=true;
            elencoRow[indexModSelected].setLocalCon(moduli[indexModSelected].isLocal);
            salvaModuli();
        }
    };

    //load Salva Moduli
    public void caricaModuli(){
        //caricare da sharedPreference

        Gson gson = new Gson();
        // Load list
        String json = mPrefs.getString(Global.MOD_SAVED, "");
        // Gson rebuilds the array including its null slots; callers treat a null result as no
        // saved list.
        moduli = gson.fromJson(json, Modulo[].class);
    }

    /**
     * Fills missing icon names and reports whether anything changed; with numIn 2 and numFun 5,
     * slots 0 and 1 get "sensor" and slots 2 to 4 get "onoff".
     */
    public boolean checkIntegritaMod(){
        boolean daSalvare=false;
        for (int j=0;j<moduli.length;j++) {
            if (moduli[j] != null) {
                // A missing icon array is created with numFun slots so both loops below can fill
                // it.
                if (moduli[j].nomeIco == null)
                    moduli[j].nomeIco = new String[moduli[j].numFun];

                for (int i = 0; i < moduli[j].numIn; i++) {
                    if (moduli[j].nomeIco[i] == null || moduli[j].nomeIco[i].equals("")) {
                        moduli[j].nomeIco[i] = "sensor";
                        daSalvare = true;
                    }
                }
                for (int i = moduli[j].numIn; i < moduli[j].numFun; i++) {
                    if (moduli[j].nomeIco[i] == null || moduli[j].nomeIco[i].equals("")) {
                        moduli[j].nomeIco[i] = "onoff";
                        daSalvare = true;
                    }
                }
            }
        }
        return daSalvare;
    }
    /**
     * The whole array, null slots included, is serialized; apply writes in the background, so the
     * call returns before the data reaches storage.
     */
    public void salvaModuli(){
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(moduli);
        prefsEditor.putString(Global.MOD_SAVED, json);
        prefsEditor.apply();
    }

    //Get & Send Token to PUSH SERVER
    public void regTokePush(String SN,int i){
        ReqToReg reqToReg = new ReqToReg(SN,i);
        reqToReg.execute();
    }

    //END PUSH
    public void setListModuli(Modulo[] m){
        moduli=m;
    }

    //show toast
    public void showToast(String s){
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }

    public void btnReloadClick(View v){
        int i;

        // The empty loop stops at the first non-null slot; reaching the end means there is nothing
        // to search for.
        for(i=0;i<moduli.length && moduli[i]==null ;i++);
        if(i<moduli.length)
            searchProg();
        else
            txtNoWeBe.setVisibility(View.VISIBLE);
    }

    public void btnAddModClick(View v){
        AddModDialog addDiag = new AddModDialog(this);
        addDiag.show();
    }

    private void searchProg() {
        showProgress(true);
        sendUDP();
    }

    private void sendUDP(){
        byte[] req={(byte) 0xFF,(byte)0x04,(byte)0x02,(byte)0xFB};
        mUdpTask = new SendUdpTask(this,req);
        mUdpTask.execute((Void) null);
        // The search timer is what later stops the receive loop of the task started here.
        startTimerSearchMod();
    }

    public void btnPrgClick(View view) {

        // Stops the repeating search timer before leaving this screen.
        stoptimertask();

        Intent intentToProg;
        indexModSelected = (int) view.getTag();
        // Modules with firmware at or above verFwPass need a password first; without one the
        // password dialog opens instead.
        if((moduli[indexModSelected].password==null || moduli[indexModSelected].password.equals("")) && moduli[indexModSelected].VerFirm>=Global.verFwPass ) {
            showPswdDialog(indexModSelected,false);
        }
        else{
            // Load modules in the TAPP or GARAGE display mode open TappActivity; any other module
            // opens ControlActivity.
            if((moduli[indexModSelected].mType == Global.WEBE_LOAD) && (((moduli[indexModSelected].mOpt1 & Global.MASK_MODD)==Global.MODD_TAPP)||((moduli[indexModSelected].mOpt1 & Global.MASK_MODD)==Global.MODD_GARAGE)))
                intentToProg = new Intent(this, TappActivity.class);
            else
                intentToProg = new Intent(this, ControlActivity.class);

            //Check data Push
            Calendar calPasMonth = Calendar.getInstance();
            // The threshold is one month before now; a token registered 40 days ago is before it,
            // so registration is repeated.
            calPasMonth.add(Calendar.MONTH,-1);
            if((moduli[indexModSelected].mOpt1 & Global.MOPT_MS)==Global.MOPT_MS && (moduli[indexModSelected].dataRegToken == null || calPasMonth.after(moduli[indexModSelected].dataRegToken))){
                ReqToReg reqToReg = new ReqToReg(moduli[indexModSelected].SN,indexModSelected);
                reqToReg.execute();
                // The date is stored before the request finishes; ReqToReg sets it again only on a
                // successful response.
                moduli[indexModSelected].dataRegToken = Calendar.getInstance();
                salvaModuli();

            }

            Gson gson = new Gson();
            // The module travels to the next activity as JSON, so changes made there are not
            // written back into this array.
            intentToProg.putExtra("modulo",gson.toJson(moduli[indexModSelected]));
            startActivity(intentToProg);
        }
    }

    /**
     * Shows the progress UI and hides the module list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // For Android 3.2 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the final state holds
            // whatever the animation does.
            selectProg.setVisibility(show ? View.GONE : View.VISIBLE);
            selectProg.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    selectProg.setVisibility(show ? View.GONE
                            : View.VISIBLE);
                }
            });

            btnReload.setVisibility(show ? View.GONE : View.VISIBLE);
            btnReload.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnReload.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });


            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progBar.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            selectProg.setVisibility(show ? View.GONE : View.VISIBLE);
            btnReload.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs one discovery round: broadcasts the request, collects replies until the stop flag or a
     * receive timeout, then saves and redraws on the main thread.
     */
    public class SendUdpTask extends AsyncTask<Void, Void, Boolean> {

        private final byte[] msgToSend;
        private Context mContext;
        private boolean stopUdpTask;

        SendUdpTask(Context context, byte[] msg){
            mContext=context;
            msgToSend=msg;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int i=0;
            DatagramSocket s = null;

            ipAddress=new String[Global.MAX_MOD];
            // Every module is marked remote first, so only modules that answer this round end up
            // local.
            for(i=0;i<moduli.length;i++){
                if(moduli[i]!=null)
                    moduli[i].isLocal=false;
            }

            stopUdpTask=false;
            try {
                //Open port 6090 to broadcast the request and receive the replies
                s = new DatagramSocket(Global.UDP_PORT);
                int socketByteSize=100;
                // The request goes to the limited broadcast address, on the same port the socket
                // listens on for replies.
                DatagramPacket packetToSend = new DatagramPacket(msgToSend, msgToSend.length, InetAddress.getByName("255.255.255.255"), Global.UDP_PORT);
                s.setBroadcast(true);
                s.send(packetToSend);
                int contIp=0;
                // The loop ends when the search timer sets the stop flag or when a receive times
                // out.
                while(stopUdpTask==false) {
                    byte[] message = new byte[socketByteSize];
                    DatagramPacket p = new DatagramPacket(message, socketByteSize);
                    // 800 ms with no packet throws SocketTimeoutException, which is caught outside
                    // the loop and ends the search.
                    s.setSoTimeout(800);
                    s.receive(p);//Block till receive something
                    // Only packets starting with the expected three header bytes are handled;
                    // anything else, including the broadcast request itself, is skipped.
                    if (message[0] == -2 && message[1] == 84 && message[2] == 2){
                        String ipStringRep = p.getAddress().getHostAddress();
                        // A known address sets i to MAX_MOD to leave the loop; i also ends at
                        // MAX_MOD when every slot is filled, and either way the reply is skipped.
                        for(i=0;i<ipAddress.length && ipAddress[i]!=null;i++){
                            if(ipAddress[i].equals(ipStringRep))
                                i=Global.MAX_MOD;
                        }
                        if(i<Global.MAX_MOD) {
                            //mac
                            String mac;
                            // Bytes are written as hex without zero padding, so 0x0A becomes "a";
                            // saved MAC addresses must be in the same form to match.
                            mac = Integer.toHexString(message[9] & 0xFF) + ":" +
                                    Integer.toHexString(message[10] & 0xFF) + ":" +
                                    Integer.toHexString(message[11] & 0xFF) + ":" +
                                    Integer.toHexString(message[12] & 0xFF) + ":" +
                                    Integer.toHexString(message[13] & 0xFF) + ":" +
                                    Integer.toHexString(message[14] & 0xFF);
                            ipAddress[contIp] = ipStringRep;
                            // Two bytes are joined as major and minor digits, so bytes 2 and 3
                            // give the version 2.3.
                            double ver= Double.parseDouble(message[15] + "." + message[16]);
                            // The empty loop searches saved modules for this MAC; replies from
                            // unsaved modules update nothing but still take an address slot.
                            for(i=0;i<moduli.length && (moduli[i]==null || !moduli[i].macAddress.equals(mac)) ;i++);
                            if(i<moduli.length){
                                moduli[i].ipAddress=ipStringRep;
                                // Two bytes form a big-endian 16-bit value: bytes 0x01 and 0x2C
                                // give 0x012C, or 300; mOpt2 and address are built the same way.
                                moduli[i].mOpt1=((message[19] & 0xFF)<<8)|(message[20] & 0xFF);
                                moduli[i].indexList=i;
                                moduli[i].mOpt2=((message[21] & 0xFF)<<8)|(message[22] & 0xFF);
                                moduli[i].VerFirm=ver;
                                moduli[i].address=((message[17] & 0xFF) <<8)|(message[18] & 0xFF);
                                // An unset external address and a zero port are given defaults
                                // here, so remote access has values to use.
                                if(moduli[i].ipEsterno==null || moduli[i].ipEsterno.equals(""))
                                    moduli[i].ipEsterno="203.0.113.10";
                                if(moduli[i].port==0)
                                    moduli[i].port=Global.PORT_SERVER;
                                moduli[i].isLocal=true;
                            }
                            contIp++;
                        }
                    }
                }
            }
            catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any other failure also returns true, so onPostExecute still saves and redraws
                // what was found.
                return true;
            }
            finally {
                if (s != null) {
                    // Closing the socket frees the port for the next search.
                    s.close();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing mUdpTask keeps the search timer from stopping a finished task.
            mUdpTask = null;
            salvaModuli();
            showAllModuli();
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            mUdpTask = null;
            showProgress(false);
        }
        public void stopUdpTask(){
            stopUdpTask=true;
        }
    }
    /**
     * Derives the subnet broadcast address from the Wi-Fi DHCP data, or returns null when it is
     * not available or an error occurs.
     */
    private InetAddress getBroadcastAddress() throws IOException {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi.getDhcpInfo();
            // handle null somehow
            if (dhcp == null) {
                Log.d("test", "Could not get dhcp info");
                return null;
            }

            // Keeping the network bits and setting all host bits to one gives the broadcast
            // address; with a mask ending in 0, the last octet becomes 255.
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            // The lowest byte of the int becomes the first octet, matching how DhcpInfo packs
            // addresses.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //Timer
    public void startTimer() {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, after the first 15000ms the TimerTask will run every 15000ms
        timer.schedule(timerTask, 15000, 15000);
    }

    /**
     * Cancelling discards the scheduled task, and clearing the field makes repeated calls
     * harmless.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on a timer thread, so the search is posted to the main thread,
                // where AsyncTask.execute is meant to be called.
                handler.post(new Runnable() {
                    public void run() {
                        sendUDP();
                    }
                });
            }
        };
    }

    public void startTimerSearchMod(){
        // A timer left over from an earlier search is cancelled so only one stop timer is active.
        if(timerSearchMod != null){
            timerSearchMod.cancel();
            timerSearchMod = null;
        }
        timerSearchMod = new Timer();
        timerTaskSearchMod = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The timer cancels itself on its first run, so despite the 5000 ms period
                        // it fires once, 8000 ms after the search starts.
                        if (timerSearchMod != null) {
                            timerSearchMod.cancel();
                            timerSearchMod = null;
                        }
                        if(mUdpTask!=null)
                            mUdpTask.stopUdpTask();
                    }
                });
            }
        };

        // 8000 ms is the longest a search keeps running while replies keep arriving within the
        // receive timeout.
        timerSearchMod.schedule(timerTaskSearchMod, 8000, 5000);
    }

    /**
     * Registers the app's push token with the web service, one request per serial number, and
     * reports the result with a toast.
     */
    public class ReqToReg extends AsyncTask<Void, Void, Boolean> {

        String[] idModuli;
        int indexMod;
        /**
         * Keeps the response code of the last request sent; it stays 0 when no request completes.
         */
        int resCode;

        ReqToReg(String[] idProg){
            idModuli = idProg;
        }
        ReqToReg(String idProg,int i){
            idModuli = new String[1];
            idModuli[0]=idProg;
            indexMod = i;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            int i;
            String urlParameters;
            URL url;
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            // The Bluetooth adapter name is used as a readable device name, with a fixed text when
            // there is no adapter or name.
            String deviceName = myDevice != null ? myDevice.getName() : null;

            String tokenApp = MyFirebaseMessagingService.tokenApp;

            // A null token or the value "empty" means no token is available, so nothing is sent
            // and the task returns false.
            if(tokenApp!=null && !tokenApp.equals("empty")){
                try {
                    if(deviceName ==null)
                        deviceName = "No deviceName";
                    // stops at the first empty entry
                    for(i=0;i<idModuli.length && idModuli[i]!=null;i++) {
                        urlParameters = URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(tokenApp, "UTF-8");
                        urlParameters += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("0", "UTF-8");
                        urlParameters += "&" + URLEncoder.encode("deviceName", "UTF-8") + "=" + URLEncoder.encode(deviceName, "UTF-8");
                        urlParameters += "&" + URLEncoder.encode("idProg", "UTF-8") + "=" + URLEncoder.encode(idModuli[i], "UTF-8");
                        urlParameters += "&" + URLEncoder.encode("appNotification", "UTF-8") + "=" + URLEncoder.encode("65535", "UTF-8");
                        try {
                            url = new URL("https://push.example/regTokenApp.aspx?" + urlParameters);
                            // A new cookie manager accepting all cookies is installed as the
                            // process-wide default before each request.
                            CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                            CookieHandler.setDefault(manager);
                            //open a URL connection
                            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                            con.connect();
                            // Only the last response code is kept, so with several serial numbers
                            // the outcome reflects the final request alone.
                            resCode = con.getResponseCode();
                            con.disconnect();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                return false;

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // On success the registration date of the module at indexMod is updated and saved; any
            // other code, including 0, shows the error toast.
            if (resCode==Global.OK_REQUEST) {
                moduli[indexMod].dataRegToken = Calendar.getInstance();
                salvaModuli();
                showToast("Notifiche PUSH ATTIVE");
            }
            else {
                showToast("Error notifiche PUSH");
            }
        }

    }
}
