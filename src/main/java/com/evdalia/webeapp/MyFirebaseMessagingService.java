/*
 * Handles Firebase Cloud Messaging for the app. Incoming messages with a notification payload
 * become a system notification whose tap launches an intent built from the message's click action.
 * The current token lives in the static tokenApp: it is filled from preferences, by an
 * asynchronous request, or by onNewToken. A new token is also saved and then registered with a web
 * endpoint once per saved module; each module's registration time is recorded, and the module list
 * is written back.
 */
package com.evdalia.webeapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * "empty" marks that no token is known; it is both the initial value and the fallback on
     * failure.
     */
    public static String tokenApp="empty";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Data-only messages are logged above and otherwise ignored.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String click_action = remoteMessage.getNotification().getClickAction();
        sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),click_action);
    }
    private void sendNotification(String messageTitle,String messageBody, String click_action) {
        // The target activity is chosen by the click-action string used as the intent action;
        // title and body travel as extras.
        Intent intent = new Intent(click_action);
        intent.putExtra("title", messageTitle);
        intent.putExtra("body", messageBody);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each notification reuses one
        // PendingIntent, with its extras replaced by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"channelID")
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
    /**
     * Reads the same file and key that onNewToken writes.
     */
    public static void loadSaveToken(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("_Token", Context.MODE_PRIVATE);
        tokenApp=prefs.getString("fb","empty");
    }
    /**
     * The token arrives later on the listener. Until then tokenApp keeps its old value, and a
     * failed task resets it to "empty".
     */
    public static void requestGetToken() {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                try {
                    tokenApp = task.getResult();
                } catch (Exception e) {
                    tokenApp = "empty";
                }
            }
        });
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("newToken", "token refreshed");
        tokenApp=token;
        // The token is persisted before registration so loadSaveToken can recover it even if the
        // network calls fail.
        SharedPreferences prefs = getSharedPreferences("_Token", Context.MODE_PRIVATE);
        prefs.edit().putString("fb", token).apply();

        sendRegistrationToServer(token);
    }
    private void sendRegistrationToServer(String token) {
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is used only to get a device name, with a placeholder when there is no adapter
        // or no name.
        String DeviceName=adapter!=null?adapter.getName():null;
        if(DeviceName==null) DeviceName="No deviceName";
        SharedPreferences prefs = getSharedPreferences(Global.PREF_SAVED, Context.MODE_PRIVATE);
        String json = prefs.getString(Global.MOD_SAVED, "");

        Modulo[] modList = new Gson().fromJson(json, Modulo[].class);
        try {
            // One registration request is sent per non-null module, keyed by its serial number.
            for (int i=0;i<modList.length;i++) {
                if(modList[i]==null) continue;
                // Builds e.g.
                // "token=abc&platform=0&deviceName=My+Phone&idProg=123&appNotification=65535".
                // URLEncoder turns spaces into "+".
                String data = URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");
                data += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("0", "UTF-8");
                data += "&" + URLEncoder.encode("deviceName", "UTF-8") + "=" + URLEncoder.encode(DeviceName, "UTF-8");
                data += "&" + URLEncoder.encode("idProg", "UTF-8") + "=" + URLEncoder.encode(modList[i].SN, "UTF-8");
                data += "&" + URLEncoder.encode("appNotification", "UTF-8") + "=" + URLEncoder.encode("65535", "UTF-8");

                try {
                    HttpsURLConnection c;
                    CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                    // Installs a fresh cookie manager as the process-wide default on every
                    // iteration.
                    CookieHandler.setDefault( cookieManager );
                    URL url = new URL("https://www.cloudhost.example/regTokenApp.aspx?"+data);
                    c =  (HttpsURLConnection) url.openConnection();
                    c.connect();
                    // getResponseCode performs the request and waits for the status.
                    int sc=c.getResponseCode();
                    c.disconnect();
                    // Only Global.OK_REQUEST stamps the current time. Any other status clears the
                    // stamp, while an IOException leaves it unchanged and moves to the next
                    // module.
                    if(sc==Global.OK_REQUEST){
                        modList[i].dataRegToken= Calendar.getInstance();
                    }else{
                        modList[i].dataRegToken=null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs even after an exception, so stamps set before a failure are still saved.
            SharedPreferences.Editor editor =  prefs.edit();
            Gson gson = new Gson();
            json = gson.toJson(modList);
            editor.putString(Global.MOD_SAVED, json);
            editor.apply();
        }

    }
}
