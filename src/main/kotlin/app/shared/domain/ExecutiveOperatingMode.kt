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
    val executiveId: String,
    val mode: ExecutiveOperatingMode,
    val lastChangedBy: String,
    val lastChangedAt: Instant,
    val lastChangeReason: String,
    val deniedCapabilitiesOverride: List<String> = emptyList(),
    val spendLimitMicroUsd: Long? = null,
    val version: Int = 1,
)
