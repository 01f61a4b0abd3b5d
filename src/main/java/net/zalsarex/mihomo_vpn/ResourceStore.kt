/*
 * Downloads the remote resources an analysed source declares, checks each download, and stores
 * every distinct content once under its SHA-style hash in an objects directory. A JSON index keyed
 * by each spec's identity records the hash, node count, fetch time, HTTP validators and the last
 * failure. resolve parses the specs and calls obtain for each one. obtain returns the stored
 * version unless the call is forced or the version is due; otherwise fetch downloads to a
 * temporary file, validates it, promotes it by rename and rewrites the index entry. Index access
 * and promotion share one lock, and collectGarbage removes objects that nothing references.
 */
package net.zalsarex.mihomo_vpn

import android.content.Context
import android.util.AtomicFile
import net.zalsarex.mihomocore.Mihomocore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.TreeMap
import java.util.UUID

/** Atomically promoted content versions for remote resources and their validators. */
class ResourceStore(
    private val context: Context,
    private val fetcher: SubscriptionFetcher = VpnRuntime.fetcher(context),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * Lives in the companion, so every ResourceStore instance in the process serialises on
         * this same monitor.
         */
        private val LOCK = Any()
        /**
         * One hour, after which a leftover temporary download counts as abandoned.
         */
        private const val STALE_TEMP_MS = 60 * 60 * 1000L

        /**
         * Byte caps passed to the download: 16 MiB for rule-provider, 8 MiB for proxy-provider and
         * 64 MiB for any other kind.
         */
        fun limit(kind: String) = when (kind) {
            "rule-provider" -> 16L shl 20
            "proxy-provider" -> 8L shl 20
            else -> 64L shl 20
        }

        /** Parses the resource declarations of one analysed source. */
        fun specs(json: String): List<Spec> {
            // A source without a "resources" array yields an empty list rather than an error.
            val values = JSONObject(json).optJSONArray("resources")
                ?: org.json.JSONArray()
            return (0 until values.length())
                .map { Spec.fromJson(values.getJSONObject(it)) }
        }

        /** Collapses declarations sharing an identity, keeping the first positive interval. */
        fun merge(specs: List<Spec>): List<Spec> = specs.groupBy { it.identity }
            .values.map { group ->
                val first = group.first()
                // Every field except interval comes from the first declaration; for example
                // intervals [0, 3600, 600] give 3600, and all zero or negative give 0.
                first.copy(interval = group.map { it.interval }
                    .firstOrNull { it > 0 } ?: 0)
            }
    }

    data class Version(
        val hash: String,
        val path: String,
        val count: Long,
        val fetchedAt: Long,
    )

    data class Spec(
        val kind: String,
        val name: String,
        val url: String,
        val behavior: String,
        val format: String,
        val interval: Long,
        val headers: Map<String, List<String>> = emptyMap(),
    ) {
        val key: String
            get() = if (name.isEmpty()) kind else "$kind:$name"

        /** Names one download source independently of the declaration's name. */
        val identity: String
            get() = listOf(kind, url, behavior, format, headersDigest()).joinToString("|")

        /**
         * The TreeMap compares names case-insensitively, so "Accept" and "accept" collapse into
         * one entry and the later value wins; only the first 16 hex characters of the digest are
         * kept.
         */
        private fun headersDigest(): String {
            if (headers.isEmpty()) return ""
            val sorted = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
            sorted.putAll(headers)
            val text = sorted.entries.joinToString("\n") { (name, values) ->
                name.lowercase() + ":" + values.joinToString("\u0000")
            }
            return MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(16)
        }

        fun toJson(): JSONObject = JSONObject().put("kind", kind).put("name", name)
            .put("url", url).put("behavior", behavior).put("format", format)
            .put("interval", interval).apply {
                // Headers are written only when present, which matches fromJson defaulting to an
                // empty map.
                if (headers.isNotEmpty()) put("headers", JSONObject(headers
                    .mapValues { JSONArray(it.value) }))
            }

        companion object {
            fun fromJson(json: JSONObject): Spec {
                val headerJson = json.optJSONObject("headers")
                val headers = headerJson?.keys()?.asSequence()?.associateWith { name ->
                    val values = headerJson.getJSONArray(name)
                    (0 until values.length()).map { values.getString(it) }
                } ?: emptyMap()
                // kind and url are required and throw when missing; the other fields fall back to
                // empty strings or 0.
                return Spec(json.getString("kind"), json.optString("name"),
                    json.getString("url"), json.optString("behavior"),
                    json.optString("format"), json.optLong("interval"), headers)
            }
        }
    }

    class Resolved(
        val specs: List<Spec>,
        val versions: Map<String, Version>,
    ) {
        /** Returns local paths keyed by resource key, as JSON. */
        fun pins(): String = JSONObject(versions.mapValues { it.value.path }).toString()

        /** Total node count over the proxy-provider resources. */
        fun providerNodes(): Long = specs.filter { it.kind == "proxy-provider" }
            .sumOf { versions[it.key]?.count ?: 0L }
    }

    private val root = File(context.filesDir, "mihomo/cache")
    private val objects = File(root, "objects").apply { mkdirs() }
    private val temporary = File(root, "tmp").apply { mkdirs() }
    private val index = AtomicFile(File(root, "index.json"))

    private fun fetch(spec: Spec): Version {
        // A random name keeps concurrent fetches from writing to the same temporary file.
        val destination = File(temporary, UUID.randomUUID().toString())
        try {
            // Stored validators are sent only when a usable object exists, so a not-modified reply
            // can always be confirmed against a stored version.
            val prior = latest(spec)?.let { validators(spec) }
                ?: SubscriptionFetcher.Validators()
            val download = fetcher.download(spec.url, destination,
                limit(spec.kind), spec.headers, prior)
            // A null hash means the download reported no new content, so the current version is
            // refreshed instead.
            val hash = download.hash
                ?: return confirm(spec)
            // Validation runs before promotion, so content that fails it never reaches objects;
            // its exception propagates to obtain.
            val count = CandidateValidator.verify(context, spec.kind,
                spec.behavior, spec.format, destination.absolutePath)
            val target = File(objects, hash)
            // The existence check, the rename and the index update happen together under the lock,
            // so no other store call sees the object without its entry.
            synchronized(LOCK) {
                // Identical content may already be stored under this hash.
                if (target.isFile) destination.delete()
                else if (!destination.renameTo(target)) throw IllegalStateException("storage_error")
                val fetchedAt = now()
                record(spec) {
                    it.put("hash", hash).put("count", count)
                        .put("fetchedAt", fetchedAt).remove("error")
                    // The old validators are cleared first, so a response that carries none leaves
                    // none stale.
                    it.remove("etag")
                    it.remove("lastModified")
                    download.validators.etag?.let { value -> it.put("etag", value) }
                    download.validators.lastModified?.let { value ->
                        it.put("lastModified", value)
                    }
                }
                return Version(hash, target.absolutePath, count, fetchedAt)
            }
        } finally {
            // After a successful rename the temporary path no longer exists; on any failure this
            // removes the partial download.
            destination.delete()
        }
    }

    /** Confirms the existing version when the download reports no new content. */
    private fun confirm(spec: Spec): Version = synchronized(LOCK) {
        // Without a stored version there is nothing to confirm, and obtain records this as
        // download_failed.
        val version = latest(spec) ?: throw IllegalStateException("download_failed")
        val checked = now()
        record(spec) { it.put("fetchedAt", checked).remove("error") }
        version.copy(fetchedAt = checked)
    }

    // A missing or unreadable index reads as empty, which makes every resource look absent and
    // due.
    private fun readIndex(): JSONObject = runCatching {
        JSONObject(String(index.readFully()))
    }.getOrDefault(JSONObject())

    // Rewrites the whole index on each update; the AtomicFile write either replaces it completely
    // or, through failWrite, leaves the previous file in place.
    private fun record(spec: Spec, update: (JSONObject) -> Unit) {
        synchronized(LOCK) {
            val root = readIndex()
            update(root.optJSONObject(spec.identity) ?: JSONObject().also {
                root.put(spec.identity, it)
            })
            val out = index.startWrite()
            try {
                out.write(root.toString().toByteArray())
                index.finishWrite(out)
            } catch (error: Exception) {
                index.failWrite(out)
                throw error
            }
        }
    }

    // Empty stored strings become null, so absent validators are not sent.
    private fun validators(spec: Spec): SubscriptionFetcher.Validators = synchronized(LOCK) {
        val value = readIndex().optJSONObject(spec.identity)
            ?: return@synchronized SubscriptionFetcher.Validators()
        SubscriptionFetcher.Validators(value.optString("etag").ifEmpty { null },
            value.optString("lastModified").ifEmpty { null })
    }

    /** Deletes unreferenced objects and stale temporary downloads. */
    fun collectGarbage(used: Set<String>) = synchronized(LOCK) {
        val root = readIndex()
        fun hash(key: String) = root.optJSONObject(key)?.optString("hash")
        val reachable = mutableSetOf<String>()
        reachable += used
        root.keys().asSequence().mapNotNullTo(reachable, ::hash)
        // An object survives if the caller lists its hash in used or any index entry points at it.
        objects.listFiles().orEmpty().filter { it.name !in reachable }.forEach { it.delete() }
        val expired = now() - STALE_TEMP_MS
        // Only temporary files older than an hour are removed, so downloads still in progress are
        // kept.
        temporary.listFiles().orEmpty().filter { it.lastModified() < expired }.forEach { it.delete() }
    }

    fun failing(spec: Spec): Boolean = synchronized(LOCK) {
        val value = readIndex().optJSONObject(spec.identity) ?: return@synchronized false
        // Missing fields read as 0; for example failedAt 2000 and fetchedAt 1000 give true, and a
        // later successful fetch or confirm raises fetchedAt past it.
        value.optLong("failedAt") > value.optLong("fetchedAt")
    }

    fun isDue(spec: Spec, current: Version? = latest(spec)): Boolean {
        if (current == null) return true
        // interval is in seconds: fetchedAt 1_000_000 with interval 60 is due once now reaches
        // 1_060_000, while an interval of 0 is never due once a version exists.
        return spec.interval > 0 && current.fetchedAt + spec.interval * 1_000 <= now()
    }

    fun latest(spec: Spec): Version? = synchronized(LOCK) {
        val value = readIndex().optJSONObject(spec.identity) ?: return@synchronized null
        val hash = value.optString("hash").ifEmpty { null } ?: return@synchronized null
        val file = File(objects, hash)
        // An entry whose object file is gone counts as absent, which forces a new download.
        if (!file.isFile) return@synchronized null
        Version(hash, file.absolutePath, value.optLong("count"), value.optLong("fetchedAt"))
    }

    /** A failed upgrade keeps the last-known-good version when one exists. */
    fun obtain(spec: Spec, force: Boolean): Version {
        val current = latest(spec)
        if (!force && current != null && !isDue(spec, current)) return current
        return try {
            fetch(spec)
        } catch (failure: Exception) {
            record(spec) {
                // The failure time is recorded but fetchedAt is left unchanged; any message
                // outside the listed codes is stored as resource_failed.
                it.put("failedAt", now())
                    .put("error", (failure.message ?: "")
                        .let { code -> if (code == "invalid_url" || code == "download_failed"
                            || code == "http_error" || code == "invalid_resource"
                            || code == "download_too_large") code else "resource_failed" })
            }
            // The last good version is returned when one exists; otherwise the failure surfaces as
            // ResourceException for this key.
            current ?: throw ResourceException(spec.key)
        }
    }

    fun resolve(source: String, force: Boolean): Resolved {
        val specs = specs(Mihomocore.analyzeSource(source))
        // Specs are obtained one at a time; a ResourceException aborts the whole resolve, and
        // duplicate keys keep the last version.
        return Resolved(specs, specs.associate { it.key to obtain(it, force) })
    }
}
