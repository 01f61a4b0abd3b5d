package unnamed;

import java.util.Map;

/** Receives each session snapshot. */
public interface SessionObserver {
    void onSession(Map<String, Object> snapshot);
}
