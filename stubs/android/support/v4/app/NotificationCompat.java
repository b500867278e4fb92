// Stand-in for the support library's NotificationCompat: its BigPictureStyle is the framework's Notification.BigPictureStyle.
package android.support.v4.app;

import android.app.Notification;

public class NotificationCompat {
    public static class BigPictureStyle extends Notification.BigPictureStyle {
    }
}
