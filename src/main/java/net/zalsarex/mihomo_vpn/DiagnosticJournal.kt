package net.zalsarex.mihomo_vpn

/**
 * Bounded journal of technical events: each entry names its subject ([stage]), what happened
 * ([code]: an operation event or a session phase) and a known short failure code ([reason]).
 * Callers come from several threads, so every member takes this object's lock.
 */
class DiagnosticJournal {
    private var entries: List<Map<String, Any>> = emptyList()
    private var persistence: JournalPersistence? = null
    private var phase = "disconnected"
    private var failure = ""

    /** Loads the stored entries before any recorded so far; those are then saved with them. */
    @Synchronized
    fun attach(persistence: JournalPersistence) {
        this.persistence = persistence
        val recorded = entries
        entries = (persistence.load() + recorded).takeLast(MAX_ENTRIES)
        if (recorded.isNotEmpty()) persistence.save(entries)
    }

    /** Records a session snapshot only when its phase or failure code changed. */
    @Synchronized
    fun session(snapshot: Map<String, Any?>) {
        val phase = snapshot["phase"] as? String ?: ""
        val failure = snapshot["failureCode"] as? String ?: ""
        if (phase == this.phase && failure == this.failure) return
        this.phase = phase
        this.failure = failure
        record(phase, "session", failure, 0, 0L)
    }

    fun operation(stage: String, event: String, reason: String = "", httpStatus: Int = 0, durationMs: Long = 0L) =
        record(event, stage, reason, httpStatus, durationMs)

    fun probe(success: Boolean, failure: String) =
        record(if (success) "succeeded" else "failed", "probe", failure, 0, 0L)

    @Synchronized
    fun snapshot(): List<Map<String, Any>> = entries

    /** Waits for earlier saves; false when one failed or nothing is attached. */
    fun persistenceHealthy(): Boolean = synchronized(this) { persistence }?.flush() ?: false

    @Synchronized
    private fun record(code: String, stage: String, reason: String, httpStatus: Int, elapsedMs: Long) {
        val entry = sanitize(
            mapOf(
                "timestamp" to System.currentTimeMillis(),
                "code" to code,
                "stage" to stage,
                "reason" to if (reason.isEmpty()) "" else safeReason(reason),
                "httpStatus" to httpStatus,
                "elapsedMs" to elapsedMs,
            ),
        ) ?: return
        entries = (entries + entry).takeLast(MAX_ENTRIES)
        persistence?.save(entries)
    }

    companion object {
        private const val MAX_ENTRIES = 200
        private val STAGES = setOf("session", "probe", "subscription", "resource", "validation")
        private val CODES = setOf(
            "started", "succeeded", "failed",
            "disconnected", "requestingPermission", "starting", "running", "stopping",
        )
        /** Codes that ErrorCodesKt.safeCode does not list: download, panel and session failures. */
        private val REASONS = setOf(
            "download_dns", "download_tls", "download_timeout",
            "subscription_expired", "traffic_exhausted", "device_limit", "hwid_required",
            "access_denied", "subscription_not_found", "rate_limited", "server_error",
            "permission_denied", "permission_cancelled", "service_stopped", "vpn_revoked",
            "network_permission_denied", "tun_start_failed",
        ) + VpnStartStage.values().map { it.failureCode }

        /** A known short code passes; anything else, raw text included, becomes "core_error". */
        fun safeReason(message: String): String =
            if (message in REASONS) message else ErrorCodesKt.safeCode(IllegalStateException(message))

        /**
         * The six fields with their types, known codes and bounds, or null when one fails.
         * Anything else in [entry] is dropped.
         */
        internal fun sanitize(entry: Map<String, Any?>): Map<String, Any>? {
            val timestamp = entry["timestamp"] as? Long ?: return null
            val code = entry["code"] as? String ?: return null
            val stage = entry["stage"] as? String ?: return null
            val reason = entry["reason"] as? String ?: return null
            val httpStatus = entry["httpStatus"] as? Int ?: return null
            val elapsedMs = entry["elapsedMs"] as? Long ?: return null
            if (timestamp < 0 || code !in CODES || stage !in STAGES || httpStatus !in 0..999 || elapsedMs < 0) {
                return null
            }
            if (reason.isNotEmpty() && safeReason(reason) != reason) return null
            return mapOf(
                "timestamp" to timestamp,
                "code" to code,
                "stage" to stage,
                "reason" to reason,
                "httpStatus" to httpStatus,
                "elapsedMs" to elapsedMs,
            )
        }
    }
}
