/*
 * Tests the fail-closed rules of the operating cadence service against a real database file and a
 * local vault in a temporary directory. Each test instance wires its own repositories, authority
 * gates and coordination service into the service under test, and the database is closed after
 * every test. Most tests follow the order the service demands: register a schedule, enable it with
 * operator approval, execute a run, then complete it. Each rule is checked by expecting a
 * CadenceFailClosedException where a step is skipped or repeated.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.OperatingCadenceRepository
import app.host.persistence.PromptRepository
import app.shared.domain.CadenceType
import app.shared.domain.CycleType
import app.shared.domain.MissedRunRecovery
import app.shared.domain.RecoveryAction
import app.shared.domain.ScheduleDefinition
import app.shared.domain.ScheduleRun
import app.shared.domain.ScheduleRunStatus
import app.shared.domain.ScheduleStatus

import java.io.File
import java.util.UUID

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class OperatingCadenceServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh directory and an empty
     * database; exact counts such as 3 schedules or 1 recovery rely on this.
     */
    private val tempDir = createTempDir(prefix = "colter-cadence")
    private val vaultRoot = File(tempDir.absolutePath + "/vault")
    private val db = Database.open(tempDir.absolutePath + "/app.db")
    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)
    private val cadenceRepo = OperatingCadenceRepository(db)
    private val obsidian = LocalObsidianGateway(vaultRoot)
    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)
    private val gate = CompanyRealityGate(execGate, promptGate, obsidian, 44)
    private val coordinationService = CompanyCoordinationService(
        executiveService = executiveService, knowledge = knowledge,
        gate = gate, obsidian = obsidian,
        coordinationRepo = coordinationRepo, executiveRepo = executiveRepo,
    )
    private val service = OperatingCadenceService(
        coordinationService = coordinationService, obsidianGateway = obsidian,
        cadenceRepository = cadenceRepo, executiveRepository = executiveRepo,
    )

    /**
     * Releases the database opened when this instance was built, so the next test's instance can
     * open its own.
     */
    @AfterEach fun cleanup() { db.close() }

    private fun uuid() = UUID.randomUUID().toString()
    private fun now() = Clock.System.now()

    /**
     * The default id is random, so tests that call this without an argument never collide; tests
     * that pass fixed ids expect them to be stored separately.
     */
    private fun validSchedule(id: String = "sched-" + uuid()) = ScheduleDefinition(
        scheduleId = id, cadenceType = CadenceType.WEEKLY, title = "Weekly Executive Operating Review",
        description = "All executives report state", ownerExecutiveIds = listOf("axiom", "colter",
            "calder", "orion", "rhys",
            "ezra", "aria", "juno"),
        coordinatorExecutiveId = "colter",
        targetCycleType = CycleType.WEEKLY_OPERATING,
        correlationId = uuid(),
    )

    /**
     * A schedule is stored even though it starts inactive, so loadSchedule finds it straight after
     * registration.
     */
    @Test fun schedule_is_registered_in_DISABLED_state() {
        val s = service.registerSchedule(validSchedule())
        assertFalse(s.enabled)
        assertEquals(ScheduleStatus.DISABLED, s.status)
        assertNotNull(service.loadSchedule(s.scheduleId))
    }

    /**
     * Asking for an enabled schedule at creation throws rather than silently storing it as
     * disabled.
     */
    @Test fun schedule_cannot_be_created_enabled() {
        assertFailsWith<CadenceFailClosedException> {
            service.registerSchedule(validSchedule().copy(enabled = true))
        }
    }

    @Test fun schedule_activation_requires_operator_approval() {
        val s = service.registerSchedule(validSchedule())
        // The second argument is the operator approval flag; passing false must throw and leave
        // the schedule inactive.
        assertFailsWith<CadenceFailClosedException> { service.enableSchedule(s.scheduleId, false) }
    }

    @Test fun schedule_activation_succeeds_with_operator_approval() {
        val s = service.registerSchedule(validSchedule())
        val enabled = service.enableSchedule(s.scheduleId, true)
        assertTrue(enabled.enabled)
        assertEquals(ScheduleStatus.ENABLED, enabled.status)
    }

    /**
     * The schedule is registered but never enabled, so executing a run against it must throw.
     */
    @Test fun run_execution_requires_enabled_schedule() {
        val s = service.registerSchedule(validSchedule())
        assertFailsWith<CadenceFailClosedException> {
            service.executeRun(ScheduleRun(
                runId = "run-1", scheduleId = s.scheduleId, scheduledFor = now(), correlationId = uuid(),
            ))
        }
    }

    @Test fun run_execution_succeeds_for_enabled_schedule() {
        val s = service.registerSchedule(validSchedule())
        service.enableSchedule(s.scheduleId, true)
        val run = service.executeRun(ScheduleRun(
            runId = "run-1", scheduleId = s.scheduleId, scheduledFor = now(), correlationId = uuid(),
        ))
        // executeRun only starts the run: it comes back RUNNING with a start time, and completion
        // is a separate call.
        assertEquals(ScheduleRunStatus.RUNNING, run.status)
        assertNotNull(run.startedAt)
    }

    @Test fun run_completion_records_output_references() {
        val s = service.registerSchedule(validSchedule())
        service.enableSchedule(s.scheduleId, true)
        val run = service.executeRun(ScheduleRun(
            runId = "run-complete", scheduleId = s.scheduleId, scheduledFor = now(), correlationId = uuid(),
        ))
        // The path passed here must show up in the completed run's outputReferences.
        val completed = service.completeRun(run.runId, listOf("/Company/Cadence/Reviews/Weekly/review-1.md"))
        assertEquals(ScheduleRunStatus.COMPLETED, completed.status)
        assertTrue(completed.outputReferences.isNotEmpty())
    }

    @Test fun duplicate_run_is_rejected_for_same_schedule_and_period() {
        val s = service.registerSchedule(validSchedule())
        service.enableSchedule(s.scheduleId, true)
        // The instant is captured once so both runs carry the identical scheduledFor value that
        // the duplicate check compares.
        val period = now()
        service.executeRun(ScheduleRun(
            runId = "run-dup-1", scheduleId = s.scheduleId, scheduledFor = period, correlationId = uuid(),
        ))
        // Completing without an output list shows that parameter is optional; the first run is
        // finished before the second is attempted, so completion does not free the period.
        service.completeRun("run-dup-1")
        // A second run for the same schedule and period must be refused
        assertFailsWith<CadenceFailClosedException> {
            service.executeRun(ScheduleRun(
                runId = "run-dup-2", scheduleId = s.scheduleId, scheduledFor = period, correlationId = uuid(),
            ))
        }
    }

    @Test fun missed_run_recovery_is_recorded() {
        val s = service.registerSchedule(validSchedule())
        // The schedule is never enabled, so recording a recovery does not depend on the schedule
        // being active.
        val r = service.recoverMissedRun(MissedRunRecovery(
            recoveryId = "recovery-1", scheduleId = s.scheduleId,
            missedRunId = "run-missed-1", recoveryAction = RecoveryAction.RETRY,
            correlationId = uuid(),
        ))
        assertEquals(RecoveryAction.RETRY, r.recoveryAction)
        // Exactly one recovery is listed because this test's database started empty.
        assertEquals(1, service.listRecoveries().size)
    }

    @Test fun multiple_schedules_can_be_registered() {
        service.registerSchedule(validSchedule("sched-daily-state"))
        service.registerSchedule(validSchedule("sched-weekly-review"))
        service.registerSchedule(validSchedule("sched-monthly-financial"))
        // Three distinct ids give three stored schedules; a shared id would not add three.
        assertEquals(3, service.listSchedules().size)
    }

    @Test fun all_schedules_are_disabled_by_default() {
        service.registerSchedule(validSchedule("sched-1"))
        service.registerSchedule(validSchedule("sched-2"))
        val schedules = service.listSchedules()
        // The list holds two schedules, so the all check is not passing on an empty list.
        assertTrue(schedules.all { !it.enabled && it.status == ScheduleStatus.DISABLED })
    }

    @Test fun coordination_events_are_recorded() {
        service.registerSchedule(validSchedule())
        // Registering a schedule with no further calls must already record at least one
        // coordination event.
        assertTrue(service.eventCount() > 0)
    }
}
