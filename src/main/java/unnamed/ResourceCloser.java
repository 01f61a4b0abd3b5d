package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class ResourceCloser {
    private ResourceCloser() {
    }

    public static void a(Closeable closeable, Throwable cause) throws IOException {
        Closeables.closeFinally(closeable, cause);
    }
}
