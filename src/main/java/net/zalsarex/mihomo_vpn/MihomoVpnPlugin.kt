/*
 * Serves the "mihomo_vpn" method channel and three event channels (session, profiles, diagnostics)
 * for as long as the plugin is attached to the engine. Most methods hand a block to one of
 * VpnRuntime's executors through run. run converts the block's value with plain, then posts either
 * success or fail back to the main handler. Two calls wait for activity results: importFile keeps
 * its Result in picking until the PICK result arrives, and connect keeps its token and profile in
 * consent until CONSENT. fail maps each exception to an error code and details. Calls that start
 * activities need the activity binding from onAttachedToActivity.
 */
package net.zalsarex.mihomo_vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.ExecutorService
import net.zalsarex.mihomo_vpn.ErrorCodesKt.failureCode
import net.zalsarex.mihomocore.Mihomocore
import org.json.JSONArray
import org.json.JSONObject
import unnamed.SessionObserver
import unnamed.VpnPluginCallback

/**
 * Joins the UI's calls to the stores and the runtime. Work runs on VpnRuntime's executors and
 * every reply goes back through the main thread.
 */
class MihomoVpnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    /**
     * Set on engine attach; store is lazy, so it is only built on first use, after context exists.
     */
    lateinit var context: Context
    /**
     * Replies are posted here because run executes blocks off the main thread, and Flutter's
     * Result must be answered on the main thread.
     */
    val main = Handler(Looper.getMainLooper())
    internal val diagnostics = Diagnostics()
    var diagnosticSink: EventChannel.EventSink? = null
    /**
     * Incremented by stopDiagnostics, so any copy of the epoch taken before a stop no longer
     * matches.
     */
    var diagnosticEpoch = 0L
    val diagnosticTick = DiagnosticTickTask(this)
    var profileObserver: (() -> Unit)? = null

    /**
     * Created on the first call that needs it and reused after that.
     */
    private val store by lazy { ConfigStore(context) }
    private lateinit var channel: MethodChannel
    private lateinit var streams: List<EventChannel>
    private var sessionObserver: SessionObserver? = null
    private var binding: ActivityPluginBinding? = null
    // The VPN consent (token, profile) and the document pick wait here for their activity result.
    private var consent: Pair<Long, String>? = null
    private var picking: MethodChannel.Result? = null

    /**
     * Drops any pending diagnosticTick from the main queue and forgets the sink, so no further
     * diagnostic events are sent until a new listen.
     */
    fun stopDiagnostics() {
        diagnosticEpoch++
        main.removeCallbacks(diagnosticTick)
        diagnosticSink = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "mihomo_vpn").apply { setMethodCallHandler(this@MihomoVpnPlugin) }
        // The list order matters: index 0 is session, 1 is profiles and 2 is diagnostics, each
        // named mihomo_vpn/<name>.
        streams = listOf("session", "profiles", "diagnostics").map { EventChannel(binding.binaryMessenger, "mihomo_vpn/$it") }
        streams[0].setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // A second listen first unobserves the earlier observer, so at most one session
                // observer is registered per plugin.
                sessionObserver?.let(VpnRuntime::unobserve)
                sessionObserver = SessionObserver { events.success(it) }.also(VpnRuntime::observe)
            }

            override fun onCancel(arguments: Any?) {
                sessionObserver?.let(VpnRuntime::unobserve)
                sessionObserver = null
            }
        })
        streams[1].setStreamHandler(ProfileStreamHandler(this))
        streams[2].setStreamHandler(DiagnosticStreamHandler(this))
        // Done once per engine attach, before any method call can arrive.
        VpnRuntime.initializeDiagnostics(context)
        CandidateValidator.purgeStale(context)
        ResourceWorker.schedule(context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handlers first stops new calls and listens while the observers are removed.
        channel.setMethodCallHandler(null)
        streams.forEach { it.setStreamHandler(null) }
        stopDiagnostics()
        sessionObserver?.let(VpnRuntime::unobserve)
        sessionObserver = null
        profileObserver?.let { ProfileEvents.remove(it) }
        profileObserver = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        binding?.removeActivityResultListener(this)
        binding = null
    }

    /**
     * A configuration change is treated as a full detach, so the result listener is removed and
     * added again on reattach, while the pending consent and picking fields stay.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Covers exceptions thrown before work is handed off (argument checks,
        // activity_unavailable, diagnostics_busy); exceptions inside a block are answered by run.
        try {
            handle(call, result)
        } catch (e: Exception) {
            fail(result, e)
        }
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        // The default executor for store work; imports and updates use the network executor, and
        // probes use the diagnostic one.
        val worker = VpnRuntime.worker
        when (call.method) {
            "listProfiles" -> run(worker, result) { store.list() }
            "profile" -> run(worker, result) { store.profile(call.text("id")) }
            "selectProfile" -> run(worker, result) { store.selectProfile(call.argument<Any>("id")?.let { call.text("id") }) }
            "selectedProfile" -> run(worker, result) { store.selectedProfile() }
            "importFile" -> {
                // activity() throws before picking is set, so a failure here leaves any earlier
                // pending pick untouched.
                val activity = activity()
                picking = result
                activity.startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                    PICK,
                )
            }
            "importText" -> run(VpnRuntime.network, result) {
                @Suppress("UNCHECKED_CAST")
                updates().prepare(
                    call.text("text"),
                    false,
                    RoutingSettings(),
                    VpnPluginCallback(1, this, call) as (String, ResourceStore.Resolved, PreparedConfig) -> Map<String, Any>,
                )
            }
            "importSubscription" -> run(VpnRuntime.network, result) {
                val url = call.text("url")
                val sendHwid = call.flag("sendHwid")
                // The device id is sent to the fetcher only when sendHwid is true; otherwise null
                // is passed.
                val download = VpnRuntime.fetcher(context).fetch(url, if (sendHwid) Hwid.INSTANCE.device(context) else null)
                updates().prepare(download.text, false, RoutingSettings()) { _, resolved, candidate ->
                    store.importSubscription(url, call.argument("name"), sendHwid, download, resolved, candidate)
                }
            }
            "updateSubscription" -> run(VpnRuntime.network, result) { updates().update(call.text("id")) }
            "renameProfile" -> run(worker, result) { store.save(call.text("id"), call.text("name")) }
            "deleteProfile" -> run(worker, result) { store.delete(call.text("id")) }
            "setAutoUpdate" -> run(worker, result) { store.setAutoUpdate(call.text("id"), call.flag("enabled")) }
            "setHwid" -> run(worker, result) { store.setHwid(call.text("id"), call.flag("enabled")) }
            "prepareProfile" -> run(worker, result) { store.prepare(call.text("id")) }
            "connect" -> connect(call.text("command"), call.text("profileId"), result)
            "disconnect" -> run(worker, result) { VpnRuntime.stop(call.text("command")) }
            "groups" -> run(worker, result) {
                val id = call.text("id")
                // The live groups come from the core only while this profile is the running one;
                // otherwise the groups are read from the stored config.
                if (running(id)) store.liveGroups(id, JSONObject(Mihomocore.liveGroups())) else store.configGroups(id)
            }
            "selectProxy" -> run(worker, result) {
                val id = call.text("id")
                val group = call.text("group")
                val proxy = call.text("proxy")
                // When running, the core switches first, and the choice is saved with the groups
                // the core reports after that switch.
                if (running(id)) {
                    Mihomocore.select(group, proxy)
                    store.saveChoice(id, group, proxy, JSONObject(Mihomocore.liveGroups()))
                } else {
                    store.saveChoice(id, group, proxy, store.configGroups(id))
                }
            }
            "testDelay" -> run(VpnRuntime.diagnosticNetwork, result) {
                // check throws IllegalStateException("vpn_not_active"), which reaches fail like
                // any other error in the block.
                check(VpnRuntime.machine.snapshot()["phase"] == "running") { "vpn_not_active" }
                Mihomocore.testDelay(call.text("proxy"), call.number("timeoutMs"))
            }
            "routing" -> run(worker, result) { store.routingView(call.text("id")) }
            "routingOptions" -> run(worker, result) { ConfigStore.routingOptions(store.optionsInputs(call.text("id"))) }
            "setRouting" -> run(VpnRuntime.settings, result) {
                val id = call.text("id")
                // A missing settings argument or one that is not a map fails as invalid_command
                // before any store work.
                val settings = RoutingSettings.decode(JSONObject(call.argument<Any>("settings") as? Map<*, *> ?: invalid()))
                // Validation runs only when there are rules or a DNS setting; otherwise null is
                // stored as the prepared config.
                val prepared = if (settings.rules.isNotEmpty() || settings.dns != null) {
                    CandidateValidator.routing(context, store.baseWorking(id), store.geodata(id), settings)
                } else {
                    null
                }
                store.setRouting(id, call.number("revision"), settings, prepared)
            }
            "installedApps" -> run(worker, result) { RoutingSettings.installed(context) }
            "checkConnectivity" -> {
                // Arguments are read before the busy flag is claimed, so a bad argument throws
                // without leaving the flag set.
                val generation = call.number("generation")
                val revision = call.number("revision")
                val target = call.text("target")
                // One probe at a time; the flag is released when the probe ends either way.
                check(VpnRuntime.diagnosticBusy.compareAndSet(false, true)) { "diagnostics_busy" }
                run(VpnRuntime.diagnosticNetwork, result) {
                    try {
                        diagnostics.check(generation, revision, target)
                    } finally {
                        VpnRuntime.diagnosticBusy.set(false)
                    }
                }
            }
            "diagnosticReport" -> run(worker, result) { DiagnosticReport.INSTANCE.text(context) }
            "copyDiagnosticReport" -> run(worker, result) {
                DiagnosticReport.INSTANCE.copy(context, DiagnosticReport.INSTANCE.text(context))
            }
            "shareDiagnosticReport" -> {
                // The activity is taken on the main thread before the block runs; the chooser is
                // then started back on the main thread.
                val activity = activity()
                run(worker, result) {
                    val intent = DiagnosticReport.INSTANCE.shareIntent(context, DiagnosticReport.INSTANCE.text(context))
                    // The block's value is what Handler.post returns, so the reply is true when
                    // the chooser was queued.
                    main.post { activity.startActivity(Intent.createChooser(intent, null)) }
                }
            }
            "clientInfo" -> run(worker, result) { ClientIdentity.INSTANCE.info(context) }
            "updateEnvironment" -> run(worker, result) { AppUpdateInstaller.INSTANCE.environment(context) }
            "verifyUpdate" -> run(worker, result) {
                AppUpdateInstaller.INSTANCE.verify(context, call.number("build"), call.text("sha256"))
            }
            "installUpdate" -> {
                val activity = activity()
                run(worker, result) {
                    val intent = AppUpdateInstaller.INSTANCE.installIntent(context)
                    // first holds the install intent, and second becomes the reply value.
                    main.post { activity.startActivity(intent.first as Intent) }
                    intent.second
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * A repeated command answers null. Without consent yet the answer comes at once and the start
     * follows the consent's result.
     */
    private fun connect(command: String, profileId: String, result: MethodChannel.Result) {
        // Without an activity this throws before begin, so the state machine is not touched.
        val activity = activity()
        // When begin returns null for a repeated command, the reply is null and nothing is
        // started.
        val token = VpnRuntime.machine.begin(command, profileId) ?: return result.success(null)
        // VpnService.prepare returns null once the user has already granted consent, so the start
        // goes ahead without a dialog.
        val request = VpnService.prepare(activity)
        if (request == null) {
            VpnRuntime.start(context, token, profileId)
        } else {
            consent = token to profileId
            activity.startActivityForResult(request, CONSENT)
        }
        // The token is the reply in both branches; the outcome of a pending consent reaches the
        // machine later, through onActivityResult.
        result.success(token)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            CONSENT -> {
                // Returning false reports the result as not handled when no consent is pending.
                val (token, profileId) = consent ?: return false
                consent = null
                if (resultCode == Activity.RESULT_OK) {
                    VpnRuntime.start(context, token, profileId)
                } else {
                    // Cancel or any other result code fails the token with permission_denied.
                    VpnRuntime.machine.fail(token, "permission_denied")
                }
            }
            PICK -> {
                val reply = picking ?: return false
                picking = null
                val uri = data?.data
                // A cancelled pick or a result without a URI answers null rather than an error.
                if (resultCode != Activity.RESULT_OK || uri == null) {
                    reply.success(null)
                } else {
                    // The document is read and prepared on the network executor, and the reply
                    // goes through run like any other call.
                    run(VpnRuntime.network, reply) {
                        val (text, name) = store.readDocument(uri)
                        @Suppress("UNCHECKED_CAST")
                        updates().prepare(
                            text,
                            false,
                            RoutingSettings(),
                            VpnPluginCallback(2, this, name) as (String, ResourceStore.Resolved, PreparedConfig) -> Map<String, Any>,
                        )
                    }
                }
            }
            else -> return false
        }
        // Reached only for CONSENT or PICK with a pending request.
        return true
    }

    /**
     * A single path for every asynchronous reply: compute on the executor, then answer on main.
     */
    private fun run(executor: ExecutorService, result: MethodChannel.Result, block: () -> Any?) {
        executor.execute {
            try {
                // plain runs inside the try, so a failure while converting the value is also
                // answered as an error.
                val value = plain(block())
                main.post { result.success(value) }
            } catch (e: Exception) {
                main.post { fail(result, e) }
            }
        }
    }

    private fun fail(result: MethodChannel.Result, e: Exception) {
        // Panel errors use the exception message as the code and send the panel's links, announce,
        // hwid flag and notice as details.
        if (e is PanelException) {
            val info = e.info
            return result.error(
                e.message,
                null,
                mapOf(
                    "supportUrl" to info.supportUrl,
                    "webPageUrl" to info.webPageUrl,
                    "announce" to info.announce,
                    "renewUrl" to info.renewUrl,
                    "hwidActive" to info.hwidActive,
                    "notice" to info.notice?.let {
                        mapOf("text" to it.text, "color" to it.color, "buttonText" to it.buttonText, "buttonLink" to it.buttonLink)
                    },
                ),
            )
        }
        // The app-update calls fail with their own update_* codes.
        e.message?.takeIf { it.startsWith("update_") }?.let { return result.error(it, null, null) }
        // first is the error code, repeated in details, and second is the resource it concerns.
        val failure = failureCode(e)
        result.error(failure.first as String, null, mapOf("code" to failure.first, "resource" to failure.second))
    }

    /**
     * Built fresh for each call, with the current time supplied through System::currentTimeMillis.
     */
    private fun updates() = ProfileUpdates(context, ResourceStore(context), System::currentTimeMillis)

    private fun activity(): Activity = binding?.activity ?: throw IllegalStateException("activity_unavailable")

    private fun running(id: String): Boolean =
        VpnRuntime.machine.snapshot().let { it["phase"] == "running" && it["profileId"] == id }

    /**
     * Every bad argument fails with the same code, invalid_command.
     */
    private fun invalid(): Nothing = throw IllegalArgumentException("invalid_command")

    /**
     * A missing key or a value of the wrong type fails as invalid_command.
     */
    private fun MethodCall.text(key: String): String = argument<Any>(key) as? String ?: invalid()

    /**
     * Accepts any Number and truncates it to Long; for example, 1.9 becomes 1.
     */
    private fun MethodCall.number(key: String): Long = (argument<Any>(key) as? Number)?.toLong() ?: invalid()

    private fun MethodCall.flag(key: String): Boolean = argument<Any>(key) as? Boolean ?: invalid()

    companion object {
        // Distinct request codes let onActivityResult tell consent from pick; any other code
        // returns false.
        private const val CONSENT = 0x6d01
        private const val PICK = 0x6d02

        /** Values for the channel: JSON turned into maps and lists, Unit into null. */
        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            // Unit becomes null, so blocks whose last call returns Unit reply with null.
            Unit, JSONObject.NULL -> null
            else -> value
        }

        // Takes the optional "name" argument of the original call, which may be null, and stores
        // the pasted text.
        @JvmStatic
        fun onConfigPrepared(plugin: MihomoVpnPlugin, call: MethodCall, source: String, resolved: ResourceStore.Resolved, candidate: PreparedConfig): Map<String, Any> =
            plugin.store.importText(source, call.argument("name"), resolved, candidate)

        // The name comes from the picked document rather than from a call argument.
        @JvmStatic
        fun onConfigReady(plugin: MihomoVpnPlugin, name: String, source: String, resolved: ResourceStore.Resolved, candidate: PreparedConfig): Map<String, Any> =
            plugin.store.importDocument(source, name, resolved, candidate)
    }
}
