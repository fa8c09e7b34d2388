package app.host.security

import kotlinx.serialization.Serializable

/**
 * Spend guard against denial of wallet: how many model tokens a tenant may burn a day and how
 * many model requests an hour. An operator's hard cap for a tenant replaces the default cap.
 */
class DenialOfWalletService(
    private val tenantHardCaps: Map<String, Long>,
    private val defaultConfig: DoWConfig,
) {
    /**
     * The hard-cap map replaces only dailyTokenCap; every tenant, hard-capped or not, gets this
     * hourlyRequestCap. A hard cap of 0 stays 0, because only an absent entry falls back to the
     * default.
     */
    @Serializable
    data class DoWConfig(
        val dailyTokenCap: Long = 2_000_000,
        val hourlyRequestCap: Int = 600,
    )

    /** The tenant's limits in force; [hardCapped] says whether an operator set its token cap. */
    fun limitsFor(tenantId: String): DoWLimits = DoWLimits(
        tenantId = tenantId,
        dailyTokenCap = tenantHardCaps[tenantId] ?: defaultConfig.dailyTokenCap,
        hourlyRequestCap = defaultConfig.hourlyRequestCap,
        hardCapped = tenantId in tenantHardCaps,
    )
}

@Serializable
data class DoWLimits(val tenantId: String, val dailyTokenCap: Long, val hourlyRequestCap: Int, val hardCapped: Boolean)
