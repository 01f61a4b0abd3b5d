package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Starts the foreground state with the type that the manifest declares for the VPN service (API 34+). */
public final class ForegroundNotifier {
    private ForegroundNotifier() {
    }

    public static void start(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
