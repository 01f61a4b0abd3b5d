/*
 * Keeps each VPN profile as a directory under files/mihomo/profiles named by a lowercase UUID,
 * holding profile.json metadata, the fetched source, a working config, pinned resource versions
 * and the user's proxy-group choices, all written through AtomicFile. Imports build a staged
 * directory and rename it into place, while subscription updates and resource refreshes go through
 * replace, which stages a new directory, reloads the running core when this profile is live, swaps
 * directories and rolls the core back if a step throws. Routing settings live in the metadata and
 * are applied to the stored working config on each read, not saved into it. Update tickets
 * snapshot the VPN generation and source revision, so a fetch that finishes after a newer change
 * is rejected. Interrupted swaps are recovered when the profile list is read.
 */
package net.zalsarex.mihomo_vpn

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import net.zalsarex.mihomo_vpn.ErrorCodesKt.failureCode
import net.zalsarex.mihomocore.Mihomocore
import org.json.JSONArray
import org.json.JSONObject

/**
 * now supplies the metadata timestamps and schedule checks; the reload deadlines read the system
 * clock directly.
 */
class ConfigStore(
    private val context: Context,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val resources: ResourceStore = ResourceStore(context),
) {
    // The profiles directory is created when the store is built; its parent also holds the
    // selected-profile file.
    private val root = File(context.filesDir, "mihomo/profiles").apply { mkdirs() }

    // Taken before a subscription fetch and checked before the result is stored. scheduleRevision
    // is set only for scheduled updates, so toggling auto-update after the fetch began cancels
    // them.
    data class UpdateTicket(
        val id: String,
        val sourceRevision: Long,
        val generation: Long,
        val scheduleRevision: Long? = null,
    )

    // Runs recover first so a swap interrupted mid-way is restored before listing. A profile whose
    // metadata fails to read or parse is left out instead of failing the whole list.
    fun list(): List<Map<String, Any>> {
        recover()
        return root.listFiles()?.toList().orEmpty()
            .filter { it.isDirectory && it.name.matches(UUID_PATTERN) }
            .mapNotNull {
                try {
                    profile(it.name)
                } catch (_: Exception) {
                    null
                }
            }
            .sortedBy { it["name"] as? String }
    }

    // Builds the map shown for one profile from profile.json and the pinned resources; a missing
    // or unparsable profile.json throws.
    fun profile(id: String): Map<String, Any> {
        val meta = meta(id)
        // updatedAt falls back to the working file's modification time, which is 0 when that file
        // is absent.
        val json = mutableMapOf<String, Any>(
            "id" to id,
            "name" to meta.getString("name"),
            "revision" to meta.optInt("revision", 1),
            "sourceReference" to id,
            "kind" to meta.optString("kind", "file"),
            "updatedAt" to
                    meta.optLong("updatedAt", directory(id).resolve(WORKING).lastModified()),
            "nodes" to meta.optInt("nodes", 0),
            "simplified" to meta.optBoolean("simplified"),
        )
        // Only the host of the subscription address is exposed; an unparsable address adds no host
        // entry.
        meta.optString("url").takeIf(String::isNotEmpty)?.let { address ->
            runCatching { URI(address).host }.getOrNull()?.let { host -> json["host"] = host }
        }
        meta.optJSONObject("usage")?.let { usage ->
            json["usage"] = listOf("upload", "download", "total", "expire")
                .associateWith(usage::optLong)
        }
        if (meta.optInt("interval") > 0) json["updateIntervalHours"] = meta.optInt("interval")
        meta.optJSONArray("changes")?.let { saved ->
            json["changes"] = (0 until saved.length()).map { index ->
                val item = saved.getJSONObject(index)
                mapOf(
                    "code" to item.optString("code"),
                    "subject" to item.optString("subject"),
                    "detail" to item.optString("detail"),
                )
            }
        }
        // A missing or unreadable resources.json counts as no resources; resourceErrors lists the
        // keys of pinned specs that the resource store reports as failing.
        val resourceEntries = runCatching { pinned(id) }.getOrDefault(emptyMap())
        json["resources"] = resourceEntries.size
        json["resourceErrors"] =
            resourceEntries.values.map { ResourceStore.Spec.fromJson(it) }.filter(resources::failing)
                .map { spec -> spec.key }
        // Only the two known routing error codes pass through; any other stored value is hidden.
        meta.optString("ruleConflict").takeIf { error -> error in ROUTING_ERRORS }?.let { error ->
            json["ruleConflict"] = error
        }
        meta.optString("resourceError").takeIf(String::isNotEmpty)?.let { error ->
            json["resourceError"] = error
        }
        // The hwid flag defaults to true when never stored, as in subscriptionTarget.
        if (meta.optString("kind") == "subscription") {
            json["sendHwid"] = meta.optBoolean("hwid", true)
        }
        if (meta.optString("kind") == "subscription") {
            // nextUpdateAt is forced to 0 while auto-update is off, and error details appear only
            // while updateFailed is set.
            val policy = schedule(meta)
            json["autoUpdate"] = policy.enabled
            json["scheduledIntervalHours"] = policy.hours
            json["nextUpdateAt"] = if (policy.enabled) policy.nextAt else 0L
            json["lastUpdateAttemptAt"] = meta.optLong("lastUpdateAttemptAt")
            json["updateFailed"] = meta.optBoolean("updateFailed")
            if (meta.optBoolean("updateFailed")) {
                meta.optString("updateError").takeIf(String::isNotEmpty)?.let { error ->
                    json["updateError"] = error
                }
                meta.optString("updateErrorResource").takeIf(String::isNotEmpty)?.let { key ->
                    json["updateErrorResource"] = key
                }
            }
        }
        // Mirrors panelJson: empty strings are dropped and the notice keeps only the keys present.
        meta.optJSONObject("panel")?.let { panel ->
            json["hwidActive"] = panel.optBoolean("hwidActive")
            listOf("supportUrl", "webPageUrl", "announce", "renewUrl").forEach { name ->
                panel.optString(name).takeIf { it.isNotEmpty() }?.let { json[name] = it }
            }
            panel.optJSONObject("notice")?.let { text ->
                json["notice"] = listOf("text", "color", "buttonText", "buttonLink").filter {
                    text.has(it)
                }.associateWith(text::getString)
            }
        }
        meta.optString("panelError").takeIf(String::isNotEmpty)?.let { error ->
            json["panelError"] = error
        }
        return json
    }

    // revision counts user-visible changes (imports, updates, routing edits, resource refreshes)
    // and is separate from sourceRevision, which only replace bumps.
    fun profileRevision(id: String): Long = meta(id).optLong("revision", 1)
    fun routing(id: String): RoutingSettings = RoutingSettings.decode(meta(id).optJSONObject("routing"))

    // Joins the stored routing settings with the mode and DNS view the core derives from the
    // routed working config, plus the revision a caller must pass back to setRouting.
    fun routingView(id: String): Map<String, Any> {
        val working = readWorking(id)
        return routing(id).message() +
            mapOf(
                "revision" to profileRevision(id),
                "effectiveMode" to Mihomocore.routingMode(working),
                "dnsView" to DnsSettings.view(JSONObject(Mihomocore.dnsView(working))),
            )
    }

    // Refused while the VPN is in a transitional phase. Because the ticket records the source
    // revision and the machine generation, any later replace or generation change makes it stale.
    fun updateTicket(id: String): UpdateTicket {
        if (VpnRuntime.machine.snapshot()["phase"] !in listOf("running", "disconnected", "failed")) {
            throw IllegalStateException("vpn_busy")
        }
        return UpdateTicket(
            id,
            sourceRevision(meta(id)),
            VpnRuntime.machine.generation,
        )
    }

    // Manual updates throw vpn_busy or not_subscription, while scheduled ones return null when not
    // due or while the VPN is busy, so the scheduler can skip quietly.
    fun beginSubscriptionUpdate(id: String, scheduled: Boolean): UpdateTicket? {
        val meta = meta(id)
        if (meta.optString("kind") != "subscription") throw IllegalStateException("not_subscription")
        if (
            scheduled &&
            (!schedule(meta).isDue(now()) ||
                VpnRuntime.machine.snapshot()["phase"] !in
                listOf("running", "disconnected", "failed"))
        ) return null
        // The ticket is taken before the attempt is recorded; the write below touches neither
        // sourceRevision nor scheduleRevision, so the ticket stays current.
        val ticket =
            updateTicket(id).copy(
                scheduleRevision = if (scheduled) meta.optLong("scheduleRevision") else null,
            )
        // The attempt is counted before the fetch runs, so the next try is delayed even if this
        // one never reports back. A stored 0 becomes 1 and a stored 6 stays 6; a successful fetch
        // resets it through subscription.
        val failures = (meta.optInt("updateFailures") + 1).coerceIn(1, 6)
        meta.put("lastUpdateAttemptAt", now())
            .put("updateFailures", failures)
            .put(
                "nextUpdateAttemptAt",
                now() + SubscriptionSchedule.retryDelay(failures),
            )
        write(File(directory(id), PROFILE), meta.toString())
        return ticket
    }

    // Valid only while the VPN generation and the source revision are unchanged; scheduled tickets
    // also need auto-update still on and the same scheduleRevision. A deleted or unreadable
    // profile makes it invalid.
    fun ticketCurrent(ticket: UpdateTicket): Boolean =
        VpnRuntime.machine.generation == ticket.generation &&
            runCatching {
                val meta = meta(ticket.id)
                sourceRevision(meta) == ticket.sourceRevision &&
                    (ticket.scheduleRevision == null ||
                        meta.optBoolean("autoUpdate", true) &&
                        meta.optLong("scheduleRevision") == ticket.scheduleRevision)
            }.getOrDefault(false)

    // Returns the unrouted working config with the geodata paths, the pair routingOptions takes.
    fun optionsInputs(id: String): Pair<String, String> {
        return baseWorking(id) to geodata(id)
    }

    fun importDocument(
        source: String,
        fallbackName: String,
        resolved: ResourceStore.Resolved,
        candidate: PreparedConfig,
    ): Map<String, Any> {
        // Imports are refused while the VPN is meant to be connected; check throws
        // IllegalStateException with vpn_busy.
        check(!VpnRuntime.machine.desiredConnected) { "vpn_busy" }
        val meta = JSONObject().put("kind", "file").put("name", fallbackName)
        return create(source, meta, resolved, candidate)
    }

    fun importSubscription(
        address: String,
        customName: String?,
        sendHwid: Boolean,
        download: SubscriptionFetcher.Download,
        resolved: ResourceStore.Resolved,
        candidate: PreparedConfig,
    ): Map<String, Any> {
        check(!VpnRuntime.machine.desiredConnected) { "vpn_busy" }
        // Uses the user's non-blank name, then the download's title, then the address host, cut to
        // 100 characters.
        val name = customName?.takeUnless(String::isBlank) ?: download.title ?: URI(address).host
        val meta =
            JSONObject().put("kind", "subscription").put("url", address)
                .put("name", name.take(100))
                .put("hwid", sendHwid)
        return create(download.text, subscription(meta, download), resolved, candidate)
    }

    fun importText(
        text: String,
        customName: String?,
        resolved: ResourceStore.Resolved,
        candidate: PreparedConfig,
    ): Map<String, Any> {
        check(!VpnRuntime.machine.desiredConnected) { "vpn_busy" }
        // A single share link names the profile through linkName; otherwise a fixed default is
        // used.
        val name =
            customName?.takeUnless(String::isBlank) ?: linkName(text) ?: "Ключи"
        val meta = JSONObject().put("kind", "manual").put("name", name.take(100))
        return create(text, meta, resolved, candidate)
    }

    // The ticket is optional here; a stale one cancels the update before any metadata is read.
    fun update(
        id: String,
        download: SubscriptionFetcher.Download,
        resolved: ResourceStore.Resolved,
        candidate: PreparedConfig,
        ticket: UpdateTicket? = null,
    ): Map<String, Any> {
        ticket?.let(::checkTicket)
        val meta = meta(id)
        if (meta.optString("kind") != "subscription") throw IllegalStateException("not_subscription")
        // Each update bumps the visible revision and clears an earlier resource error.
        meta.put("revision", meta.optInt("revision", 1) + 1).remove("resourceError")
        // A name set through save marks customName, after which downloaded titles no longer
        // overwrite it.
        if (!meta.optBoolean("customName") && download.title != null) {
            meta.put("name", download.title)
        }
        replace(id, download.text, candidate, subscription(meta, download), resolved)
        return profile(id)
    }

    // Re-publishes the same source with newer resource versions. Unlike update it requires a
    // ticket and leaves the subscription fields untouched.
    fun applyResources(
        ticket: UpdateTicket,
        source: String,
        resolved: ResourceStore.Resolved,
        candidate: PreparedConfig,
    ) {
        checkTicket(ticket)
        val meta = meta(ticket.id)
        meta.put("revision", meta.optInt("revision", 1) + 1).remove("resourceError")
        replace(ticket.id, source, candidate, meta, resolved)
    }

    // Validates the routed working config against its geodata and returns what a start needs to
    // reference the profile.
    fun prepare(id: String): Map<String, Any> {
        check(!VpnRuntime.machine.desiredConnected) { "vpn_busy" }
        Mihomocore.validate(readWorking(id), geodata(id))
        return mapOf(
            "id" to id,
            "revision" to meta(id).optInt("revision", 1),
            "artifactReference" to id,
            "coreVersion" to Mihomocore.version(),
        )
    }

    // Routing is applied on every read; a missing, empty or oversized working file throws
    // invalid_artifact.
    fun readWorking(id: String): String {
        val file = File(directory(id), WORKING)
        if (file.isFile && file.length() in 1..MAX_BYTES) {
            return withRouting(file.readText(), routing(id))
        }
        throw IllegalStateException("invalid_artifact")
    }

    // The working config exactly as published, without routing; a missing file throws
    // FileNotFoundException.
    fun baseWorking(id: String): String = File(directory(id), WORKING).readText()

    // Maps each geodata kind to its pinned file path; pins of other kinds are ignored and, when
    // two pins share a kind, associate keeps the last.
    fun geodata(id: String): String =
        JSONObject(
            pinned(id).values.filter { it.optString("kind") in GEODATA }.associate {
                it.getString("kind") to it.getString("path")
            },
        ).toString()

    // Only the selected map is passed to the core; replaced entries are for display.
    fun selectionsForStart(id: String): String {
        val selection =
            (selection(id).optJSONObject("selected") ?: JSONObject())
        return selection.toString()
    }

    // The group must be selectable in the given config and the proxy one of its members. Picking
    // again drops any replaced note for that group.
    fun saveChoice(id: String, group: String, proxy: String, config: JSONObject) {
        val model = groups(config)[group]
        if (model == null || !model.optBoolean("selectable")) {
            throw IllegalStateException("group_not_selectable")
        }
        if (proxy !in members(model)) throw IllegalStateException("proxy_not_found")
        val selection = selection(id)
        val selected = selection.optJSONObject("selected") ?: JSONObject()
        selection.put("selected", selected.put(group, proxy))
        selection.optJSONObject("replaced")?.remove(group)
        write(File(directory(id), SELECTION), selection.toString())
    }

    // Reconciles the stored choices with the groups the core reports for the routed config, saving
    // them if they changed, then reports each stored choice as the group's current one.
    fun configGroups(id: String): JSONObject {
        val config = JSONObject(Mihomocore.configGroups(readWorking(id), geodata(id)))
        val selection = reconcileStored(id, config)
        val selected = selection.optJSONObject("selected") ?: JSONObject()
        val groups = config.getJSONArray("groups")
        for (index in 0 until groups.length()) {
            val group = groups.getJSONObject(index)
            // A group without a stored choice keeps the core's own now value.
            val choice = selected.optString(group.getString("name"))
            if (choice.isNotEmpty()) {
                group.put("now", choice)
            }
        }
        return config.put("replaced", selection.optJSONObject("replaced") ?: JSONObject())
    }

    // For a config supplied by the caller this only attaches the replaced map and leaves each
    // group's current value as given.
    fun liveGroups(id: String, config: JSONObject): JSONObject {
        return config.put(
            "replaced",
            reconcileStored(id, config).optJSONObject("replaced") ?: JSONObject(),
        )
    }

    // The name is trimmed and cut to 100 characters; customName keeps later updates from replacing
    // it.
    fun save(id: String, name: String) {
        check(!VpnRuntime.machine.desiredConnected) { "vpn_busy" }
        require(name.isNotBlank()) { "invalid_command" }
        val meta = File(directory(id), PROFILE)
        write(
            meta,
            meta(id).put("name", name.trim().take(100)).put("customName", true).toString(),
        )
        ProfileEvents.changed()
    }

    // Removing the directory first means collectGarbage no longer counts this profile's pinned
    // hashes, so resources only it used are freed.
    fun delete(id: String) {
        check(!VpnRuntime.machine.desiredConnected) { "vpn_busy" }
        check(directory(id).deleteRecursively()) { "storage_error" }
        collectGarbage()
        ProfileEvents.changed()
    }

    // Returns the text and a display name: the file name without its last extension, at most 100
    // characters, or a fixed default when none is given.
    fun readDocument(uri: Uri): Pair<String, String> {
        val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("invalid_config")
        val data =
            input.use {
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = it.read(buffer)
                        if (read < 0) break
                        // Stops once the total would pass MAX_BYTES: with 2,095,000 bytes read, an
                        // 8,192-byte chunk gives 2,103,192 > 2,097,152 and throws
                        // IllegalArgumentException.
                        require(output.size() + read <= MAX_BYTES) { "invalid_config" }
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
        var name: String? = null
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0)?.substringBeforeLast('.')
            }
        // Decoding happens only after the whole stream is read, so a multi-byte UTF-8 character
        // split across buffers stays intact.
        return data.toString(Charsets.UTF_8) to (name?.takeIf(String::isNotBlank)?.take(100) ?: "Профиль")
    }

    // A non-null id must name an existing profile, since meta throws otherwise; null is stored as
    // an empty string, which selectedProfile reads as no selection.
    fun selectProfile(id: String?) {
        id?.let { meta(it) }
        write(File(root.parentFile, "selected-profile"), id.orEmpty())
    }

    // Returns null when the file is absent, does not hold a UUID, or names a profile whose
    // profile.json is gone.
    fun selectedProfile(): String? {
        val value =
            try {
                AtomicFile(File(root.parentFile, "selected-profile")).openRead().bufferedReader()
                    .use { reader ->
                        reader.readText()
                    }
            } catch (_: FileNotFoundException) {
                return null
            }
        return value.takeIf { it.matches(UUID_PATTERN) }?.takeIf {
            File(directory(it), PROFILE).isFile
        }
    }

    // Bumping scheduleRevision invalidates any scheduled ticket already issued, so a fetch started
    // under the old setting is dropped.
    fun setAutoUpdate(id: String, enabled: Boolean) {
        val meta = meta(id)
        if (meta.optString("kind") != "subscription") throw IllegalStateException("not_subscription")
        write(
            File(directory(id), PROFILE),
            meta.put("autoUpdate", enabled)
                .put("scheduleRevision", meta.optLong("scheduleRevision") + 1)
                .toString(),
        )
        ProfileEvents.changed()
    }

    // Only stores the flag; subscriptionTarget hands it to the next fetch.
    fun setHwid(id: String, enabled: Boolean) {
        val meta = meta(id)
        if (meta.optString("kind") != "subscription") throw IllegalStateException("not_subscription")
        write(File(directory(id), PROFILE), meta.put("hwid", enabled).toString())
        ProfileEvents.changed()
    }

    // Saves new routing settings and, when this profile is running, reloads the core with them,
    // undoing the reload if a later step fails. revision works as an optimistic check: a caller
    // holding an older revision gets cancelled.
    fun setRouting(
        id: String,
        revision: Long,
        settings: RoutingSettings,
        preparedWorking: String? = null,
    ): Map<String, Any> {
        if (profileRevision(id) != revision) {
            throw IllegalStateException("cancelled")
        }
        val current = routing(id)
        // Setting a different non-empty rule list or changing DNS needs a working config prepared
        // and validated beforehand. Clearing all rules or changing other settings does not.
        if ((settings.rules.isNotEmpty() && settings.rules != current.rules || settings.dns != current.dns) &&
            preparedWorking == null
        ) {
            throw IllegalStateException("validation_failed")
        }
        val state = VpnRuntime.machine.snapshot()
        if (state["phase"] !in listOf("running", "disconnected", "failed")) {
            throw IllegalStateException("vpn_busy")
        }
        // Only a running VPN on this very profile counts as active and gets reloaded.
        val active = state["phase"] == "running" && state["profileId"] == id
        // Per-application changes cannot be applied to a running profile; sameApplications decides
        // what differs.
        if (active && !current.sameApplications(settings)) {
            throw IllegalStateException("routing_requires_disconnect")
        }
        settings.validateInstalled(context)
        // This generation guards every later step: if the VPN moves to a new generation, isCurrent
        // fails and the change is cancelled.
        val generation = state["generation"] as Long
        // Kept for rollback and to skip a reload when the routed config does not change.
        val previous = readWorking(id)
        val prepared = withRouting(baseWorking(id), settings)
        // A prepared config that differs from one built now means the base or settings moved since
        // validation, so the call is cancelled.
        if (preparedWorking != null && preparedWorking != prepared) throw IllegalStateException("cancelled")
        val meta =
            meta(id).put("routing", settings.json()).put("revision", revision + 1)
        // ruleConflict is cleared because the new rules replace the ones it referred to.
        meta.remove("ruleConflict")
        var applied = false
        try {
            // applied records that the core runs the new config, telling the catch to roll back.
            if (active && prepared != previous) {
                VpnRuntime.machine.applyingConfig(generation)
                (VpnRuntime.service ?: throw IllegalStateException("cancelled")).reload(
                    generation,
                    prepared,
                    selectionsForStart(id),
                    geodata(id),
                    System.currentTimeMillis() + 30_000,
                )
                applied = true
            }
            // Metadata is written only after a successful reload while the generation is still
            // current, so a cancelled reload leaves the old settings on disk.
            check(!active || VpnRuntime.machine.isCurrent(generation)) { "cancelled" }
            write(File(directory(id), PROFILE), meta.toString())
            if (active) VpnRuntime.machine.appliedConfig(generation, revision + 1)
        } catch (error: Exception) {
            // Put the previous routing back on the running core; stop the VPN if that fails.
            if (applied && VpnRuntime.machine.isCurrent(generation)) {
                try {
                    (VpnRuntime.service ?: throw IllegalStateException("rollback_failed")).reload(
                        generation,
                        previous,
                        selectionsForStart(id),
                        geodata(id),
                        System.currentTimeMillis() + 30_000,
                    )
                } catch (_: Exception) {
                    VpnRuntime.stop(failure = "rollback_failed")
                }
            }
            // A failure on the active profile is reported with apply_failed before the original
            // error is rethrown.
            if (active) {
                VpnRuntime.machine.configFailed(generation, ERROR_CODE)
            }
            throw error
        }
        ProfileEvents.changed()
        return routingView(id)
    }

    // Profiles whose metadata cannot be read are skipped.
    fun subscriptionIds(): List<String> =
        profileIds().filter { id ->
            runCatching { meta(id).optString("kind") == "subscription" }.getOrDefault(false)
        }

    // The address and hwid flag for the next fetch; hwid defaults to true.
    fun subscriptionTarget(id: String): Pair<String, Boolean> {
        val meta = meta(id)
        if (meta.optString("kind") != "subscription") throw IllegalStateException("not_subscription")
        return meta.getString("url") to meta.optBoolean("hwid", true)
    }

    // A stale ticket means another change won, so nothing is recorded for it.
    fun recordUpdateFailure(ticket: UpdateTicket, error: Exception) {
        if (!ticketCurrent(ticket)) return
        val meta = meta(ticket.id)
        // Old error fields are cleared first so a panel error does not leave an earlier code
        // behind.
        meta.put("updateFailed", true).remove("updateError")
        meta.remove("updateErrorResource")
        // Panel errors are kept in panelError by recordPanelFailure; other errors are turned by
        // failureCode into a code and an optional resource key.
        if (error !is PanelException) {
            val failure = failureCode(error)
            meta.put("updateError", failure.first)
            failure.second?.let { meta.put("updateErrorResource", it) }
        }
        recordRuleConflict(meta, error.message)
        // For these panel answers the next attempt time is set from retryDelay(1, true) instead of
        // the count recorded at the start.
        if (error is PanelException && error.message in BLOCKING_PANEL_ERRORS) {
            meta.put(
                "nextUpdateAttemptAt",
                now() + SubscriptionSchedule.retryDelay(1, true),
            )
        }
        // Must come first: recordPanelFailure reads profile.json again, so it builds on these
        // fields, whereas writing meta afterwards would erase the panel fields it stores.
        write(File(directory(ticket.id), PROFILE), meta.toString())
        (error as? PanelException)?.let { recordPanelFailure(ticket.id, it) }
        ProfileEvents.changed()
    }

    // Panel info replaces the stored block only when it differs from an empty PanelInfo, and usage
    // only when sent.
    fun recordPanelFailure(id: String, error: PanelException) {
        val meta =
            meta(id).put("panelError", error.message).put(
                "panelErrorAt",
                now(),
            )
        if (error.info != SubscriptionFetcher.PanelInfo()) {
            meta.put("panel", panelJson(error.info))
        }
        error.usage?.let { meta.put("usage", usageJson(it)) }
        write(
            File(directory(id), PROFILE),
            meta.toString(),
        )
        ProfileEvents.changed()
    }

    // Marks a failed resource refresh with apply_failed and records or clears the rule conflict;
    // update and applyResources remove the mark.
    fun recordResourceFailure(id: String, conflict: String? = null) {
        val meta = meta(id).put("resourceError", ERROR_CODE)
        recordRuleConflict(meta, conflict)
        write(File(directory(id), PROFILE), meta.toString())
        ProfileEvents.changed()
    }

    // Merges the specs pinned by every profile so one refresh serves them all; a profile with an
    // unreadable pin file adds nothing.
    fun resourceSpecs(): List<ResourceStore.Spec> =
        ResourceStore.merge(
            profileIds().flatMap { id ->
                runCatching { pinned(id).values.map { ResourceStore.Spec.fromJson(it) } }.getOrDefault(emptyList())
            },
        )

    // Returns the stored source with the newest resource versions when at least one pin is
    // outdated. Returns null when nothing is pinned, when any spec has no newest version yet, or
    // when every hash already matches.
    fun resourceCandidate(id: String): Pair<String, ResourceStore.Resolved>? {
        val pinned = pinned(id)
        if (pinned.isEmpty()) return null
        val specs = pinned.values.map { ResourceStore.Spec.fromJson(it) }
        // The return inside associate leaves resourceCandidate itself, so one missing version
        // aborts the whole candidate.
        val versions =
            specs.associate { spec ->
                spec.key to (resources.latest(spec) ?: return null)
            }
        if (specs.any { spec -> versions.getValue(spec.key).hash != pinned.getValue(spec.key).optString("hash") }) {
            return File(directory(id), SOURCE).readText() to
                ResourceStore.Resolved(
                    specs,
                versions,
                )
        }
        return null
    }

    // Keeps each hash pinned by any profile; the resource store removes the rest.
    fun collectGarbage() {
        val keep =
            profileIds().flatMap { id ->
                runCatching { pinned(id).values.map { it.optString("hash") } }.getOrDefault(emptyList())
            }.toSet()
        resources.collectGarbage(keep)
    }

    // Does not run recover or read metadata; staging names start with a dot and so never match the
    // pattern.
    fun profileIds(): List<String> =
        root.listFiles()?.toList().orEmpty().filter {
            it.isDirectory && it.name.matches(UUID_PATTERN)
        }.map(File::getName)

    // Builds the profile in a hidden staging directory under a fresh UUID and renames it into
    // place only after every file is written; on failure the staging directory is removed.
    private fun create(
        source: String,
        meta: JSONObject,
        resolved: ResourceStore.Resolved,
        candidate: PreparedConfig,
    ): Map<String, Any> {
        val id = UUID.randomUUID().toString()
        // The leading dot keeps it out of profileIds and lets recover delete it if the process
        // dies here.
        val staging = File(root, ".$id").apply { mkdirs() }
        try {
            publish(staging, source, candidate, meta.put("revision", 1), resolved)
            check(staging.renameTo(directory(id))) { "storage_error" }
        } catch (error: Exception) {
            staging.deleteRecursively()
            throw error
        }
        ProfileEvents.changed()
        return profile(id)
    }

    // Publishes a new source and config for an existing profile, keeping the previous directory as
    // a backup until the new one is in place.
    private fun replace(
        id: String,
        source: String,
        candidate: PreparedConfig,
        meta: JSONObject,
        resolved: ResourceStore.Resolved,
    ) {
        // Makes every ticket issued before this replace stale once the new metadata is live.
        meta.put("sourceRevision", sourceRevision(meta) + 1)
        // Geodata paths come from the new resolved versions, so the comparison below sees resource
        // changes.
        val geodata = JSONObject(resolved.versions.filterKeys(GEODATA::contains).mapValues { it.value.path }).toString()
        var configToApply = candidate.working
        // Stored choices are checked against the new config's groups; vanished choices move to
        // replaced.
        var selection = reconcile(selection(id), JSONObject(candidate.groups))
        // Leftovers from an interrupted earlier replace are cleared before staging.
        val staging = File(root, ".$id.next").apply { deleteRecursively(); mkdirs() }
        val backup = File(root, ".$id.old").apply { deleteRecursively() }
        val state = VpnRuntime.machine.snapshot()
        val active = state["phase"] == "running" && state["profileId"] == id
        val generation = state["generation"] as Long
        // Old config, geodata and selection are captured only for an active profile, for the
        // change check and rollback.
        var oldWorking = if (active) readWorking(id) else ""
        var oldGeodata = if (active) geodata(id) else ""
        var oldSelection = if (active) selectionsForStart(id) else ""
        val selected = (selection.optJSONObject("selected") ?: JSONObject()).toString()
        var applied = false
        val currentRouting = routing(id)
        val preparedRouting = candidate.verifiedRouting
        // The candidate was validated under certain routing settings; if those changed since, the
        // update is cancelled.
        if (preparedRouting != null && preparedRouting != currentRouting) {
            throw IllegalStateException("cancelled")
        }
        // A verified routed config, when present, must equal the new base routed with the current
        // settings.
        val updatedWorking = withRouting(configToApply, currentRouting)
        if (candidate.verifiedWorking != null && candidate.verifiedWorking != updatedWorking) {
            throw IllegalStateException("cancelled")
        }
        // With custom rules or DNS in place, a candidate without a verified routed config is
        // refused.
        if ((currentRouting.rules.isNotEmpty() || currentRouting.dns != null) && candidate.verifiedWorking == null) {
            throw IllegalStateException("validation_failed")
        }
        configToApply = updatedWorking
        // A reload happens only when the routed config, geodata paths or selected choices differ.
        val changed = active && (oldWorking != configToApply || oldGeodata != geodata || oldSelection != selected)
        meta.remove("ruleConflict")
        try {
            // Everything, including the reconciled selection, goes into staging, so the live
            // directory stays untouched until the swap.
            publish(staging, source, candidate, meta, resolved)
            write(File(staging, SELECTION), selection.toString())
            if (changed) {
                VpnRuntime.machine.applyingConfig(generation)
                (VpnRuntime.service ?: throw IllegalStateException("cancelled")).reload(
                    generation,
                    configToApply,
                    selected,
                    geodata,
                    System.currentTimeMillis() + 30_000,
                )
                applied = true
                // A generation change during the reload cancels the update; the catch then skips
                // the core rollback because the same check fails there.
                check(VpnRuntime.machine.isCurrent(generation)) { "cancelled" }
            }
            // Swap the staged directory in, keeping the old one until the swap succeeds.
            check(directory(id).renameTo(backup)) { "storage_error" }
            if (!staging.renameTo(directory(id))) {
                backup.renameTo(directory(id))
                throw IllegalStateException("storage_error")
            }
            if (active) VpnRuntime.machine.appliedConfig(generation, meta.getLong("revision"))
        } catch (error: Exception) {
            // Put the previous config back on the running core; stop the VPN if that fails.
            if (applied && VpnRuntime.machine.isCurrent(generation)) {
                try {
                    (VpnRuntime.service ?: throw IllegalStateException("rollback_failed")).reload(
                        generation,
                        oldWorking,
                        oldSelection,
                        oldGeodata,
                        System.currentTimeMillis() + 30_000,
                    )
                } catch (_: Exception) {
                    VpnRuntime.stop(failure = "rollback_failed")
                }
            }
            // A cancellation keeps its own code; every other failure is reported as apply_failed.
            if (active) {
                VpnRuntime.machine.configFailed(
                    generation,
                    if (error.message == "cancelled") "cancelled" else ERROR_CODE,
                )
            }
            // If the backup could not be moved back after a failed swap, it remains as .old and
            // recover restores it.
            staging.deleteRecursively()
            throw error
        }
        // The backup is dropped only after the new directory is live.
        backup.deleteRecursively()
        ProfileEvents.changed()
    }

    // Writes one profile's files into the given directory; meta is modified in place and written
    // last.
    private fun publish(
        directory: File,
        source: String,
        candidate: PreparedConfig,
        meta: JSONObject,
        resolved: ResourceStore.Resolved,
    ) {
        write(File(directory, SOURCE), source)
        // Stored without routing; readWorking applies it on each read.
        write(File(directory, WORKING), candidate.working)
        // Each pin holds the spec plus the hash, path and count of the chosen version, keyed by
        // spec key.
        val pins =
            JSONObject(
                resolved.specs.associate { spec ->
                    val version = resolved.versions.getValue(spec.key)
                    spec.key to
                        spec.toJson().put("hash", version.hash).put("path", version.path)
                            .put("count", version.count)
                },
            )
        write(
            File(directory, RESOURCES),
            pins.toString(),
        )
        // The last fetch time is kept apart from updatedAt, which each publish overwrites; it is
        // seeded once from the old updatedAt or the current time.
        if (meta.optString("kind") == "subscription" &&
            !meta.has(SUBSCRIPTION_UPDATED_AT)
        ) {
            meta.put(SUBSCRIPTION_UPDATED_AT, meta.optLong("updatedAt", now()))
        }
        // nodes adds the provider nodes of the resolved resources to those in the candidate
        // itself.
        meta.put("schema", SCHEMA).put("updatedAt", now())
            .put("nodes", resolved.providerNodes() + candidate.nodes)
            .put("simplified", false)
            .put("changes", JSONArray(candidate.changes))
        write(File(directory, PROFILE), meta.toString())
    }

    // Only a lowercase UUID is accepted, so an id can name nothing but a direct child of root;
    // anything else throws IllegalArgumentException.
    private fun directory(id: String): File =
        if (id.matches(UUID_PATTERN)) {
            File(root,
                id)
        } else {
            throw IllegalArgumentException("invalid_artifact")
        }

    // Read fresh on each call; callers change the returned object and write it back themselves.
    private fun meta(id: String): JSONObject = JSONObject(File(directory(id), PROFILE).readText())

    // A profile without resources.json has no pins; a malformed file throws.
    private fun pinned(id: String): Map<String, JSONObject> {
        val file = File(directory(id), RESOURCES)
        if (!file.isFile) return emptyMap()
        val json = JSONObject(file.readText())
        return json.keys().asSequence().associateWith(json::getJSONObject)
    }

    private fun groups(config: JSONObject): Map<String, JSONObject> {
        val groups = config.optJSONArray("groups") ?: JSONArray()
        return (0 until groups.length()).map(groups::getJSONObject).associateBy { it.getString("name") }
    }

    private fun members(group: JSONObject): List<String> {
        val all = group.optJSONArray("all") ?: JSONArray()
        return (0 until all.length()).map(all::getString)
    }

    // Only the two known routing codes are kept; any other value, including null, clears an
    // earlier conflict.
    private fun recordRuleConflict(meta: JSONObject, conflict: String?) {
        if (conflict in ROUTING_ERRORS) {
            meta.put("ruleConflict", conflict)
        } else {
            meta.remove("ruleConflict")
        }
    }

    // Applies a successful fetch: resets the failure count, flag and retry time, replaces usage,
    // interval and panel info with what the download carried, and clears any panel error.
    private fun subscription(
        meta: JSONObject,
        download: SubscriptionFetcher.Download,
    ): JSONObject {
        meta.put(SUBSCRIPTION_UPDATED_AT, now()).put("updateFailures", 0)
            .put("updateFailed", false)
        meta.remove("updateError")
        meta.remove("updateErrorResource")
        meta.remove("nextUpdateAttemptAt")
        meta.remove("usage")
        download.usage?.let { meta.put("usage", usageJson(it)) }
        meta.remove("interval")
        download.intervalHours?.let { meta.put("interval", it.toInt()) }
        meta.put("panel", panelJson(download.info))
        meta.remove("panelError")
        meta.remove("panelErrorAt")
        return meta
    }

    // autoUpdate defaults to on, an interval of 0 means none, and the last fetch time falls back
    // to updatedAt.
    private fun schedule(meta: JSONObject): SubscriptionSchedule =
        SubscriptionSchedule(
            meta.optBoolean("autoUpdate", true),
            meta.optInt("interval").takeIf { it > 0 },
            meta.optLong(
                SUBSCRIPTION_UPDATED_AT,
                meta.optLong("updatedAt"),
            ),
            meta.optLong("nextUpdateAttemptAt"),
        )

    private fun usageJson(usage: SubscriptionFetcher.Usage): JSONObject =
        JSONObject().put("upload", usage.upload).put("download", usage.download)
            .put("total", usage.total)
            .put("expire", usage.expire)

    // Absent optional fields are left out; putOpt skips null button fields.
    private fun panelJson(panel: SubscriptionFetcher.PanelInfo): JSONObject =
        JSONObject().put("hwidActive", panel.hwidActive).apply {
            panel.supportUrl?.let { put("supportUrl", it) }
            panel.webPageUrl?.let { put("webPageUrl", it) }
            panel.announce?.let { put("announce", it) }
            panel.renewUrl?.let { put("renewUrl", it) }
            panel.notice?.let { notice ->
                put(
                    "notice",
                    JSONObject().put("text", notice.text).put("color", notice.color)
                        .putOpt("buttonText", notice.buttonText)
                        .putOpt("buttonLink", notice.buttonLink),
                )
            }
        }

    // Absent until the first replace, which stores 1.
    private fun sourceRevision(meta: JSONObject): Long = meta.optLong("sourceRevision")

    // Reconciles a copy so it can be compared with the original, and writes selection.json only
    // when something changed.
    private fun reconcileStored(id: String, config: JSONObject): JSONObject {
        val original = selection(id)
        val selection = reconcile(JSONObject(original.toString()), config)
        if (selection.toString() != original.toString()) {
            write(File(directory(id), SELECTION), selection.toString())
        }
        return selection
    }

    // Example: {"selected": {"Proxy": "A"}} against a selectable Proxy with members B and C gives
    // an empty selected and {"replaced": {"Proxy": "A"}}. A choice for a missing or non-selectable
    // group is dropped without a note, and replaced entries survive only while their group exists.
    private fun reconcile(selection: JSONObject, config: JSONObject): JSONObject {
        val selected = selection.optJSONObject("selected") ?: JSONObject()
        val replaced = selection.optJSONObject("replaced") ?: JSONObject()
        val groups = groups(config)
        // Keys are copied first because entries are removed while iterating.
        for (name in selected.keys().asSequence().toList()) {
            val group = groups[name]
            val choice = selected.getString(name)
            if (group?.optBoolean("selectable") == true) {
                if (choice !in members(group)) {
                    selected.remove(name)
                    replaced.put(name, choice)
                }
            } else {
                selected.remove(name)
            }
        }
        replaced.keys().asSequence().toList().forEach { name ->
            if (groups[name] == null) {
                replaced.remove(name)
            }
        }
        return JSONObject().put("selected", selected).put("replaced", replaced)
    }

    // A missing or unparsable selection file counts as empty.
    private fun selection(id: String): JSONObject {
        val file = File(directory(id), SELECTION)
        if (file.isFile) runCatching { JSONObject(file.readText()) }.getOrNull()?.let { return it }
        return JSONObject()
    }

    private fun checkTicket(ticket: UpdateTicket) {
        check(ticketCurrent(ticket)) { "cancelled" }
    }

    // Leftover staging directories: an orphaned ".old" backup is restored, everything else is removed.
    private fun recover() {
        root.listFiles()?.forEach { stale ->
            val name = stale.name
            // Dot names are staging leftovers: .<id> from create, .<id>.next and .<id>.old from
            // replace.
            if (name.isNotEmpty() && name.startsWith('.')) {
                val id =
                    name.removePrefix(".")
                        .removeSuffix(".old")
                        .removeSuffix(".next")
                // A backup is restored only when its profile directory is missing, as after a
                // crash between the two renames; next to an existing directory it is deleted.
                if (name.endsWith(".old") && id.matches(UUID_PATTERN) && !File(root, id).exists()) {
                    stale.renameTo(File(root, id))
                } else {
                    stale.deleteRecursively()
                }
            }
        }
    }

    // The core lays the mode, rules and DNS settings over a working config; every routed config
    // read or compared here comes from this.
    private fun withRouting(
        working: String,
        settings: RoutingSettings,
    ): String = Mihomocore.appliedRoutingSettings(working, settings.mode, settings.rulesJson(), settings.dnsJson())

    // AtomicFile writes a separate file and swaps it in on finishWrite, so readers see old or new
    // contents; on failure the partial write is discarded and the error rethrown.
    private fun write(file: File, text: String) {
        val target = AtomicFile(file)
        val output = target.startWrite()
        try {
            output.write(text.toByteArray())
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
    }

    companion object {
        private const val SCHEMA = 2
        private const val PROFILE = "profile.json"
        private const val SOURCE = "source.yaml"
        private const val RESOURCES = "resources.json"
        private const val WORKING = "working.yaml"
        private const val SELECTION = "selection.json"
        private const val SUBSCRIPTION_UPDATED_AT = "subscriptionUpdatedAt"
        private const val ERROR_CODE = "apply_failed"
        /**
         * 2 MiB, 2,097,152 bytes, the limit for imported documents and working files.
         */
        private const val MAX_BYTES = 2L * 1024 * 1024
        private val UUID_PATTERN =
            Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

        private val GEODATA = setOf("geosite", "geoip", "mmdb")

        /**
         * Rule error codes that are stored and shown; other messages are not.
         */
        private val ROUTING_ERRORS = setOf("rule_target_missing", "rule_preset_unavailable")

        // Panel errors after which the next attempt is pushed back.
        private val BLOCKING_PANEL_ERRORS =
            setOf(
                "subscription_expired",
                "traffic_exhausted",
                "device_limit",
                "hwid_required",
                "access_denied",
                "subscription_not_found",
            )

        fun linkName(text: String): String? {
            val line = text.lines().map(String::trim).filter(String::isNotEmpty).singleOrNull()
            if (line != null && line.contains("://")) {
                val fragment = line.indexOf('#').let { if (it == -1) "" else line.substring(it + 1) }
                val name =
                    runCatching {
                        URLDecoder.decode(
                            fragment.replace("+", "%2B"),
                            "UTF-8",
                        )
                    }.getOrNull()
                        ?.trim()
                if (!name.isNullOrEmpty()) return name
            }
            return null
        }

        /**
         * Turns the core's routing options for a working config and geodata JSON into lists of
         * targets and presets; a missing field throws JSONException.
         */
        fun routingOptions(inputs: Pair<String, String>): Map<String, Any> {
            val options = JSONObject(Mihomocore.routingOptions(inputs.first, inputs.second))
            val targets = options.getJSONArray("targets")
            val presets = options.getJSONArray("presets")
            return mapOf(
                "targets" to (0 until targets.length()).map(targets::getString),
                "presets" to
                    (0 until presets.length()).map {
                        presets.getJSONObject(it).let { preset ->
                            mapOf(
                                "id" to preset.getString("id"),
                                "kind" to preset.getString("kind"),
                                "value" to preset.getString("value"),
                                "label" to preset.getString("label"),
                                "source" to preset.getString("source"),
                            )
                        }
                    },
            )
        }
    }
}
