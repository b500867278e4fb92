package com.ralnedex.lakmemup1.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Forwards each broadcast, retargeted at PushMessageService in this package, then reports
 * RESULT_OK to the sender.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify that PushMessageService will handle the intent.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(),
                PushMessageService.class.getName())));

        // Set the result code to Activity.RESULT_OK to tell the sender
        // that the message was successfully received.
        this.setResultCode(Activity.RESULT_OK);
    }

}
