/*
 * A TCP client for one module. run() opens the socket and sends a login frame when the firmware
 * version or module type calls for it. It then blocks reading replies and hands each chunk to the
 * OnMessageReceived listener. sendMessage queues each outgoing frame as a sendTCP task on a
 * single-thread executor, so writes stay off the reading thread and keep their order. dataOut,
 * inputStream and the public connected flag are shared between the reading thread, the executor
 * and callers, and sendMessage refuses work until run() has set dataOut.
 */
package com.evdalia.webeapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TCPClient {

    private String ipAdd;
    private int serverPort;
    // while this is true, the client keeps reading
    private boolean mRun = false;
    // used to send messages
    private OutputStream outpuStream;
    private DataOutputStream dataOut;
    // used to read messages from the server
    private InputStream inputStream;
    // Socket TCP
    private Socket socket;
    // module data
    private int Add;
    private String Passwd;
    private String Id;
    private double ver;
    private int mType;
    // Recived
    private byte[] buffRecived;
    // callback message
    private OnMessageReceived mMessageListener = null;
    // Connessione Socket
    public boolean connected = false;
    // frames leave one at a time in the order they were sent, and stopClient closes after them
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TCPClient(OnMessageReceived listener, Modulo mod, String ip, int port) {
        mMessageListener = listener;
        ipAdd = ip;
        serverPort = port;
        Add = mod.address;
        Passwd = mod.password;
        Id = mod.SN;
        ver = mod.VerFirm;
        mType = mod.mType;
    }

    /**
     * Sends the message to the server
     *
     * @param message bytes to send
     */
    public boolean sendMessage(byte[] message) {
        // nothing can be sent before the connection is open
        if (dataOut == null)
            return false;
        try {
            // If stopClient has already shut the executor down, the task is rejected and the catch
            // below returns false.
            new sendTCP().executeOnExecutor(sender, message);

            return true;
        } catch (Exception e) {
            Log.e("TCP", "Send Error", e);
            return false;
        }
    }

    /**
     * Stop reading and close the input stream once the frames already sent have gone out
     */
    public void stopClient() {
        sender.execute(new Runnable() {
            public void run() {
                // Closing the stream makes a read blocked in run() return or throw, so the loop
                // exits without waiting for more data.
                mRun = false;
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // From here on, new sendMessage calls are rejected.
                sender.shutdown();
            }
        });
    }

    /**
     * Encodes the text as ISO-8859-1 and returns its 20-byte SHA-1 digest, which fills bytes 5 to
     * 24 of the login frame.
     */
    public static byte[] SHA1(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] latin1 = data.getBytes("iso-8859-1");
        md.update(latin1, 0, latin1.length);
        return md.digest();
    }

    /**
     * Adds numByte bytes from inizio as signed values and keeps the low 8 bits. For example, 0x35
     * and 0xFF (−1) give 53 − 1 = 52 = 0x34.
     */
    private int calcolaCheckSum(byte[] stringacomando, int inizio, int numByte) {
        int sommacomandi = 0;
        for (int i = inizio; i < (inizio + numByte); i++)
            sommacomandi += stringacomando[i];
        return sommacomandi & 0xFF;
    }

    /**
     * Blocks for the whole session, so it must run on a worker thread; network use on the Android
     * main thread throws. It returns when the module closes the stream, stopClient closes it, or
     * an error occurs, and an opened socket is always closed on the way out.
     */
    public void run() {
        mRun = true;

        try {
            InetAddress serverAddr = InetAddress.getByName(ipAdd);

            //create a socket to make the connection with the server
            socket = new Socket(serverAddr, serverPort);

            try {

                inputStream = socket.getInputStream();
                outpuStream = socket.getOutputStream();
                dataOut = new DataOutputStream(outpuStream);
                buffRecived = new byte[256];
                connected = true;

                // login packet: address, SHA-1 of the password, serial number and checksum
                if (ver >= Global.verFwPass || mType == Global.WEBE_GSM_ETH) {
                    long serial;
                    // Id is split so that its last 9 characters are the serial and the rest is one
                    // prefix byte. For example, "12345678901" gives serial 345678901 and prefix
                    // 12. Non-numeric parts make parsing throw, and the catch below ends the
                    // session.
                    String sub = Id.substring((Id.length() - 9), Id.length());
                    serial = Long.parseLong(sub);
                    byte[] cript = SHA1(Passwd);
                    byte sendPckC[] = new byte[32];
                    // Add/16 & 0xF0 moves address bits 8-11 into the high nibble of byte 2, and
                    // byte 1 carries bits 0-7. For example, Add = 0x1234 gives byte 1 = 0x34 and
                    // byte 2 = 0x20 + 12 = 0x2C.
                    byte addHigh = (byte) (Add / 16 & 0xF0);
                    sendPckC[0] = 0x35;
                    sendPckC[1] = (byte) (Add & 0x0ff);
                    sendPckC[2] = (byte) (addHigh + 12);
                    sendPckC[3] = 12;
                    sendPckC[4] = (byte) 0xff;
                    for (int i = 0; i < 20; i++) {
                        sendPckC[i + 5] = cript[i];
                    }
                    sendPckC[25] = 0;
                    String subId = Id.substring(0, (Id.length() - 9));
                    sendPckC[26] = (byte) Integer.parseInt(subId);
                    sendPckC[27] = (byte) ((serial & 0xFF000000) >> 24);
                    sendPckC[28] = (byte) ((serial & 0xFF0000) >> 16);
                    sendPckC[29] = (byte) ((serial & 0xFF00) >> 8);
                    sendPckC[30] = (byte) (serial & 0xFF);
                    sendPckC[31] = (byte) calcolaCheckSum(sendPckC, 0, 31);

                    // dataOut was set above, so this call queues the frame; it goes out on the
                    // executor while the loop below starts reading.
                    sendMessage(sendPckC);
                }

                while (mRun) {
                    //in this while the client listens for the messages sent by the server

                    long numero;
                    // Blocks until data arrives and returns how many bytes of buffRecived were
                    // filled.
                    numero = inputStream.read(buffRecived);
                    // end of stream: the module closed the connection
                    if (numero < 0)
                        break;
                    if (numero > 0) {
                        // A copy is passed so the next read can reuse the buffer; the listener
                        // runs on this reading thread.
                        if (mMessageListener != null)
                            mMessageListener.messageReceived(Arrays.copyOfRange(buffRecived, 0, (int) numero));
                    }
                }

            } catch (Exception e) {
                Log.e("TCP", "TCP: Error 00", e);
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket after we have closed it. To reconnect, we must create a new TCP connection.
                socket.close();
                connected = false;
            }
        } catch (Exception e) {
            // Reached when the host cannot be resolved, the socket cannot connect, or closing the
            // socket fails.
            Log.e("TCP", "TCP: Error 01", e);
            connected = false;
        }
    }

    //OnMessage interfaccia
    public interface OnMessageReceived {
        /**
         * Called on the thread running run(), once per non-empty read; UI changes must be posted
         * to the main thread.
         */
        public void messageReceived(byte[] message);
    }

    // sendTCP
    class sendTCP extends AsyncTask<byte[], Void, Boolean> {
        /**
         * Runs on the sender executor and writes the whole frame, then flushes so it leaves at
         * once; a write failure is logged and returns false.
         */
        @Override
        protected Boolean doInBackground(byte[]... msg) {
            try {
                dataOut.write(msg[0], 0, msg[0].length);
                dataOut.flush();
            } catch (Exception e) {
                Log.e("TCP", "TCP: Error Send 03", e);
                return false;
            }
            return true;
        }
    }

}
