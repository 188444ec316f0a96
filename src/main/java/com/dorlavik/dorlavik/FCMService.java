/*
 * Handles incoming Firebase messages. Freshchat messages go to the Freshchat SDK with notification
 * styling, and the data "type" check below still runs for them. Type "notification" goes to
 * sendNotification. That method picks the tap target, stores the data map in Hawk, writes the
 * title and message to pushnotif_queue, broadcasts the new count locally, posts the notification
 * and briefly wakes the screen. Type "logout" only sends the local broadcast. Both broadcasts use
 * the REQUEST_ACCEPT action.
 */
package com.dorlavik.dorlavik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatNotificationConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FCMService extends FirebaseMessagingService{
    Helper helper;
    /**
     * Kept per service instance, so a logout broadcast carries whatever count the last
     * sendNotification on this instance stored, or 0 if none ran.
     */
    int push_notif_count;
    SharedPreferences shared_preferences;
    LocalBroadcastManager broadcaster;
    /**
     * type is set in onMessageReceived and read by sendNotification to tag its broadcast, so it
     * must be assigned before that call.
     */
    String type, page;
    DataBaseHelper db_helper;
    SQLiteDatabase db;
    public String REQUEST_ACCEPT = "push_notif";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        helper = new Helper(getApplicationContext());

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // There is no return after this block, so a Freshchat message that also has a data "type"
        // is processed again below.
        if(Freshchat.isFreshchatNotification(remoteMessage)){
            FreshchatNotificationConfig notificationConfig = new FreshchatNotificationConfig()
                    .setNotificationSoundEnabled(true)
                    .setSmallIcon(R.drawable.icon_apk)
                    .setLargeIcon(R.drawable.icon_apk)
                    .setNotificationSound(notification)
                    .setNotificationSoundEnabled(true)
                    .launchActivityOnFinish(MainActivity.class.getName())
                    .setPriority(Notification.PRIORITY_HIGH);

            Freshchat.getInstance(getApplicationContext()).setNotificationConfig(notificationConfig)
                    .handleFcmMessage(remoteMessage);
        }
        System.out.println("type"+remoteMessage.getData().get("type"));

        // Messages without a "type", or with a type other than the two handled here, produce
        // nothing beyond any Freshchat handling.
        if(remoteMessage.getData().get("type") != null){
            type = remoteMessage.getData().get("type");
            if(type.equalsIgnoreCase("notification")){
                if(remoteMessage.getData().get("page") != null){
                    // For "News" pages the text comes from the notification payload, not the data
                    // map. If such a message has no notification part, the data "message" is used
                    // instead.
                    if(remoteMessage.getData().get("page").equalsIgnoreCase("News")){
                        sendNotification(remoteMessage.getData(), remoteMessage.getData().get("title"), remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("message"), 0);
                    }else{
                        sendNotification(remoteMessage.getData(), remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), 0);
                    }

                }else{
                    sendNotification(remoteMessage.getData(), remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), 0);
                }
            }
            else if(type.equalsIgnoreCase("logout")){
                // The logout path only informs local receivers; no notification is shown and
                // nothing is stored.
                broadcaster = LocalBroadcastManager.getInstance(this);
                Intent intent = new Intent(REQUEST_ACCEPT);
                intent.putExtra("push_notif_count", String.valueOf(push_notif_count));
                intent.putExtra("type", type);
                broadcaster.sendBroadcast(intent);
            }
        }
    }

    /**
     * Every caller passes 0 as messageID, so each new notification replaces the previous one on
     * screen. title is only stored in the queue table; the visible title is always the app name.
     */
    private void sendNotification(Map<String, String> from, String title, String message, Integer messageID) {
        db_helper = new DataBaseHelper(getApplicationContext());

        // A system-wide broadcast is sent in addition to the local one sent further down.
        Intent intent_local = new Intent("MainActivityNotification");
        if (intent_local != null) {
            intent_local.putExtra("is_authenticated", true);
            sendBroadcast(intent_local);
        }
        Intent intent = null;
        // With no stored user data the tap opens login; otherwise MainActivity gets the message's
        // "page" and relogin "1".
        if(helper.getUserData() == null){
            intent = new Intent(getApplicationContext(),LoginActivity.class);
        }else{
            intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.putExtra("page", from.get("page"));
            intent.putExtra("relogin", "1");
        }

        // The whole data map is saved under "data_push", overwriting the one from the previous
        // message.
        Hawk.put("data_push", from);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target instead of stacking a
        // new one. With fixed request code 1 and FLAG_UPDATE_CURRENT, the same PendingIntent is
        // reused with the latest extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // The channel id is the app name string, matching the channel created below on API 26 and
        // up.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.icon_apk)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000, 1000 })
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo (API 26) and above need notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel ID
            String channelId = getString(R.string.app_name);

            // User-visible channel name
            String channelName = getString(R.string.app_name);

            // Importance level of notification
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Creating a channel with an id that already exists keeps its original importance, so
            // repeating this on every message does no harm.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);
        }


        // The row is inserted and the helper closed before the count is read, so
        // getTotalPushNotification runs after the new row is written.
        db_helper.openDataBase();
        db = db_helper.getWritableDatabase();

        ContentValues content_values_push_notif = new ContentValues();
        content_values_push_notif.put("title", title);
        content_values_push_notif.put("message", message);
        db.insert("pushnotif_queue", null, content_values_push_notif);
        db_helper.close();
        push_notif_count = helper.getTotalPushNotification();

        broadcaster = LocalBroadcastManager.getInstance(this);
        Intent intent2 = new Intent(REQUEST_ACCEPT);
        intent2.putExtra("push_notif_count", String.valueOf(push_notif_count));
        intent2.putExtra("type", type);
        broadcaster.sendBroadcast(intent2);

        notificationManager.notify(messageID /* ID of notification */, notificationBuilder.build());

        final PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        // The screen is forced on, then the timer releases the lock after 5 * 1000 = 5000 ms.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "FCM_PUSH");
        wakeLock.acquire();

        Timer scheduler = new Timer();

        scheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                wakeLock.release();
            }
        }, 5*1000); //wait for 5 seconds
    }
}
