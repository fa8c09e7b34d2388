package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.host.persistence.OperatingCadenceRepository
import app.shared.domain.MissedRunRecovery
import app.shared.domain.ScheduleDefinition
import app.shared.domain.ScheduleRun
import app.shared.domain.ScheduleRunStatus
import app.shared.domain.ScheduleStatus
import kotlinx.datetime.Clock

/** A cadence request refused: a schedule created enabled, enabled without approval, run while disabled, or run twice. */
class CadenceFailClosedException(message: String) : IllegalStateException(message)

/**
 * The executive team's operating cadence. Schedules are registered DISABLED and only an operator's
 * approval enables one; a run needs an enabled schedule and gets exactly one slot per period, so
 * repeated triggers cannot multiply work. Every step is written to the coordination event log and
 * a completed run's record to `/Company/Cycles/` in the vault.
 */
class OperatingCadenceService(
    private val coordinationService: CompanyCoordinationService,
    private val obsidianGateway: LocalObsidianGateway,
    private val cadenceRepository: OperatingCadenceRepository,
    private val executiveRepository: ExecutiveRepository,
) {
    fun registerSchedule(schedule: ScheduleDefinition): ScheduleDefinition {
        // Both the flag and the status are checked, because a definition could set one without the
        // other.
        if (schedule.enabled || schedule.status != ScheduleStatus.DISABLED) fail("A schedule is registered disabled; enabling needs operator approval")
        if (schedule.coordinatorExecutiveId !in schedule.ownerExecutiveIds) fail("The coordinator ${schedule.coordinatorExecutiveId} must be one of the owners")
        (schedule.ownerExecutiveIds + schedule.coordinatorExecutiveId).forEach {
            if (!CanonicalRoster.isCanonical(it)) fail("$it is not a canonical executive")
        }
        if (cadenceRepository.loadSchedule(schedule.scheduleId) != null) fail("Schedule ${schedule.scheduleId} is already registered")
        cadenceRepository.insertSchedule(schedule)
        event("SCHEDULE_REGISTERED", schedule.scheduleId)
        return schedule
    }

    fun loadSchedule(scheduleId: String): ScheduleDefinition? = cadenceRepository.loadSchedule(scheduleId)

    fun listSchedules(): List<ScheduleDefinition> = cadenceRepository.listSchedules()

    /** Enables [scheduleId] only with an operator's approval ([approved]); nothing else turns a schedule on. */
    fun enableSchedule(scheduleId: String, approved: Boolean): ScheduleDefinition {
        if (!approved) fail("Enabling schedule $scheduleId needs operator approval")
        val schedule = cadenceRepository.loadSchedule(scheduleId) ?: fail("Unknown schedule $scheduleId")
        val enabled = schedule.copy(enabled = true, status = ScheduleStatus.ENABLED)
        cadenceRepository.updateSchedule(enabled)
        event("SCHEDULE_ENABLED", scheduleId)
        return enabled
    }

    /** Starts [run] for an enabled schedule; a second run for the same period is refused. */
    fun executeRun(run: ScheduleRun): ScheduleRun {
        val schedule = cadenceRepository.loadSchedule(run.scheduleId) ?: fail("Unknown schedule ${run.scheduleId}")
        if (!schedule.enabled || schedule.status != ScheduleStatus.ENABLED) fail("Schedule ${schedule.scheduleId} is disabled")
        // The start time is stamped here and any completedAt the caller passed is cleared.
        val started = run.copy(status = ScheduleRunStatus.RUNNING, startedAt = Clock.System.now(), completedAt = null)
        // The repository's insert itself claims the period slot. When it returns false, nothing
        // was stored and no event is recorded.
        if (!cadenceRepository.insertRunIfPeriodFree(started)) fail("Schedule ${schedule.scheduleId} already ran for ${run.scheduledFor}")
        event("RUN_STARTED", run.runId)
        return started
    }

    /** Completes a running run with the vault paths of what it produced. */
    fun completeRun(runId: String, outputReferences: List<String> = emptyList()): ScheduleRun {
        val run = cadenceRepository.loadRun(runId) ?: fail("Unknown run $runId")
        // Only a RUNNING run completes, so completing the same run twice is refused.
        if (run.status != ScheduleRunStatus.RUNNING) fail("Run $runId is ${run.status}")
        val completed = run.copy(status = ScheduleRunStatus.COMPLETED, completedAt = Clock.System.now(), outputReferences = outputReferences)
        // The run is stored as COMPLETED before the vault write. If publish throws, the run stays
        // completed with no RUN_COMPLETED event.
        cadenceRepository.updateRun(completed)
        // The run's record goes to the company's cycle folder, written as the coordination identity.
        obsidianGateway.registerExecutiveRoot(CompanyRealityGate.COORDINATOR, "/Company")
        obsidianGateway.publish(
            CompanyRealityGate.COORDINATOR, "/Company/Cycles/cadence-${run.scheduleId}-$runId.md",
            "# Cadence run $runId\n\nSchedule: ${run.scheduleId}\nPeriod: ${run.scheduledFor}\nCompleted: ${completed.completedAt}\n\n" +
                outputReferences.joinToString("\n") { "- $it" } + "\n",
        )
        event("RUN_COMPLETED", runId)
        return completed
    }

    fun listRuns(): List<ScheduleRun> = cadenceRepository.listRuns()

    /** Records what was done about a missed run; a schedule need not be enabled to account for one. */
    fun recoverMissedRun(recovery: MissedRunRecovery): MissedRunRecovery {
        // The lookup only proves that the schedule exists; its result is discarded.
        cadenceRepository.loadSchedule(recovery.scheduleId) ?: fail("Unknown schedule ${recovery.scheduleId}")
        cadenceRepository.insertRecovery(recovery)
        event("MISSED_RUN_RECOVERED", recovery.recoveryId)
        return recovery
    }

    fun listRecoveries(): List<MissedRunRecovery> = cadenceRepository.listRecoveries()

    fun eventCount(): Int = coordinationService.eventCount()

    /**
     * The description is derived from the type, for example RUN_STARTED becomes "cadence run
     * started".
     */
    private fun event(type: String, subjectId: String) = coordinationService.recordEvent(type, subjectId, "cadence ${type.lowercase().replace('_', ' ')}")

    /**
     * Returning Nothing lets fail() stand on the right of ?: in the lookups above.
     */
    private fun fail(message: String): Nothing = throw CadenceFailClosedException(message)
}
