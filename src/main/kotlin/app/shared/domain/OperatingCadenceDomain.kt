package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The cadence only names the period; the period a run covers is given by its scheduledFor instant.
 */
@Serializable enum class CadenceType { DAILY, WEEKLY, MONTHLY, QUARTERLY }
/**
 * A new definition defaults to enabled false and DISABLED together; enabling it means changing
 * both.
 */
@Serializable enum class ScheduleStatus { DISABLED, ENABLED }
/**
 * A run starts RUNNING by default and has no queued state before it.
 */
@Serializable enum class ScheduleRunStatus { RUNNING, COMPLETED, FAILED }
/**
 * RETRY reruns a missed window once; SKIP leaves the window unrun, and both are recorded against
 * the missed run.
 */
@Serializable enum class RecoveryAction { RETRY, SKIP }

/**
 * A recurring review of the executive team: who owns it, who coordinates it and which kind of
 * company cycle it feeds. Every schedule is registered DISABLED; only an operator enables it.
 */
@Serializable
data class ScheduleDefinition(
    val scheduleId: String,
    val cadenceType: CadenceType,
    val title: String,
    val description: String,
    val ownerExecutiveIds: List<String>,
    val coordinatorExecutiveId: String,
    val targetCycleType: CycleType,
    val correlationId: String,
    val enabled: Boolean = false,
    val status: ScheduleStatus = ScheduleStatus.DISABLED,
)

/** One run of a schedule for the period that starts at [scheduledFor]; one run per period. */
@Serializable
data class ScheduleRun(
    val runId: String,
    val scheduleId: String,
    val scheduledFor: Instant,
    val correlationId: String,
    val status: ScheduleRunStatus = ScheduleRunStatus.RUNNING,
    val startedAt: Instant? = null,
    val completedAt: Instant? = null,
    val outputReferences: List<String> = emptyList(),
)

/** What was done about a run whose window passed while it could not run: retried once, or skipped. */
@Serializable
data class MissedRunRecovery(
    val recoveryId: String,
    val scheduleId: String,
    val missedRunId: String,
    val recoveryAction: RecoveryAction,
    val correlationId: String,
)
