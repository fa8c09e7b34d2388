package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** How far an executive may act on its own for a tenant. */
@Serializable
enum class ExecutiveOperatingMode { ADVISE, ACTION, PAUSED, DISABLED }

/**
 * The operating mode a tenant chose for one executive, with who changed it, when and why.
 * [version] increases with every change; a missing policy is no policy (callers fail closed).
 */
@Serializable
data class ExecutiveOperatingModePolicy(
    val tenantId: String,
    /** Blank for a mode a human sets over a delegated workflow rather than one executive. */
    val executiveId: String = "",
    val mode: ExecutiveOperatingMode,
    val lastChangedBy: String,
    val lastChangedAt: Instant,
    val lastChangeReason: String,
    val deniedCapabilitiesOverride: List<String> = emptyList(),
    val spendLimitMicroUsd: Long? = null,
    val version: Int = 1,
    /** How the human who set this mode was authenticated, when the mode was set by one. */
    val authenticationReference: String? = null,
    /** When set, the only capabilities this mode lets act; it can narrow a delegation, never widen it. */
    val allowedCapabilityKeys: List<String>? = null,
)
