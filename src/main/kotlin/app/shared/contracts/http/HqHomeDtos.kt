package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** An engaged kill switch as Founder HQ's home shows it. */
@Serializable
data class HqEngagedKillSwitchDto(val freezeId: String, val switch: String, val reason: String, val engagedAt: String)

/** Founder HQ's home for one tenant: what waits on the founder and what is frozen. */
@Serializable
data class HqHomeDto(
    val tenantId: String,
    val openApprovals: List<ApprovalRequestDto>,
    val engagedKillSwitches: List<HqEngagedKillSwitchDto>,
)

/** A module connector the host carries, as Founder HQ's integrations page offers it. */
@Serializable
data class HqAvailableConnectorDto(val moduleKey: String, val signInSupported: Boolean)

/** One of the tenant's module connections and whether the host can still sign in to its module. */
@Serializable
data class HqConnectionDto(val connectionId: String, val moduleKey: String, val status: String, val signInSupported: Boolean)

/** Founder HQ's integrations for one tenant: its connections and the connectors it may add. */
@Serializable
data class HqIntegrationsDto(
    val tenantId: String,
    val connections: List<HqConnectionDto>,
    val availableConnectors: List<HqAvailableConnectorDto>,
)

/** One canonical executive's authority as the host holds it: its contract parts and the operating mode the tenant set. */
@Serializable
data class HqExecutiveAuthorityDto(
    val executiveId: String,
    val displayName: String,
    val manifestRegistered: Boolean,
    val charterRegistered: Boolean,
    val authorityPolicyRegistered: Boolean,
    /** The tenant's operating mode, or null when none was set (callers fail closed). */
    val operatingMode: String?,
    val approvalRequiredActions: Int,
    val prohibitedActions: Int,
)

/**
 * The reconciled authority state: each roster executive's registered contract and operating mode,
 * the kill switches frozen for the tenant, and every disagreement found between them.
 */
@Serializable
data class HqAuthorityStateDto(
    val executives: List<HqExecutiveAuthorityDto>,
    val engagedKillSwitches: List<String>,
    val discrepancies: List<String>,
    val reconciled: Boolean,
)

/** Founder HQ's control page for one tenant: spend limits, frozen switches and the authority state. */
@Serializable
data class HqControlDto(
    val tenantId: String,
    val dailyTokenCap: Long,
    val hourlyRequestCap: Int,
    val hardCapped: Boolean,
    val engagedKillSwitches: List<HqEngagedKillSwitchDto>,
    val authorityState: HqAuthorityStateDto?,
)
