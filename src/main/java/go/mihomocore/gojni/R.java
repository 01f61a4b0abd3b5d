package go.mihomocore.gojni;

public final class R {
    private R() {
    }
}
