/*
 * Lists the ordered VPN start stages, each carrying the failure code that is reported when a start
 * fails there with an unrecognised exception.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.EnumEntries;
import unnamed.EnumEntriesList;

public enum VpnStartStage {
   INITIALIZING("core_unavailable"),
   CONFIGURATION("config_load_failed"),
   TUN("tun_establish_failed"),
   CORE("core_start_failed"),
   VPN_NETWORK("vpn_network_unavailable"),
   NETWORK_MONITOR("network_monitor_failed"),
   NOTIFICATION("service_start_failed");

   /**
    * Built once in the static block from values(), so it follows declaration order.
    */
   private static final EnumEntries $ENTRIES;
   private final String failureCode;

   private VpnStartStage(String failureCode) {
      this.failureCode = failureCode;
   }

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   public final String getFailureCode() {
      return this.failureCode;
   }

   static {
      $ENTRIES = new EnumEntriesList(values());
   }
}
