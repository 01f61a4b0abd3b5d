/*
 * Turns an exception raised while starting the VPN, together with the stage it was raised in, into
 * a short string failure code.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.ArrayUtils;

public final class VpnStartFailureKt {

   // Known failure messages pass through as codes, config errors collapse to "invalid_config", anything else falls back to the stage code.
   public static final String vpnStartFailure(Exception exception, VpnStartStage stage) {
      // The SecurityException test runs first, and it applies only in the VPN_NETWORK and
      // NETWORK_MONITOR stages; in any other stage the exception falls through to the message
      // checks. A null message matches none of the strings and yields the stage code, so a null
      // message in TUN gives tun_establish_failed.
      return exception instanceof SecurityException && ArrayUtils.listOf(new VpnStartStage[]{VpnStartStage.VPN_NETWORK, VpnStartStage.NETWORK_MONITOR}).contains(stage) ? "network_permission_denied" : ("invalid_config".equals(exception.getMessage()) ? "invalid_config" : ("invalid_artifact".equals(exception.getMessage()) ? "invalid_config" : ("storage_error".equals(exception.getMessage()) ? exception.getMessage() : ("application_not_installed".equals(exception.getMessage()) ? exception.getMessage() : ("empty_application_selection".equals(exception.getMessage()) ? exception.getMessage() : ("vpn_network_unavailable".equals(exception.getMessage()) ? exception.getMessage() : ("tun_start_failed".equals(exception.getMessage()) ? exception.getMessage() : ("cancelled".equals(exception.getMessage()) ? exception.getMessage() : ("permission_denied".equals(exception.getMessage()) ? exception.getMessage() : stage.getFailureCode())))))))));
   }

}
