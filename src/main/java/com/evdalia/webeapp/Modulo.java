/*
 * Serializable record for one device module, round-tripped as JSON through shared preferences and
 * edited in place by the dialogs. The constructor picks input and output counts from the type code
 * and sizes the two parallel name arrays to their sum. It fills default function names and icon
 * names for the known types and allocates two 20-slot register arrays.
 */
package com.evdalia.webeapp;

import java.io.Serializable;
import java.util.Calendar;

public class Modulo implements Serializable{
    /**
     * Position of this module in the saved JSON array, used by the dialogs to overwrite the right
     * entry.
     */
    public int indexList;
    public int mType;
    public int address;
    public int numIn;
    public int numOut;
    public int numFun;
    public int port,stanza,piano;
    public int mOpt1,mOpt2,mOpt3,mOpt4,optPush;
    public double VerFirm;
    /**
     * nomeFunzioni and nomeIco are parallel, indexed by function number, inputs first, then
     * outputs. nomeIco holds drawable entry names.
     */
    public String[] nomeFunzioni;
    public String[] nomeIco;
    public String nomeFunzExtra;
    public int[] regActual;
    public int[] regOld;
    public String password;
    public String nomeModulo;
    public String ipAddress;
    public String macAddress;
    public String SN,indirizzo, ipEsterno;
    public Calendar dataRegToken;
    public boolean isLocal;
    public Modulo(int Type,int ind) {
        mType=Type;
        address=ind;
        password="admin";
        isLocal=true;
        // Every one of the 16 low bits is set (65535).
        optPush=0xFFFF;
        indirizzo="";
        switch(mType) {
            case Global.WEBE://base
                numIn=5;
                numOut=3;
                break;
            case Global.WEBE_LOAD://genius
            case Global.WEBE_GSM_ETH://gsm eth
                numIn=2;
                numOut=2;
                break;
            case Global.WEBE_GSM://gsm
                numIn=3;
                numOut=2;
                break;
            case Global.WEBE_LAN://Lan
                numIn=6;
                numOut=5;
                break;
            default://numero generico in/out
                numIn=6;
                numOut=6;
                break;
        }
        // For example, WEBE gives 5 + 3 = 8 slots, GSM 3 + 2 = 5, and an unknown type 6 + 6 = 12.
        numFun=numIn+numOut;
        nomeFunzioni=new String[numFun];
        nomeIco=new String[numFun];
        // Types not listed here, including the generic default, keep null entries in both name
        // arrays.
        switch(mType) {
            case Global.WEBE_LAN:
            case Global.WEBE:
            case Global.WEBE_LOAD:
                //base
                //ingressi
                for(int i=0;i<numIn;i++) {
                    nomeFunzioni[i]="IN"+i;
                    nomeIco[i]="sensor";
                }
                //uscite
                for(int i=0;i<numOut;i++) {
                    // Outputs are stored after the inputs but numbered from 0. For WEBE, slots
                    // 0..4 are IN0..IN4 and slots 5..7 are OUT0..OUT2.
                    nomeFunzioni[numIn+i]="OUT"+i;
                    nomeIco[numIn+i]="onoff";
                }
                break;
            // Four fixed names, matching the 2 + 2 slots set above for this type.
            case Global.WEBE_GSM_ETH://gsm eth
                nomeFunzioni[0]="Sirena";
                nomeFunzioni[1]="Antifurto";
                nomeFunzioni[2]="LOCK";
                nomeFunzioni[3]="Jamming";
                nomeIco[0]="alarm";
                nomeIco[1]="shield";
                nomeIco[2]="lock";
                nomeIco[3]="wifi";
                break;
            // Five fixed names, matching the 3 + 2 slots set above for this type.
            case Global.WEBE_GSM://gsm
                nomeFunzioni[0]="Sirena";
                nomeFunzioni[1]="Antifurto";
                nomeFunzioni[2]="12V";
                nomeFunzioni[3]="LOCK";
                nomeFunzioni[4]="Jamming";
                nomeIco[0]="alarm";
                nomeIco[1]="shield";
                nomeIco[2]="plug";
                nomeIco[3]="lock";
                nomeIco[4]="wifi";
                break;

        }
        // Register arrays have 20 entries whatever the module type.
        regActual = new int[20];
        regOld=new int[20];
        for(int i=0;i< regActual.length;i++){
            regActual[i]=0;
            regOld[i]=0;
        }
    }

}
