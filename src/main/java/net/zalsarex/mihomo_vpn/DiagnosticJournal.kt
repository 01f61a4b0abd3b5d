package net.zalsarex.mihomo_vpn

// SKELETON: replaced by the real journal.
class DiagnosticJournal {
    fun attach(persistence: JournalPersistence) {}
    fun session(snapshot: Map<String, Any?>) {}
    fun operation(stage: String, event: String, reason: String = "", httpStatus: Int = 0, durationMs: Long = 0L) {}
    fun probe(success: Boolean, failure: String) {}
    fun snapshot(): List<Map<String, Any>> = emptyList()
    fun persistenceHealthy(): Boolean = true

    companion object {
        fun safeReason(message: String): String = message
        internal fun sanitize(entry: Map<String, Any?>): Map<String, Any>? = null
    }
}
