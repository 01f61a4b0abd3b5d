/*
 * Runs one diagnostics round per tick. The main thread captures the epoch, the worker gathers a
 * snapshot with client info and journal health, and the main thread then delivers it and
 * reschedules the tick. A changed epoch drops the delivery.
 */
package net.zalsarex.mihomo_vpn

class DiagnosticTickTask(
    private val plugin: MihomoVpnPlugin,
) : Runnable {
    override fun run() {
        val epoch = plugin.diagnosticEpoch
        // With no sink there is no listener, so the loop ends without rescheduling.
        if (plugin.diagnosticSink == null) return
        val worker = VpnRuntime.worker
        worker.execute { collectDiagnostics(this, plugin, epoch) }
    }

    companion object {
        private fun collectDiagnostics(
            tick: DiagnosticTickTask,
            plugin: MihomoVpnPlugin,
            epoch: Long,
        ) {
            // Any exception while collecting becomes a failed Result, which is reported as
            // core_error instead of being thrown on the worker.
            val result =
                runCatching<Map<String, Any?>> {
                    val diagnostics = plugin.diagnostics.snapshot().toMutableMap()
                    val info = ClientIdentity.INSTANCE.info(plugin.context)
                    val health = VpnRuntime.journal.persistenceHealthy()
                    // journalPersistent is always present, even when the client info is empty.
                    diagnostics["info"] =
                        if (info.isEmpty()) {
                            mapOf("journalPersistent" to health)
                        } else {
                            info.toMutableMap().apply {
                                put("journalPersistent", health)
                            }
                        }
                    diagnostics
                }
            plugin.main.post { deliverDiagnostics(epoch, plugin, result, tick) }
        }

        private fun deliverDiagnostics(
            epoch: Long,
            plugin: MihomoVpnPlugin,
            result: Result<Map<String, Any?>>,
            tick: DiagnosticTickTask,
        ) {
            // A newer listener or a stop makes this round stale.
            if (epoch != plugin.diagnosticEpoch) {
                return
            }
            val sink = plugin.diagnosticSink ?: return
            if (result.isSuccess) {
                sink.success(result.getOrNull())
            } else {
                sink.error("core_error", "Diagnostics unavailable", null)
            }
            // Rescheduling happens only after a delivery, so a stale or sinkless round ends the
            // loop.
            plugin.main.postDelayed(tick, 2_000)
        }
    }
}
