/*
 * Shows the inputs and outputs of one module and lets the user switch its outputs, talking to the
 * module over TCP with short binary frames. The module arrives as JSON in the intent, and
 * setInterface labels and hides the icons to match its type. A background AsyncTask keeps a
 * TCPClient running and hands each received frame to onProgressUpdate on the main thread. There,
 * frames are checked for preamble, address and checksum, then sent to the status, temperature,
 * GSM, configuration or info handlers. A Timer polls registers every 30 s, and taps on output
 * icons flip a bit of regActual and write it back as register 3. For modules that need a password
 * reply first, startTimerPass leaves the screen if none arrives within 5 s, and the stop flag with
 * closeConn ends both the receive loop and the timer.
 */
package com.evdalia.webeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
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
import android.view.Window;
import android.widget.ImageView;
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

public class ControlActivity extends AppCompatActivity {

    /**
     * Six input and six output icons; setInterface gives each its nFun index, and updateStatusGUI
     * colours each one from one bit of the status word.
     */
    MyIco in00,in01,in02,in03,in04,in05,out00,out01,out02,out03,out04,out05;
    ImageView signalGsm;
    TextView txtTempDec,txtTempVirgola,txtGSM,txtNomeModulo;
    /**
     * regActual holds the last known 16-bit value of register 3, high byte in bits 8–15 and low
     * byte in bits 0–7. It is overwritten by every register-3 reply and changed locally before
     * each write from commandClick; regOld receives the previous value before each local change.
     */
    private int regActual = 0,regOld = 0;
    /**
     * Chosen once in onCreate and passed to every TCPClient the receive loop creates.
     */
    private String ip;
    private int  port;
    private ProgressBar progBar;
    private LinearLayout  mainLayout;

    private Modulo modSelected;
    /**
     * mTcpClient is replaced on every turn of the receive loop, and sendMsg always writes to the
     * current one; until the first client exists, every send returns false.
     */
    private connectTaskTcp taskTcp = null;
    private TCPClient mTcpClient;

    /**
     * richiestaInfo gates parsing of the info reply: it is set by the sync dialog and cleared
     * after one parse. isAutheticate is set by the first password reply and checked by
     * startTimerPass.
     */
    private boolean richiestaInfo;
    private boolean isAutheticate;

    private ScrollView select_form;

    /**
     * Only one timer is live at a time: startTimer and startTimerPass cancel the previous one
     * before scheduling.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Field widths in bytes, shared by ConfigInformazioni when it builds the frame and by
     * onProgressUpdate when it parses the info reply: 15 per function name, 30 for the module
     * name, 50 for the address.
     */
    private static final int  LengthNameF = 15;
    private static final int  LengthNameImp = 30;
    private static final int  LengthAddress = 50;
    /**
     * Set in onCreateContextMenu so that onContextItemSelected knows which icon the dialog should
     * edit.
     */
    public MyIco icoSelected;

    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread in
     * startTimerPass run where views and finish() may be used.
     */
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_control);

        // Gson rebuilds the module from the "modulo" extra; this screen edits that object, and
        // salva writes it back to the saved list.
        String jsonRici = getIntent().getStringExtra("modulo");
        modSelected= new Gson().fromJson(jsonRici, Modulo.class);
        // Local modules use ipAddress with the fixed Global.PORT; other modules use ipEsterno and
        // their own port.
        ip = modSelected.ipAddress;
        port = Global.PORT;
        if(!modSelected.isLocal){
            ip = modSelected.ipEsterno;
            port = modSelected.port;
        }

        select_form = findViewById(R.id.select_form);
        mainLayout=findViewById(R.id.mainLayout);
        progBar=findViewById(R.id.progressBar);

        in00=findViewById(R.id.btn_in00);
        in01=findViewById(R.id.btn_in01);
        in02=findViewById(R.id.btn_in02);
        in03=findViewById(R.id.btn_in03);
        in04=findViewById(R.id.btn_in04);
        in05=findViewById(R.id.btn_in05);

        out00=findViewById(R.id.btn_out00);
        out01=findViewById(R.id.btn_out01);
        out02=findViewById(R.id.btn_out02);
        out03=findViewById(R.id.btn_out03);
        out04=findViewById(R.id.btn_out04);
        out05=findViewById(R.id.btn_out05);

        txtTempDec=findViewById(R.id.txtTempDec);
        txtTempVirgola=findViewById(R.id.txtTempVirgola);
        txtGSM=findViewById(R.id.txtGSM);
        txtNomeModulo= findViewById(R.id.txtNomeModulo);
        signalGsm=findViewById(R.id.signalGsm);

        // Only outputs get the click listener, while all twelve icons get the context menu for
        // choosing an icon.
        out00.setOnClickListener(click);
        out01.setOnClickListener(click);
        out02.setOnClickListener(click);
        out03.setOnClickListener(click);
        out04.setOnClickListener(click);
        out05.setOnClickListener(click);
        // The temperature and GSM areas each send a single register read when tapped.
        txtTempDec.setOnClickListener(clickTemp);
        txtTempVirgola.setOnClickListener(clickTemp);
        findViewById(R.id.temp).setOnClickListener(clickTemp);
        signalGsm.setOnClickListener(clickGsm);
        findViewById(R.id.gsm).setOnClickListener(clickGsm);

        registerForContextMenu(in00);
        registerForContextMenu(in01);
        registerForContextMenu(in02);
        registerForContextMenu(in03);
        registerForContextMenu(in04);
        registerForContextMenu(in05);
        registerForContextMenu(out00);
        registerForContextMenu(out01);
        registerForContextMenu(out02);
        registerForContextMenu(out03);
        registerForContextMenu(out04);
        registerForContextMenu(out05);

        // setInterface reads modSelected and the icon fields, so it must run after both are set.
        setInterface();

        richiestaInfo = false;
        isAutheticate = false;

        // executeOnExecutor on the thread pool keeps this endless receive loop from holding the
        // default serial executor, which from API 11 runs AsyncTasks one at a time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //background starter
            taskTcp = (connectTaskTcp) new connectTaskTcp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            taskTcp = (connectTaskTcp) new connectTaskTcp().execute();
        }

        // Two start paths. Older firmware, except GSM_ETH, starts polling at once. Otherwise the
        // spinner replaces the controls and startTimerPass allows 5 s for the password reply,
        // whose handler starts polling.
        if (this.modSelected.VerFirm<Global.verFwPass && this.modSelected.mType != Global.WEBE_GSM_ETH) {
            startTimer();
        }else {
            showProgress(true);
            startTimerPass();
        }
    }

    @Override
    public void onBackPressed() {
        // closeConn runs before finish so the loop and timer stop first; it also sets stop, so
        // onDestroy does not close a second time.
        closeConn();
        finish();
        super.onBackPressed();
    }

    /**
     * The order matters. stop is set first so doInBackground does not build a new client once
     * stopClient ends the current one. The timer is stopped next, so no poll reaches a closing
     * client. Any exception is logged and swallowed.
     */
    private void closeConn(){
        try
        {
            stop = true;
            stoptimertask();
            if (taskTcp != null) {
                if (mTcpClient != null)
                    mTcpClient.stopClient();
                // onCancelled is called directly here, then cancel(true) marks the task cancelled
                // and interrupts its thread if it is running.
                taskTcp.onCancelled();
                taskTcp.cancel(true);
            }
        }
        catch (Exception e)
        {
            Log.e("Back Error","Back Control...");
        }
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
     * Passing true hides mainLayout and shows the spinner, and false does the reverse. onCreate
     * calls it while waiting for the password reply, and the password handler in onProgressUpdate
     * calls it when the reply comes.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
     * Inputs take module entries 0 to numIn-1 and outputs take numIn to numFun-1, so numIn and
     * numFun-numIn must each be at most six. Example: numIn 2 and numFun 4 give in00/in01 nFun 0
     * and 1, and out00/out01 nFun 2 and 3.
     */
    private void setInterface(){
        TextView noDivice =findViewById(R.id.noDivice);
        MyIco[] In = {in00,in01,in02,in03,in04,in05};
        MyIco[] Out = {out00,out01,out02,out03,out04,out05};
        txtNomeModulo.setText(this.modSelected.nomeModulo);
        for (int i = 0; i < this.modSelected.numIn; i++) {
            In[i].setNameText(this.modSelected.nomeFunzioni[i]);
            In[i].setImgIco(getResId(this.modSelected.nomeIco[i]));
            In[i].nFun = i;
        }
        for (int i = this.modSelected.numIn; i < this.modSelected.numFun; i++) {
            Out[i - this.modSelected.numIn].setNameText(this.modSelected.nomeFunzioni[i]);
            Out[i-this.modSelected.numIn].setImgIco(getResId(this.modSelected.nomeIco[i]));
            Out[i - this.modSelected.numIn].nFun = i;
        }
        // Each known type hides the rows and icons it lacks. An unknown type leaves everything
        // visible and shows the noDivice text.
        switch (this.modSelected.mType)
        {
            case Global.WEBE_GSM_ETH:
                findViewById(R.id.Row1).setVisibility(View.GONE);
                findViewById(R.id.Row3).setVisibility(View.GONE);
                in02.setVisibility(View.GONE);
                out02.setVisibility(View.GONE);
                findViewById(R.id.tempLayout).setVisibility(View.GONE);
                break;
            case Global.WEBE_GSM:
                findViewById(R.id.Row1).setVisibility(View.GONE);
                findViewById(R.id.Row3).setVisibility(View.GONE);
                out02.setVisibility(View.GONE);
                findViewById(R.id.tempLayout).setVisibility(View.GONE);
                break;
            case Global.WEBE_LOAD:
                findViewById(R.id.Row1).setVisibility(View.GONE);
                findViewById(R.id.Row3).setVisibility(View.GONE);
                in02.setVisibility(View.GONE);
                out02.setVisibility(View.GONE);
                findViewById(R.id.gsmLayout).setVisibility(View.GONE);
                break;
            case Global.WEBE_LAN:
                out05.setVisibility(View.GONE);
                findViewById(R.id.RowExtra).setVisibility(View.GONE);
                break;
            case Global.WEBE:
                findViewById(R.id.Row3).setVisibility(View.GONE);
                in05.setVisibility(View.GONE);
                findViewById(R.id.RowExtra).setVisibility(View.GONE);
                break;
            default:
                noDivice.setVisibility(View.VISIBLE);
                break;
        }

    }

    public void showToast(final String toast)
    {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    public int getResId(String nameImg) {

        String mdrawableName = "@drawable/"+ nameImg;
        return getResources().getIdentifier(mdrawableName , null, getPackageName());

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle("Personalizza");
        menu.add(0, 1, 1, "Icona");
        // The long-pressed view's tag holds a view id name, which is resolved in this package and
        // looked up to find the MyIco the dialog will edit.
        icoSelected = findViewById(getResources().getIdentifier(v.getTag().toString(),"id",getPackageName()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getItemId()==1){

            IcoDialog dialog = new IcoDialog (this,icoSelected,modSelected);
            dialog.show();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only item 2 is added, and only for a local LOAD module.
        if(modSelected.mType == Global.WEBE_LOAD&&modSelected.isLocal){
            menu.add(0, 2, 2, "Impostazioni modulo");}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids 0 to 4 each open a dialog or another screen; any other id falls through and still
        // returns true.
        switch (item.getItemId()){
            case 0:
                TimerDialog dialogTimer = new TimerDialog(this,modSelected);
                dialogTimer.show();
                break;
            case 1:
                PushDialog dialog = new PushDialog(this,modSelected);
                dialog.show();
                break;
            case 2:
                // The type is checked again. closeConn stops the loop and timer before the
                // configuration screen opens with the module as JSON under "moduloConfig".
                if(modSelected.mType == Global.WEBE_LOAD){
                    finish();
                    closeConn();
                    Intent i = new Intent(this, ConfigLoadActivity.class);
                    i.putExtra("moduloConfig", new Gson().toJson(modSelected));
                    startActivity(i);
                }
                break;
            case 3:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setMessage("Vuoi procedere con la sicronizzazione del modulo?").setPositiveButton("PROCEDI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag must be set before the request goes out, or the info reply is
                        // ignored in onProgressUpdate.
                        richiestaInfo = true;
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
            case 4:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setMessage("Vuoi scrivere la configurazione sul modulo?").setPositiveButton("PROCEDI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A true result only means the frame was handed to the client, not that
                        // the module applied it.
                        if(ConfigInformazioni()){
                            showToast("Configurazione inivata");
                        }
                    }
                })
                        .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
                break;
        }
        return true;
    }


    /**
     * Looks up the tapped icon through its tag, flips or sets its bit in regActual according to
     * the module type, and writes register 3. On a successful send the icons are recoloured from
     * the local value at once; the module's later register-3 reply overwrites regActual.
     */
    public void commandClick(View v){

        String res = v.getTag().toString();
        int idMyIco = getResources().getIdentifier(res, "id", getPackageName());
        MyIco ico = findViewById(idMyIco);
        int nFun = ico.nFun;
        switch (this.modSelected.mType)
        {
            case Global.WEBE_LAN:
                // For LAN, bit nFun+1 of mOpt1 picks the action. Example: nFun 7 gives regOut 256,
                // which tests mOpt1 bit 8. If that bit is clear, bit 7 is toggled, so regActual
                // 0x0040 becomes 0x00C0. If it is set, bit 7 is only set, so a second tap leaves
                // it on.
                if(nFun>5) {
                    int regOut = (int) Math.pow(2, nFun + 1);
                    regOld = regActual;
                    if ((this.modSelected.mOpt1 & regOut) / regOut == 0)
                        regActual = regActual ^ (regOut >> 1);
                    else
                        regActual = regActual | (regOut >> 1);

                    // The value goes out split by the MSB and LSB masks; 0x00C0 is sent as 0x00
                    // and 0xC0.
                    if (ScritturaRegistro(3, (regActual & MSB) / 256, regActual & LSB))
                        updateStatusGUI((byte) ((regActual & MSB) / 256), (byte) (regActual & LSB));
                    else
                        showToast(err_SendPck);
                }
                break;
            case Global.WEBE_LOAD:
            case Global.WEBE_GSM_ETH:
                // For these types, any nFun of 1 or less is ignored and the tap toggles bit nFun.
                // Example: nFun 2 gives regOut 4, so regActual 0x0001 becomes 0x0005, which
                // updateStatusGUI shows on out00.
                if(nFun>1) {
                    int regOut = (int) Math.pow(2, nFun);
                    regOld = regActual;
                    regActual = regActual ^ regOut;
                    if (ScritturaRegistro(3, (regActual & MSB) / 256, regActual & LSB))
                        updateStatusGUI((byte) ((regActual & MSB) / 256), (byte) (regActual & LSB));
                    else
                        showToast(err_SendPck);
                }
                break;
            case Global.WEBE:
                // nFun 5 to 7 flip bits 5 to 7, the bits updateStatusGUI shows on out00 to out02.
                if(nFun>4) {
                    int regOut = (int) Math.pow(2, nFun);
                    regOld = regActual;
                    regActual = regActual ^ regOut;
                    if (ScritturaRegistro(3, (regActual & MSB) / 256, regActual & LSB))
                        updateStatusGUI((byte) ((regActual & MSB) / 256), (byte) (regActual & LSB));
                    else
                        showToast(err_SendPck);
                }
                break;
            case Global.WEBE_GSM:
                // nFun 3 and 4 flip bits 3 and 4, shown on out00 and out01.
                if(nFun>2) {
                    int regOut = (int) Math.pow(2, nFun);
                    regOld = regActual;
                    regActual = regActual ^ regOut;
                    if (ScritturaRegistro(3, (regActual & MSB) / 256, regActual & LSB))
                        updateStatusGUI((byte) ((regActual & MSB) / 256), (byte) (regActual & LSB));
                    else
                        showToast(err_SendPck);
                }
                break;
        }

    }

    /**
     * Seven-byte frame: preamble, address low byte, address high nibble with command code,
     * register number, new high byte, new low byte and checksum.
     */
    public boolean ScritturaRegistro(int Registro, int NewMSB, int NewLSB){
            byte cmd7[] = new byte[7];
            // The low 8 bits of the address go to byte 1, and bits 8–11 go to the high nibble of
            // byte 2. Example: address 0x123 gives idRS485 0x23, and 0x123/16 = 0x12 masked to
            // 0x10, so byte 2 of a write is 0x19; onProgressUpdate reverses this.
            int idRS485 = modSelected.address & 0x00FF;
            int netID = (modSelected.address / 16) & 0x00F0;
            cmd7[0] = PREAMBOLO;
            cmd7[1] = (byte) idRS485;
            cmd7[2] = (byte) (netID & 0xF0 | CmdScritturaReg);
            cmd7[3] = (byte) Registro;
            cmd7[4] = (byte) NewMSB;
            cmd7[5] = (byte) NewLSB;
            // The checksum covers bytes 0 to 5 and is the last byte, as in every frame built here.
            cmd7[6] = (byte) calcolaCheckSum(cmd7, 0, 6);
            if (sendMsg(cmd7)) {
                return true;
            }
            return false;
     }

    //LETTURA REGISTRO
    public boolean LetturaRegistro (int Registro) {
        // Five-byte request with the register number in byte 3. Frames carrying a register value
        // are handled in onProgressUpdate under CmdScritturaReg, by number: 3 for status, 13 for
        // temperature and 7 for GSM.
        int idRS485 = modSelected.address & 0x00FF;
        int netID = (modSelected.address / 16) & 0x00F0;

        byte cmd5[] =  new byte[5];
        cmd5[0] = PREAMBOLO;
        cmd5[1] = (byte) idRS485;
        cmd5[2] =	(byte) (netID & 0xF0 | CmdLetturaReg);
        cmd5[3] = (byte) Registro;

        cmd5[4] = (byte) calcolaCheckSum(cmd5,0,4);

        if(sendMsg(cmd5)){
            return true;
        }
        return false;
    }

    public boolean LetturaCFG ()
    {
        // Extended frame whose sub-command byte is CmdLetturaCFG. Frames with sub-command CmdCFG,
        // handled in onProgressUpdate, are what fill mOpt1 to mOpt4.
        int idRS485 = modSelected.address & 0x00FF;
        int netID = (modSelected.address / 16) & 0x00F0;
        byte cmd6[] = new byte[6];
        cmd6[0] = PREAMBOLO;
        cmd6[1] = (byte) idRS485;
        cmd6[2] =	(byte) (netID & 0xF0 | CmdEsteso);
        cmd6[3] = 0;
        cmd6[4] = CmdLetturaCFG;
        cmd6[5] = (byte) (calcolaCheckSum(cmd6,0,5));

        if(sendMsg(cmd6)) {
            return true;
        }
        return false;
    }

    public boolean LetturaStato ()
    {
        // Shortest frame, four bytes: the header with CmdLetturaStati and a checksum of the first
        // three bytes.
        byte cmd4[] = new byte[4];
        int idRS485 = modSelected.address & 0x00FF;
        int netID = (modSelected.address / 16) & 0x00F0;
        cmd4[0] = PREAMBOLO;
        cmd4[1] = (byte) idRS485;
        cmd4[2] = (byte) (netID & 0xF0 | CmdLetturaStati);
        cmd4[3] = (byte) calcolaCheckSum(cmd4,0,3);

        if(sendMsg(cmd4)){
            return true;
        }
        return false;
    }

    public boolean LetturaInformazioni ()
    {
        // Extended frame whose sub-command byte is 'I'. The info reply is parsed only while
        // richiestaInfo is true.
        byte cmd6[] =  new byte[6];
        int idRS485 = modSelected.address & 0x00FF;
        int netID = (modSelected.address / 16) & 0x00F0;
        cmd6[0] = PREAMBOLO;
        cmd6[1] = (byte) idRS485;
        cmd6[2] = (byte) (netID & 0xF0 | CmdEsteso);
        cmd6[3] = 0;
        cmd6[4] = (byte)'I';
        cmd6[5] = (byte) calcolaCheckSum(cmd6,0,5);

        if(sendMsg(cmd6)){
            return true;
        }
        return false;
    }

    public boolean ConfigCronoTermostato(){
        // 90 bytes: a five-byte header, seven blocks of 12, and a checksum. Block i starts at
        // 5+12i, so block 6 spans bytes 77–88 and the checksum is byte 89.
        byte cmd90[] =  new byte[5+12*7+1];
        int idRS485 = modSelected.address & 0x00FF;
        int netID = (modSelected.address / 16) & 0x00F0;
        cmd90[0] = PREAMBOLO;
        cmd90[1] = (byte) idRS485;
        cmd90[2] = (byte) (netID & 0xF0 | CmdEsteso);
        cmd90[3] = 41;
        cmd90[4] = (byte)'t';
        for(int i=0;i<7;i++) {

            cmd90[0+5+12*i] = 0x00;  //Ora inizio 1 fascia
            cmd90[1+5+12*i] = 0x00;  //Minuti inizio 1 fascia
            cmd90[2+5+12*i] = 50+30; //Temperatura 1 fascia
            cmd90[3+5+12*i] = 0x55;  //Ora fine 1 fascia
            cmd90[4+5+12*i] = 0x55;  //Minuti fine 1 fascia
            cmd90[5+5+12*i] = 0x00;  //Temperatura 1 fascia

            cmd90[6+5+12*i] = (byte)0xA0;  //Ora inizio 2 fascia
            cmd90[7+5+12*i] = (byte)0xAA; //Minuti inizio 2 fascia
            cmd90[8+5+12*i] = 0x00; //Temperatura 2 fascia
            cmd90[9+5+12*i] = (byte)0xAA;  //Ora fine 2 fascia
            cmd90[10+5+12*i] = (byte)0xAA;  //Minuti fine 2 fascia
            cmd90[11+5+12*i] = 0x00;  //Temperatura 2 fascia
        }
        cmd90[cmd90.length-1] = (byte) calcolaCheckSum(cmd90,0,cmd90.length-1);

        if(sendMsg(cmd90)){
            return true;
        }
        return false;
    }

    public boolean ConfigInformazioni(){

        int idRS485 = modSelected.address & 0x00FF;
        int netID = (modSelected.address / 16) & 0x00F0;
        // Frame layout: bytes 0 to 4 are the header; 5 to 34 hold the name (30 bytes); 35 to 84
        // the address (50 bytes); then one icon id per function; then 15 bytes per function name,
        // as many as fit before the checksum.
        // An extra name field follows for one type, and the checksum sits in the last byte. Unused
        // bytes stay zero.
        byte cmd166[] =  new byte[166];
        cmd166[0] = PREAMBOLO;
        cmd166[1] = (byte) idRS485;
        cmd166[2] = (byte) (netID & 0xF0 | CmdEsteso);
        cmd166[3] = (byte)'O';
        cmd166[4] = (byte)'i';
        char temp[]=null;
        // Each char is cast to a byte, keeping its low 8 bits. A name of up to 30 characters stays
        // within bytes 5–34, and the second loop zero-fills the rest of the field.
        temp = modSelected.nomeModulo.toCharArray();
        for(int i=0;i<temp.length;i++ )
            cmd166[5+i] = (byte)temp[i];
        for(int i=temp.length;i<LengthNameImp;i++)
            cmd166[5+i] = 0;
        // A null address is replaced on the module object itself, so a later save also stores the
        // empty string.
        if(modSelected.indirizzo==null)
            modSelected.indirizzo ="";
        temp = modSelected.indirizzo.toCharArray();
        for(int i=0;i<temp.length;i++ )
            cmd166[35+i] = (byte)temp[i];
        for(int i=temp.length;i<LengthAddress;i++)
            cmd166[35+i] = 0;

        // One icon id byte per function, from byte 85 onward.
        for(int i =0;i<modSelected.numFun;i++)
            cmd166[LengthNameImp+LengthAddress+5+i] = (byte)Global.GetIDIco(modSelected.nomeIco[i]);
        // Names start right after the icon ids; with numFun 4 that is byte 89.
        int offset = LengthNameImp+LengthAddress+5+modSelected.numFun;

        // A slot is written only if its end stays below 166. With numFun 4 and offset 89, all four
        // fit (the last covers 134–148). With numFun 6 and offset 91, slot 4 would need 91+75 =
        // 166, so only four names are written.
        for(int j = 0;j<modSelected.numFun && (j+1)*LengthNameF+offset<cmd166.length;j++){
            temp = modSelected.nomeFunzioni[j].toCharArray();
            for(int i=0;i<temp.length;i++ )
                cmd166[i+j*LengthNameF+offset] = (byte)temp[i];
            for(int i=temp.length;i<LengthNameF;i++)
                cmd166[i+j*LengthNameF+offset] = 0;
        }

        // 60 bytes is four name slots. With numFun 4 the extra name fills 149–163, byte 164 stays
        // zero and the checksum takes 165.
        offset += 60;

        if(modSelected.mType == Global.WEBE_LOAD){
            if(modSelected.nomeFunzExtra==null)
                modSelected.nomeFunzExtra="Temperatura";
            temp = modSelected.nomeFunzExtra.toCharArray();
            // The extra name is cut to 15 characters, unlike the module name and address.
            for(int i=0;i<temp.length && i<LengthNameF;i++ )
                cmd166[i+offset] = (byte)temp[i];
            for(int i=temp.length;i<LengthNameF;i++)
                cmd166[i+offset] = 0;
        }
        cmd166[cmd166.length-1] = (byte)calcolaCheckSum(cmd166,0,cmd166.length-1);

        if(sendMsg(cmd166)){
            return true;
        }
        return false;
    }

    /**
     * Sums the signed bytes and keeps the low 8 bits, which in two's complement match the unsigned
     * sum mod 256. Example: 0x35, 0x23, 0x19, 0x03 add to 53+35+25+3 = 116 = 0x74.
     */
    private int calcolaCheckSum(byte[] stringacomando,int inizio, int numByte)
    {
        int checksum = 0;
        int i=inizio;
        for (i=inizio;i<(inizio+numByte);i++)
        {
            checksum += stringacomando[i];
        }
        checksum &=0xFF;  // solo il byte meno significativo con cast a unsigned
        return checksum;
    }

    /**
     * Returns false when no client exists yet; otherwise returns the client's own result.
     */
    private boolean sendMsg(byte[] msg){
        if(mTcpClient != null) {
            return mTcpClient.sendMessage(msg);
        }
        return false;
    }

    /**
     * Replaces the entry at modSelected.indexList in the saved JSON array and writes it back.
     * apply() stores it asynchronously, and the index must match the module's place in that list.
     */
    private void salva(){
        SharedPreferences prefs =  getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE );
        Gson gson = new Gson();
        String json = prefs.getString(Global.MOD_SAVED, "");
        Modulo[] moduliMem = gson.fromJson(json, Modulo[].class);
        moduliMem[modSelected.indexList] = modSelected;
        SharedPreferences.Editor editor = prefs.edit();
        json = gson.toJson(moduliMem);
        editor.putString(Global.MOD_SAVED, json);
        editor.apply();
    }

    /**
     * doInBackground runs on a worker thread. Each frame passed to messageReceived goes through
     * publishProgress, so onProgressUpdate handles frames on the main thread in arrival order.
     */
    public class connectTaskTcp extends AsyncTask<String, byte[],TCPClient> {

        @Override
        protected TCPClient doInBackground(String... message) {
            /*
            listener      : serve per ricevere dati dal server
            dstAddress    : indirizzo del sever al quale connettersi
            dstPort       : porta su cui è in ascolto il server
             */
            while(!stop) {
                // Whenever run() returns, a fresh client to the same ip and port is built, until
                // stop becomes true.
                mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                    @Override
                    //messageReceived : messaggio ricevuto dal server
                    public void messageReceived(byte[] message) {
                        //this method calls the onProgressUpdate
                        publishProgress(message);
                    }
                }, modSelected, ip , port);
                mTcpClient.run();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(byte[]... values) {
            super.onProgressUpdate(values);
            int address=0;
            byte[] res = values[0];
            // Frames shorter than four bytes cannot hold a header and checksum and are dropped.
            if (res == null || res.length < 4)
                return;
            // Rebuilds the sender address, e.g. byte 2 0x19 and byte 1 0x23 give 0x100+0x23 =
            // 0x123. Frames for another address, without the preamble, or with a wrong last byte
            // are ignored.
            int netID = (res[2] &0x00F0)<<4;
            address = res[1]&0x00FF;
            address +=netID;
            if ((res[0]==PREAMBOLO) && (modSelected.address == address) ) {
                if(res[res.length-1]==(byte)calcolaCheckSum(res,0,res.length-1))
                {
                    // The low nibble of byte 2 is the command code.
                    switch (res[2]&0x0F)
                    {
                        case CmdEsteso:
                            // Extended frames need at least six bytes before the sub-command at
                            // byte 4 is read.
                            if (res.length < 6)
                                break;
                            switch (res[4])
                            {

                                case CmdInformazioni:
                                    if(richiestaInfo) {
                                        // Function names start after the header, name, address and
                                        // icon ids, plus one byte for LOAD. Example: numFun 4 on
                                        // LOAD gives 5+30+50+4+1 = 90, so name i starts at 90+15i.
                                        int LastIdFun = LengthNameImp + LengthAddress + (modSelected.numFun)+5;
                                        if(modSelected.mType==Global.WEBE_LOAD)
                                            LastIdFun++;
                                        modSelected.nomeModulo="";
                                        // Each string is copied until a zero byte, the field width
                                        // or the end of the reply, whichever comes first.
                                        for(int i=0;i<LengthNameImp && 5+i<res.length;i++){
                                            if(res[5+i]==0)
                                                break;
                                            modSelected.nomeModulo+=(char)res[5+i];
                                        }
                                        modSelected.indirizzo = "";
                                        for(int i=0;i<LengthAddress && LengthNameImp+5+i<res.length;i++){
                                            if(res[LengthNameImp+5+i]==0)
                                                break;
                                            modSelected.indirizzo+=(char)res[LengthNameImp+5+i];
                                        }

                                        for (int i = 0; i < modSelected.numFun; i++) {
                                            int posIco = i + LengthNameImp + LengthAddress + 5;
                                            // Bytes are signed, so ids of 128 or more read as
                                            // negative; these, missing bytes and unmapped ids all
                                            // fall back to "onoff".
                                            int idIco = posIco < res.length ? res[posIco] : -1;
                                            if (idIco >= 0 && idIco < Global.mappaIcoNomeID.length && Global.mappaIcoNomeID[idIco] != null)
                                                modSelected.nomeIco[i] = Global.mappaIcoNomeID[idIco];
                                            else
                                                modSelected.nomeIco[i] = "onoff";
                                            modSelected.nomeFunzioni[i] = "";
                                            for (int j = 0; j < LengthNameF && LastIdFun + j + (i*LengthNameF) < res.length;j++){
                                                if(res[LastIdFun + j + (i*LengthNameF)]==0)
                                                    break;
                                                modSelected.nomeFunzioni[i]+=(char)res[LastIdFun + j + (i*LengthNameF)];
                                            }
                                        }
                                        // Only in00 and in01 are relabelled here; all parsed names
                                        // and icons are saved, but the other icons keep their
                                        // current labels.
                                        in00.setNameText(modSelected.nomeFunzioni[0]);
                                        in00.setImgIco(getResId(modSelected.nomeIco[0]));
                                        in01.setNameText(modSelected.nomeFunzioni[1]);
                                        in01.setImgIco(getResId(modSelected.nomeIco[1]));

                                        salva();

                                        richiestaInfo = false;
                                        showToast("Impostazioni caricate e salvate");
                                    }
                                    break;
                                // The cast turns 0xFF into -1 to match the signed byte from
                                // res[4]. The first such frame ends the wait: startTimer replaces
                                // the password timer and the controls return. Later ones are
                                // ignored.
                                case (byte) CmdPassword:                //auth
                                    if(!isAutheticate) {
                                        isAutheticate = true;
                                        startTimer();
                                        showProgress(false);
                                    }
                                    break;
                                case CmdCFG :
                                    if (res.length < 27)
                                        break;
                                    // Each option is a big-endian pair, e.g. 0x01 and 0x80 give
                                    // 0x0180. Index 26 is the highest read, hence the 27-byte
                                    // minimum. mOpt1 is what commandClick checks for LAN outputs.
                                    modSelected.mOpt1 = ((res[13]&0x00FF)<<8)|(res[14]&0x00FF);
                                    modSelected.mOpt2 = ((res[19]&0x00FF)<<8)|(res[20]&0x00FF);
                                    modSelected.mOpt3 = ((res[11]&0x00FF)<<8)|(res[12]&0x00FF);
                                    modSelected.mOpt4 = ((res[25]&0x00FF)<<8)|(res[26]&0x00FF);
                                    break;
                            }
                            break;
                        case CmdScritturaReg:
                            if (res.length < 6)
                                break;
                            // Byte 3 is the register number and bytes 4–5 its value.
                            switch (res[3]) {
                                case 3:
                                    updateStatusGUI(res[4], res[5]);
                                    // Keeps the next local toggle in step with the module, e.g.
                                    // 0x01 and 0x40 give 0x0140.
                                    regActual = (res[4]<<8)|(res[5]&0xFF);
                                    break;
                                case 13:
                                    updateTemp(res[4],res[5]);
                                    break;
                                case 7:
                                    updateGsm(res[4],res[5]);
                                    break;
                            }
                            break;

                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();      }
    }

    /**
     * Each icon takes one bit as 0 or 1: inputs through setRedTrasparent, outputs through
     * setGreenTrasparent. Masking then shifting works on the signed byte too: 0x80 (-128) & 0x80
     * >> 7 gives 1.
     */
    private void updateStatusGUI(byte bMsb,byte bLsb){
        switch (this.modSelected.mType)
        {
            // LAN: inputs on bits 0–5, outputs on bits 6–10; bit 8 is bit 0 of bMsb.
            case Global.WEBE_LAN:
                in00.setRedTrasparent(bLsb & 0x01);
                in01.setRedTrasparent((bLsb & 0x02) >> 1);
                in02.setRedTrasparent((bLsb & 0x04) >> 2);
                in03.setRedTrasparent((bLsb & 0x08) >> 3);
                in04.setRedTrasparent((bLsb & 0x10) >> 4);
                in05.setRedTrasparent((bLsb & 0x20) >> 5);

                out00.setGreenTrasparent((bLsb & 0x40) >> 6);
                out01.setGreenTrasparent((bLsb & 0x80) >> 7);
                out02.setGreenTrasparent(bMsb & 0x01);
                out03.setGreenTrasparent((bMsb & 0x02) >> 1);
                out04.setGreenTrasparent((bMsb & 0x04) >> 2);

                break;
            // Inputs on bits 0–1, outputs on bits 2–3.
            case Global.WEBE_LOAD:
            case Global.WEBE_GSM_ETH:
                in00.setRedTrasparent(bLsb & 0x01);
                in01.setRedTrasparent((bLsb & 0x02) >> 1);

                out00.setGreenTrasparent((bLsb & 0x04) >> 2);
                out01.setGreenTrasparent((bLsb & 0x08) >> 3);
                break;

            // Inputs on bits 0–4, outputs on bits 5–7.
            case Global.WEBE:
                in00.setRedTrasparent(bLsb & 0x01);
                in01.setRedTrasparent((bLsb & 0x02) >> 1);
                in02.setRedTrasparent((bLsb & 0x04) >> 2);
                in03.setRedTrasparent((bLsb & 0x08) >> 3);
                in04.setRedTrasparent((bLsb & 0x10) >> 4);

                out00.setGreenTrasparent((bLsb & 0x20) >> 5);
                out01.setGreenTrasparent((bLsb & 0x40) >> 6);
                out02.setGreenTrasparent((bLsb & 0x80) >> 7);
                break;
            // Inputs on bits 0–2, outputs on bits 3–4.
            case Global.WEBE_GSM:
                in00.setRedTrasparent(bLsb & 0x01);
                in01.setRedTrasparent((bLsb & 0x02) >> 1);
                in02.setRedTrasparent((bLsb & 0x04) >> 2);

                out00.setGreenTrasparent((bLsb & 0x08) >> 3);
                out01.setGreenTrasparent((bLsb & 0x10) >> 4);
                break;
        }

    }

    /**
     * The two bytes form a signed 16-bit value in hundredths of a degree, shown only for LOAD
     * modules.
     */
    private void updateTemp(byte H,byte L){

        if(this.modSelected.mType != Global.WEBE_LOAD) {
            txtTempDec.setText("--,");
            txtTempVirgola.setText("--");
        }
        else {
            // Example: 0x09, 0x29 give 2345, i.e. 23.45. The high byte is signed, so 0xFC, 0xE0
            // give -800, i.e. -8.00, which falls in the "--" band.
            double Temp= ((double) ((H<<8)|(L&0xff)))/100 ;
            if(Temp>100||Temp<=-7.95) {
                txtTempDec.setText("--,");
                txtTempVirgola.setText("--");
            }
            else if(Temp>50){
                txtTempDec.setText("HOT ");
                txtTempVirgola.setText("");
            }
            else if(Temp>-7.95&&Temp<-7.9){
                txtTempDec.setText("COLD ");
                txtTempVirgola.setText("");
            }
            else{
                // Splits the decimal text at the point: 23.45 shows "23" and ".45", and 23.4 shows
                // "23" and ".4".
                String[] res = String.valueOf(Temp).split("\\.");
                txtTempDec.setText(res[0]);
                txtTempVirgola.setText("." + res[1]);
            }

        }
    }

    /**
     * Only GSM types show a level; the others show the empty icon and "--".
     */
    private void updateGsm(byte  H,byte iL){
        if(this.modSelected.mType == Global.WEBE_GSM_ETH||this.modSelected.mType == Global.WEBE_GSM) {
            // Only the low 6 bits count, so levels run from 0 to 63. Example: 0x52 gives 18, which
            // shows gsm3.
            byte L = (byte) (iL & 0x3F);
            if (L >= 24)
                signalGsm.setImageResource(R.drawable.gsm4);
            else if (L >= 16)
                signalGsm.setImageResource(R.drawable.gsm3);
            else if (L >= 9)
                signalGsm.setImageResource(R.drawable.gsm2);
            else if (L >= 1)
                signalGsm.setImageResource(R.drawable.gsm1);
            else
                signalGsm.setImageResource(R.drawable.gsm0);
            txtGSM.setText(String.valueOf(L));
        }
        else {
            signalGsm.setImageResource(R.drawable.gsm0);
            txtGSM.setText("--");
        }
    }

    public void startTimer() {
        // The password timer, if any, is cancelled before it is replaced.
        if(timer!=null)
            stoptimertask();

        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // Ticks do nothing once the task is gone or cancelled.
                if(taskTcp==null || taskTcp.isCancelled() )
                    return;

                // Register 3 is read on every tick; LOAD also reads temperature and the GSM types
                // also read signal level.
                LetturaRegistro(3);
                if(modSelected.mType == Global.WEBE_LOAD){
                    try {
                        // The 400 ms pause spaces the second request from the status
                        // request. It runs on the Timer thread, so the UI does not wait.
                        TimeUnit.MILLISECONDS.sleep(400);
                        LetturaRegistro(13);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if(modSelected.mType == Global.WEBE_GSM||modSelected.mType == Global.WEBE_GSM_ETH){
                    try {
                        TimeUnit.MILLISECONDS.sleep(400);
                        LetturaRegistro(7);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The first poll runs after 200 ms and then every 30 s. The requests go out from the Timer
        // thread; replies reach the main thread through onProgressUpdate.
        timer.schedule(timerTask, 200, IntervalTmr);
    }
    /**
     * Five seconds after the start, and every 30 s after that until startTimer replaces this
     * timer, checks whether a password reply has arrived. If not, it stops the timer and leaves
     * through onBackPressed, which closes the connection.
     */
    public void startTimerPass() {
        if(timer!=null)
            stoptimertask();

        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // The Timer thread must not touch views or finish the activity, so the check is
                // posted to the main thread.
                handler.post(new Runnable() {
                    public void run() {
                        if(!isAutheticate){
                            stoptimertask();
                            onBackPressed();
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 5000, IntervalTmr);
    }

    /**
     * Timer.cancel drops all scheduled tasks. Setting timer to null tells the start methods that
     * nothing is left to cancel.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Set only by closeConn; read by the receive loop in doInBackground and by onDestroy.
     */
    private boolean stop = false;
    /**
     * Shared by all six output icons.
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            commandClick(v);
        }
    };

    View.OnClickListener clickTemp = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The toast only reports that the request was sent; the shown value changes when
            // updateTemp handles the reply.
            if(LetturaRegistro(13))
                showToast("Temperatura aggiornata!!");
            else
                showToast(err_SendPck);

        }
    };

    /**
     * Same pattern as clickTemp, for register 7 and updateGsm.
     */
    View.OnClickListener clickGsm = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(LetturaRegistro(7))
                showToast("Segnale GSM aggiornato!!");
            else
                showToast(err_SendPck);

        }
    };
    /**
     * Shown whenever sendMsg returns false.
     */
    private static final String err_SendPck = "Errore invio pacchetto";


    /**
     * Command codes carried in the low nibble of byte 2 of every frame.
     */
    private static final int CmdLetturaReg = 0x08;
    private static final int CmdScritturaReg = 0x09;
    private static final int CmdLetturaStati = 0x0A;
    private static final int CmdEsteso = 0x0C;

    /**
     * Sub-commands carried in byte 4 of extended frames.
     */
    private static final int CmdLetturaCFG = 'L';
    private static final int CmdInformazioni = 'i';
    private static final int CmdPassword = 0xFF;
    private static final int CmdCFG = 'l';

    /**
     * First byte of every frame sent, and required on every frame accepted.
     */
    private static final int PREAMBOLO = 0x35;

    /**
     * Poll period in milliseconds, also used as the repeat period of the password timer.
     */
    private static final int IntervalTmr = 30000;

    /**
     * Split regActual into the two value bytes of a register write.
     */
    private static final int MSB = 0xFF00;
    private static final int LSB = 0x00FF;

}
