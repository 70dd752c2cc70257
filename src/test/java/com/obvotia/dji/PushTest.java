/*
 * Runs FCMInstanceIDService with one messaging event and checks that exactly one notification is
 * posted with the message text, and that tapping it starts SplashScreen.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.obvotia.dji.Activities.SplashScreen;
import com.obvotia.dji.Firebase.FCMInstanceIDService;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppHarness {

    @Test
    public void aMessageIsPostedAsANotificationThatOpensTheSplashScreen() throws Exception {
        // The intent uses the action that carries incoming messages, with the text in the
        // "message" extra; one start command delivers it to the created service.
        Robolectric.buildService(FCMInstanceIDService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", "Your repair is complete")).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Your repair is complete", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's PendingIntent records the activity it starts on the
        // application's shadow, which the next line reads.
        notification.contentIntent.send();
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
