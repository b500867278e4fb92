// Stand-in for the support library's NotificationCompat (obfuscated ar): its BigPictureStyle b_2 is the framework's Notification.BigPictureStyle.
package android.support.v4.app;

import android.app.Notification;
import android.graphics.Bitmap;

public class ar {
    public static class b_2 extends Notification.BigPictureStyle {
        /** setBigContentTitle */
        public b_2 a(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        /** setSummaryText */
        public b_2 b(CharSequence text) {
            setSummaryText(text);
            return this;
        }

        /** bigPicture */
        public b_2 a(Bitmap picture) {
            bigPicture(picture);
            return this;
        }
    }
}
