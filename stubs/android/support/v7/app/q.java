// Stand-in for the support library's NotificationCompat (obfuscated q): its Builder a_2 is the framework's Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class q {
    public static class a_2 extends Notification.Builder {
        public a_2(Context context) {
            super(context);
        }

        /** setSmallIcon */
        public a_2 a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public a_2 a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** setStyle */
        public a_2 a(Notification.Style style) {
            setStyle(style);
            return this;
        }

        /** setContentIntent */
        public a_2 a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** build */
        public Notification c() {
            return build();
        }
    }
}
