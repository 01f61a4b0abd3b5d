/*
 * Keeps one profile-change observer for the current listener; each change sends a null event
 * through the sink.
 */
package net.zalsarex.mihomo_vpn

import io.flutter.plugin.common.EventChannel

class ProfileStreamHandler(
    private val plugin: MihomoVpnPlugin,
) : EventChannel.StreamHandler {
    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink,
    ) {
        // Removing the previous observer first keeps a relisten from leaving an old sink
        // registered.
        plugin.profileObserver?.let { ProfileEvents.remove(it) }
        val observer = { events.success(null) }
        plugin.profileObserver = observer
        ProfileEvents.add(observer)
        // An initial null event is sent at once, before any change occurs.
        events.success(null)
    }

    override fun onCancel(arguments: Any?) {
        plugin.profileObserver?.let { ProfileEvents.remove(it) }
        plugin.profileObserver = null
    }
}
