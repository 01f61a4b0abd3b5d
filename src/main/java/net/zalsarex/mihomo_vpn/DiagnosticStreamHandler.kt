/*
 * Binds the diagnostics event channel to the plugin: listening stops any earlier run, installs the
 * new sink, resets rates on the worker and posts the first tick; cancelling stops it.
 */
package net.zalsarex.mihomo_vpn

import io.flutter.plugin.common.EventChannel

class DiagnosticStreamHandler(
    private val plugin: MihomoVpnPlugin,
) : EventChannel.StreamHandler {
    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink,
    ) {
        plugin.stopDiagnostics()
        plugin.diagnosticSink = events
        val worker = VpnRuntime.worker
        worker.execute { plugin.diagnostics.resetRates() }
        plugin.main.post(plugin.diagnosticTick)
    }

    override fun onCancel(arguments: Any?) {
        plugin.stopDiagnostics()
    }
}
