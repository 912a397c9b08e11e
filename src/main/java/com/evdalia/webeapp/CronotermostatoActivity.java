/*
 * Lets the user edit a weekly schedule of 48 half-hour slots for each of 7 days and exchange it
 * with one module over TCP. The grid is a set of icons, and each icon's tag holds its state: day,
 * night or off. onCreate decodes the module from the intent and starts connectTaskTcp, which hands
 * each received frame to onProgressUpdate on the UI thread. It then starts either the 5 s password
 * timer or the 30 s polling timer. A schedule reply repaints the grid through updateTableTemp, and
 * Apply packs the grid into 84 bytes for WriteCmdEsteso.
 */
package com.evdalia.webeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class CronotermostatoActivity extends AppCompatActivity {
	private static final int LengthAddress = 50, LengthNameImp = 30, LengthNameF = 15;
	/**
	 * The grid is 48 half-hour rows (the first number in a cell id) by 7 day columns (the second):
	 * 336 cells of 2 bits each, which gives the 84-byte schedule payload.
	 */
	private static final int nMaxMezzore  = 48 ,nMaxGioni = 7;
	/**
	 * The handler is created with the activity on the UI thread, so the runnables the timers post
	 * here may touch views and send frames.
	 */
	private final Handler handler = new Handler();
	private RadioButton rdbGiorno, rdbNotte, rdbOff;
	private Button	btnApplica, btnAnnula;
	private ImageView imgV,imgVupGiorno,imgVupNotte,imgVdownGiorno,imgVdownNotte;
	private String  cordID;
	private int resID;
	private TextView txtTempGiorno, txtTempNotte;
	/**
	 * The drawable id doubles as the cell's state: setImage stores it as the view tag, and
	 * clickApplica compares tags against these three.
	 */
	private static final int idGiorno =  R.drawable.sole;
	private static final int idNotte = R.drawable.luna;
	private static final int idOff = R.drawable.z;
	private static final String err_SendPck = "Errore invio pacchetto";
	private TCPClient mTcpClient;
	private connectTaskTcp taskTCP;
	private Modulo modSelected;

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Polling period in ms for both timers.
	 */
	private static final int IntervalTmr = 30000;
	private TableLayout tableTime;
	private LinearLayout mainLayout;
	private ProgressBar progBar;
	private String ip;
	private int port;
	private static final int LSB = 0xff, MSB = 0xff00;
	/**
	 * onDestroy sets this, which ends the reconnect loop in doInBackground.
	 */
	private boolean stop = false;
	/**
	 * Only the first CmdPassword reply sets this; the password timer closes the screen if it is
	 * still false after 5 s.
	 */
	private boolean isAutheticate;

	/**
	 * Every frame starts with PREAMBOLO. The low nibble of byte 2 carries CmdEsteso,
	 * CmdScritturaReg or CmdLetturaReg, and extended frames carry their sub-command in byte 4.
	 */
	private static final int PREAMBOLO = 0x35;
	private static final int CmdEsteso = 0x0C;
	private static final int CmdScritturaReg = 0x09;
	private static final int CmdLetturaReg = 0x08;
	private static final int CmdLetturaStati = 0x0A;
	private static final int CmdLetturaCFG = 0x4C;
	private static final int CmdLetturaCrono = 0x54;
	private static final int CmdCFG = 0x6C;
	private static final int CmdInformazioni = 0x69;
	private static final int CmdPassword = 0xFF;
	private static final int CmdCronoTermostato = 0x74;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cronotermostato);
		rdbGiorno = findViewById(R.id.rdbGiorno);
		rdbNotte = findViewById(R.id.rdbNotte);
		rdbOff = findViewById(R.id.rdbOff);
		btnApplica = findViewById(R.id.btnApplica);
		btnAnnula = findViewById(R.id.btnAnnulla);
		imgVupGiorno = findViewById(R.id.imgUpGiorno);
		imgVupNotte = findViewById(R.id.imgUpNotte);
		imgVdownGiorno  = findViewById(R.id.imgDownGiorno);
		imgVdownNotte = findViewById(R.id.imgDownNotte);
		txtTempGiorno = findViewById(R.id.txtTempGiorno);
		txtTempNotte = findViewById(R.id.txtTempNotte);
		tableTime = findViewById(R.id.tableTime);
		mainLayout = findViewById(R.id.mainLayout);
		progBar = findViewById(R.id.progressBar);
		// Setting each cell to off here gives every cell a tag, which clickApplica unboxes without
		// a null check.
		for (int k = 0; k < nMaxMezzore; k++) {  // x
			for (int j = 0; j < nMaxGioni; j++) { //y
				cordID = "cord_" + k + "_" + j;
				resID = getResources().getIdentifier(cordID, "id", getPackageName());
				imgV = findViewById(resID);
				imgV.setOnClickListener(clickIco);
				setImage(imgV, idOff);
			}

		}

		btnApplica.setOnClickListener(clickApplica);
		btnAnnula.setOnClickListener(clickAnnulla);
		imgVupGiorno.setOnClickListener(clickUpGiorno);
		imgVupNotte.setOnClickListener(clickUpNotte);
		imgVdownGiorno.setOnClickListener(clickDownGiorno);
		imgVdownNotte.setOnClickListener(clickDownNotte);




        /* Lettura modulo */
		Gson gs = new Gson();
		String modConf = getIntent().getStringExtra("moduloConfig");
		modSelected = gs.fromJson(modConf, Modulo.class);
		// Local modules are reached on their LAN address at the fixed Global.PORT, remote ones on
		// their external address and own port.
		if (modSelected.isLocal) {
			ip = modSelected.ipAddress;
			port = Global.PORT;
		} else {
			ip = modSelected.ipEsterno;
			port = modSelected.port;
		}

		isAutheticate = false;
		taskTCP = new connectTaskTcp();
		// executeOnExecutor keeps the endless connection loop off the serial default executor that
		// plain execute uses on these versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskTCP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taskTCP.execute();
		}
		// Firmware at or above Global.verFwPass needs a CmdPassword reply before polling, so the
		// form stays hidden behind the spinner until it arrives.
		if (modSelected.VerFirm >= Global.verFwPass) {
			showProgress(true);
			startTimerPass();
		} else {
			startTimer();
		}

	}

	@Override
	protected void onDestroy() {
		// However the screen is left, the connection loop and the polling timer end with it.
		stop = true;
		stoptimertask();
		if (mTcpClient != null) {
			mTcpClient.stopClient();
		}
		taskTCP.cancel(true);
		super.onDestroy();
	}

	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
			// for very easy animations. If available, use these APIs to fade-in
			// the progress spinner.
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
	 * Paints a tapped cell with the checked radio button's state; off is the fallback when neither
	 * day nor night is checked.
	 */
	private void changeImgClick(View view) {
		ImageView myImg = (ImageView)view;
		if(rdbGiorno.isChecked()) {
			setImage(myImg,idGiorno);
		} else if(rdbNotte.isChecked()) {
			setImage(myImg,idNotte);
		} else { //rdbOff
			setImage(myImg,idOff);
		}
	}

	View.OnClickListener clickIco = new View.OnClickListener() {
		public void onClick(View view) {
			changeImgClick(view);
		}
	};

	/**
	 * Packs 4 cells per byte, with the first cell in the lowest 2 bits: day is 2, night 1, off 0.
	 * Day column 6 goes first (bytes 0 to 11), then columns 0 to 5, the order updateTableTemp
	 * reads. Example: day, off, night, day give 2 + (1<<4) + (2<<6) = 146, stored as byte -110.
	 */
	private void clickApplica(View v) {
		int myData = 0, k = 0, h = 0;
		byte data[] = new byte[84];
		for(int i = 0 ;i < nMaxMezzore; i++) {
			cordID = "cord_" + i + "_" + 6;
			resID = getResources().getIdentifier(cordID, "id", getPackageName());
			imgV = findViewById(resID);

			if((Integer) imgV.getTag() == idGiorno) {
				myData += (2 << (k*2));
			} else if ((Integer) imgV.getTag() == idNotte) {
				myData += (1 << (k*2));
			}

			k++;
			// Because 48 is a multiple of 4, k is back to 0 after each column, so every column
			// starts a fresh byte; h reaches 12 after column 6 and 84 at the end.
			if(k >= 4) {
				k = 0;
				data[h] = (byte)myData;
				myData = 0;
				h++;
			}
		}

		for(int j = 0; j < nMaxGioni -1; j++) {
			for(int i = 0 ;i < nMaxMezzore; i++) {
				cordID = "cord_" + i + "_" + j;
				resID = getResources().getIdentifier(cordID, "id", getPackageName());
				imgV = findViewById(resID);

				if((Integer) imgV.getTag() == idGiorno) {
					myData += (2 << (k*2));
				} else if ((Integer) imgV.getTag() == idNotte) {
					myData += (1 << (k*2));
				}

				k++;
				if(k >= 4) {
					k = 0;
					data[h] = (byte)myData;
					myData = 0;
					h++;
				}
			}
		}
		// The frame is 90 bytes: 5 header bytes, the 84 payload bytes and the checksum.
		WriteCmdEsteso(CmdCronoTermostato,data);

	}
	private void clickAnnulla(View v) {
		onBackPressed();
	}

	View.OnClickListener clickApplica = new View.OnClickListener() {
		public void onClick(View view) {
			clickApplica(view);
		}
	};

	View.OnClickListener clickAnnulla = new View.OnClickListener() {
		public void onClick(View view) {
			clickAnnulla(view);
		}
	};

	View.OnClickListener clickUpGiorno = new View.OnClickListener() {
		public void onClick(View view) {
			// Steps the shown value by 0.5; the text must parse as a number, or Double.valueOf
			// throws NumberFormatException. Example: "20.0" becomes "20.5".
			double temp = Double.valueOf(txtTempGiorno.getText().toString());
			temp+=0.5;
			txtTempGiorno.setText(""+temp);

		}
	};

	View.OnClickListener clickUpNotte = new View.OnClickListener() {
		public void onClick(View view) {
			double temp = Double.valueOf(txtTempNotte.getText().toString());
			temp+=0.5;
			txtTempNotte.setText(""+temp);
		}
	};

	View.OnClickListener clickDownGiorno = new View.OnClickListener() {
		public void onClick(View view) {
			// Same as the up buttons, with -0.5 and no lower bound.
			double temp = Double.valueOf(txtTempGiorno.getText().toString());
			temp-=0.5;
			txtTempGiorno.setText(""+temp);
		}
	};

	View.OnClickListener clickDownNotte = new View.OnClickListener() {
		public void onClick(View view) {
			double temp = Double.valueOf(txtTempNotte.getText().toString());
			temp-=0.5;
			txtTempNotte.setText(""+temp);
		}
	};
	/**
	 * Reverses clickApplica. The 84 schedule bytes start at offset 5, after the header, and each
	 * gives 4 cells from the low bits up. j counts half-hours and k days, starting at column 6 and
	 * wrapping to 0. Example: byte 0x92 gives 2, 0, 1, 2, which is day, off, night, day.
	 */
	private void updateTableTemp(byte[] tblTemp) {
		int myData = 0;
		// the table starts with the last day column, then wraps to the first
		int k = 6,j = 0,i  = 0;
		// A frame shorter than 89 bytes holds no full table, so the grid is left as it is.
		if (tblTemp == null || tblTemp.length < 5 + 84) {
			return;
		}
		for(int h= 0 ; h < 84; h++) {
			for(i = 0 ; i < 4; i++) {
				cordID = "cord_" + j + "_" + k;
				resID = getResources().getIdentifier(cordID, "id", getPackageName());
				imgV = findViewById(resID);
				// The mask after the shift drops any sign bits of a negative byte; code 3 falls
				// through to off.
				myData = (tblTemp[h+5] >> (i*2) & 0x03);
				if(myData == 2) {
					setImage(imgV,idGiorno);
				} else if (myData == 1) {
					setImage(imgV,idNotte);
				} else {
					setImage(imgV,idOff);
				}
				j++;
				if(j >= nMaxMezzore) {
					j = 0;
					k++;
					if(k >= nMaxGioni) {
						k = 0;
					}
				}
			}
		}

	}

	private void setImage(ImageView imgV,int idIcon) {
		imgV.setImageResource(idIcon);
		imgV.setTag(idIcon);
	}

	/**
	 * doInBackground runs on a pool thread, and publishProgress moves each received frame to
	 * onProgressUpdate on the UI thread, where views and modSelected change.
	 */
	public class connectTaskTcp extends AsyncTask<String, byte[], TCPClient> {

		@Override
		protected TCPClient doInBackground(String... message) {
			// Each time run returns, a fresh TCPClient is built and run again, until onDestroy
			// sets stop.
			while (!stop) {
				//we create a TCPClient object
				mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
					@Override //here the messageReceived method is implemented
					public void messageReceived(byte[] message) {
					//this method calls the onProgressUpdate
					publishProgress(message);
				}
			}, modSelected, ip,port);
				mTcpClient.run();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(byte[]... values) {
			super.onProgressUpdate(values);
			int address;
			int control;
			final byte PacketReceived[] = values[0];
			// A frame is accepted only if it is at least 6 bytes long, starts with PREAMBOLO,
			// carries this module's address, ends in a matching checksum and has CmdEsteso as its
			// command.
			if (PacketReceived == null || PacketReceived.length < 6) {
				return;
			}
			// Byte 1 holds address bits 0 to 7, and the high nibble of byte 2 holds bits 8 to 11.
			// Example: byte 1 = 0xA5 and byte 2 = 0x2C give (0x20 << 4) | 0xA5 = 0x2A5.
			address = (((PacketReceived[2]&0xF0)<<4)|(PacketReceived[1]&0xFF)) ;
			if (PacketReceived[0] != (byte) PREAMBOLO || modSelected.address != address) {
				return;
			}
			if (PacketReceived[PacketReceived.length - 1] != (byte) calcolaCheckSum(PacketReceived,0,PacketReceived.length-1)) {
				return;
			}
			control = (PacketReceived[2] & 0x0F);
			if (control != CmdEsteso) {
				return;
			}
			switch(PacketReceived[4]) {
				case (byte) CmdLetturaCFG:
					break;
				// Only the first reply counts: it swaps the password timer for the polling timer
				// and shows the form.
				case (byte) CmdPassword:
					if(!isAutheticate) {
						isAutheticate = true;
						startTimer();
						showProgress(false);
					}
					break;
				case (byte) CmdCronoTermostato:
					updateTableTemp(PacketReceived);
					break;
				case (byte) CmdCFG:
					if (PacketReceived.length < 27) {
						break;
					}
					// The options are big-endian 16-bit pairs, not in field order: bytes 13-14,
					// 19-20, 11-12 and 25-26. Example: 0x08 and 0x00 at bytes 13 and 14 give mOpt1
					// = 0x0800.
					modSelected.mOpt1 = (((PacketReceived[13] & 0xFF) << 8) + (PacketReceived[14] & 0xFF));
					modSelected.mOpt2 = (((PacketReceived[19] & 0xFF) << 8) + (PacketReceived[20] & 0xFF));
					modSelected.mOpt3 = (((PacketReceived[11] & 0xFF) << 8) + (PacketReceived[12] & 0xFF));
					modSelected.mOpt4 = (((PacketReceived[25] & 0xFF) << 8) + (PacketReceived[26] & 0xFF));
					break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Layout: preamble, address low byte, byte 2 (address high nibble plus command), register, new
	 * high and low bytes, then a checksum over the first 6 bytes. Only the low 8 bits of each int
	 * argument are sent.
	 */
	public boolean ScritturaRegistro(int registro, int  NewMSB,int NewLSB) {
		byte myData[] = new byte[7];
		int addrLow = (modSelected.address&0x000000FF);
		// Dividing by 0x10 moves address bits 8 to 11 to bits 4 to 7, and the mask drops the rest.
		// Example: 0x2A5 / 0x10 = 0x2A, masked to 0x20. Address bits above 0xFFF are not sent.
		int addrHigh = (modSelected.address/0x10)&0xF0;

		myData[0] = (byte) PREAMBOLO;
		myData[1] = (byte) addrLow;
		myData[2] = (byte) (addrHigh+CmdScritturaReg);
		myData[3] = (byte) registro;
		myData[4] = (byte) NewMSB;
		myData[5] = (byte) NewLSB;
		myData[6] = (byte) calcolaCheckSum(myData,0, 6);

		return sendMsg(myData);
	}

	/**
	 * Same layout as ScritturaRegistro without the two data bytes, 5 bytes in all.
	 */
	public void LetturaRegistro(int registro) {
		byte myData[] = new byte[5];
		int addrLow = (modSelected.address&0x000000FF);
		int addrHigh = (modSelected.address/0x10)&0xF0;
		myData[0] = (byte) PREAMBOLO;
		myData[1] = (byte) addrLow;
		myData[2] = (byte) (addrHigh + CmdLetturaReg);
		myData[3] = (byte) registro;
		myData[4] = (byte) calcolaCheckSum(myData,0,4);
		sendMsg(myData);
	}

	/**
	 * A 6-byte request with 0 in byte 3 and the sub-command in byte 4, the minimum shape
	 * onProgressUpdate accepts.
	 */
	public boolean LetturaCmdEsteso(int cmd) {
		byte myData[] = new byte[6];
		int addrLow = (modSelected.address&0x000000FF);
		int addrHigh = (modSelected.address/0x10)&0xF0;
		myData[0] = (byte) PREAMBOLO;
		myData[1] = (byte) addrLow;
		myData[2] = (byte) (addrHigh + CmdEsteso);
		myData[3] = (byte) 0x00;
		myData[4] = (byte) cmd;
		myData[5] = (byte) calcolaCheckSum(myData,0,5);
		return sendMsg(myData);
	}

	/**
	 * Like LetturaCmdEsteso, but myPayload is copied from byte 5 on and the checksum moves to the
	 * end.
	 */
	public boolean WriteCmdEsteso(int cmd,byte[] myPayload) {
		byte myData[] = new byte[6 + myPayload.length];

		int addrLow = (modSelected.address&0x000000FF);
		int addrHigh = (modSelected.address/0x10)&0xF0;

		myData[0] = (byte) PREAMBOLO;
		myData[1] = (byte) addrLow;
		myData[2] = (byte) (addrHigh + CmdEsteso);
		myData[3] = (byte) 0x00;
		myData[4] = (byte) cmd;

		for(int i= 0 ; i < myPayload.length; i++) {
			myData[5+i] = myPayload[i];
		}

		myData[myData.length-1] = (byte) calcolaCheckSum(myData,0, myData.length -1);
		return sendMsg(myData);
	}

	/**
	 * Adds numByte signed bytes from inizio and keeps the low 8 bits, which equals the unsigned
	 * sum modulo 256. Example: 0x35, 0xA5, 0x2C give 53 - 91 + 44 = 6, like 262 & 0xFF = 6.
	 */
	private int calcolaCheckSum(byte[] stringacomando,int inizio, int numByte) {
		int checkSum = 0;
		for (int i = inizio; i < (inizio + numByte); i++) {
			checkSum += stringacomando[i];
		}

		return (checkSum & 0xFF);
	}

	/**
	 * Returns false without sending when no client exists yet; otherwise returns the client's
	 * result.
	 */
	private boolean sendMsg(byte[] myData) {
		boolean txData = false;
		if(mTcpClient != null) {
			txData = mTcpClient.sendMessage(myData);
		}
		return txData;
	}

	/**
	 * The first request goes out after 200 ms, then every 30 s. The task runs on the Timer thread
	 * but posts to handler, so frames are built and sent on the UI thread. Only WEBE_LOAD modules
	 * are polled; for other types the timer fires without sending.
	 */
	public void startTimer() {
		// The password timer, if any, is cancelled before it is replaced.
		if(timer != null) {
			stoptimertask();
		}
		//set a new Timer
		timer = new Timer();

		//initialize the TimerTask's job
		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if(taskTCP != null) {
							if(!taskTCP.isCancelled()) {
								switch (modSelected.mType) {
									case Global.WEBE_LOAD:
										LetturaCmdEsteso(CmdLetturaCrono);
										break;
								}
							}
						}
					}
				});
			}
		};

		//schedule the timer, after the first 200ms the TimerTask will run every IntervalTmr ms
		timer.schedule(timerTask, 200, IntervalTmr);
	}

	/**
	 * Gives the password reply 5 s to arrive. After authentication startTimer cancels it.
	 */
	public void startTimerPass() {
		//set a new Timer
		if(timer != null) {
			stoptimertask();
		}
		timer = new Timer();
		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if(!isAutheticate) {
							stoptimertask();
							onBackPressed();
						}
					}
				});
			}
		};
		// The first run, after 5 s, is decisive: if authentication is missing, the timer stops
		// itself and the screen closes.
		timer.schedule(timerTask, 5000, IntervalTmr);
	}

	public void stoptimertask() {
		//stop the timer, if it's not already null
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
