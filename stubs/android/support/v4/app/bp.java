// Stand-in for the support library's TaskStackBuilder (obfuscated bp): hands on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class bp {
    private final TaskStackBuilder builder;

    private bp(TaskStackBuilder builder) {
        this.builder = builder;
    }

    /** create */
    public static bp a(Context context) {
        return new bp(TaskStackBuilder.create(context));
    }

    /** addParentStack */
    public bp a(Class<?> activityClass) {
        builder.addParentStack(activityClass);
        return this;
    }

    /** addNextIntent */
    public bp a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    /** getPendingIntent */
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
