/*
 * Decides which changes in a new server config can be applied in the running session and which
 * need a restart. diff reads both configs through getter tables. Changed LIVE fields become the
 * live list. COLD fields, newly added bidders, changed bidder initData and device test/debug
 * become restart reasons. pinCold builds the config to apply by taking the candidate and copying
 * the restart-only values back from the current config, so they stay fixed until restart.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

object ConfigFieldPolicy {
    /**
     * Dotted names label restart reasons that diff finds through per-bidder or per-device checks
     * rather than through a getter table.
     */
    const val AD_UNITS_CACHE_TTL_MS = "adUnits.cacheTtlMs"
    const val BIDDERS_ADDED = "bidders.added"
    const val BIDDERS_INIT_DATA = "bidders.initData"
    const val DEVICE_CONFIG_DEBUG = "deviceConfig.debug"
    const val DEVICE_CONFIG_TEST = "deviceConfig.test"

    /**
     * Maps field names to getters whose values diff compares. The derived getters reshape a value
     * first, so restart-only parts never register as live changes.
     */
    val LIVE: Map<String, (Config) -> Any?> = mapOf(
        "accountName" to Config::accountName,
        "country" to Config::country,
        "configPayload" to Config::configPayload,
        "auctionEndpointUrl" to Config::auctionEndpointUrl,
        "arbiterEndpointUrl" to Config::arbiterEndpointUrl,
        "arbiterTimeoutMs" to Config::arbiterTimeoutMs,
        "neftaInitUrl" to Config::neftaInitUrl,
        "sdkInitEndpointUrl" to Config::sdkInitEndpointUrl,
        "sdkBidReqEndpointUrl" to Config::sdkBidReqEndpointUrl,
        "sdkLoadSuccessEndpointUrl" to Config::sdkLoadSuccessEndpointUrl,
        "sdkLossEndpointUrl" to Config::sdkLossEndpointUrl,
        "sdkOrchestrationStartEndpointUrl" to Config::sdkOrchestrationStartEndpointUrl,
        "sdkMediatorAttemptEndpointUrl" to Config::sdkMediatorAttemptEndpointUrl,
        "sdkOrchestratorSelectionEndpointUrl" to Config::sdkOrchestratorSelectionEndpointUrl,
        "sdkImpressionEndpointUrl" to Config::sdkImpressionEndpointUrl,
        "sdkClickEndpointUrl" to Config::sdkClickEndpointUrl,
        "sdkRewardEndpointUrl" to Config::sdkRewardEndpointUrl,
        "sdkAdRevenueEndpointUrl" to Config::sdkAdRevenueEndpointUrl,
        "sdkGamAuctionResultEndpointUrl" to Config::sdkGamAuctionResultEndpointUrl,
        "sdkErrorEndpointUrl" to Config::sdkErrorEndpointUrl,
        "sdkMetricsEndpointUrl" to Config::sdkMetricsEndpointUrl,
        "sdkCrashEndpointUrl" to Config::sdkCrashEndpointUrl,
        "sdkLogEndpointUrl" to Config::sdkLogEndpointUrl,
        "bidders" to { config -> config.bidders.mapValues { (_, bidder) -> bidder.hotView() } },
        "adUnits" to Config::adUnits,
        "metrics" to Config::metrics,
        // test/debug are restart-only, so they are neutralized for the live comparison
        "deviceConfig" to { config -> config.deviceConfig.copy(test = 0, debug = false) },
        "remoteLogConfig" to Config::remoteLogConfig,
        "telemetryMetricsConfig" to Config::telemetryMetricsConfig,
        "telemetryEventsConfig" to Config::telemetryEventsConfig,
        "telemetryLogsConfig" to Config::telemetryLogsConfig,
        "adCacheConfig" to Config::adCacheConfig,
        "tokenPrefetchEnabled" to Config::tokenPrefetchEnabled,
        "tokenRefillEnabled" to Config::tokenRefillEnabled,
        "inSessionConfigApplyEnabled" to Config::inSessionConfigApplyEnabled,
        "serverTimeMs" to Config::serverTimeMs,
        "rawJson" to Config::rawJson,
        "configRevision" to Config::configRevision,
    )

    /**
     * Dropped from diff's live list even when they change, although LIVE keeps getters for them.
     */
    val METADATA = setOf("serverTimeMs", "rawJson", "configRevision")

    val COLD: Map<String, (Config) -> Any?> = mapOf(
        "accountId" to Config::accountId,
        "mediators" to Config::mediators,
    )

    val BIDDER_COLD_FIELDS = setOf("initData")

    /**
     * These are the dotted restart reasons that diff can add next to COLD names.
     */
    val COLD_PARTS = setOf(
        BIDDERS_ADDED,
        BIDDERS_INIT_DATA,
        DEVICE_CONFIG_TEST,
        DEVICE_CONFIG_DEBUG,
    )

    val IGNORED = setOf(
        AD_UNITS_CACHE_TTL_MS,
    )

    fun diff(old: Config, new: Config): ConfigDiff {
        // Keeps the non-metadata names whose getter values differ under ConfigEquality.deepEquals,
        // sorted for a stable order. The bidders getter maps networks to hot views, so adding or
        // removing a network also lands here.
        val live = LIVE
            .filterKeys { it !in METADATA }
            .filterValues { getter -> !ConfigEquality.deepEquals(getter(old), getter(new)) }
            .keys
            .sorted()

        val requiresRestart = mutableListOf<String>()
        COLD.forEach { (name, getter) ->
            if (!ConfigEquality.deepEquals(getter(old), getter(new))) requiresRestart += name
        }

        val oldBidderKeys = old.bidders.keys
        // A network removed from new adds no restart reason and shows up only through the live
        // bidders entry.
        val addedBidders = new.bidders.keys - oldBidderKeys
        if (addedBidders.isNotEmpty()) {
            requiresRestart += BIDDERS_ADDED
        }
        // Only networks in both configs are checked; a new network's initData is covered by
        // BIDDERS_ADDED. Old {A: x} and new {A: y, B: z} add both reasons.
        val initDataChanged = old.bidders.any { (network, oldBidder) ->
            val newBidder = new.bidders[network]
            newBidder != null && !ConfigEquality.deepEquals(oldBidder.initData, newBidder.initData)
        }
        if (initDataChanged) {
            requiresRestart += BIDDERS_INIT_DATA
        }
        // Compared directly because the LIVE deviceConfig getter zeroes these two.
        if (old.deviceConfig.test != new.deviceConfig.test) requiresRestart += DEVICE_CONFIG_TEST
        if (old.deviceConfig.debug != new.deviceConfig.debug) requiresRestart += DEVICE_CONFIG_DEBUG

        return ConfigDiff(live = live, requiresRestart = requiresRestart.sorted())
    }

    // Takes the candidate config but keeps the restart-only fields of the current one.
    fun pinCold(
        current: Config,
        candidate: Config,
        firstSeenInitData: Map<AdNetwork, Bundle> = emptyMap(),
    ): Config {
        // test and debug come from current, and maxConcurrentLoadsPerAdUnit comes from the
        // candidate.
        val deviceConfig = candidate.deviceConfig.copy(
            test = current.deviceConfig.test,
            debug = current.deviceConfig.debug,
        )
        // accountId and mediators stay as in current; all other top-level fields come from the
        // candidate.
        return candidate.copy(
            accountId = current.accountId,
            bidders = candidate.bidders.mapValues { (network, bidder) ->
                val pinnedInitData = current.bidders[network]?.initData ?: firstSeenInitData[network]
                // initData comes from current for a known network, else from firstSeenInitData,
                // else from the candidate. Bidders absent from the candidate are dropped. Current
                // {A: a}, candidate {A: a2, B: b2} and firstSeen {B: b1} yield A with a and B with
                // b1.
                if (pinnedInitData != null) bidder.copy(initData = pinnedInitData) else bidder
            },
            mediators = current.mediators,
            deviceConfig = deviceConfig,
        )
    }
}

/**
 * Copies every Bidder field except initData, so initData changes never count as live.
 */
fun Config.Bidder.hotView(): BidderHotView =
    BidderHotView(
        softInitTimeoutMs = softInitTimeoutMs,
        bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs,
        probeHosts = probeHosts,
        tokenStrategy = tokenStrategy,
        tokenMaxAgeMs = tokenMaxAgeMs,
        connectorRevenueEnabled = connectorRevenueEnabled,
    )
