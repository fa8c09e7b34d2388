package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** How an operational component (or the whole host) stands; UNKNOWN when it could not be observed. */
@Serializable
enum class HqHealthState { HEALTHY, DEGRADED, UNHEALTHY, UNKNOWN, UNAVAILABLE }

/** One component's latest probe for a tenant. */
@Serializable
data class HqComponentHealthDto(
    val component: String,
    val state: HqHealthState,
    val ready: Boolean,
    val latencyMs: Long?,
    val detail: String,
    val lastSuccessAt: Instant?,
    val lastFailureAt: Instant?,
    val checkedAt: Instant,
)

/** The operations home: overall state, every component, and the counts that need a human. */
@Serializable
data class HqOperationsHomeDto(
    val tenantId: String,
    val overall: HqHealthState,
    val components: List<HqComponentHealthDto>,
    val unacknowledgedCritical: Int,
    val criticalIncidents: Int,
    val openSupportItems: Int,
    val securityEvents24h: Int,
    val attention: List<String>,
    val observedAt: Instant,
)

/**
 * state and healthState are plain strings, not HqHealthState, so healthState can carry names
 * outside that enum.
 */
@Serializable
data class HqReleaseDto(
    val component: String,
    val version: String,
    val revision: String,
    val commitSha: String,
    val state: String,
    val healthState: String,
    val deployedAt: Instant,
)

/** The release in force per component, newest first. */
@Serializable
data class HqReleasesDto(val current: List<HqReleaseDto>)

/** Backups as they are: none taken is overdue and unproven, never a default that looks healthy. */
@Serializable
data class HqBackupDto(
    val backupCount: Int,
    val latestBackupId: String?,
    val overdue: Boolean,
    val restoreProven: Boolean,
    val scheduleHours: Int,
)

/** Model spend recorded for the tenant and the spend limits in force. */
@Serializable
data class HqCostGovernanceDto(
    val tenantId: String,
    val recordedCostEntries: Int,
    val recordedCostMinor: Long,
    val currencies: List<String>,
    val dailyTokenCap: Long,
    val hourlyRequestCap: Int,
    val hardCapped: Boolean,
)

/**
 * recordedAt is text, not an Instant. HqSecurityEventsDto holds only unsuccessful events, so
 * result there names a failure.
 */
@Serializable
data class HqSecurityEventDto(val type: String, val result: String, val recordedAt: String)

/** The tenant's unsuccessful security events of the last 24 hours. */
@Serializable
data class HqSecurityEventsDto(
    val events: List<HqSecurityEventDto>,
    val crossTenantDenials24h: Int,
    val promptInjectionBlocks24h: Int,
)

/** The operations overview: home plus the model economics, release and backup projections. */
@Serializable
data class HqOperationsOverviewDto(
    val home: HqOperationsHomeDto,
    val modelUnitEconomics: HqCostGovernanceDto,
    val releaseState: HqReleasesDto,
    val backupSchedule: HqBackupDto,
)

/**
 * severity is free text. Critical notifications stay counted in unacknowledgedCritical until
 * someone acknowledges them.
 */
@Serializable
data class HqRaiseNotificationRequest(val severity: String, val component: String, val message: String)

/**
 * Carries only the notification id. The actor is not part of the body.
 */
@Serializable
data class HqNotificationIdRequest(val notificationId: String)

/**
 * Evidence is optional when an incident is opened but required when it is resolved.
 */
@Serializable
data class HqCreateIncidentRequest(
    val severity: String,
    val title: String,
    val affectedComponents: List<String> = emptyList(),
    val evidence: String? = null,
)

/**
 * Containing needs both a kill switch and a reason. It does not resolve the incident, which takes
 * HqResolveIncidentRequest with evidence.
 */
@Serializable
data class HqContainIncidentRequest(val incidentId: String, val killSwitch: String, val reason: String)

/** Resolves an incident: [evidence] of recovery is required, [remediation] becomes its root cause. */
@Serializable
data class HqResolveIncidentRequest(val incidentId: String, val remediation: String, val evidence: String, val lesson: String = "")

/** Moves a support item forward to [state] (`TRIAGED`, `RESOLVED`, `CLOSED`). */
@Serializable
data class HqSupportTransitionRequest(val supportItemId: String, val state: String, val resolution: String = "")

/** Marks [releaseId] rolled back to the release [rollbackTargetId]. */
@Serializable
data class HqReleaseRollbackRequest(val releaseId: String, val rollbackTargetId: String)

/**
 * Both ids default to null, so a client reads the one that matches the request it sent.
 */
@Serializable
data class HqIdResponse(val notificationId: String? = null, val incidentId: String? = null)
