/*
 * Fetches subscription profiles and other resources over https, following redirects by hand,
 * capping sizes and reporting each attempt to a trace sink. It also turns panel metadata into
 * typed values. Both fetch and download go through request, which applies timeouts and headers on
 * every hop and hands the final 2xx (or an accepted 304) connection to a caller-supplied accept
 * lambda. Error codes and device-limit flags are routed to permanentFailure instead. fetch buffers
 * the body, merges `#key: value` body comments with same-named headers, and rejects expired or
 * exhausted subscriptions, while download streams to a file and hashes it. The clock, user agent,
 * trace sink and connection factory are injected through the constructor.
 */
package net.zalsarex.mihomo_vpn

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException

/**
 * Downloads subscription text (up to 2 MiB) and extracts panel metadata from response headers
 * and `#key: value` body comments.
 */
class SubscriptionFetcher(
    private val now: () -> Long = { System.currentTimeMillis() },
    private val userAgent: () -> String = { "clash.meta/1.19.33 mihomo/1.19.33 Zalsarex/unknown" },
    private val trace: (resource: String, event: String, error: String, status: Int, elapsedMs: Long) -> Unit =
        { _, _, _, _, _ -> },
    private val open: (URI) -> HttpURLConnection = { uri -> uri.toURL().openConnection() as HttpURLConnection },
) {
    // Values sent as the x-hwid, x-device-os, x-ver-os and x-device-model request headers, only to
    // the subscription's own origin.
    data class Device(val hwid: String, val os: String, val version: String, val model: String) {
        override fun toString(): String = "Device(hwid=$hwid$os, version=$version, model=$model)"
    }

    // Banner built by info(); color is always one of red, blue or green, and the button fields may
    // be null independently.
    data class Notice(val text: String, val color: String, val buttonText: String?, val buttonLink: String?)
    /** Decoded panel block. Every field is optional. */
    data class PanelInfo(
        val supportUrl: String? = null,
        val webPageUrl: String? = null,
        val announce: String? = null,
        val notice: Notice? = null,
        val renewUrl: String? = null,
        val hwidActive: Boolean = false,
    )

    // Counts from Subscription-Userinfo; expire is in seconds, since buildDownload multiplies it
    // by 1000 before comparing with now(), and 0 in expire or total disables that check.
    data class Usage(val upload: Long, val download: Long, val total: Long, val expire: Long)
    // reason is one of download_dns, download_tls, download_timeout or download_failed, and
    // request copies it into the failure trace.
    class DownloadFailure(val reason: String) : IllegalStateException("download_failed")

    class Download(
        val text: String,
        /** From profile-title or the Content-Disposition file name. */
        val title: String?,
        /** Subscription-Userinfo: absent when the panel sends no traffic block. */
        val usage: Usage?,
        /** Profile-Update-Interval in hours (1..720), null if absent or invalid. */
        val intervalHours: Int?,
        /** Panel metadata extracted from headers/body comments. */
        val info: PanelInfo = PanelInfo(),
    )

    /** Streamed subscription/resource GET result. [hash] is null only for 304. */
    class Fetched(
        val hash: String?,
        val validators: Validators,
    )

    // isEmpty decides whether download lets request hand a 304 to its accept lambda.
    data class Validators(val etag: String? = null, val lastModified: String? = null) {
        val isEmpty get() = etag == null && lastModified == null
    }

    // The original URL is parsed here so deviceHeaders can compare every redirect hop with it; a
    // non-https URL fails with invalid_url before any connection is opened.
    fun fetch(url: String, device: Device? = null): Download {
        val uri = parse(url)
        return request(
            url,
            headers = { current -> deviceHeaders(device, uri, current) },
            permanentFailure = { code, connection -> refusal(code, connection) },
        ) { connection ->
            buildDownload(connection)
        }
    }

    // Network errors while reading become DownloadFailure, but the size checks in read throw
    // IllegalStateException and pass through unwrapped.
    private fun buildDownload(connection: HttpURLConnection): Download {
        val body = try {
            read(connection)
        } catch (error: IOException) {
            throw downloadFailure(error)
        }
        val meta = values(connection, body)
        val usage = usage(meta["subscription-userinfo"])
        val info = info(meta)
        // An expired or exhausted subscription is reported as a panel refusal.
        if (usage != null && usage.expire > 0 && usage.expire * 1000 <= now()) {
            throw PanelException("subscription_expired", info, usage)
        }
        // Example: upload 3, download 7, total 10 gives 10 >= 10, so the traffic is exhausted even
        // at exactly the limit.
        if (usage != null && usage.total > 0 && usage.upload + usage.download >= usage.total) {
            throw PanelException("traffic_exhausted", info, usage)
        }
        val title = title(meta["profile-title"], connection.getHeaderField("content-disposition"))
        // " 24 " gives 24; "0", "1000" or "abc" give null.
        val interval = meta["profile-update-interval"]?.trim()?.toIntOrNull()?.takeIf { it in 1..720 }
        return Download(body, title, usage, interval, info)
    }

    /** True when the response header [name] is "true" or "1" (case-insensitive, trimmed). */
    private fun flag(connection: HttpURLConnection, name: String): Boolean =
        connection.getHeaderField(name)?.trim()?.lowercase() in setOf("true", "1")

    // current is the hop being requested, so after a redirect to another host or port the device
    // headers are dropped.
    private fun deviceHeaders(device: Device?, original: URI, current: URI): Map<String, List<String>> =
        if (device == null || !sameOrigin(current, original)) {
            emptyMap()
        } else {
            // Device headers go only to the subscription's own origin.
            mapOf(
                "x-hwid" to listOf(device.hwid),
                "x-device-os" to listOf(device.os),
                "x-ver-os" to listOf(device.version),
                "x-device-model" to listOf(device.model),
            )
        }

    // Only headers feed panelInfo here because the body is passed as empty. The order matters:
    // device-limit flags win over any status code, so a 403 with x-hwid-limit: true yields
    // device_limit. Likewise, a 404 with x-hwid-not-supported yields hwid_required before the
    // generic 404 case.
    private fun refusal(code: Int, connection: HttpURLConnection): Nothing {
        val panelInfo = info(values(connection, ""))
        val reason = when {
            flag(connection, "x-hwid-max-devices-reached") || flag(connection, "x-hwid-limit") -> "device_limit"
            code == 404 && flag(connection, "x-hwid-not-supported") -> "hwid_required"
            code == 401 || code == 403 -> "access_denied"
            code == 404 || code == 410 -> "subscription_not_found"
            code == 429 -> "rate_limited"
            code >= 500 -> "server_error"
            else -> "http_error"
        }
        throw PanelException(reason, panelInfo)
    }

    private fun <T> request(
        url: String,
        resource: String = "subscription",
        headers: (URI) -> Map<String, List<String>> = { emptyMap() },
        permanentFailure: (Int, HttpURLConnection) -> Nothing = { _, _ -> error("http_error") },
        acceptNotModified: Boolean = false,
        accept: (HttpURLConnection) -> T,
    ): T {
        // Start time and last status are kept outside the loop so the failure trace can report
        // both, whichever hop failed.
        val started = System.nanoTime()
        var lastStatus = 0
        emitTrace(resource, "started", "", 0, 0)
        try {
            var uri = parse(url)
            // Redirects are followed by hand so every hop is re-checked by parse().
            repeat(MAX_REDIRECTS) {
                val connection = try {
                    open(uri)
                } catch (error: IOException) {
                    throw downloadFailure(error)
                }
                try {
                    // The connection must not follow redirects itself, or a hop could skip parse()
                    // and the origin check for headers.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.setRequestProperty("User-Agent", userAgent())
                    connection.setRequestProperty("Accept", "*/*")
                    // The first value of each header replaces any earlier property (a caller
                    // header can override User-Agent); further values are appended.
                    for ((name, values) in headers(uri)) {
                        for (index in values.indices) {
                            if (index == 0) connection.setRequestProperty(name, values[index])
                            else connection.addRequestProperty(name, values[index])
                        }
                    }
                    val code = try {
                        connection.responseCode
                    } catch (error: IOException) {
                        throw downloadFailure(error)
                    }
                    lastStatus = code
                    // Without acceptNotModified, a 304 falls into the 3xx branch and, lacking
                    // Location, ends as http_error.
                    if (code == 304 && acceptNotModified) {
                        return accept(connection).also {
                            emitTrace(resource, "succeeded", "", code, elapsed(started))
                        }
                    }
                    if (code !in 300..399) {
                        // permanentFailure returns Nothing, so the return below is reached only
                        // for a 2xx without device-limit flags.
                        if (code !in 200..299 ||
                            flag(connection, "x-hwid-max-devices-reached") ||
                            flag(connection, "x-hwid-limit")
                        )
                            permanentFailure(code, connection)
                        return accept(connection).also {
                            emitTrace(resource, "succeeded", "", code, elapsed(started))
                        }
                    }
                    val location = connection.getHeaderField("Location") ?: error("http_error")
                    val resolved = try {
                        uri.resolve(location)
                    } catch (_: IllegalArgumentException) {
                        error("http_error")
                    }
                    uri = parse(resolved.toString())
                } finally {
                    connection.disconnect()
                }
            }
            error("http_error")
        } catch (error: Exception) {
            val reason = if (error is DownloadFailure) error.reason else DiagnosticJournal.safeReason(error.message.orEmpty())
            emitTrace(resource, "failed", reason, lastStatus, elapsed(started))
            throw error
        }
    }

    // Caller headers go only to the original origin, while If-None-Match and If-Modified-Since go
    // to every hop. A 304 yields a null hash and echoes the given validators back.
    fun download(
        url: String,
        destination: File,
        maxBytes: Long,
        headers: Map<String, List<String>> = emptyMap(),
        validators: Validators = Validators(),
    ): Fetched {
        val uri = parse(url)
        val conditional = buildMap<String, List<String>> {
            validators.etag?.let { put("If-None-Match", listOf(it)) }
            validators.lastModified?.let { put("If-Modified-Since", listOf(it)) }
        }
        return request(
            url,
            "resource",
            { current -> (if (sameOrigin(current, uri)) headers else emptyMap()) + conditional },
            acceptNotModified = !validators.isEmpty,
        ) { connection ->
            if (connection.responseCode == 304) {
                Fetched(null, validators)
            } else {
                // ETag or Last-Modified values longer than 256 characters are stored as null, so
                // later requests won't send them.
                Fetched(
                    save(connection, destination, maxBytes),
                    Validators(
                        connection.getHeaderField("ETag")?.takeIf { it.length <= MAX_VALIDATOR },
                        connection.getHeaderField("Last-Modified")?.takeIf { it.length <= MAX_VALIDATOR },
                    ),
                )
            }
        }
    }

    // Converts the nanoTime difference to whole milliseconds, truncating.
    private fun elapsed(started: Long): Long = (System.nanoTime() - started) / 1_000_000
    // At most eight links of the cause chain are checked, with DNS ranked above TLS and TLS above
    // timeout. An IOException wrapping an SSLException therefore yields download_tls.
    private fun downloadFailure(error: IOException): DownloadFailure {
        val causes = generateSequence<Throwable>(error) { it.cause }.take(8).toList()
        val reason = when {
            causes.any { it is UnknownHostException } -> "download_dns"
            causes.any { it is SSLException } -> "download_tls"
            causes.any { it is SocketTimeoutException } -> "download_timeout"
            else -> "download_failed"
        }
        return DownloadFailure(reason)
    }
    // A throwing trace sink is swallowed so tracing can never change a request's outcome.
    private fun emitTrace(phase: String, event: String, reason: String, status: Int, elapsed: Long) {
        runCatching { trace(phase, event, reason, status, elapsed) }
    }

    private fun read(connection: HttpURLConnection): String {
        // An unknown length (-1) passes this check; the streaming loop still enforces the limit.
        check(connection.contentLengthLong <= MAX_BYTES) { "download_too_large" }
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Exactly 2,097,152 bytes are allowed; one more byte fails before the chunk is
                // written.
                if (output.size() + count > MAX_BYTES) error("download_too_large")
                output.write(buffer, 0, count)
            }
        }
        // Bytes are decoded as UTF-8 only after the whole body is in memory, so multi-byte
        // characters split across buffers are not broken.
        return String(output.toByteArray(), Charsets.UTF_8)
    }

    // Returns the SHA-256 of the streamed bytes as 64 lowercase hex characters.
    private fun save(connection: HttpURLConnection, destination: File, maxBytes: Long): String {
        check(connection.contentLengthLong <= maxBytes) { "download_too_large" }
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        try {
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // The running total is checked before hashing or writing, so the chunk
                        // that crosses maxBytes is neither hashed nor written.
                        if (written > maxBytes) error("download_too_large")
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                    }
                }
            }
        } catch (error: IOException) {
            throw downloadFailure(error)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Only PANEL_KEYS are collected; empty or blank header values are skipped, so the body value
    // for that key survives.
    private fun values(connection: HttpURLConnection, body: String): Map<String, String> {
        val values = bodyValues(body).toMutableMap()
        // Response headers override body values for the same key.
        for (key in PANEL_KEYS) {
            connection.getHeaderField(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { values[key] = it }
        }
        return values
    }

    companion object {
        const val MAX_BYTES = 2 * 1024 * 1024
        private const val MAX_VALIDATOR = 256
        private const val TIMEOUT_MS = 20_000
        private const val MAX_REDIRECTS = 5
        /**
         * Standard base64 alphabet; a character's index is its 6-bit value in decodeBase64.
         */
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        private const val MAX_BODY_LINES = 50

        /**
         * Lowercase keys used both as header names and as body comment keys, which bodyValues
         * lowercases to match.
         */
        private val PANEL_KEYS = listOf(
            "profile-title", "subscription-userinfo", "profile-update-interval", "support-url",
            "profile-web-page-url", "announce", "sub-info-text", "sub-info-color",
            "sub-info-button-text", "sub-info-button-link", "sub-expire", "sub-expire-button-link",
            "x-hwid-active",
        )

        /** Accepts only https URLs with a host, up to 4096 characters. */
        fun parse(url: String): URI {
            // The URI is parsed from the trimmed string, but the 4096 limit applies to the
            // untrimmed input.
            val uri = try {
                URI(url.trim())
            } catch (_: Exception) {
                error("invalid_url")
            }
            require(url.length <= 4096 && uri.scheme?.lowercase() == "https" && !uri.host.isNullOrBlank()) {
                "invalid_url"
            }
            return uri
        }

        /** Scheme, host and port (443 when absent) must all match. */
        fun sameOrigin(first: URI, second: URI): Boolean {
            fun port(uri: URI): Int = if (uri.port == -1) 443 else uri.port
            return first.scheme.equals(second.scheme, ignoreCase = true) &&
                first.host.equals(second.host, ignoreCase = true) &&
                port(first) == port(second)
        }

        /** Reads `#key: value` comment lines among the first [MAX_BODY_LINES] lines; only [PANEL_KEYS] are kept. */
        fun bodyValues(body: String): Map<String, String> = body.lineSequence().take(MAX_BODY_LINES)
            .map { it.trim() }
            .filter { it.startsWith("#") && it.indexOf(':') >= 0 }
            .mapNotNull { comment ->
                val key = comment.substringAfter('#').substringBefore(':').trim().lowercase()
                val value = comment.substringAfter(':').trim()
                if (key !in PANEL_KEYS || value.isEmpty()) null else key to value
            }
            .toMap()

        /** Builds [PanelInfo] from the collected panel values. */
        fun info(m: Map<String, String>): PanelInfo {
            fun s(key: String, max: Int) = text(m[key], max)
            fun linkAt(key: String) = link(m[key])
            // A banner without button text/link is still a valid hint (just colored, un-tappable).
            val notice = s("sub-info-text", 200)?.takeIf { it != "0" }?.let { t ->
                val color = m["sub-info-color"]?.lowercase()?.takeIf { it in setOf("red", "blue", "green") } ?: "blue"
                Notice(t, color, s("sub-info-button-text", 25), linkAt("sub-info-button-link"))
            }
            return PanelInfo(
                supportUrl = linkAt("support-url"),
                webPageUrl = linkAt("profile-web-page-url"),
                announce = s("announce", 200)?.takeIf { it != "0" },
                notice = notice,
                renewUrl = linkAt("sub-expire-button-link") ?: linkAt("profile-web-page-url"),
                hwidActive = m["x-hwid-active"]?.lowercase() in setOf("true", "1"),
            )
        }

        /** Panel-controlled URL → normalized string, or null when the scheme is not allowed,
         *  an https link has no host, or the link exceeds 2048 characters. */
        fun link(raw: String?): String? {
            val trimmed = raw?.trim() ?: return null
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            val normalized = uri.toString()
            if (scheme == "https" && !uri.host.isNullOrBlank() && normalized.length <= 2048) return normalized
            if (scheme == "" && normalized.length <= 2048) return normalized
            return null
        }

        /** Decode the optional `base64:` prefix and trim; null for an empty string. Bound the decoded/plain text. */
        fun text(raw: String?, max: Int): String? {
            var v = raw?.trim() ?: return null
            if (v.startsWith("base64:")) {
                v = decodeBase64(v.removePrefix("base64:")) ?: return null
            }
            return v.trim().ifEmpty { null }?.take(max)
        }

        /**
         * Padding is stripped and URL-safe '-' and '_' are mapped to '+' and '/'. A length of 1
         * mod 4 cannot encode a whole byte and is rejected.
         */
        fun decodeBase64(raw: String): String? {
            val input = raw.trim().trimEnd('=')
            if (input.isEmpty() || input.length % 4 == 1) return null
            val normalized = input.replace('-', '+').replace('_', '/')
            if (normalized.any { it !in ALPHABET }) return null
            val bytes = ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (character in normalized) {
                // Each character adds 6 bits and a byte is emitted whenever 8 are buffered. Four
                // characters give three bytes; two give one byte, with 4 leftover bits dropped.
                // Bits shifted out of the Int are never needed.
                buffer = (buffer shl 6) or ALPHABET.indexOf(character)
                bits += 6
                if (bits >= 8) {
                    bits -= 8
                    bytes.write((buffer shr bits) and 0xff)
                }
            }
            val decoded = bytes.toByteArray()
            val text = String(decoded, Charsets.UTF_8)
            // The round trip rejects bytes that are not valid UTF-8, since decoding them would
            // alter the text.
            return if (text.toByteArray(Charsets.UTF_8).contentEquals(decoded)) text else null
        }

        /**
         * A usable profile-title (base64 allowed) wins; otherwise the Content-Disposition file
         * name is used. Both are capped at 100 characters.
         */
        fun title(name: String?, disposition: String?): String? {
            text(name, 100)?.let { return it }
            val file = disposition?.let(::fileName)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return file.take(100)
        }

        private fun fileName(disposition: String): String? {
            // filename* is preferred, and its value after the charset'' prefix is percent-decoded,
            // e.g. UTF-8''My%20Sub gives "My Sub". When that decoding fails, the result is null
            // and plain filename= is not tried.
            val parts = disposition.split(*charArrayOf(';')).map { it.trim() }
            val extended = parts.firstOrNull { it.startsWith("filename*=", true) }
            if (extended != null) {
                val value = extended.substringAfter('=')
                    .substringAfter("''")
                return try {
                    URLDecoder.decode(value, "UTF-8")
                } catch (_: Exception) {
                    null
                }
            }
            return parts.firstOrNull { it.startsWith("filename=", true) }?.substringAfter('=')?.trim('"')
        }

        /** Parse a Subscription-Userinfo header value; negative counts become zero. */
        fun usage(raw: String?): Usage? {
            val pairs = raw?.takeIf { it.isNotBlank() }?.split(*charArrayOf(';'))
                ?.mapNotNull { part ->
                    val fields = part.split(*charArrayOf('='), limit = 2)
                    if (fields.size != 2) return@mapNotNull null
                    val (key, value) = fields
                    val count = value.trim().toDoubleOrNull() ?: return@mapNotNull null
                    key.trim().lowercase() to count.toLong().coerceAtLeast(0L)
                }?.toMap().orEmpty()
            if (pairs.isEmpty()) return null
            return Usage(
                upload = pairs["upload"] ?: 0L,
                download = pairs["download"] ?: 0L,
                total = pairs["total"] ?: 0L,
                expire = pairs["expire"] ?: 0L,
            )
        }
    }
}
