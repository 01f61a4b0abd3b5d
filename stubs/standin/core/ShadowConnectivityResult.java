// Stand-in for the native core (Go, not in this repository): keeps a ConnectivityResult's fields for the
// core stand-in ShadowMihomocore. Not the core's code.
package standin.core;

import net.zalsarex.mihomocore.ConnectivityResult;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ConnectivityResult.class, isInAndroidSdk = false)
public class ShadowConnectivityResult {
    private boolean success;
    private long delayMs;
    private String failure;
    private long status;

    /**
     * gomobile's native __New makes a Go value with its own reference number; here every object
     * gets 0.
     */
    @Implementation
    protected static int __New() {
        return 0;
    }

    @Implementation
    protected boolean getSuccess() {
        return success;
    }

    @Implementation
    protected void setSuccess(boolean value) {
        success = value;
    }

    @Implementation
    protected long getDelayMs() {
        return delayMs;
    }

    @Implementation
    protected void setDelayMs(long value) {
        delayMs = value;
    }

    @Implementation
    protected String getFailure() {
        return failure;
    }

    @Implementation
    protected void setFailure(String value) {
        failure = value;
    }

    @Implementation
    protected long getStatus() {
        return status;
    }

    @Implementation
    protected void setStatus(long value) {
        status = value;
    }
}
