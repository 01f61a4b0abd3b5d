// Stand-in for gomobile's runtime go.Seq: not gomobile's code. The native core it would load is not
// here; its work is done by the core stand-in's Robolectric shadows, so reference tracking is a no-op.
package go;

public final class Seq {
    private Seq() {
    }

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public interface Proxy {
        int incRefnum();
    }
}
