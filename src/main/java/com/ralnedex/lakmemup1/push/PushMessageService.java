/*
 * Turns each incoming GCM message into a big-picture notification that opens MainActivity with the
 * message's data. onMessageReceived reads the_message and, when an image URL is present, downloads
 * and decodes that image synchronously. It then builds the notification, wraps the launch intent
 * in a PendingIntent with a back stack, and posts it under a fixed ID. A failed download leaves
 * the picture null, but the notification is still built and posted.
 */
package com.ralnedex.lakmemup1.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.ralnedex.lakmemup1.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PushMessageService extends GcmListenerService {
    private String tag = PushMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Either key may be absent and read as null; a null or empty image skips the download
        // entirely.
        String message = data.getString("the_message");
        String image = data.getString("image");

        Intent pushIntent = new Intent(this, com.ralnedex.lakmemup1.MainActivity.class);

        // The whole payload is copied into the extras, so MainActivity sees every key that was
        // sent, not only the two read here.
        pushIntent.putExtras(data);
        // With SINGLE_TOP, an existing MainActivity at the top of its task receives this intent in
        // onNewIntent instead of a second instance being started.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d(tag, "image url " + image);
        NotificationCompat.BigPictureStyle pushStyle = new NotificationCompat.BigPictureStyle();
        pushStyle.setBigContentTitle("Beauty Studio");
        pushStyle.setSummaryText(message);
        if (image != null && !image.isEmpty()) {
            Bitmap bmp;
            InputStream in = null;
            // The download blocks this callback until the stream has been read; GcmListenerService
            // calls onMessageReceived off the main thread.
            try {
                in = (InputStream) new URL(image).getContent();
                // decodeStream returns null for data it cannot decode, so bmp can be null even
                // when no exception is thrown.
                bmp = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
                bmp = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // bmp is null after an IOException or an undecodable stream; the style then carries no
            // picture.
            pushStyle.bigPicture(bmp);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(message);
        builder.setStyle(pushStyle);


// The stack builder object will contain an artificial back stack for the
// started Activity.
// This ensures that navigating backward from the Activity leads out of
// your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
// Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(com.ralnedex.lakmemup1.MainActivity.class);
// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(pushIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes and
        // replaces its extras with the latest payload.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        builder.setContentIntent(pendingIntent);


        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the ID is fixed, each new push replaces the previous notification instead of
        // adding another one.
        manager.notify(12, builder.build());
    }
}
