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
