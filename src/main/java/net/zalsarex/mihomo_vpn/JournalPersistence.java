/*
 * Journal storage contract: load stored rows, accept the newest list to save, wait for writes,
 * report write health.
 */
package net.zalsarex.mihomo_vpn;

import java.util.List;
import java.util.Map;

public interface JournalPersistence {
    boolean flush();

    boolean getHealthy();

    List<Map<String, Object>> load();

    void save(List<? extends Map<String, ? extends Object>> list);
}
