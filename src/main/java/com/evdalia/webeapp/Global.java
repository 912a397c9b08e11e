/*
 * Holds constants shared across the app (string keys, server address and ports, HTTP status codes,
 * device mode masks and CPU type codes) along with a process-wide icon table. The framework builds
 * Global once as the Application: its constructor fills mappaIcoNomeID, and onCreate sets up the
 * notification channel and the saved token. GetIDIco maps an icon name back to its index in that
 * table.
 */
package com.evdalia.webeapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * App-wide constants and the icon name table. As the app's Application it is built once per
 * process, which fills the table.
 */
public class Global extends Application {
    public static final String PREF_SAVED = "PrefSaved";
    /**
     * Upper bound on how many modules the app keeps.
     */
    public static final int MAX_MOD = 200;
    public static final String MOD_SAVED = "ModuloSaved";
    public static final int BAD_REQUEST = 400;
    public static final int PORT_SERVER = 8002;
    public static final int OK_REQUEST = 200;
    public static final int codeExit = 123;
	/**
	 * Modules whose VerFirm is at least this value make CronotermostatoActivity wait for a
	 * CmdPassword reply before polling.
	 */
	public static final double verFwPass = 1.39;
	/**
	 * The index is the icon number and the value is its name; with 256 slots, any unsigned byte
	 * value is a valid index.
	 */
	public static String mappaIcoNomeID[] = new String[256];	


    /* Modalita Dispositivo */
    public static final int MODD_CLASSIC = 0x00;
    public static final int MODD_GARAGE = 0x20;
    public static final int MODD_CARICHI = 0x40;
    public static final int MODD_TAPP = 0x60;
    /**
     * The four MODD_ values are the four values that bits 5 and 6 can take, so a value masked with
     * MASK_MODD always equals one of them.
     */
    public static final int MASK_MODD = 0x60;

    /* Abilitazioni opzioni modulo */
    public static final int MOPT_MS = 0x0800;


    /**
     * The icon table is static but filled only here, when the framework builds the Application.
     * Unlisted indices stay null, and index 69 is assigned twice with the
     * same name.
     */
    public Global() {
        mappaIcoNomeID[0] = "0";
        mappaIcoNomeID[1] = "1";
        mappaIcoNomeID[2] = "2";
        mappaIcoNomeID[3] = "3";
        mappaIcoNomeID[4] = "4";
        mappaIcoNomeID[5] = "5";
        mappaIcoNomeID[6] = "6";
        mappaIcoNomeID[7] = "7";
        mappaIcoNomeID[8] = "8";
        mappaIcoNomeID[9] = "9";
        mappaIcoNomeID[10] = "a";
        mappaIcoNomeID[11] = "b";
        mappaIcoNomeID[12] = "c";
        mappaIcoNomeID[13] = "d";
        mappaIcoNomeID[14] = "e";
        mappaIcoNomeID[15] = "f";
        mappaIcoNomeID[16] = "up";
        mappaIcoNomeID[17] = "left";
        mappaIcoNomeID[18] = "down";
        mappaIcoNomeID[19] = "right";
        mappaIcoNomeID[20] = "reload";
        mappaIcoNomeID[21] = "save";
        mappaIcoNomeID[22] = "load";
        mappaIcoNomeID[23] = "on";
        mappaIcoNomeID[24] = "off";
        mappaIcoNomeID[25] = "back";
        mappaIcoNomeID[26] = "cancel";
        mappaIcoNomeID[27] = "opt";
        mappaIcoNomeID[28] = "calendar";
        mappaIcoNomeID[29] = "macro";
        mappaIcoNomeID[30] = "fun";
        mappaIcoNomeID[31] = "onoff";
        mappaIcoNomeID[36] = "door";
        mappaIcoNomeID[38] = "gate";
        mappaIcoNomeID[39] = "curtain";
        mappaIcoNomeID[40] = "led";
        mappaIcoNomeID[44] = "flash";
        mappaIcoNomeID[69] = "alarm";
        mappaIcoNomeID[43] = "wifi";
        mappaIcoNomeID[47] = "burn";
        mappaIcoNomeID[50] = "bulb";
        mappaIcoNomeID[51] = "battery";
        mappaIcoNomeID[53] = "plug";
        mappaIcoNomeID[57] = "freeze";
        mappaIcoNomeID[58] = "sun";
        mappaIcoNomeID[62] = "setting";
        mappaIcoNomeID[63] = "sensor";
        mappaIcoNomeID[64] = "lock";
        mappaIcoNomeID[65] = "unlock";
        mappaIcoNomeID[67] = "key";
        mappaIcoNomeID[68] = "shield";
        mappaIcoNomeID[69] = "alarm";
        mappaIcoNomeID[75] = "temperature";
        mappaIcoNomeID[77] = "clock";
    }

    /**
     * At start: the notification channel that MyFirebaseMessagingService posts to, and the token
     * that onNewToken saved.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26, so older versions skip creating the
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channelID", "Notifiche", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        MyFirebaseMessagingService.loadSaveToken(this);
    }

	/**
	 * Finds the lowest index whose name equals nomeIco with a linear search over all 256 slots. An
	 * unknown or null name, or a call made before the table is filled, gives 31 ("onoff").
	 * Example: "wifi" gives 43, and "xyz" gives 31.
	 */
	public static int GetIDIco(String nomeIco) {
		int indexIco = 0;
		
		// unassigned slots are null and never match
		while ((indexIco < mappaIcoNomeID.length) && (mappaIcoNomeID[indexIco] == null || !mappaIcoNomeID[indexIco].equals(nomeIco))) {
			indexIco++;
		}
		if (indexIco >= mappaIcoNomeID.length) {
			indexIco = 31;
		}
		return indexIco;
	}

    /* Server IP  */
    public static final String IP_SERVER = "203.0.113.34";
    public static final String IP_SERVER_REG = "https://registry.example/regTokenApp.aspx";
    public static final int PORT = 5000;
    public static final int UDP_PORT = 6090;
    /* Funzioni CPU */

    public static final int WEBE = 0x4820;
    public static final int WEBE_LAN = 0x4818 ;
    /**
     * This is the module type that CronotermostatoActivity polls for its schedule.
     */
    public static final int WEBE_LOAD = 0x4821;
    public static final int WEBE_GSM_ETH = 0x4822;
    public static final int WEBE_GSM = 0x4823;

}
