package unnamed;

import java.nio.charset.Charset;

public final class fj {
    public static final Charset a = TextEncoding.charset;

    private fj() {
    }
}
