package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which adapters have started initializing and which of them have become ready or failed.
 *
 * - markReady/markFailed use putIfAbsent + CompletableDeferred.complete so only the first conclusion
 *   for a network takes effect; later calls are no-ops.
 */
class AdapterReadinessRegistry {

    private enum class Readiness { Ready, Failed }

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterReadinessRegistry")

    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    private val started = Collections.newSetFromMap(ConcurrentHashMap<AdNetwork, Boolean>())
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    private val _revision = MutableStateFlow(0)

    /**
     * Count of state transitions: bumped on every [markStarted] and on the first
     * [markReady] or [markFailed] that concludes an [AdNetwork]. Calls for an already
     * concluded network do not bump it.
     */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** Records that initialization has started for [network]; distinguishes “still initializing” from “not yet started”. */
    fun markStarted(network: AdNetwork) {
        started.add(network)
        // This bumps on every call, even a repeat start for the same network, where the set add
        // changes nothing.
        _revision.update { it + 1 }
    }

    fun markReady(network: AdNetwork) = conclude(network, Readiness.Ready)

    fun markFailed(network: AdNetwork) = conclude(network, Readiness.Failed)

    private fun conclude(network: AdNetwork, readiness: Readiness) {
        // putIfAbsent is the only gate. The first conclusion wins, so markFailed after markReady
        // leaves the state Ready, with no listener call and no revision bump.
        if (states.putIfAbsent(network, readiness) == null) {
            // The state is written before the latch completes, so a resumed awaiter already sees
            // isReady or isFailed reflect the outcome.
            latchFor(network).complete(Unit)
            if (readiness == Readiness.Ready) notifyReady(network)
            _revision.update { it + 1 }
        }
    }

    /**
     * Passes the freshly-ready [network] to the registered listener. A listener failure is logged and swallowed.
     */
    private fun notifyReady(network: AdNetwork) {
        try {
            onReady?.invoke(network)
        } catch (t: Throwable) {
            logger.e("Ready listener failed for $network", t)
        }
    }

    fun isStarted(network: AdNetwork): Boolean = started.contains(network)

    /**
     * Suspends until [network]'s init has concluded (ready or failed), returning immediately if it
     * already has or was never started — an adapter that was never started has no conclusion coming,
     * so there is nothing to wait for.
     */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        // An already-concluded or never-started network returns at once. If the conclusion lands
        // after this check, latchFor hands back the completed latch and await returns immediately.
        if (states[network] != null || !isStarted(network)) return
        latchFor(network).await()
    }

    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> {
        val latch = latches[network]
        if (latch != null) return latch
        val fresh = CompletableDeferred<Unit>()
        // putIfAbsent makes racing callers share one deferred. Otherwise one could complete a
        // latch the other never awaits and leave it hanging.
        return latches.putIfAbsent(network, fresh) ?: fresh
    }

    fun isReady(network: AdNetwork): Boolean = states[network] == Readiness.Ready

    fun isFailed(network: AdNetwork): Boolean = states[network] == Readiness.Failed

    /**
     * [AdNetwork]s that have started but have no terminal state yet — the subset of [started] for which
     * `states` holds no entry.
     */
    fun inProgress(): Set<AdNetwork> = started.filterTo(mutableSetOf()) { it !in states.keys }

    fun statusOf(network: AdNetwork): AdapterInitStatus = when (states[network]) {
        Readiness.Ready -> AdapterInitStatus.Ready
        Readiness.Failed -> AdapterInitStatus.Failed
        null -> if (isStarted(network)) AdapterInitStatus.Initializing else AdapterInitStatus.NotStarted
    }

    /**
     * Invoked once per [AdNetwork] the first time its init reaches `Ready`. A single settable listener.
     */
    @Volatile
    private var onReady: ((AdNetwork) -> Unit)? = null
    fun setOnReadyListener(listener: (AdNetwork) -> Unit) {
        onReady = listener
    }
}
