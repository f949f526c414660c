/*
 * Turns incoming Firebase data messages into a system notification. onMessageReceived reads the
 * title and message keys from the data payload and hands them to sendNotification.
 * sendNotification builds a notification with fixed icons, the default sound and a tap action that
 * opens MainActivity. A message with an empty data payload is only logged and shows nothing.
 */
package com.welreno.tango.player.notifications.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HoloFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "HoloFirebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "New message from: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Map<String,String> data = remoteMessage.getData();

            // If a key is missing, get returns null, and that null is passed on as the title or
            // text.
            String title = data.get("title");
            String message = data.get("message");

            sendNotification(title, message);
        }
    }


    private void sendNotification(String title, String messageBody) {
        int requestCode = 0;
        // With a fixed ID, each new notification replaces the one still shown instead of adding
        // another.
        int notificationId = 0;
        int notificationSmallIconId = R.drawable.holo_notification_small;

        int notificationPictureId =  R.drawable.holo_notification_large;
        // The large icon bitmap is decoded again for every message.
        Bitmap notificationPicture = BitmapFactory.decodeResource(getResources(),notificationPictureId);


        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes any activities above it, so
        // taps don't stack new copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once, so a second tap on the same
        // notification does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // BigTextStyle shows the whole message when the notification is expanded. The collapsed
        // content text may be cut short. setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                                                               .setSmallIcon(notificationSmallIconId)
                                                                               .setLargeIcon(notificationPicture)
                                                                               .setContentTitle(title)
                                                                               .setContentText(messageBody)
                                                                               .setColor(Color.parseColor("#FFFFFF"))
                                                                               .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                                                                               .setSound(defaultSoundUri)
                                                                               .setContentIntent(pendingIntent)
                                                                               .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }
}
