/*
 * Computes when a subscription is next due for refresh: a nonzero retryAt overrides the
 * success-based interval, and isDue also requires enabled. retryDelay gives the wait after a
 * failure, fixed at one day when rate limited.
 */
package net.zalsarex.mihomo_vpn

data class SubscriptionSchedule(
    val enabled: Boolean,
    val providerHours: Int?,
    val lastSuccessAt: Long,
    val retryAt: Long = 0L
) {
    // Provider intervals outside 1..720 hours fall back to a daily refresh.
    val hours: Int
        get() = providerHours?.takeIf { it in 1..720 } ?: 24
    val nextAt: Long get() = if (retryAt > 0L) retryAt else lastSuccessAt + hours * HOUR
    fun isDue(now: Long): Boolean = enabled && now >= nextAt
    companion object {
        const val HOUR = 60L * 60L * 1_000L
        fun retryDelay(failures: Int, rateLimited: Boolean = false): Long {
            if (rateLimited) return 24L * HOUR
            // Exponential backoff: 1, 2, 4, ... hours, capped at 24 hours.
            val exponent = failures.coerceIn(1, 6) - 1
            val hours = (1L shl exponent).coerceAtMost(24L)
            return hours * HOUR
        }
    }
}
