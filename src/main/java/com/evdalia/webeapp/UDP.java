package com.evdalia.webeapp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

    public class UDP{

        private OnMessageReceived mMessageListener = null;
        private boolean mRun = false;
        private String DEST_IP;
        private int UDP_PORT;
        private byte[] msg;
        private final static int PREAMBOLO=0x35;
        private DatagramSocket socket;
        Queue<byte[]> msgQueue = new LinkedList<byte[]>();
        public  boolean connected = false;

        public UDP(OnMessageReceived listener,String ip, int port, byte[] firstMsg) {
            mMessageListener = listener;
            DEST_IP=ip;
            UDP_PORT=port;
            msg=firstMsg;
        }

        /**
         * Sends a further frame to the same address and port over the socket that run() opened.
         */
        public void sendMessage(byte[] message){
            try {
                socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(DEST_IP), UDP_PORT));
            } catch (Exception e) {
                Log.e("UDP", "Send Error", e);
            }
        }

        /**
         * Closing the socket ends the blocked receive in run() with an exception, which exits the
         * loop.
         */
        public void stopUDP(){
            mRun=false;
            if(socket != null) socket.close();
        }

        public void run() {
            mRun = true;
            try {

                //create a socket and bind it
                socket = new DatagramSocket(UDP_PORT);
                connected=true;

                // The same port is bound locally and used as the destination. msg is sent once
                // before listening.
                DatagramPacket dp = new DatagramPacket(msg, msg.length, InetAddress.getByName(DEST_IP), UDP_PORT);
                socket.setBroadcast(true);
                socket.send(dp);

                while (mRun) {
                    //create a buffer to store the data
                    byte[] lMsg = new byte[100];
                    //create a packet
                    DatagramPacket packet = new DatagramPacket(lMsg, 100);
                    //receive the data and put it in the packet
                    socket.receive(packet);
                    // Only datagrams whose sender address is DEST_IP's (resolved once, for the
                    // first frame) and whose first byte is PREAMBOLO reach the listener. The copy
                    // is trimmed to the received length, so a 7-byte reply gives 7 bytes, not 100.
                    if(packet.getAddress().equals(dp.getAddress()) && lMsg[0] == PREAMBOLO) {
                        mMessageListener.messageReceived(Arrays.copyOfRange(lMsg,0,packet.getLength()));
                    }
                }

            } catch (Exception e) {
                // After stopUDP() mRun is false, so that exception is logged as a closed socket.
                if(mRun) Log.e("UDP", "UDP Error", e);
                else Log.e("UDP","Socket chiuso",e);
            }
            finally {
                // close the socket
                 if(socket != null) socket.close();
                 connected = false;
            }

        }


         //Declare the interface so that received byte[] messages can be passed to the listener.
        public interface OnMessageReceived {
            void messageReceived(byte[] message);
        }
}
