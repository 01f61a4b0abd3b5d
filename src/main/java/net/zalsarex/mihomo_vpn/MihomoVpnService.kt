/*
 * Runs the device VPN: it builds a TUN interface, starts the Mihomocore engine on its descriptor
 * and follows the physical network that carries the tunnel. onStartCommand records the start
 * token, shows a foreground notification, then queues startLifecycle on VpnRuntime.worker, where
 * destroy and stop requests are also queued. Each step checks VpnRuntime.machine.isCurrent(token),
 * so a newer start or a stop makes older work back out. The fields tun, ownsCore and
 * networkMonitor hold what releaseResources must undo, and pendingFailure carries a start error
 * through stopSelf to destroyLifecycle.
 */
package net.zalsarex.mihomo_vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.zalsarex.mihomo_vpn.VpnStartFailureKt.vpnStartFailure
import net.zalsarex.mihomocore.Mihomocore
import net.zalsarex.mihomocore.SocketProtector
import unnamed.Cancellation
import unnamed.ForegroundNotifier
import unnamed.NotificationChannels

class MihomoVpnService : VpnService() {
	private var networkMonitor: ConnectivityManager.NetworkCallback? = null
	/**
	 * Set only after Mihomocore.start returns, so releaseResources calls Mihomocore.stop only when
	 * this service's start reached the core.
	 */
	private var ownsCore = false
	private var tun: ParcelFileDescriptor? = null
	private var pendingFailure: String? = null
	/**
	 * Written on the main thread in onStartCommand and read by jobs on the worker thread; -1 when
	 * the intent carried no token.
	 */
	@Volatile
	private var lifecycleToken = -1L

	companion object {
		const val START = "net.zalsarex.vpn.START"
		const val STOP = "net.zalsarex.vpn.STOP"

		private const val CHANNEL = "zalsarex-vpn"
		private const val VPN_NETWORK_TIMEOUT_S = 10L
		private const val FIRST_NETWORK_TIMEOUT_S = 3L

		private fun startLifecycle(token: Long, service: MihomoVpnService, profileID: String) {
			val runtime = VpnRuntime
			// A newer start or a stop may have replaced this token while the job waited on the
			// worker, so nothing is built for it. A newer start delivered to this service reuses it,
			// so only a job that is still the service's latest start stops it.
			if (!runtime.machine.isCurrent(token)) {
				if (service.lifecycleToken == token) {
					service.removeNotification()
					service.stopSelf()
				}
				return
			}
			// Records the last step reached, so vpnStartFailure can label an exception by where
			// the start broke.
			var stage = VpnStartStage.INITIALIZING
			try {
				runtime.initialize(service)
				runtime.machine.transition(token, "starting")
				stage = VpnStartStage.CONFIGURATION
				val store = ConfigStore(service)
				val config = store.readWorking(profileID)
				val selections = store.selectionsForStart(profileID)
				val geodata = store.geodata(profileID)
				val builder = service.Builder().setSession("Zalsarex").setMtu(1500)
					.addAddress("172.19.0.1", 30)
					.addRoute("0.0.0.0", 0)
					.addDnsServer("172.19.0.2")
					.setBlocking(false)
				store.routing(profileID).configure(builder, service)
				stage = VpnStartStage.TUN
				// establish returns null when the app has no VPN consent, which is reported as
				// permission_denied.
				val fd = builder.establish()
					?: throw IllegalStateException("permission_denied")
				service.tun = fd
				stage = VpnStartStage.CORE
				// Sockets protected here bypass the tunnel; once the token is stale, protection is
				// refused.
				Mihomocore.start(config, selections, geodata, fd.fd.toLong(), object : SocketProtector {
					override fun protect(socket: Long): Boolean {
						return runtime.machine.isCurrent(token) && service.protect(socket.toInt())
					}
				})
				service.ownsCore = true
				stage = VpnStartStage.VPN_NETWORK
				val networkReady = service.awaitVpnNetwork(token)
				// A stale token means a newer lifecycle owns the state, so resources are released
				// without recording a failure.
				if (!runtime.machine.isCurrent(token)) {
					service.releaseResources()
					return
				}
				if (!networkReady) {
					throw IllegalStateException("vpn_network_unavailable")
				}
				stage = VpnStartStage.NETWORK_MONITOR
				// If no physical network reports within 3 seconds, the state is set to "none" and
				// the start continues rather than failing.
				if (!service.monitorNetwork(token).await(
						FIRST_NETWORK_TIMEOUT_S,
						TimeUnit.SECONDS,
					)
				) {
					runtime.machine.networkChanged(token, "none")
				}
				runtime.machine.transition(token, "running")
				runtime.machine.appliedConfig(token, store.profileRevision(profileID))
				stage = VpnStartStage.NOTIFICATION
				service.showNotification("VPN включён")
			} catch (ex: Exception) {
				// Resources are released first, and pendingFailure is set before stopSelf so that
				// destroyLifecycle, reached through onDestroy, can report it.
				service.releaseResources()
				service.pendingFailure = vpnStartFailure(ex, stage)
				runtime.machine.transition(token, "stopping")
				service.removeNotification()
				service.stopSelf()
			}
		}

		/**
		 * A still-current token means the service ended while it was meant to run, so the machine
		 * fails with the saved reason or service_stopped; otherwise it is marked stopped at the
		 * current generation.
		 */
		private fun destroyLifecycle(service: MihomoVpnService) {
			service.releaseResources()
			val runtime = VpnRuntime
			if (runtime.machine.isCurrent(service.lifecycleToken)) {
				runtime.machine.fail(service.lifecycleToken, service.pendingFailure ?: "service_stopped")
			} else {
				runtime.machine.stopped(runtime.machine.generation)
			}
		}

		private fun requestStopLifecycle(service: MihomoVpnService) {
			service.releaseResources()
			// If a connection is wanted again by the time this job runs, the service is kept for
			// the next start.
			if (!VpnRuntime.machine.desiredConnected) {
				service.removeNotification()
				service.stopSelf()
			}
		}
	}

	/**
	 * Waits in 100 ms slices so a stale token ends the wait early, within a 10 second deadline; a
	 * stop 2.3 s in returns false by about 2.4 s. The callback is unregistered on every path.
	 */
	private fun awaitVpnNetwork(token: Long): Boolean {
		val connectivity = getSystemService(ConnectivityManager::class.java)
		val available = CountDownLatch(1)
		val callback = object : ConnectivityManager.NetworkCallback() {
			override fun onAvailable(network: Network) {
				available.countDown()
			}
		}
		// Default requests require NOT_VPN, which has to be removed for the VPN network to match.
		val request = NetworkRequest.Builder()
			.addTransportType(NetworkCapabilities.TRANSPORT_VPN)
			.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			.build()
		connectivity.registerNetworkCallback(request, callback)
		try {
			val deadline = System.nanoTime() + VPN_NETWORK_TIMEOUT_S * 1_000_000_000L
			while (true) {
				if (System.nanoTime() >= deadline) {
					return false
				}
				if (available.await(100, TimeUnit.MILLISECONDS)) {
					return true
				}
				if (!VpnRuntime.machine.isCurrent(token)) {
					return false
				}
			}
		} finally {
			connectivity.unregisterNetworkCallback(callback)
		}
	}

	/**
	 * Returns a latch released on the first capability report; the callback stays registered in
	 * networkMonitor until releaseResources.
	 */
	private fun monitorNetwork(token: Long): CountDownLatch {
		val connectivity = getSystemService(ConnectivityManager::class.java)
		val firstReported = CountDownLatch(1)
		val callback = object : ConnectivityManager.NetworkCallback() {
			private var active: Network? = null
			private var reported: Network? = null

			override fun onCapabilitiesChanged(
				network: Network,
				capabilities: NetworkCapabilities,
			) {
				active = network
				setUnderlyingNetworks(arrayOf(network))
				VpnRuntime.machine.networkChanged(token, transport(capabilities))
				val previous = reported
				// Connections are reset only when the carrying network changes, not on the first
				// report or on capability updates of the same network.
				if (previous != null && previous != network) {
					VpnRuntime.worker.execute {
						if (VpnRuntime.machine.isCurrent(token)) {
							Mihomocore.resetConnections()
						}
					}
				}
				reported = network
				firstReported.countDown()
			}

			override fun onLost(network: Network) {
				// Losing a network other than the active one leaves the state alone.
				if (network != active) {
					return
				}
				active = null
				setUnderlyingNetworks(null)
				VpnRuntime.machine.networkChanged(token, "none")
			}
		}
		val request = NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			.build()
		// On API 31 and above callbacks arrive on the main looper for the best matching network;
		// below that, through requestNetwork.
		if (Build.VERSION.SDK_INT >= 31) {
			connectivity.registerBestMatchingNetworkCallback(
				request,
				callback,
				Handler(Looper.getMainLooper()),
			)
		} else {
			connectivity.requestNetwork(request, callback)
		}
		networkMonitor = callback
		return firstReported
	}

	/**
	 * Can be called repeatedly; the finally block clears ownsCore and closes the TUN even if
	 * Mihomocore.stop throws.
	 */
	private fun releaseResources() {
		networkMonitor?.let {
			try {
				getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
			} catch (_: IllegalArgumentException) {
			}
		}
		networkMonitor = null
		try {
			if (ownsCore) {
				Mihomocore.stop()
			}
		} finally {
			ownsCore = false
			try {
				tun?.close()
			} catch (_: Exception) {
			}
			tun = null
		}
	}

	private fun removeNotification() {
		stopForeground(STOP_FOREGROUND_REMOVE)
	}

	private fun showNotification(text: String) {
		val manager = getSystemService(NotificationManager::class.java)
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannels.ensure()
			manager.createNotificationChannel(NotificationChannels.channel())
		}
		// Request codes 1 and 2 keep the stop and launch PendingIntents distinct.
		val stopIntent = PendingIntent.getService(
			this,
			1,
			Intent(this, MihomoVpnService::class.java).setAction(STOP),
			PendingIntent.FLAG_IMMUTABLE,
		)
		val builder = if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannels.builder(this)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(this)
		}
		builder.setContentTitle("Zalsarex").setContentText(text).setOngoing(true)
			.setSmallIcon(android.R.drawable.ic_lock_lock).addAction(
				Notification.Action.Builder(null, "Отключить", stopIntent).build(),
			)
		packageManager.getLaunchIntentForPackage(packageName)?.let {
			builder.setContentIntent(
				PendingIntent.getActivity(this, 2, it, PendingIntent.FLAG_IMMUTABLE),
			)
		}
		val notification = builder.build()
		if (Build.VERSION.SDK_INT >= 34) {
			ForegroundNotifier.start(this, notification)
		} else {
			startForeground(1, notification)
		}
	}

	private fun transport(capabilities: NetworkCapabilities): String {
		// Wi-Fi is checked first, so a network with several transports is reported as wifi.
		return when {
			capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
			capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
			capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
			else -> "other"
		}
	}

	override fun onCreate() {
		super.onCreate()
		VpnRuntime.service = this
		VpnRuntime.launchPending = false
	}

	override fun onDestroy() {
		// A newer instance may already be registered, so the reference is cleared only when it
		// still points here.
		if (VpnRuntime.service === this) {
			VpnRuntime.service = null
		}
		// Cleanup is queued behind any pending startLifecycle job for this service.
		VpnRuntime.worker.execute { destroyLifecycle(this) }
		super.onDestroy()
	}

	override fun onRevoke() {
		VpnRuntime.stop(failure = "vpn_revoked")
		super.onRevoke()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (intent?.action == STOP) {
			VpnRuntime.stop()
			return START_NOT_STICKY
		}
		// A null intent gives token -1 and an empty profile ID.
		val token = intent?.getLongExtra("token", -1L) ?: -1L
		val profileID = intent?.getStringExtra("profileId").orEmpty()
		lifecycleToken = token
		// If the foreground notification fails, no start job is queued and the token moves to
		// stopping.
		try {
			showNotification("Подключение…")
		} catch (ex: Exception) {
			pendingFailure = vpnStartFailure(ex, VpnStartStage.NOTIFICATION)
			VpnRuntime.machine.transition(token, "stopping")
			stopSelf()
			return START_NOT_STICKY
		}
		VpnRuntime.worker.execute { startLifecycle(token, this, profileID) }
		return START_NOT_STICKY
	}

	/**
	 * Applies the config only while this service runs the core under a current token; otherwise it
	 * raises cancelled. A rollback_failed error stops the VPN before being rethrown.
	 */
	internal fun reload(
		token: Long,
		config: String,
		selections: String,
		geodata: String,
		generation: Long,
	) {
		if (ownsCore && VpnRuntime.machine.isCurrent(token)) {
			try {
				Mihomocore.reload(config, selections, geodata, generation)
				return
			} catch (ex: Exception) {
				if (ex.message == "rollback_failed") {
					VpnRuntime.stop(failure = "rollback_failed")
				}
				throw ex
			}
		}
		Cancellation.raise("cancelled")
	}

	internal fun requestStop(token: Long) {
		// Queued so the release runs after any start job already waiting on the worker.
		VpnRuntime.worker.execute { requestStopLifecycle(this) }
	}
}
