/*
 * Follows a push from its delivery to the activity its notification opens. A bundle with a
 * message, an image URL and a deep link is delivered, and the started services post notification
 * 12. That notification carries the message as title, a fixed big title and a picture fetched from
 * the test server. Sending the notification's content intent starts MainActivity, and the activity
 * built from that intent shows the deep-linked article.
 */
package com.ralnedex.lakmemup1.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralnedex.lakmemup1.MainActivity;
import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.StudioServerAccess;
import com.selverel.gcmclient.ManifestComponents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A Beauty Studio push, from its delivery to the screen its notification opens. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {
    static {
        // Android's URLConnection.getContent hands back the stream for any type; the JVM's desktop handlers would make an image an ImageProducer.
        try {
            // The factory can be set only once per JVM, and a second call throws an Error. That
            // Error is caught, so this class still loads when another test set the factory first.
            java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
                public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    @Test
    public void aPushBecomesAPictureNotificationWhoseTapOpensTheDeepLinkedArticle() throws Exception {
        StudioServerAccess.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("the_message", "A new evening look");
        data.putString("image", System.getProperty("studio.server") + "images/179.png");
        data.putString("deep_link", "ARTICLE_DETAIL");
        data.putString("deep_link_id", "179");
        // Receivers declared for the RECEIVE action are registered before delivery, and the
        // services the delivery started run only after it.
        ManifestComponents.registerDeclaredReceivers("com.google.android.c2dm.intent.RECEIVE");
        GcmListenerService.deliver(app, "studio-sender", data);
        ManifestComponents.runStartedServices();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 12 is polled for with idleUntil, which fails the test if it never appears.
        StudioServerAccess.idleUntil(() -> shadowOf(manager).getNotification(12) != null);
        Notification notification = shadowOf(manager).getNotification(12);
        assertEquals("A new evening look", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Beauty Studio", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Sending the content intent records the started activity. Building MainActivity from that
        // intent checks that its deep-link extras lead to article 179.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        StudioServerAccess.idleUntil(() -> activity.findViewById(R.id.video_diy_text) != null
                && ((TextView) activity.findViewById(R.id.video_diy_text)).getText().toString().equals("A stylist's look for the evening."));
    }
}
