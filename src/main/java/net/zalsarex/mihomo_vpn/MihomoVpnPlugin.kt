package net.zalsarex.mihomo_vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall

// SKELETON: replaced by the real plugin.
class MihomoVpnPlugin : FlutterPlugin {
    lateinit var context: Context
    val main = Handler(Looper.getMainLooper())
    internal val diagnostics = Diagnostics()
    var diagnosticSink: EventChannel.EventSink? = null
    var diagnosticEpoch = 0L
    val diagnosticTick = DiagnosticTickTask(this)
    var profileObserver: (() -> Unit)? = null

    fun stopDiagnostics() {
        diagnosticEpoch++
        main.removeCallbacks(diagnosticTick)
        diagnosticSink = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopDiagnostics()
    }

    companion object {
        @JvmStatic
        fun onConfigPrepared(plugin: MihomoVpnPlugin, call: MethodCall, source: String, resolved: ResourceStore.Resolved, candidate: PreparedConfig): Map<String, Any> =
            TODO()

        @JvmStatic
        fun onConfigReady(plugin: MihomoVpnPlugin, name: String, source: String, resolved: ResourceStore.Resolved, candidate: PreparedConfig): Map<String, Any> =
            TODO()
    }
}
