/*
 * Lazily creates one low-importance channel object under a fixed id, and hands out notification
 * builders that refer to that id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The shared low-importance channel of the VPN notification (API 26+). */
public final class NotificationChannels {
    private static final String ID = "zalsarex-vpn";
    private static NotificationChannel channel;

    private NotificationChannels() {
    }

    public static synchronized void ensure() {
        // The channel is created only once, because ensure and channel both lock the class, so
        // concurrent callers share one instance.
        if (channel == null) {
            channel = new NotificationChannel(ID, "VPN", NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static synchronized NotificationChannel channel() {
        ensure();
        return channel;
    }

    public static Notification.Builder builder(Context context) {
        // The builder only refers to the id and does not call ensure.
        return new Notification.Builder(context, ID);
    }
}
