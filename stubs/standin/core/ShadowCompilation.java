// Stand-in for the native core (Go, not in this repository): keeps a Compilation's fields for the
// core stand-in ShadowMihomocore. Not the core's code.
package standin.core;

import net.zalsarex.mihomocore.Compilation;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Compilation.class, isInAndroidSdk = false)
public class ShadowCompilation {
    private String working;
    private long nodes;
    private boolean simplified;
    private String changes;

    /**
     * gomobile's native __New makes a Go value with its own reference number; here every object
     * gets 0.
     */
    @Implementation
    protected static int __New() {
        return 0;
    }

    @Implementation
    protected String getWorking() {
        return working;
    }

    @Implementation
    protected void setWorking(String value) {
        working = value;
    }

    @Implementation
    protected long getNodes() {
        return nodes;
    }

    @Implementation
    protected void setNodes(long value) {
        nodes = value;
    }

    @Implementation
    protected boolean getSimplified() {
        return simplified;
    }

    @Implementation
    protected void setSimplified(boolean value) {
        simplified = value;
    }

    @Implementation
    protected String getChanges() {
        return changes;
    }

    @Implementation
    protected void setChanges(String value) {
        changes = value;
    }
}
