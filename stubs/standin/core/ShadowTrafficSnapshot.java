// Stand-in for the native core (Go, not in this repository): keeps a TrafficSnapshot's fields for the
// core stand-in ShadowMihomocore. Not the core's code.
package standin.core;

import net.zalsarex.mihomocore.TrafficSnapshot;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TrafficSnapshot.class, isInAndroidSdk = false)
public class ShadowTrafficSnapshot {
    private long uploaded;
    private long downloaded;

    @Implementation
    protected static int __New() {
        return 0;
    }

    @Implementation
    protected long getUploaded() {
        return uploaded;
    }

    @Implementation
    protected void setUploaded(long value) {
        uploaded = value;
    }

    @Implementation
    protected long getDownloaded() {
        return downloaded;
    }

    @Implementation
    protected void setDownloaded(long value) {
        downloaded = value;
    }
}
