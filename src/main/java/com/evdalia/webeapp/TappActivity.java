/*
 * Remote-control screen for a single module: it reads a JSON-encoded module from the intent,
 * connects to it over TCP and exchanges fixed-format byte frames to read and write its registers.
 * A background AsyncTask keeps rebuilding a TCPClient until `stop` is set, and hands each received
 * frame to onProgressUpdate on the UI thread. onProgressUpdate checks the frame and updates the
 * views and `modSelected`. Outgoing frames are built by the Lettura/Scrittura/Config methods,
 * which share one header layout and one checksum, and go out through sendMsg. A java.util.Timer
 * first waits for the password reply when the firmware needs one, then polls the registers every
 * 30 seconds. closeConn must run before leaving so the timer and the connection loop both end.
 */
package com.evdalia.webeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TappActivity extends AppCompatActivity {
    /**
     * Every frame starts with this byte; onProgressUpdate drops received frames that do not.
     */
    private static final int PREAMBOLO = 0x35;
    /**
     * LSB and MSB split a 16-bit value into the two data bytes of a frame, for example 300 gives
     * (300 & 0xFF00)/256 = 1 and 300 & 0xFF = 0x2C.
     */
    private static final int LSB = 0x00FF;
    private static final int MSB = 0xFF00;

    /**
     * Command codes go in the low nibble of frame byte 2; CmdInformazioni, CmdCFG and CmdPassword
     * instead appear in byte 4 of extended (CmdEsteso) frames.
     */
    private static final int CmdInformazioni = 0x69; //105
    private static final int CmdCFG = 0x6C;  //108
    private static final int CmdScritturaReg = 0x09;  //9
    private static final int CmdLetturaReg = 0x08;    //8
    private static final int CmdLetturaStati = 0x0A;  //10
    private static final int CmdLetturaCFG = 0x4C;      //76. "L"
    private static final int CmdEsteso = 0x0C;      //12
    private static final int CmdPassword = 0xFF;      //255

    /**
     * Fixed field widths, in bytes, of the information block sent by ConfigInformazioni and parsed
     * on CmdInformazioni replies.
     */
    private static final int LengthAddress = 50;
    private static final int LengthNameF = 15;
    private static final int LengthNameImp = 30;

    /**
     * Set only by a CmdPassword reply; the password timer closes the activity if it is still false
     * when that timer fires.
     */
    private boolean     isAutheticate;
    /**
     * regActual mirrors register 3 so commandClick can toggle single bits before writing the whole
     * register back.
     */
    private int         regActual, regOld;
    private String      ip;
    private int         port;
    private TCPClient   mTcpClient;
    private boolean     stop=false;             //Arresta Network Task
    private connectTaskTcp      taskTcp;        //Task di connessione TCP al MODULO remoto
    private Modulo      modSelected;
    /**
     * Gate for CmdInformazioni replies: they are parsed and saved only while this is true.
     */
    private boolean     richiestaInfo;

    private ScrollView  select_form;
    private LinearLayout  mainLayout;
    private ProgressBar progBar;
    private MyIco       icoSelected;
    private MyIco icoSu,icoGiu,in00,in01;
    private Button      btnStop,btnSetTime;
    private TextView    txtTempDec, txtTempVirgola,txtNomeModulo;
    private EditText    txtTime;


    //////  Gestione Timer
    private final Handler handler = new Handler();
    /**
     * Either the password timer or the polling timer, never both, since each start method cancels
     * the previous one.
     */
    private Timer timer;
    /**
     * Polling period in milliseconds (30 s), shared by both timers.
     */
    private static final int IntervalTmr = 1000*30;
    private static final String err_SendPck = "Errore invio pacchetto";
    //Gestione timertask
    private TimerTask timerTask;

//  PUBLIC method
public int getResId(String resName) {

    // Resolves icon names stored in modSelected.nomeIco to drawable IDs for MyIco.setImgIco.
    String pkgName = this.getPackageName();
    // Return 0 if not found.
    return getResources().getIdentifier("@drawable/"+resName, null, pkgName);
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_tapp);

        // The caller passes the module as Gson JSON under "modulo"; the object deserialized here
        // is edited and re-saved by this activity.
        String moduloS = getIntent().getStringExtra("modulo");
        modSelected = new Gson().fromJson(moduloS,Modulo.class);
        // Local modules are reached directly on Global.PORT; remote ones through the external
        // address and the module's own port.
        if ( modSelected.isLocal) {
            ip = modSelected.ipAddress;     //Viene considerato IpAdress del Modulo!!
            port= Global.PORT;
        } else{
            ip = modSelected.ipEsterno;     //Viene considerato IpAdress del LC-TAPP!!
            port = modSelected.port;
        }


        select_form  = findViewById(R.id.select_form);
        mainLayout = findViewById(R.id.mainLayout);
        progBar = findViewById(R.id.progressBar);       //ProgressBar progBar

        icoSu = findViewById(R.id.btn_su);
        icoGiu = findViewById(R.id.btn_giu);
        in00 = findViewById(R.id.btn_in00);
        in01 = findViewById(R.id.btn_in01);
        btnStop =findViewById(R.id.btn_Stop);
        btnSetTime =findViewById(R.id.btn_SetTime);
        txtTempDec    = findViewById(R.id.txtTempDec);
        txtTempVirgola = findViewById(R.id.txtTempVirgola);
        txtTime = findViewById(R.id.txtTime);
        txtNomeModulo = findViewById(R.id.txtTapp);
        txtNomeModulo.setText(modSelected.nomeModulo);

        // nFun gives each icon a fixed function index: 0 and 1 for the two inputs, 2 for up, 3 for
        // down.
        in00.setNameText(modSelected.nomeFunzioni[0]);
        in00.setImgIco(getResId(modSelected.nomeIco[0]));
        in00.nFun=0;
        in01.setNameText(modSelected.nomeFunzioni[1]);
        in01.setImgIco(getResId(modSelected.nomeIco[1]));
        in01.nFun=1;
        icoSu.setGreenTrasparent(0);
        icoSu.nFun=2;
        icoGiu.setGreenTrasparent(0);
        icoGiu.nFun=3;


        //Filtro su MODULO DI GESTIONE caricare le impostazioni
        if (( modSelected.mOpt1 & Global.MASK_MODD)==Global.MODD_TAPP){
            //disabilito la visualizzazione degli ingressi
            findViewById(R.id.txtIn).setVisibility(View.GONE);
            // In TAPP mode the input label, separator and row are hidden, leaving only the up/down
            // controls.
            findViewById(R.id.txInLine).setVisibility(View.GONE);
            findViewById(R.id.RowIn).setVisibility(View.GONE);
        }else if(( modSelected.mOpt1 & Global.MASK_MODD)==Global.MODD_GARAGE) {
            //disabilito la visualizazione del primo ingresso
            in00.setVisibility(View.GONE);
            // In GARAGE mode only the second input stays, so in01 gets new layout params with no
            // margins to fill the row alone.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0,0,0,0); //left,tp,rigth.bottom
            in01.setLayoutParams(lp);
        }

        icoSu.setOnClickListener(click);
        icoGiu.setOnClickListener(click);
        btnStop.setOnClickListener(click);
        btnSetTime.setOnClickListener(clickTime);
        txtTempDec.setOnClickListener(clickTemp);
        txtTempVirgola.setOnClickListener(clickTemp);
        findViewById(R.id.temp).setOnClickListener(clickTemp);

        registerForContextMenu(in00);
        registerForContextMenu(in01);

        // Both flags start false; authentication and info parsing are enabled only by later
        // replies or menu actions.
        richiestaInfo = false;
        isAutheticate = false;
        taskTcp = new connectTaskTcp();
        // The TCP loop runs for the whole life of the activity, so it goes on the thread pool
        // rather than the serial default executor, which it would otherwise block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            taskTcp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            taskTcp.execute();
        }
        //Filtro se Versione inferiore ad 1.39 allora vuol dire che il modulo NON è protetto da password
        if (modSelected.VerFirm>=Global.verFwPass){
           //Versione con password
           showProgress(true);
           // Password-protected firmware: the main layout stays hidden behind the progress bar
           // until a CmdPassword reply arrives, and startTimerPass closes the screen after 5 s
           // without one.
           startTimerPass();    ///Avvia Timer 0
        }else{
            // Older firmware needs no password, so polling starts at once.
            startTimer();       ///Avvia Timer 1
        }

    }
    @Override
    public void onBackPressed() {
        //chiudi connessione NON SOCKET
        closeConn();
        // closeConn sets `stop` first, so the later onDestroy does not close a second time.
        super.finish();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Leaving without back (rotation, finish) closes the connection and the timer too.
        if (!stop)
            closeConn();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets `stop` before anything else so the doInBackground loop does not create a new TCPClient
     * after the current one is stopped; any exception here is only logged.
     */
    private void closeConn() {
        try {
            //Impostare flag
            stop=true;
            //Chiudo canale connessione Server
            stoptimertask();
            if (this.taskTcp!=null) {
                if (mTcpClient != null)
                    mTcpClient.stopClient();
                // Calling onCancelled directly only runs the super implementation; cancel(true)
                // then marks the task cancelled and interrupts its thread, which also ends polling
                // in startTimer.
                taskTcp.onCancelled();
                taskTcp.cancel(true);
            }
        }catch (Exception e){
            Log.e("Back Error","Back Control...");
        }
    }

    @Override
    public void onCreateContextMenu( final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Personalizza");
        menu.add(Menu.NONE, 1, 1, "Icona");
        // The long-pressed view's tag is taken as the name of a view ID, and that view becomes the
        // target of IcoDialog.
        icoSelected = findViewById(getResources().getIdentifier(v.getTag().toString(),"id",getPackageName()) );
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId()==1){
            // Menu item 1 of the context menu opens IcoDialog, which edits the icon of the view
            // stored in icoSelected.
            new IcoDialog(this,icoSelected, modSelected).show();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
     // Only item 2 is added here, and only for a local WEBE_LOAD module.
     if (modSelected.mType==Global.WEBE_LOAD && modSelected.isLocal){
        //Mostro le impostazioni avanzate SOLO per il modulo specifico
        menu.add(0,2,2,"Impostazioni modulo");
     }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // PushDialog gets the module object, not a copy.
            case 1:
                new PushDialog(this, modSelected).show();
                break;
            case 5:     //ATTIVITA' CRONOTERMOSTATO
                // The module travels to the next activity as Gson JSON under "moduloConfig", the
                // same format used for item 2.
                Intent nextActivity5= new Intent(this, CronotermostatoActivity.class);
                String modcfg5 = new Gson().toJson(modSelected);
                nextActivity5.putExtra("moduloConfig",modcfg5);
                startActivity(nextActivity5);
                break;
            case 4:     //SCRITTURA DELLA CONFIGURAZIONE
                new AlertDialog.Builder(this)
                        .setMessage("Vuoi scrivere la configurazione sul modulo?")
                        .setPositiveButton("PROCEDI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    // Sends the 166-byte information block; the toast appears only
                                    // if sendMsg reports success.
                                    if (ConfigInformazioni())
                                        showToast("Configurazione inivata");
                            }
                        })
                        .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();

                break;
            case 3:
                new AlertDialog.Builder(this)
                        .setMessage("Vuoi procedere con la sicronizzazione del modulo?")
                        .setPositiveButton("PROCEDI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Get ready for server response:
                                richiestaInfo=true;
                                // The flag is raised before the request so the reply is not
                                // ignored by onProgressUpdate.
                                LetturaInformazioni();
                            }
                        })
                        .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
                break;
            case 2:
                if (modSelected.mType==Global.WEBE_LOAD) {     //La modifica delle impostazioni è solo per l'unità di gestione
                    // The connection and timers are closed and this screen finished before
                    // ConfigLoadActivity starts, so only one screen talks to the module.
                    closeConn();
                    super.finish();
                    Intent nextActivity = new Intent(this, ConfigLoadActivity.class);
                    String modcfg = new Gson().toJson(modSelected);
                    nextActivity.putExtra("moduloConfig", modcfg);
                    startActivity(nextActivity);
                }
                break;
        case 0://TIMER MANUALE
                // Item 0 opens TimerDialog for the manual timer.
                new TimerDialog(this,modSelected).show();
                break;
        }
        return true;
    }


    /**
     * Swaps the main layout and the progress bar: show=true hides the layout and shows the
     * spinner, show=false does the opposite.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both before the fade and again in onAnimationEnd, so the final
            // state holds even if another animation changed it.
            mainLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            mainLayout.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainLayout.setVisibility(show ? View.GONE : View.VISIBLE);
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
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mainLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Builds a 7-byte write frame: preamble, address low byte, address high nibble plus command,
     * register, two data bytes, checksum of the first 6 bytes.
     */
    public boolean ScritturaRegistro(int registro,int NewMSB,int NewLSB ){
        int addrLow = modSelected.address & 0xFF;
        // Address bits 8-11 go in the high nibble of byte 2; for address 0x123, addrLow is 0x23
        // and (0x123/16) & 0xF0 = 0x10, so byte 2 becomes 0x19 for a write.
        int addrHigh = (modSelected.address/16 )& 0xF0;
        int checksum=0;
        byte[] stringacomando = new byte[7];

        stringacomando[0] = (byte)PREAMBOLO;
        stringacomando[1] = (byte)addrLow;
        stringacomando[2] = (byte)(addrHigh+CmdScritturaReg);
        stringacomando[3] = (byte)registro;
        stringacomando[4] = (byte)NewMSB;
        stringacomando[5] = (byte)NewLSB;
        // For register 3 at address 0x123 with data 0x00,0x04 the sum is
        // 0x35+0x23+0x19+0x03+0x00+0x04 = 0x78.
        checksum = calcolaCheckSum(stringacomando, 0, 6);
        stringacomando[6] = (byte)checksum;
        return sendMsg(stringacomando);

    }
    /**
     * 5-byte read request; the value comes back later as a CmdScritturaReg frame handled in
     * onProgressUpdate.
     */
    public boolean LetturaRegistro(int registro){
        int addrLow = modSelected.address & 0xFF;
        int addrHigh = (modSelected.address/16 )& 0xF0;
        int checksum=0;
        byte[] stringacomando = new byte[5];

        stringacomando[0] = (byte)PREAMBOLO;
        stringacomando[1] = (byte)addrLow;
        stringacomando[2] = (byte)(addrHigh+CmdLetturaReg);
        stringacomando[3] = (byte)registro;
        checksum = calcolaCheckSum(stringacomando, 0, 4);
        stringacomando[4] = (byte)checksum;
        return sendMsg(stringacomando);
    }
    /**
     * Extended frame asking for the information block; byte 3 is 0 and byte 4 carries
     * CmdInformazioni.
     */
    public boolean LetturaInformazioni(){
        int addrLow = modSelected.address & 0xFF;
        int addrHigh = (modSelected.address/16 )& 0xF0;
        int checksum=0;
        byte[] stringacomando = new byte[6];

        stringacomando[0] = (byte)PREAMBOLO;
        stringacomando[1] = (byte)addrLow;
        stringacomando[2] = (byte)(addrHigh+CmdEsteso);
        stringacomando[3] = (byte)0;
        stringacomando[4] = (byte)CmdInformazioni;
        checksum = calcolaCheckSum(stringacomando, 0, stringacomando.length-1);
        stringacomando[5] = (byte)checksum;
        return sendMsg(stringacomando);
    }
    //Scrittura delle informazioni remote
    public boolean ConfigInformazioni() {
        // Fills a fixed 166-byte frame: header at 0-4, module name at 5-34, address at 35-84, one
        // icon ID per function from 85, then 15-byte function names, then for WEBE_LOAD a 15-byte
        // extra name, and the checksum in the last byte.
        int n = 0;
        int i;
        int addrLow = modSelected.address & 0xFF;
        int addrHigh = (modSelected.address/16 )& 0xF0;
        int checksum;

        // Buffer di 166 bytes
        byte stringacomando[] = new byte[166];
        // Same header as LetturaInformazioni except byte 3, which here is 0x4F.
        stringacomando[n++] = PREAMBOLO;
        stringacomando[n++] = (byte)addrLow;
        stringacomando[n++] = (byte)(addrHigh+CmdEsteso);
        stringacomando[n++] = (byte)0x4F;       // Stringa di scrittura
        stringacomando[n++] = CmdInformazioni;

        // Characters are cast to byte, so only the low 8 bits of each char are sent; unused
        // positions are zero-filled up to the field width.
        char testo[] = modSelected.nomeModulo.toCharArray();
        for ( i = 0; i < testo.length; i++)
            stringacomando[n + i] = (byte) testo[i];
        for ( i = testo.length; i < LengthNameImp; i++)
            stringacomando[n + i] = (byte) 0;
        n+=LengthNameImp;
        // A null address is stored back as an empty string, so the field is all zeros.
        if (modSelected.indirizzo==null)
         modSelected.indirizzo ="";
        testo = modSelected.indirizzo.toCharArray();
        for (i = 0; i < testo.length; i++)
            stringacomando[n + i] = (byte) testo[i];
        for (i = testo.length; i < LengthAddress; i++)
            stringacomando[n + i] = (byte) 0;
        n += LengthAddress;

        //ID ico
        for ( i = 0; i < modSelected.numFun; i++)
            stringacomando[n + i] = (byte) Global.GetIDIco(modSelected.nomeIco[i]);
        // The cursor advances by numFun; with numFun = 4 the icon IDs take bytes 85-88 and the
        // names start at 89.
        n +=   modSelected.numFun;
        //Nomifunzioni
        for ( i = 0; i < modSelected.numFun; i++){
            // Function i starts at n + 15*i, so four functions take 60 bytes.
            testo = modSelected.nomeFunzioni[i].toCharArray();
            for ( int j = 0; j < testo.length; j++)
                stringacomando[n + i * LengthNameF + j]= (byte) testo[j];
            for ( int j = testo.length; j < LengthNameF; j++)
                stringacomando[n + i * LengthNameF + j]= (byte) 0;
        }
        // The cursor always advances by 60, the room for four names, whatever numFun is.
        n += 60;
        //Nome Temperatura
        if ( modSelected.mType==Global.WEBE_LOAD ) {
            // A null extra name is replaced and stored as "Temperatura" before encoding.
            if (modSelected.nomeFunzExtra == null)
              modSelected.nomeFunzExtra="Temperatura";
            testo = modSelected.nomeFunzExtra.toCharArray();
            for ( i = 0; i < LengthNameF; i++)
                 stringacomando[n + i]= (i < testo.length) ? (byte) testo[i] : (byte) 0;
        }
        // The checksum covers bytes 0-164 and always goes in byte 165, whatever the fields used.
        checksum = calcolaCheckSum(stringacomando, 0, stringacomando.length-1);
        stringacomando[stringacomando.length-1] = (byte)checksum;
        return sendMsg(stringacomando);
    }

    /**
     * Adds numByte signed bytes from inizio and keeps the low 8 bits, which equals the low byte of
     * the unsigned sum; numByte 0 gives 0.
     */
    private int calcolaCheckSum(byte[] stringacomando,int inizio,int numByte) {
        int checksum=0;
        int indexClac = inizio;
        while( indexClac< (inizio+numByte) )
            checksum += stringacomando[indexClac++];
        return (checksum & 0xFF);
    }

    /**
     * Returns false while mTcpClient has not been created yet by the background task; otherwise
     * the client's own result.
     */
    private boolean sendMsg(byte [] stringacomando){
        if(mTcpClient != null){
            return mTcpClient.sendMessage(stringacomando);
        } else {
            return false;
        }
    }

    /**
     * Reads the saved module list from SharedPreferences, replaces the entry at
     * modSelected.indexList and writes the list back.
     */
    private void salva() {
        SharedPreferences sharedPref = getSharedPreferences(Global.PREF_SAVED,MODE_PRIVATE);
        String listSaved =sharedPref.getString(Global.MOD_SAVED,"");
        Gson gson = new Gson();
        Modulo[]  moduli = gson.fromJson(listSaved, Modulo[].class);
        // Needs the stored list to already hold an entry at indexList.
        moduli[modSelected.indexList]= modSelected;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Global.MOD_SAVED, gson.toJson(moduli));
        // apply() writes asynchronously, so the method returns before the data reaches disk.
        editor.apply();
    }

    /**
     * Only the low byte is used: bit 0 and bit 1 tint the two inputs red, bit 2 and bit 3 tint up
     * and down green; other module types are left untouched.
     */
    private void updateStatusGUI(byte dataMSB,byte dataLSB){
        if(modSelected.mType==Global.WEBE_LOAD){
            in00.setRedTrasparent(dataLSB & 0x01);
            in01.setRedTrasparent((dataLSB &0x02) >> 1 );
            icoSu.setGreenTrasparent((dataLSB &0x04) >> 2 );
            icoGiu.setGreenTrasparent((dataLSB &0x08) >> 3 );
        }
    }
    /**
     * Shows the temperature sent in hundredths of a degree, or dashes for non-WEBE_LOAD modules.
     */
    private void updateTemp(byte dataMSB,byte dataLSB){
       if ( modSelected.mType!=Global.WEBE_LOAD ) {
          txtTempDec.setText("--,");
          txtTempVirgola.setText("--");
       }else {
            // The high byte is signed, so the shift sign-extends: 0x08,0x98 gives 2200 (22.00),
            // while 0xFF,0x38 gives -200 (-2.00).
            int hundredths = ((dataMSB << 8) | (0x00FF & dataLSB));
            double value = (double) hundredths / 100;
            // Values above 100 or at or below -7.95 show dashes; above 50 shows HOT; strictly
            // between -7.95 and -7.90, for example -7.93, shows COLD.
            if ((value > 100.0) || (value <= (-7.95))) {
                txtTempDec.setText("--,");
                txtTempVirgola.setText("--");
            }else if (value > 50.0) {
                txtTempDec.setText("HOT ");
                txtTempVirgola.setText("");
            } else if ((value > (-7.95)) && (value < (-7.90))) {
                txtTempDec.setText("COLD ");
                txtTempVirgola.setText("");
            } else {
                // The value's text is split at the decimal point: 22.0 gives "22" and ".0", 21.5
                // gives "21" and ".5".
                String[] parts = String.valueOf(value).split("\\.");
                txtTempDec.setText(parts[0]);
                txtTempVirgola.setText("." + parts[1]);
            }
        }

    }


    public void showToast(String msg){
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
    }

    // View.OnClickListener method
    public void commandClick(View view) {
        // Up maps to bit 2 and down to bit 3; Stop and any unmatched tag leave the mask at 0,
        // which clears both bits.
        int reg=0;      //maschera del bit da commutare
        switch(view.getTag().toString()){
            case "btn_su":
                reg=0x04;
                break;
            case "btn_giu":
                reg=0x08;
                break;
            case "btn_Stop":
                reg=0;
                break;
        }
        // A set bit is cleared and a clear bit is set, so a second press of the same button stops
        // the motion.
        int tempReg = (regActual & reg) ;
        tempReg = (tempReg==reg) ? 0 :reg;
        // Only bits 0 and 1 are kept besides the new bit, so up and down are never set together:
        // from 0x09, pressing up gives (0x09 & 0x03) | 0x04 = 0x05.
        regActual = (regActual & (1<<0|1<<1))|tempReg;
        // The GUI is updated from the local value only when the frame was handed to the client;
        // the module's own state arrives with the next register 3 read.
        if (ScritturaRegistro(0x03,(regActual & MSB) / 256,( regActual & LSB))) //PUBLISH 03 Registro
            updateStatusGUI((byte)((regActual & MSB) / 256),(byte) (regActual & LSB));
        else
            showToast(err_SendPck);
    }

    /**
     * Writes the same time to registers 5 and 6, accepting 1 to 65535 only; text that does not
     * parse, 0 or larger values show an error toast.
     */
    public void setTimeClick(View view) {
        int timeP;
        boolean res1,res2;
        try {
           timeP = Integer.parseInt( txtTime.getText().toString() ) ;
            if ((0<timeP) && (timeP<=0xFFFF)){
              res1=  ScritturaRegistro(0x05,(timeP & MSB) / 256,( timeP & LSB));
                // The 100 ms pause separates the two write frames and runs on the thread that
                // handled the click.
                TimeUnit.MILLISECONDS.sleep(100);
              res2= ScritturaRegistro(0x06,(timeP & MSB) / 256,( timeP & LSB));
              if (res1 && res2)
                  showToast("Tempi relay aggiornati!!");
              else
                  showToast(err_SendPck);
            }else
                showToast("Valore non ammissibile!!");
        }catch(NumberFormatException ex){ // handle your exception
            showToast("Valore non ammissibile!!");
        }catch(InterruptedException e){
            e.printStackTrace();
        }

    }

    /**
     * All three listeners only forward to the methods above; the lambda-free form matches the rest
     * of the class.
     */
    View.OnClickListener click = new View.OnClickListener() {
         @Override
         public void onClick (View v){
             commandClick(v);
         }
    };

    View.OnClickListener clickTime = new View.OnClickListener() {
        @Override
        public void onClick (View v){
            setTimeClick(v);
        }
    };
    View.OnClickListener clickTemp = new View.OnClickListener() {
        @Override
        public void onClick (View v){
            // The toast only confirms the request was sent; the shown value changes when the
            // register 13 reply arrives.
            if (LetturaRegistro(0x0D))
                showToast("Temperatura aggiornata!!");
            else
                showToast(err_SendPck);
        }
    };

//  Funzioni sul Timer
    public void startTimer() {
        // The password timer, if any, is cancelled before it is replaced.
        if (timer != null){
            stoptimertask();
        }
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        timerTask = new TimerTask() {
            // The first run comes 200 ms after scheduling and then every 30 s.
            public void run() {
                // The registers are read on the Timer thread, so the pauses do not hold up the UI.
                // Polling stops sending once the TCP task is cancelled.
                if (taskTcp!=null && !taskTcp.isCancelled()){
                    // Register 3 holds the output state bits shown by updateStatusGUI.
                    LetturaRegistro(0x03);
                    if (modSelected.mType==Global.WEBE_LOAD){
                        try {
                            // The 300 ms pauses space the three requests so each goes out as a
                            // separate frame.
                            TimeUnit.MILLISECONDS.sleep(300);
                            LetturaRegistro(0x0D);   //Temperatura
                            TimeUnit.MILLISECONDS.sleep(300);
                            LetturaRegistro(0x05);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        //schedule the timer, after the first 200ms the TimerTask will run every 30000ms
        timer.schedule(timerTask, 200, IntervalTmr); //
    }

    /**
     * Arms a one-shot check 5 s after start; the task keeps repeating every 30 s until stopped or
     * replaced by startTimer.
     */
    public void startTimerPass() {
        //set a new Timer
        if (timer != null){
            stoptimertask();
        }
        timer = new Timer();
        //initialize the TimerTask's job
        timerTask = new TimerTask() {
            public void run() {
                //se non autenticato chiude l'attività sul thread UI
                handler.post(new Runnable() {
                    public void run() {
                        // The check runs through handler on the UI thread, since onBackPressed
                        // touches the activity and its views.
                        if(!isAutheticate){
                            stoptimertask();
                            onBackPressed();
                        }
                     }
                });
            }
        };
        //schedule the timer, after the first 5000ms the TimerTask will run every 30000ms
        timer.schedule(timerTask, 5000, IntervalTmr); //
    }

    /**
     * Cancelling the Timer discards its scheduled task too; the null lets the start methods and
     * closeConn call this again without effect.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

////////////// Task tcp
    public class connectTaskTcp extends AsyncTask<String,byte[], TCPClient> {

        /**
         * Each pass builds a new TCPClient and runs it; when run returns and stop is still false a
         * new client is made, so the connection is re-opened until closeConn.
         */
        @Override
        protected TCPClient doInBackground(String... message) {
            //we create a TCPClient object
            while( !stop ) {
                // The callback runs on the network thread, so it only passes the buffer on through
                // publishProgress to the UI thread.
                mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                    @Override
                    //here the messageReceived method is implemented
                    public void messageReceived(byte[] buffer) {
                        //this method calls the onProgressUpdate
                        publishProgress(buffer);
                    }
                }, modSelected, ip, port);
                // The loop moves on only after run returns.
                mTcpClient.run();
            }
            return null;
        }
        /**
         * Runs on the UI thread for every received buffer; only the first buffer is read.
         */
        @Override
        protected void onProgressUpdate(byte[]...  bufferRx) {
            /**In this method you can show the server respons / what was received on the screen.*/
            super.onProgressUpdate( bufferRx);
            // Empty or short buffers are dropped before any index is read.
            if (bufferRx.length == 0 || bufferRx[0] == null || bufferRx[0].length < 4)
                return;
            // Rebuilds the 12-bit address from bytes 1 and 2, the inverse of the send side:
            // 0x19,0x23 gives 0x100 | 0x23 = 0x123.
            int  indirizzo =  ((bufferRx[0][2] & 0xF0)<<4 | (bufferRx[0][1] & 0xFF));
            // A frame is used only if it has the preamble, this module's address and a last byte
            // equal to the checksum of all the bytes before it.
            if((bufferRx[0][0]==(byte)PREAMBOLO) &&
                    (modSelected.address==indirizzo) &&
                    (bufferRx[0][bufferRx[0].length-1]==(byte)calcolaCheckSum(bufferRx[0], 0,bufferRx[0].length-1) )){
                // The low nibble of byte 2 selects the command.
                switch(bufferRx[0][2] & 0x0F){
                    case CmdScritturaReg:             //PUBLISH Push
                        // Register frames need 7 bytes: header, register, two data bytes and the
                        // checksum.
                        if (bufferRx[0].length < 7)
                            break;
                        switch(bufferRx[0][3]){
                            case 0x03:      //Lettura Stato
                                updateStatusGUI(bufferRx[0][4],bufferRx[0][5]);
                                // regActual is updated here so the next commandClick toggles bits
                                // from the module's reported state.
                                regActual = (bufferRx[0][4] << 8 | bufferRx[0][5]);
                                break;
                            case 0x05:      //Lettura Tempo singolo
                            case 0x06:      //Lettura Tempo singolo
                                // Times are unsigned 16-bit values: 0x01,0x2C gives 300.
                                int time = ((bufferRx[0][4] & 0x00FF) *256) + (bufferRx[0][5] & 0x00FF);
                                txtTime.setText(String.valueOf(time));
                                break;
                            case 13:    //Temperatura
                                // Register 13 (0x0D) is the temperature requested by clickTemp and
                                // by the polling timer.
                                updateTemp(bufferRx[0][4], bufferRx[0][5]);
                                break;
                        }
                        break;
                    case CmdEsteso:
                        // Extended frames need at least 6 bytes so the sub-command in byte 4 can
                        // be read.
                        if (bufferRx[0].length < 6)
                            break;
                        switch(bufferRx[0][4]&0xFF) {
                            case CmdPassword:
                                // Only the first password reply switches modes; later ones are
                                // ignored, so polling is not restarted.
                                if (!isAutheticate) {
                                      isAutheticate=true;
                                      // Switches from the password check to periodic register
                                      // polling; startTimer cancels the password timer.
                                      startTimer();
                                      showProgress(false);
                                }
                                break;
                            case CmdInformazioni:
                                if (richiestaInfo){
                                    //1. leggere le il nome del modulo
                                    //2. leggere le il nome del funzioni
                                    int index=0;
                                    //Indice funzione 85 + "Quantità funzioni '"
                                    int indexF =85+  modSelected.numFun;
                                    // The reply carries one more byte before the function names
                                    // for WEBE_LOAD modules, so their names start one byte later.
                                    if (modSelected.mType==Global.WEBE_LOAD )
                                        indexF++;
                                    // The reply must cover every function name; with numFun 2 on
                                    // WEBE_LOAD, indexF is 88 and more than 118 bytes are
                                    // required.
                                    if (bufferRx[0].length <= indexF + LengthNameF * modSelected.numFun)
                                        break;
                                    //nome modulo
                                    modSelected.nomeModulo ="";
                                    index=0;
                                    // Reads the name from byte 5 until a zero byte or 30
                                    // characters, each byte taken as a char.
                                    while ((index<LengthNameImp)&&(bufferRx[0][index+5]!=0))
                                          modSelected.nomeModulo += (char)bufferRx[0][index++ + 5];
                                    //Indirizzo modulo
                                    modSelected.indirizzo ="";
                                    index=0;
                                    // The address field starts at byte 35 and ends at a zero byte
                                    // or after 50 characters.
                                    while ((index<LengthAddress) &&  (bufferRx[0][index+35]!=0))
                                        modSelected.indirizzo+= (char) bufferRx[0][index++ + 35];
                                    //Nome Ico funzioni
                                    String tmp="";
                                    for( index=0; index<modSelected.numFun; index++ ){
                                        // The icon ID is read unsigned; IDs beyond the table or
                                        // mapped to null fall back to "onoff".
                                        int idIco = bufferRx[0][85 + index] & 0xFF;
                                        tmp = (idIco < Global.mappaIcoNomeID.length) ? Global.mappaIcoNomeID[idIco] : null; //mappaIcoNomeID
                                        if (tmp!=null)
                                            modSelected.nomeIco[index] = tmp;
                                        else
                                            modSelected.nomeIco[index] = "onoff";
                                        // Each name is read from its own 15-byte slot and ends at
                                        // the first zero byte.
                                        modSelected.nomeFunzioni[index]="";
                                        for (int i=0;i<LengthNameF;i++) {
                                            if (bufferRx[0][indexF+i+LengthNameF*index]==0)
                                                break;
                                            modSelected.nomeFunzioni[index]+= (char) bufferRx[0][indexF+i+LengthNameF*index];
                                        }
                                    }
                                    // Only the first two functions are shown, since the screen has
                                    // just in00 and in01.
                                    in00.setNameText(modSelected.nomeFunzioni[0]);
                                    in00.setImgIco( getResId(modSelected.nomeIco[0]));
                                    in01.setNameText(modSelected.nomeFunzioni[1]);
                                    in01.setImgIco( getResId(modSelected.nomeIco[1]));
                                    // The parsed settings are saved and the flag cleared, so a
                                    // later unrequested reply is ignored.
                                    salva();        //SALVATAGGIO STATO
                                    richiestaInfo=false;
                                    showToast("Impostazioni caricate e salvate");
                                }
                                break;
                            case CmdCFG:
                                //CONFIGURAZIONE DEI MODULI
                                if (bufferRx[0].length < 28)
                                    break;
                                // Four big-endian 16-bit options are read from byte pairs 13-14,
                                // 19-20, 11-12 and 25-26; they change modSelected in memory only,
                                // as this branch does not call salva.
                                modSelected.mOpt1 = (bufferRx[0][13] & 0xFF) << 8 | (bufferRx[0][14] & 0xFF);
                                modSelected.mOpt2 = (bufferRx[0][19] & 0xFF) << 8 | (bufferRx[0][20] & 0xFF);
                                modSelected.mOpt3 = (bufferRx[0][11] & 0xFF) << 8 | (bufferRx[0][12] & 0xFF);
                                modSelected.mOpt4 = (bufferRx[0][25] & 0xFF) << 8 | (bufferRx[0][26] & 0xFF);
                                break;
                            default:

                        }
                        break;
                }

            }
        }
        /**
         * Adds nothing to the base behaviour; closeConn calls it before cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
