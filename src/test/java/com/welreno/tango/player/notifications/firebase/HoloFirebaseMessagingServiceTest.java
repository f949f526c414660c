/*
 * Pushes Firebase message events into HoloFirebaseMessagingService and checks what it posts. A
 * message with only a sender posts nothing. A message that also carries title and message extras
 * is posted as notification 0 with those texts, the small notification drawable, a large icon, and
 * a tap intent that opens MainActivity.
 */
package com.welreno.tango.player.notifications.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoloFirebaseMessagingServiceTest {

    private void push(Intent message) {
        // create followed by startCommand delivers the message intent the way a service start
        // does.
        Robolectric.buildService(HoloFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void dataMessageBecomesNotificationZero() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/Holo");
        push(message);
        // The message has no title or message extras, so nothing is posted.
        assertEquals(0, shadowOf(notifications).size());

        // putExtra changes the same intent object, so this second push still carries the Holo
        // topic as its sender.
        push(message.putExtra("title", "New hologram").putExtra("message", "A new scene is out"));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("New hologram", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new scene is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.holo_notification_small, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The content intent's saved intent shows where tapping the notification leads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
