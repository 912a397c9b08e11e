/*
 * Loads the configuration of one saved module over TCP, shows it in spinners and time fields, and
 * writes an edited configuration back. onCreate decodes the module from the intent's JSON and
 * starts connectTaskTcp, whose background loop keeps a TCPClient running and hands each received
 * frame to onProgressUpdate on the UI thread. It then either waits for a password reply or starts
 * the polling timer at once. The timer sends a config read and two register reads every second.
 * onProgressUpdate checks each reply's preamble, address and checksum, stores the values in
 * modSelected, and calls updataGui once all three replies are in or more than two rounds have run.
 * btnApplicaClick packs the spinner choices back into the option bit fields, sends the config,
 * both time registers and a reset frame, saves the module in shared preferences and closes the
 * connection; the Timer thread, the background task and the UI thread all share modSelected,
 * mTcpClient and the stop flag.
 */
package com.evdalia.webeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ConfigLoadActivity extends AppCompatActivity {

    /**
     * First byte of every outgoing frame; onProgressUpdate drops any received frame whose first
     * byte differs.
     */
    private static final int PREAMBOLO = 0x35;
    /**
     * Command codes go in the low nibble of frame byte 2, with bits 8-11 of the module address in
     * the high nibble; the receiver reads the command back with valuesRicev[2] & 0x0f.
     */
    private static final int CmdLetturaReg = 0x08;
    /**
     * Register replies are matched on this code too, so values requested with CmdLetturaReg are
     * parsed in the CmdScritturaReg case of onProgressUpdate.
     */
    private static final int CmdScritturaReg = 0x09;
    private static final int CmdLetturaStati = 0x0A;
    /**
     * Extended command: byte 4 of the frame carries a sub-command such as CmdLetturaCFG,
     * CmdPassword or CmdCFG.
     */
    private static final int CmdEsteso = 0x0C;

    /**
     * NIN and NOUT bound the loops over the two inputs and two outputs; MSB and LSB split a 16-bit
     * option word into its high and low frame bytes.
     */
    private static final int NIN = 2, NOUT = 2, MSB = 0xFF00, LSB = 0xFF;
    private static final int regTempOut1= 5; // Registro tempo uscita 1 o Tempo pulso tapparella
    private static final int regTempOut2 = 6; // Registro tempo uscita 2 o Tempo pulso tapparella

    private static final int CmdPassword = 0xFF;
    /**
     * Sub-command put in byte 4 of an extended frame to request the configuration; the reply is
     * recognised by CmdCFG in the same byte.
     */
    private static final int CmdLetturaCFG = 0x4C;
    private static final int CmdCFG = 0x6C;
    /**
     * Value of reciveAllcfg once the config reply (0x01) and both time registers (0x02, 0x04) have
     * been stored.
     */
    private static final int ALLCFG = 0x07;

    /**
     * Only one Timer runs at a time: startTimer and startTimerPass cancel the current one through
     * stoptimertask before creating a new one.
     */
    private Timer timer;
    private TimerTask timerTask;
    private String ip;
    private int port;
    /**
     * Set by closeConn; it ends the reconnect loop in doInBackground and tells onDestroy that the
     * connection is already closed.
     */
    private boolean stop = false;
    /**
     * Polling rounds sent since the last startTimer; more than two rounds let onProgressUpdate
     * fill the form with whatever has arrived.
     */
    private int nTentativi;


    /**
     * Module being edited, decoded from the intent; onProgressUpdate overwrites its option words
     * and registers, and btnApplicaClick writes it back to the device and to preferences.
     */
    private Modulo modSelected;
    private LinearLayout rowTime00, rowTime01, rowTime;
    private TextView txtTime, txtTime00, txtTime01;
    private TextView txtDescrizione, txtDescrIn00, txtDescrIn01, txtDescrOut00, txtDescrOut01;
    /**
     * Index i of each array is input or output i, so the loops in updataGui and btnApplicaClick
     * map bit i, or bit i plus an offset, to the matching spinner.
     */
    private Spinner[] spinnerIn, spinnerModeOutput, spinnerAlarmPolarity;
    private Spinner spinnerModFun, spinnerIn00, spinnerIn01, spinnerOut00a, spinnerOut00b, spinnerOut01a, spinnerOut01b;
    private LinearLayout layIn00,layIn01,layOut00,layOut01;
    private Button btnApplicaCfg;
    private MyIco in00, in01, out00, out01;

    /************Costrutti x finestra atteza ***************/
    private ProgressBar progBar;
    private ScrollView scrollForm;
    private RelativeLayout footer;
    /**
     * taskTCP owns the background connection loop; mTcpClient is replaced on every reconnect, so
     * sendMsg uses the latest client and returns false before the first one exists.
     */
    private connectTaskTcp taskTCP;
    private TCPClient mTcpClient;

    private String modIndipendente = "Ogni ingresso è indipendente dalle uscite e sia gli ingressi che le uscite possono essere modificati a piacimento";
    private String modSerranda = "In modalità serranda l'ingresso pulsato IN1 comanda i relay in maniera ciclica (Apri - Stop - Chiudi) mentre l'ingresso IN2 è libero e può essere utilizzato per verificare l'apertura o la chiusura di una serrenda tramite un contatto";
    private String modCarichi =  "L'ingresso IN1 comanda l'uscita OUT1 e l'ingresso IN2 comanda l'uscita OUT2, gli ingressi sono in modalità impulsata";
    private String modTapparella = "L'ingresso IN1 apre la tapparella attivando l'uscita OUT1, l'ingresso IN2 chiude la tapparella attivando l'uscita OUT2.In questa modalità non possono essere attivati entrmbi i relay contemporaneamente";
    /**
     * Indexed by the position of spinnerModFun, so its order must match the modFunzionamentoModulo
     * array: indipendente, serranda, carichi, tapparella.
     */
    private String  arrayDescrizioni []={modIndipendente,modSerranda,modCarichi,modTapparella};


    /**
     * Set by the first password reply; startTimerPass goes back to the previous screen if it is
     * still false when its timeout fires.
     */
    private boolean isAutheticate;
    /**
     * Bit set of the replies received in the current polling: 0x01 config, 0x02 register
     * regTempOut1, 0x04 register regTempOut2.
     */
    private int reciveAllcfg;

    private int []timeJamming= {3,4 , 5 , 6 , 7,8,9,10,15};
    /**
     * Created on the UI thread, so Runnables posted to it from the Timer thread run there.
     */
    private final Handler handler = new Handler();


    /**
     * Binds the views, fills the spinners and wires the visibility listeners, then decodes the
     * module and starts the connection before choosing between the password wait and immediate
     * polling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_configload);


        progBar = findViewById(R.id.progressBar);
        scrollForm = findViewById(R.id.scroll_form);
        footer = findViewById(R.id.footer);
        spinnerModFun =  findViewById(R.id.spinnerModFun);

        spinnerIn00 = findViewById(R.id.spinnerIn00);
        spinnerIn01 = findViewById(R.id.spinnerIn01);

        spinnerOut00a = findViewById(R.id.spinnerOut00a);
        spinnerOut01a = findViewById(R.id.spinnerOut01a);

        spinnerOut00b = findViewById(R.id.spinnerOut00b);
        spinnerOut01b = findViewById(R.id.spinnerOut01b);

        layIn00 = findViewById(R.id.layIn00);
        layIn01 = findViewById(R.id.layIn01);

        layOut00 = findViewById(R.id.layOut00);
        layOut01 = findViewById(R.id.layOut01);


        rowTime = findViewById(R.id.RowTime);
        rowTime00 = findViewById(R.id.RowTime00);
        rowTime01 = findViewById(R.id.RowTime01);
        btnApplicaCfg =findViewById(R.id.btn_applica);

        txtDescrizione = findViewById(R.id.txtDescrizione);

        txtDescrIn00=findViewById(R.id.descrIn00);
        txtDescrIn01=findViewById(R.id.descrIn01);

        txtDescrOut00=findViewById(R.id.descrOut00);
        txtDescrOut01=findViewById(R.id.descrOut01);

        txtTime= findViewById(R.id.txtTime);
        txtTime00= findViewById(R.id.txtTime00);
        txtTime01= findViewById(R.id.txtTime01);


        // spinnerModeOutput holds the 'b' output spinners and spinnerAlarmPolarity the 'a' ones,
        // matching bits NOUT+i and i of mOpt1.
        spinnerIn = new Spinner[]{spinnerIn00, spinnerIn01};
        spinnerModeOutput = new Spinner[]{spinnerOut00b, spinnerOut01b};
        spinnerAlarmPolarity = new Spinner[]{spinnerOut00a,spinnerOut01a };



        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.modFunzionamentoModulo, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModFun.setAdapter(adapter);

        // Both input spinners share one adapter, and each output pair shares one, so a position
        // means the same choice on either spinner of a pair.
        ArrayAdapter<CharSequence> adapterIn = ArrayAdapter.createFromResource(this, R.array.modIngressi, R.layout.spinner_item_low);
        adapterIn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIn00.setAdapter(adapterIn);
        spinnerIn01.setAdapter(adapterIn);

        ArrayAdapter<CharSequence> adapterOutA = ArrayAdapter.createFromResource(this, R.array.modUsciteA, R.layout.spinner_item_low);
        adapterOutA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOut00a.setAdapter(adapterOutA);
        spinnerOut01a.setAdapter(adapterOutA);

        ArrayAdapter<CharSequence> adapterOutB = ArrayAdapter.createFromResource(this, R.array.modUsciteB, R.layout.spinner_item_low);
        adapterOutB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOut00b.setAdapter(adapterOutB);
        spinnerOut01b.setAdapter(adapterOutB);


        // Fires on a user choice and also when updataGui sets the position; position i selects the
        // description text and which widgets are shown.
        spinnerModFun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String text = (String) adapterView.getItemAtPosition(i);

                Toast.makeText(getApplicationContext(), "Hai selezionato: " + text , Toast.LENGTH_LONG).show();

                // arrayDescrizioni has four entries, so a fifth entry in the spinner's array would
                // throw ArrayIndexOutOfBoundsException here.
                txtDescrizione.setText(arrayDescrizioni[i]);
                updataGuiModSelection(i);


            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });






        // Position 1 of output 0's 'b' spinner hides its time row and 'a' spinner. Position 0
        // shows them again only in modes 0 and 2, so the forced setSelection(0) of modes 1 and 3
        // leaves them hidden.
        spinnerOut00b.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i==1){
                    rowTime00.setVisibility(View.GONE);
                    spinnerOut00a.setVisibility(View.GONE);
                }else{
                    if(spinnerModFun.getSelectedItemPosition()==0  ||  spinnerModFun.getSelectedItemPosition()==2  ){
                        rowTime00.setVisibility(View.VISIBLE);
                        spinnerOut00a.setVisibility(View.VISIBLE);
                    }

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        // Same rule as for output 0, applied to rowTime01 and spinnerOut01a.
        spinnerOut01b.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i==1){
                    rowTime01.setVisibility(View.GONE);
                    spinnerOut01a.setVisibility(View.GONE);
                }else{
                    if(spinnerModFun.getSelectedItemPosition()==0  ||  spinnerModFun.getSelectedItemPosition()==2  ){
                        rowTime01.setVisibility(View.VISIBLE);
                        spinnerOut01a.setVisibility(View.VISIBLE);
                    }

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        // Leggo il modulo selezionato da Open Modulo
        Intent i = getIntent();
        // Requires the moduloConfig extra to hold a Modulo serialised as JSON by Gson.
        String json= i.getStringExtra("moduloConfig");
        Gson gson = new Gson();
        modSelected = gson.fromJson(json,Modulo.class);

        // Local modules are reached on their LAN address with the fixed Global.PORT; others on the
        // external address and the port stored with the module.
        if (modSelected.isLocal)
        {
            ip = modSelected.ipAddress;
            port = Global.PORT;
        } else {
            ip = modSelected.ipEsterno;
            port = modSelected.port;
        }

        isAutheticate =false;

        // se il modulo è il webemonitor... compio l'autenticazione altrimenti avvio la lettura dei parametri
        taskTCP = new connectTaskTcp();
        // THREAD_POOL_EXECUTOR lets this long-running loop run alongside other AsyncTasks instead
        // of occupying the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            taskTCP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            taskTCP.execute();


        // For these modules polling waits for a CmdPassword reply, which onProgressUpdate turns
        // into startTimer, and startTimerPass leaves the screen if it never comes. Other modules
        // are polled at once, with the form left visible.
        if (modSelected.VerFirm>=Global.verFwPass || modSelected.mType==Global.WEBE_GSM_ETH) {
            showProgress(true);
            startTimerPass();   // timer in attesa della password
        }else{
            startTimer();    // Timmer Lettura stati
        }






    }

    /**
     * Closes the connection and timer before finishing; if any step throws, the exception is only
     * logged.
     */
    @Override
    public void onBackPressed() {
        try{
            closeConn();
            finish();
            super.onBackPressed();
        }catch (Exception e){
            Log.e("Back Error","Back Control...");
        }

    }

    /**
     * stop is set first so the loop in doInBackground exits instead of reconnecting once the
     * current client's run returns; the timer is then cancelled so no further requests are
     * scheduled.
     */
    private void closeConn() {
        stop=true;
        stoptimertask();
        if (taskTCP != null) {
            if (mTcpClient != null)
                mTcpClient.stopClient();
            taskTCP.onCancelled();
            taskTCP.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving without back (rotation, finish) stops the connection loop and the timer too.
        if (!stop)
            closeConn();
        super.onDestroy();
    }

    /**
     * show true hides the form and footer and shows the progress bar; false does the reverse.
     * Visibility is set at once and again when each fade ends, so every view finishes in the state
     * asked for.
     */
    public  void showProgress(final boolean show)
    {
        // animate() is not available below this level, so older devices only switch visibility.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            //sopra l'api 13
            int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

            scrollForm.setVisibility(show ? View.GONE : View.VISIBLE);
            scrollForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            footer.setVisibility(show ? View.GONE : View.VISIBLE);
            footer.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    footer.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            // sotto api 13
            progBar.setVisibility(show ? View.VISIBLE : View.GONE);
            scrollForm.setVisibility(show ? View.GONE : View.VISIBLE);
            footer.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }



    /**
     * Sets which spinners, fixed descriptions and time rows are shown for mode pos: 0
     * indipendente, 1 serranda, 2 carichi, 3 tapparella. Modes 1 and 3 also force hidden spinners
     * to fixed positions, so btnApplicaClick encodes the same bits whatever was chosen before. Any
     * other pos changes nothing.
     */
    private void updataGuiModSelection(int pos){

        switch (pos){
            case 0:
                //MODALITA INDIPENDENTE
                spinnerIn00.setVisibility(View.VISIBLE);
                spinnerIn01.setVisibility(View.VISIBLE);
                spinnerOut00a.setVisibility(View.VISIBLE);
                spinnerOut01a.setVisibility(View.VISIBLE);
                spinnerOut00b.setVisibility(View.VISIBLE);
                spinnerOut01b.setVisibility(View.VISIBLE);

                txtDescrIn00.setVisibility(View.GONE);
                txtDescrIn01.setVisibility(View.GONE);
                txtDescrOut00.setVisibility(View.GONE);
                txtDescrOut01.setVisibility(View.GONE);

                // Each output's time row follows its 'b' spinner: position 0 shows the row and the
                // 'a' spinner, and any other position hides both.
                if(spinnerOut00b.getSelectedItemPosition()==0){
                    rowTime00.setVisibility(View.VISIBLE);
                    spinnerOut00a.setVisibility(View.VISIBLE);
                }else{
                    rowTime00.setVisibility(View.GONE);
                    spinnerOut00a.setVisibility(View.GONE);
                }


                if(spinnerOut01b.getSelectedItemPosition()==0){
                    rowTime01.setVisibility(View.VISIBLE);
                    spinnerOut01a.setVisibility(View.VISIBLE);
                }else{
                    rowTime01.setVisibility(View.GONE);
                    spinnerOut01a.setVisibility(View.GONE);
                }
                // The shared time row is used only by modes 1 and 3.
                rowTime.setVisibility(View.GONE);
                break;



            case 1:
                //MODALITA' SERRANDA

                spinnerIn00.setVisibility(View.GONE);
                // Input 0 is hidden but forced to position 1, so bit 3 of mOpt2 is set when the
                // configuration is applied.
                spinnerIn00.setSelection(1);
                spinnerIn01.setVisibility(View.VISIBLE);
                spinnerOut00a.setVisibility(View.GONE);
                spinnerOut01a.setVisibility(View.GONE);
                spinnerOut00b.setVisibility(View.GONE);
                spinnerOut01b.setVisibility(View.GONE);

                txtDescrIn00.setVisibility(View.VISIBLE);
                txtDescrIn01.setVisibility(View.GONE);
                txtDescrOut00.setVisibility(View.VISIBLE);
                txtDescrOut01.setVisibility(View.VISIBLE);
                rowTime00.setVisibility(View.GONE);
                rowTime01.setVisibility(View.GONE);


                // One shared time field feeds both time registers in this mode.
                rowTime.setVisibility(View.VISIBLE);
                // Forced output choices: 'a' at position 1 sets polarity bits 0 and 1 of mOpt1 on
                // apply, and 'b' at position 0 leaves output mode bits 2 and 3 clear.
                spinnerOut00a.setSelection(1);
                spinnerOut00b.setSelection(0);
                spinnerOut01a.setSelection(1);
                spinnerOut01b.setSelection(0);
                break;



            case 2:
                //MODALITA CARICHI
                spinnerIn00.setVisibility(View.GONE);
                // Both inputs are forced to position 1, which sets bits 3 and 4 of mOpt2 on apply.
                spinnerIn00.setSelection(1);
                spinnerIn01.setVisibility(View.GONE);
                spinnerIn01.setSelection(1);
                spinnerOut00a.setVisibility(View.VISIBLE);
                spinnerOut01a.setVisibility(View.VISIBLE);
                spinnerOut00b.setVisibility(View.VISIBLE);
                spinnerOut01b.setVisibility(View.VISIBLE);

                txtDescrIn00.setVisibility(View.VISIBLE);
                txtDescrIn01.setVisibility(View.VISIBLE);
                txtDescrOut00.setVisibility(View.GONE);
                txtDescrOut01.setVisibility(View.GONE);


                if(spinnerOut00b.getSelectedItemPosition()==0){
                    rowTime00.setVisibility(View.VISIBLE);
                    spinnerOut00a.setVisibility(View.VISIBLE);
                }else{
                    rowTime00.setVisibility(View.GONE);
                    spinnerOut00a.setVisibility(View.GONE);
                }


                if(spinnerOut01b.getSelectedItemPosition()==0){
                    rowTime01.setVisibility(View.VISIBLE);
                    spinnerOut01a.setVisibility(View.VISIBLE);
                }else{
                    rowTime01.setVisibility(View.GONE);
                    spinnerOut01a.setVisibility(View.GONE);
                }

                rowTime.setVisibility(View.GONE);
                break;


            case 3 :
                //MODALITA' Tapparelle
                spinnerIn00.setVisibility(View.GONE);
                // Same forced values as mode 1, with input 1 also forced to position 1.
                spinnerIn00.setSelection(1);
                spinnerIn01.setVisibility(View.GONE);
                spinnerIn01.setSelection(1);
                spinnerOut00a.setVisibility(View.GONE);
                spinnerOut01a.setVisibility(View.GONE);
                spinnerOut00b.setVisibility(View.GONE);
                spinnerOut01b.setVisibility(View.GONE);

                txtDescrIn00.setVisibility(View.VISIBLE);
                txtDescrIn01.setVisibility(View.VISIBLE);
                txtDescrOut00.setVisibility(View.VISIBLE);
                txtDescrOut01.setVisibility(View.VISIBLE);
                rowTime00.setVisibility(View.GONE);
                rowTime01.setVisibility(View.GONE);

                 rowTime.setVisibility(View.VISIBLE);
                spinnerOut00a.setSelection(1);
                spinnerOut00b.setSelection(0);
                spinnerOut01a.setSelection(1);
                spinnerOut01b.setSelection(0);
                break;

        }

    }



    /**
     * Copies modSelected into the widgets; onProgressUpdate calls it once the reads are complete
     * or the attempts run out, and it then ends the progress view.
     */
    private void updataGui(){

        ////////////MODALITA DI FUNZIONAMENTO /////////////////
        // Identificazione Modalita DI funzionamento
        int reg = modSelected.mOpt1;
        // The mode is read from bits 5-6 of mOpt1, where btnApplicaClick writes selection<<5; for
        // example, a low byte of 0x49 gives (0x49 & 0x60)>>5 = 2.
        int selection = (reg & Global.MASK_MODD)>>5;      //  0110 0000
        // Setting the position triggers spinnerModFun's listener, which updates the description
        // and visibility as for a user choice.
        spinnerModFun.setSelection(selection);

        ////////////GESTIONE INGRESSI /////////////////
        // Identificazione Modalita DI funzionamento dagli ingressi
        reg = modSelected.mOpt2;
        for(int i = 0; i < NIN; i++){
            // Input i is bit i+3 of mOpt2; for example, mOpt2 0x0008 gives position 1 for input 0
            // and 0 for input 1.
            int configGet = (reg & (1<<(i+3)))>>(i+3);      // 0000 1000  x 0001 0000
            spinnerIn[i].setSelection(configGet);
        }




        ////////////Config Uscite //////////////
        reg = modSelected.mOpt1;
        for(int i=0; i<NOUT; i++){
            // Output i's polarity is bit i of mOpt1 and its mode is bit NOUT+i; a low byte of 0x49
            // gives polarity 1 for output 0 and mode 1 for output 1, with the other two bits at 0.
            int configGet = (reg & (1<<i))>>i;      // 0000 0001  x 0000 0010
            spinnerAlarmPolarity[i].setSelection(configGet);
            int configGetModOut = (reg & (1<<(NOUT+i)))>>(NOUT+i);      // 0000 0100  x 0000 1000
            spinnerModeOutput[i].setSelection(configGetModOut);
        }


        // The shared field shows register regTempOut2 and each separate field shows its own
        // register; on apply the shared value is written to both.
        txtTime.setText(String.valueOf(modSelected.regActual[regTempOut2]));
        txtTime00.setText(String.valueOf(modSelected.regActual[regTempOut1]));
        txtTime01.setText(String.valueOf(modSelected.regActual[regTempOut2]));


        showProgress(false);

    }


    /**
     * Click handler of the apply button. It rebuilds the option words from the spinners, then
     * sends the config frame, both time registers and a reset frame in that order, saves the
     * module and leaves the screen.
     */
    public void btnApplicaClick(View v){

        int selection = spinnerModFun.getSelectedItemPosition(); // Leggo la Modalita di funzionamento

        ////////////MODALITA DI FUNZIONAMENTO /////////////////
        // Leggo il registro di configurazione
        modSelected.mOpt2&=65508;          // (0xffe4) clears the mode (bits 0-1) and the inputs (bits 3-4)
        // Adds the mode into bits 0-1, cleared by the mask above; for example, mode 2 on 0xFFFF
        // gives 0xFFE4 + 2 = 0xFFE6, and input 0 at position 1 then sets bit 3 for 0xFFEE.
        modSelected.mOpt2 = modSelected.mOpt2 + selection;

        for(int i = 0; i < NIN; i++) {
            if(spinnerIn[i].getSelectedItemPosition() == 1){
                modSelected.mOpt2 |= 1<<(i+3);
            }
        }


        ////////////Config Uscite //////////////

        modSelected.mOpt1 &= 65424;           // (0xff90) di configurazione azzero tutti gli stati delle uscite

        // The 0xFF90 mask above clears bits 0-3 and 5-6 of mOpt1 and keeps bit 4; this loop sets
        // polarity bit i and mode bit i+NOUT for each output spinner at position 1.
        for(int i=0; i<NOUT; i++){

            if(spinnerAlarmPolarity[i].getSelectedItemPosition() == 1)
                modSelected.mOpt1 |= 1<<(i);

            if(spinnerModeOutput[i].getSelectedItemPosition() == 1)
                modSelected.mOpt1 |= 1<<(i+NOUT);
        }

        // The mode also goes into bits 5-6, where updataGui reads it; for example, mode 2 adds
        // 0x40.
        modSelected.mOpt1 |= selection<<5; // leggo tipo di configurazine e aggiungo il bit 5 e 6

        // salvo la configurazione
        pckgEstesoScritturaCFG();

        // The previous times are kept in regOld before the text fields overwrite regActual.
        modSelected.regOld[regTempOut1] = modSelected.regActual[regTempOut1];
        modSelected.regOld[regTempOut2] = modSelected.regActual[regTempOut2];

        // Modes 1 and 3 use the single shared field for both registers; the others use one field
        // per output. Integer.valueOf throws NumberFormatException on an empty or non-numeric
        // field, which happens after the config frame has gone but before the registers, the reset
        // and the save.
        if (selection!=1 && selection!=3) {
            modSelected.regActual[regTempOut1] = Integer.valueOf(txtTime00.getText().toString());
            modSelected.regActual[regTempOut2] = Integer.valueOf(txtTime01.getText().toString());
        }else {
            modSelected.regActual[regTempOut1] = Integer.valueOf(txtTime.getText().toString());
            modSelected.regActual[regTempOut2] = Integer.valueOf(txtTime.getText().toString());

        }
        // Each 16-bit time is sent as a high and a low byte; for example, 300 = 0x012C is sent as
        // 1 and 0x2C (44).
        ScritturaRegistro(regTempOut1,(modSelected.regActual[regTempOut1] & 0xFF00)/256,modSelected.regActual[regTempOut1] & 0x00FF);  // Tempo di impulso
        ScritturaRegistro(regTempOut2,(modSelected.regActual[regTempOut2] & 0xFF00)/256,modSelected.regActual[regTempOut2] & 0x00FF);  // Tempo di impulso


        // Sent last, after the configuration and both time registers.
        pckgReset();

        salva();

        Toast.makeText(getApplicationContext(), "Configuazione avvenuta!", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Riavvio modulo in corso!", Toast.LENGTH_LONG).show();

        // Closes the connection and timer and finishes the activity.
        onBackPressed();
        }


    /**
     * Replaces entry indexList of the Gson array stored under Global.MOD_SAVED with the edited
     * module and writes the whole array back; indexList must be a valid index into that stored
     * array, and apply() writes to disk in the background.
     */
    private void salva(){
        SharedPreferences pref = getSharedPreferences(Global.PREF_SAVED, MODE_PRIVATE);
        String moduliSaved = pref.getString(Global.MOD_SAVED, "");
        Gson gson = new Gson();
        Modulo[] modul = gson.fromJson(moduliSaved, Modulo[].class);
        modul[modSelected.indexList]=modSelected;
        SharedPreferences.Editor editorRemember = pref.edit();
        editorRemember.putString(Global.MOD_SAVED, gson.toJson(modul));
        editorRemember.apply();
    }

    /**
     * Frame layout: preamble, address low byte, command with address bits 8-11 in the high nibble,
     * register, new high byte, new low byte, and a checksum of the first six. For example, address
     * 0x2A5 gives byte 1 = 0xA5 and byte 2 = 0x09 + 0x20 = 0x29.
     */
    public boolean ScritturaRegistro(int registro, int  NewMSB, int NewLSB) {
        byte[] stringacomando=new byte[7];

        int lsb = modSelected.address &0xFF;
        // Dividing by 16 moves bits 8-11 into bits 4-7, and the mask keeps only those four bits of
        // the high part.
        int msb = (modSelected.address /16) & 0xF0;

        stringacomando[0] = (byte) PREAMBOLO;
        stringacomando[1] = (byte) lsb;
        stringacomando[2] = (byte) (CmdScritturaReg + msb);
        stringacomando[3] = (byte) registro;
        stringacomando[4] = (byte) NewMSB;
        stringacomando[5] = (byte) NewLSB;
        stringacomando[6] = (byte) calcolaCheckSum(stringacomando, 0, 6);
        return sendMsg(stringacomando);
    }

    /**
     * Five-byte read request; the value comes back in a frame handled by the CmdScritturaReg case
     * of onProgressUpdate.
     */
    public void LetturaRegistro(int registro) {
        byte[] stringacomando=new byte[5];

        int lsb = modSelected.address &0xFF;
        int msb = (modSelected.address /16) & 0xF0;

        stringacomando[0] = (byte) PREAMBOLO;
        stringacomando[1] = (byte) lsb;
        stringacomando[2] = (byte) (CmdLetturaReg + msb);

        stringacomando[3] = (byte) registro;
        stringacomando[4] = (byte) calcolaCheckSum(stringacomando, 0, 4);
        sendMsg(stringacomando);

    }


    /**
     * Extended frame with byte 3 set to 0 and sub-command CmdLetturaCFG; the reply is the CmdCFG
     * frame parsed in onProgressUpdate.
     */
    public boolean LetturaCFG(){
        byte[] stringacomando = new byte[6];

        //**************************************************************************
        stringacomando[0] = (byte) PREAMBOLO;
        stringacomando[1] = (byte) (modSelected.address &0xFF);               // Indirizzo LSB
        stringacomando[2] = (byte) (CmdEsteso + ((modSelected.address /16 )&0xF0));
        stringacomando[3] = 0;
        stringacomando[4] = (byte) CmdLetturaCFG; //Comando read config
        stringacomando[5] = (byte) calcolaCheckSum(stringacomando, 0, 5);

        return sendMsg(stringacomando);
    }





    /**
     * Builds the 28-byte extended config frame from modSelected. Each option word sits at the
     * offset the CmdCFG reply is parsed from, high byte first: mOpt3 at 11-12, mOpt1 at 13-14,
     * piano at 15-16, stanza at 17-18, mOpt2 at 19-20, mOpt4 at 25-26.
     */
    public boolean pckgEstesoScritturaCFG(){
        byte[] stringacomando=new byte[28];

        // Reads the last nine characters of SN as a decimal number; a shorter SN throws
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException. Nine digits
        // stay below 2^32, so bytes 5-8 hold the whole value; for example, 123456789 = 0x075BCD15
        // is sent as 07 5B CD 15.
        long serial = Long.parseLong(modSelected.SN.substring(modSelected.SN.length()-9,modSelected.SN.length()));


        //**************************************************************************
        stringacomando[0] = (byte) PREAMBOLO;
        stringacomando[1] = (byte) (modSelected.address &0xFF);               // Indirizzo LSB
        stringacomando[2] = (byte) (CmdEsteso + ((modSelected.address /16 )&0xF0));
        stringacomando[3] = (byte) 10;
        stringacomando[4] = (byte) 0x43; //Comando config command
        stringacomando[5] = (byte) ((serial & 0xFF000000l) >> 24);
        stringacomando[6] = (byte) ((serial & 0x00FF0000l) >> 16);
        stringacomando[7] = (byte) ((serial & 0x0000FF00l) >> 8);
        stringacomando[8] = (byte) ((serial & 0x000000FFl));
        stringacomando[9] = (byte) 0x00;
        stringacomando[10] = (byte) 0x00;
        stringacomando[11] = (byte) ((modSelected.mOpt3 & MSB) / 256);
        stringacomando[12] = (byte) (modSelected.mOpt3 & LSB);
        stringacomando[13] = (byte) ((modSelected.mOpt1 & MSB) / 256);
        stringacomando[14] = (byte) (modSelected.mOpt1 & LSB);
        stringacomando[15] = (byte) ((modSelected.piano & MSB) / 256);
        stringacomando[16] = (byte) (modSelected.piano & LSB);
        stringacomando[17] = (byte) ((modSelected.stanza & MSB) / 256);
        stringacomando[18] = (byte) (modSelected.stanza & LSB);
        stringacomando[19] = (byte) ((modSelected.mOpt2 & MSB) / 256);
        stringacomando[20] = (byte) (modSelected.mOpt2 & LSB);
        stringacomando[21] = (byte) ((modSelected.mType & MSB) / 256);
        stringacomando[22] = (byte) (modSelected.mType & LSB);
        // The address is sent again: first the high part in the same nibble form as byte 2, then
        // the low byte.
        stringacomando[23] = (byte) ((modSelected.address /16 )&0xF0);
        stringacomando[24] = (byte) (modSelected.address &0xFF);
        stringacomando[25] = (byte) ((modSelected.mOpt4 & MSB) / 256);
        stringacomando[26] = (byte) (modSelected.mOpt4 & LSB);


        // Checksum over bytes 0-26.
        stringacomando[27] = (byte) calcolaCheckSum(stringacomando, 0, 27);
        return sendMsg(stringacomando);
    }

    /**
     * Ten-byte extended frame with fixed bytes 3-8 followed by a checksum of the first nine.
     */
    public boolean pckgReset(){
        byte [] stringacomando=new byte[10];


        stringacomando[0] = (byte) PREAMBOLO;
        stringacomando[1] = (byte) (modSelected.address &0xFF);             // Indirizzo LSB
        stringacomando[2] = (byte) (CmdEsteso + ((modSelected.address /16 )&0xF0));

        stringacomando[3] = 1; //Sempre 0x01
        stringacomando[4] = 0x21;
        stringacomando[5] = 0x67;
        stringacomando[6] = 0x72;
        stringacomando[7] = (byte)0x96;
        stringacomando[8] = (byte)0x6A;

        stringacomando[9] = (byte) calcolaCheckSum(stringacomando, 0, 9);
        return sendMsg(stringacomando);
    }



    /**
     * Adds the bytes as signed values and keeps the low 8 bits, which equals the unsigned sum mod
     * 256; for example, 0x35, 0xA5, 0x28, 0x05 add to 53 - 91 + 40 + 5 = 7, the same as 263 &
     * 0xFF.
     */
    private int calcolaCheckSum(byte[] stringacomando, int inizio, int numByte)
    {
        int i = inizio;
        int sum = 0;
        for (i = inizio; i < (inizio + numByte); i++)
        {
            sum = sum + stringacomando[i];
        }
        return ( sum & 0x00FF);
    }

    /**
     * Returns false while no client exists; otherwise it returns what sendMessage reports.
     */
    private boolean sendMsg(byte[] msg){
        boolean res=false;
        if(mTcpClient !=null){
            res=mTcpClient.sendMessage(msg);
        }
        return res;
    }


    /**
     * Resets the round count and the reply mask, replaces any running timer, and schedules the
     * reads every second after a 100 ms delay.
     */
    public void startTimer() {
        nTentativi =0;
        reciveAllcfg= 0;
        // The password timer, if any, is cancelled before it is replaced.
        if (timer != null) {
            stoptimertask();
        }
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        timerTask = new TimerTask() {
                public void run() {
                    // The requests go out from the Timer thread, so the pauses between them
                    // never hold up the UI thread; replies still reach it through onProgressUpdate.
                    if (taskTCP != null && !taskTCP.isCancelled()) {
                        // Requests are sent only for WEBE_LOAD modules; for any other type each
                        // tick does nothing.
                        if (modSelected.mType == Global.WEBE_LOAD) {
                            try {
                                LetturaCFG();
                                // A round takes at least 600 ms of pauses, inside the 1 s timer
                                // period.
                                TimeUnit.MILLISECONDS.sleep(300);
                                LetturaRegistro(regTempOut1);
                                TimeUnit.MILLISECONDS.sleep(300);
                                LetturaRegistro(regTempOut2);
                                // Counted once per round sent, not per reply; onProgressUpdate
                                // stops waiting for missing replies after the third round.
                                nTentativi++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Once the task has been cancelled, the timer stops itself.
                        stoptimertask();
                    }
                }
            };

        //schedule the timer, first run after 100ms, then every 1s
        timer.schedule(timerTask, 100, 1000); //
    }

    /**
     * After 100 s, if no password reply has set isAutheticate, goes back through onBackPressed. A
     * reply that arrives earlier replaces this timer through startTimer.
     */
    public void startTimerPass() {

        //stop the timer, if it's not already null
        if (timer != null) {
            stoptimertask();
        }

        // se dopo il timeout il modulo non si è autenticato torno indietro
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        timerTask = new TimerTask() {
                public void run() {
                    // onBackPressed touches views and finishes the activity, so it is posted to
                    // the UI thread instead of running on the Timer thread.
                    handler.post(new Runnable() {
                        public void run() {
                            if (!isAutheticate) {
                                stoptimertask();
                                onBackPressed();
                            }
                        }
                    });
                }
            };

        //schedule the timer, first run after 100s, then every 100s
        timer.schedule(timerTask, 100000, 100000); //
    }


    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and the next start
     * creates a new Timer.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }






        /**
         * Connection loop and reply parser: doInBackground runs on a pool thread and
         * onProgressUpdate on the UI thread.
         */
        public class connectTaskTcp extends AsyncTask<String, byte[], TCPClient> {

            @Override
            protected TCPClient doInBackground(String... message) {
                //we create a TCPClient object
                while(!stop){
                    // Each pass of the loop builds a new TCPClient and runs it; when run returns
                    // while stop is still false, the loop reconnects with a fresh client.
                    mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                        @Override
                        //here the messageReceived method is implemented
                        public void messageReceived(byte[] message) {
                            //this method calls the onProgressUpdate
                            publishProgress(message);
                        }
                    }, modSelected,  ip, port);
                    mTcpClient.run();

                }
                return null;
            }

            @Override
            protected void onProgressUpdate(byte[]... values) {
            super.onProgressUpdate(values);
            byte[] valuesRicev = values[0];
            // The address is rebuilt the way frames encode it: byte 1 holds bits 0-7 and the high
            // nibble of byte 2 holds bits 8-11. For example, 0xA5 and 0x29 give 0x2A5.
            int address = (valuesRicev[1] & 0xFF) | ((valuesRicev[2] & 0xF0) << 4);

            // Frames with another preamble or for another module are ignored, and so are frames
            // that fail the checksum below.
            if (valuesRicev[0] == PREAMBOLO && modSelected.address == address) {
                // The checksum covers every byte except the last one, which holds it; both values
                // are cast to byte so the signed comparison matches.
                byte checksum = (byte) calcolaCheckSum(valuesRicev, 0, valuesRicev.length - 1);
                if (valuesRicev[valuesRicev.length - 1] == checksum) {
                    switch (valuesRicev[2] & 0x0f) {  // byte command
                        case CmdScritturaReg:
                            switch (valuesRicev[3]) {
                                case regTempOut1:
                                    // Bytes 4-5 hold the value high byte first; for example, 0x01
                                    // and 0x2C give 300.
                                    modSelected.regActual[regTempOut1] = ((valuesRicev[4] & 0xFF) << 8) | (valuesRicev[5] & 0xFF);
                                    reciveAllcfg |= 0x02;
                                    break;

                                case regTempOut2:
                                    modSelected.regActual[regTempOut2] = ((valuesRicev[4] & 0xFF) << 8) | (valuesRicev[5] & 0xFF);
                                    reciveAllcfg |= 0x04;
                                    break;
                            }
                            break;
                        case CmdEsteso:
                            switch (valuesRicev[4]) {
                                // The cast is needed because bytes are signed and 0xFF arrives as
                                // -1. The first password reply starts polling; later ones are
                                // ignored.
                                case (byte) CmdPassword:
                                    if (!isAutheticate) {
                                        isAutheticate = true;
                                        startTimer();   // lettura registri...
                                    }
                                    break;
                                case  CmdCFG:
                                    // Reads the same offsets that pckgEstesoScritturaCFG writes; a
                                    // frame shorter than 27 bytes throws
                                    // ArrayIndexOutOfBoundsException here.
                                    modSelected.mOpt1=((valuesRicev[13] &0xFF)<<8) | (valuesRicev[14] & 0xFF);
                                    modSelected.mOpt2=((valuesRicev[19] &0xFF)<<8) | (valuesRicev[20] & 0xFF);
                                    modSelected.mOpt3=((valuesRicev[11] &0xFF)<<8) | (valuesRicev[12] & 0xFF);
                                    modSelected.mOpt4=((valuesRicev[25] &0xFF)<<8) | (valuesRicev[26] & 0xFF);
                                    modSelected.piano=((valuesRicev[15] &0xFF)<<8) | (valuesRicev[16] & 0xFF);
                                    modSelected.stanza=((valuesRicev[17] &0xFF)<<8) | (valuesRicev[18] & 0xFF);
                                    reciveAllcfg|=0x01;
                                    break;
                            }
                        break;
                    }
                    // Checked after every valid frame: the form is filled once the config and both
                    // registers are in, or after more than two polling rounds with whatever has
                    // arrived, and the mask is then cleared.
                    if ((reciveAllcfg&ALLCFG)==ALLCFG || nTentativi >2){
                        stoptimertask();
                        updataGui();
                        reciveAllcfg=0;
                    }
                }
            }
        }

            /**
             * Only defers to the base class; closeConn also calls it directly before cancel.
             */
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }

}
