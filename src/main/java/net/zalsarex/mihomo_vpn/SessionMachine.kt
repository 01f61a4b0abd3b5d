/*
 * Tracks a single VPN session in a state machine guarded by its own monitor, and pushes a full
 * snapshot to changed after every mutation. begin and stop take a command id, ignore repeats of an
 * id, and increase generation. The generation returned is a token that the session's worker passes
 * to transition, appliedConfig, applyingConfig, configFailed, networkChanged and fail, so a call
 * that carries a superseded token is ignored. stopped resets the state only for the generation
 * that stop returned.
 */
package net.zalsarex.mihomo_vpn

class SessionMachine(private val changed: (Map<String, Any?>) -> Unit) {
    // Remembers the most recent command ids so that a repeated command is ignored.
    private val commands = object : LinkedHashMap<String, Boolean>(128, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 128
    }
    /**
     * This is volatile because isCurrent reads it without taking the lock.
     */
    @Volatile var desiredConnected = false
        private set
    @Volatile var generation = 0L
        private set
    /**
     * Increases by one on each publish, so every snapshot sent out has a distinct, growing
     * revision.
     */
    private var revision = 0L
    private var phase = "disconnected"
    private var profileId = ""
    private var failureCode = ""
    private var network = ""
    private var networkChanges = 0L
    private var configRevision = 0L
    private var configApplying = false
    private var configError = ""

    fun begin(command: String, profileId: String): Long? {
        synchronized(this) {
            require(command.isNotBlank() && command.length <= 128)
            // A repeated id returns null and changes nothing; a new id throws vpn_busy while a
            // session is wanted or stopping.
            if (command in commands || desiredConnected || phase == "stopping") {
                if (command in commands) {
                    return null
                }
                throw IllegalStateException("vpn_busy")
            }

            commands[command] = true
            // For example, generation 4 becomes 5 and 5 is returned; later calls that still carry
            // 4 fail isCurrent.
            generation++
            desiredConnected = true
            this.profileId = profileId
            failureCode = ""
            network = ""
            networkChanges = 0L
            configRevision = 0L
            configApplying = false
            configError = ""
            phase = "requestingPermission"
            publish()
            return generation
        }
    }

    @Synchronized
    fun transition(generation: Long, phase: String) {
        if (!isCurrent(generation)) {
            return
        }
        this.phase = phase
        publish()
    }

    @Synchronized
    fun appliedConfig(generation: Long, revision: Long) {
        if (!isCurrent(generation)) {
            return
        }
        configRevision = revision
        configApplying = false
        configError = ""
        publish()
    }

    @Synchronized
    fun applyingConfig(generation: Long) {
        // Unlike the other handlers, this throws "cancelled" instead of returning quietly, and it
        // is accepted only in the running phase.
        if (!isCurrent(generation) || phase != "running") {
            throw IllegalStateException("cancelled")
        }
        configApplying = true
        configError = ""
        publish()
    }

    @Synchronized
    fun configFailed(generation: Long, message: String) {
        if (!isCurrent(generation)) {
            return
        }
        configApplying = false
        configError = message
        publish()
    }

    @Synchronized
    fun networkChanged(generation: Long, name: String) {
        if (!isCurrent(generation) || name == network) {
            return
        }
        // The first network after begin is not counted: "" to wifi leaves the count at 0, and wifi
        // to cellular makes it 1.
        if (network.isNotEmpty()) networkChanges++
        network = name
        publish()
    }

    @Synchronized
    fun fail(generation: Long, failure: String) {
        if (!isCurrent(generation)) {
            return
        }
        desiredConnected = false
        // A denied or cancelled permission ends in "disconnected" rather than "failed", but
        // failureCode is still recorded.
        phase = if (failure == "permission_denied" || failure == "permission_cancelled") {
            "disconnected"
        } else {
            "failed"
        }
        failureCode = failure
        publish()
    }

    @Synchronized
    fun stopped(generation: Long) {
        // This compares generation directly because stop has already cleared desiredConnected,
        // which would make isCurrent false.
        if (this.generation != generation || desiredConnected) {
            return
        }
        phase = "disconnected"
        profileId = ""
        network = ""
        configRevision = 0L
        publish()
    }

    /**
     * stop has no busy check, and increasing generation here invalidates the tokens held by the
     * running session.
     */
    fun stop(command: String, failure: String = ""): Long? {
        synchronized(this) {
            if (command in commands) {
                return null
            }
            commands[command] = true
            desiredConnected = false
            generation++
            phase = "stopping"
            configApplying = false
            failureCode = failure
            publish()
            return generation
        }
    }

    /**
     * Returns false whenever no connection is wanted, whatever the token.
     */
    fun isCurrent(value: Long) = desiredConnected && generation == value

    @Synchronized
    fun snapshot(): Map<String, Any?> =
        mapOf(
            "generation" to generation,
            "revision" to revision,
            "phase" to phase,
            "profileId" to profileId,
            "failureCode" to failureCode,
            "network" to network,
            "networkChanges" to networkChanges,
            "configRevision" to configRevision,
            "configApplying" to configApplying,
            "configError" to configError,
        )

    private fun publish() {
        // publish runs under the caller's lock, so changed is invoked while the monitor is held.
        revision++
        changed(snapshot())
    }
}
