/*
 * Produces status snapshots and connectivity checks for the running tunnel. snapshot reads
 * VpnRuntime.machine state, and only while the phase is "running" and no configuration is being
 * applied does it query Mihomocore for traffic and policy targets. check validates state on
 * VpnRuntime.worker, probes from the calling thread, then returns to the worker to confirm nothing
 * changed before journaling the result.
 */
package net.zalsarex.mihomo_vpn

import android.os.SystemClock
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import net.zalsarex.mihomocore.Mihomocore
import org.json.JSONObject

internal class Diagnostics(
    private val endpoint: String = "https://www.gstatic.com/generate_204",
) {
    /**
     * State captured before a probe and compared afterwards, so a result from an outdated
     * configuration or selection is never reported.
     */
    data class Ticket(
        val generation: Long,
        val revision: Long,
        val choices: String,
        val target: String,
    )

    /**
     * Each snapshot gets a number one higher than the previous one, starting at 1.
     */
    private var sequence = 0L
    private var rates = TrafficRateMeter()

    /**
     * Replacing the meter discards all earlier samples, so rates start over from the next
     * snapshot.
     */
    fun resetRates() {
        rates = TrafficRateMeter()
    }

    fun snapshot(): Map<String, Any?> {
        val runtime = VpnRuntime.machine.snapshot()
        val active = runtime["phase"] == "running" && runtime["configApplying"] != true
        val traffic = if (active) Mihomocore.sessionTraffic() else null
        // Throws if the runtime snapshot lacks "generation" or holds a non-Long value there.
        val generation = runtime["generation"] as Long
        // While inactive, the meter is given generation -1 and zero byte counts instead of real
        // values. The pair it returns is read as upload rate first, download rate second.
        val rate = rates.sample(
            if (active) generation else -1,
            SystemClock.elapsedRealtime(),
            traffic?.uploaded ?: 0,
            traffic?.downloaded ?: 0,
        )
        val targets = mutableListOf<Map<String, Any?>>()
        var defaultTarget = ""
        if (active) {
            val policy = JSONObject(Mihomocore.diagnosticView())
            val array = policy.getJSONArray("targets")
            for (i in 0 until array.length()) {
                val target = array.getJSONObject(i)
                targets += mapOf(
                    "id" to target.getString("id"),
                    "current" to target.getString("current"),
                )
            }
            // For example, in a mode other than direct or global with targets GLOBAL, DIRECT and
            // Proxy, the default becomes "Proxy". With only GLOBAL and DIRECT it falls back to
            // "GLOBAL". While inactive it stays "".
            defaultTarget = when (policy.getString("mode")) {
                "direct" -> "DIRECT"
                "global" -> "GLOBAL"
                else -> targets.firstOrNull {
                    it["id"] != "GLOBAL" && it["id"] != "DIRECT"
                }?.get("id") as String? ?: "GLOBAL"
            }
        }
        // Absent runtime fields fall back to 0L, "disconnected" or "", so consumers always get
        // every key.
        return mapOf(
            "sequence" to ++sequence,
            "generation" to generation,
            "configRevision" to (runtime["configRevision"] ?: 0L),
            "phase" to (runtime["phase"] ?: "disconnected"),
            "network" to (runtime["network"] ?: ""),
            "active" to active,
            "uploaded" to (traffic?.uploaded ?: 0L),
            "downloaded" to (traffic?.downloaded ?: 0L),
            "uploadRate" to rate.first,
            "downloadRate" to rate.second,
            "targets" to targets,
            "defaultTarget" to defaultTarget,
            "events" to VpnRuntime.journal.snapshot(),
        )
    }

    fun check(generation: Long, revision: Long, target: String): Map<String, Any?>? {
        val ticket = onWorker {
            val runtime = VpnRuntime.machine.snapshot()
            if (runtime["phase"] != "running" || runtime["configApplying"] == true) {
                error("vpn_not_active")
            }
            // The caller's generation and revision must match the live ones. A request made
            // against an older state is rejected before probing.
            if (runtime["generation"] != generation ||
                runtime["configRevision"] != revision
            ) {
                error("cancelled")
            }
            // The current choices are captured so that a selection change during the probe can be
            // detected afterwards.
            Ticket(generation, revision, choices(), target)
        }
        // Runs on the calling thread, outside onWorker, so the worker is not held while the
        // network check waits.
        val result = Mihomocore.checkConnectivity(target, endpoint)
        return onWorker {
            val runtime = VpnRuntime.machine.snapshot()
            // The same conditions are checked again after the probe. Any change in that time,
            // including a different selection, discards the result as "cancelled" and it is not
            // journaled.
            if (runtime["phase"] != "running" ||
                runtime["generation"] != ticket.generation ||
                runtime["configRevision"] != ticket.revision ||
                runtime["configApplying"] == true ||
                choices() != ticket.choices
            ) {
                error("cancelled")
            }
            VpnRuntime.journal.probe(result.success, result.failure)
            mapOf(
                "generation" to ticket.generation,
                "configRevision" to ticket.revision,
                "target" to target,
                "success" to result.success,
                "delayMs" to result.delayMs,
                "failure" to result.failure,
                "status" to result.status,
            )
        }
    }

    private fun choices(): String =
        JSONObject(Mihomocore.diagnosticView()).getString("choices")

    /**
     * Blocks the caller until block finishes on VpnRuntime.worker. The ExecutionException is
     * unwrapped so codes like "cancelled" arrive as the original exception. A cause that is not an
     * Exception, such as an Error, leaves the wrapper to be thrown.
     */
    private fun <T> onWorker(block: () -> T): T {
        return try {
            VpnRuntime.worker.submit(Callable { block() }).get()
        } catch (e: ExecutionException) {
            throw (e.cause as? Exception ?: e)
        }
    }
}
