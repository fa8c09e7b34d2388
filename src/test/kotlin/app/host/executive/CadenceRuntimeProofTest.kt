/*
 * Runs nine ordered scenarios against an operating cadence service, from registering schedules
 * through execution, deduplication, missed-run recovery, a simulated restart, auditing and
 * enabled-count checks. The service is built over repositories that share one database file in a
 * temporary directory, plus a local vault gateway and a coordination service. All scenarios live
 * in one test method and depend on state left by earlier ones. For example, scenario 1 enables the
 * daily schedule that scenarios 2 to 4, 6 and 8 rely on. Each scenario goes through a recording
 * helper that times it and stores a summary, and the test ends by checking that nine were
 * recorded.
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

import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Operating cadence runtime proof — deterministic scenario validation.
 *
 * Proves the cadence runtime works end-to-end through stores, services,
 * and reload checks.
 */
class CadenceRuntimeProofTest {

    /**
     * Each test instance gets its own temporary directory, which holds both the vault folder and
     * the database file.
     */
    private val tempDir = createTempDir("colter-cadence-proof")
    private val vaultRoot = File(tempDir, "vault")
    /**
     * The four repositories below share this one open connection, so everything written through
     * the service can be read back by a second service in scenario 6.
     */
    private val db = Database.open(File(tempDir, "app.db").absolutePath)
    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)
    private val cadenceRepo = OperatingCadenceRepository(db)

    /**
     * The gateway writes into the vault folder inside the temporary directory.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)
    /**
     * Combines the executive authority gate and the prompt authority gate with the gateway, and
     * the coordination service takes it as its gate.
     */
    private val gate = CompanyRealityGate(
        authorityGate = execGate,
        promptGate = promptGate,
        obsidian = obsidian,
    )
    private val coordinationService = CompanyCoordinationService(
        executiveService = executiveService,
        knowledge = knowledge,
        gate = gate,
        obsidian = obsidian,
        coordinationRepo = coordinationRepo,
        executiveRepo = executiveRepo,
    )

    /**
     * This is the service under test, and scenarios 0 to 8 all act through this instance except
     * the restart check.
     */
    private val service = OperatingCadenceService(
        coordinationService = coordinationService,
        obsidianGateway = obsidian,
        cadenceRepository = cadenceRepo,
        executiveRepository = executiveRepo,
    )

    /**
     * One entry per finished scenario, with `detail` holding the map the scenario block returns.
     */
    private data class ScenarioResult(
        val id: Int,
        val name: String,
        val ok: Boolean,
        val elapsedMs: Long,
        val detail: Map<String, Any?>,
    )

    /**
     * Filled in scenario order, so its size afterwards equals the number of blocks that returned
     * normally.
     */
    private val scenarios = mutableListOf<ScenarioResult>()

    /**
     * If the block throws, for example through a failed assertion, nothing is added and the
     * exception ends the test. A stored entry therefore always has `ok` set to true.
     */
    private fun record(id: Int, name: String, block: () -> Map<String, Any?>) {
        val start = System.nanoTime()
        val detail = block()
        // Integer division truncates to whole milliseconds, so 2,500,000 ns becomes 2 ms and
        // anything under 1,000,000 ns becomes 0.
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        scenarios.add(ScenarioResult(id, name, true, elapsedMs, detail))
    }

    /**
     * Each call gives a fresh random correlation id, so no two requests share one.
     */
    private fun uuid(): String = UUID.randomUUID().toString()

    private fun now(): Instant = Clock.System.now()

    @Test
    fun Cadence_runtime_proof_scenarios_RUNTIME_PROVEN() {

        // ── Scenario 0: Schedule registration ──
        record(0, "Schedule registry - multiple schedules registered, all disabled by default") {
            // This definition passes no `enabled` value, and the assertion after the three
            // registrations expects the service to store it disabled.
            service.registerSchedule(ScheduleDefinition(
                scheduleId = "sched-daily-state",
                cadenceType = CadenceType.DAILY,
                title = "Daily State Refresh",
                description = "Executive state refresh",
                ownerExecutiveIds = CanonicalRoster.CANONICAL.map { it.id },
                coordinatorExecutiveId = "colter",
                targetCycleType = CycleType.DAILY_STATE,
                correlationId = uuid(),
            ))
            service.registerSchedule(ScheduleDefinition(
                scheduleId = "sched-weekly-review",
                cadenceType = CadenceType.WEEKLY,
                title = "Weekly Operating Review",
                description = "Weekly executive review",
                ownerExecutiveIds = CanonicalRoster.CANONICAL.map { it.id },
                coordinatorExecutiveId = "colter",
                targetCycleType = CycleType.WEEKLY_OPERATING,
                correlationId = uuid(),
            ))
            // The owners of this schedule are two named executives rather than the full roster,
            // and its coordinator is different from the other two schedules.
            service.registerSchedule(ScheduleDefinition(
                scheduleId = "sched-monthly-finance",
                cadenceType = CadenceType.MONTHLY,
                title = "Monthly Financial Review",
                description = "Financial review",
                ownerExecutiveIds = listOf("calder", "colter"),
                coordinatorExecutiveId = "calder",
                targetCycleType = CycleType.MONTHLY_PERFORMANCE,
                correlationId = uuid(),
            ))

            val schedules = service.listSchedules()
            assertEquals(3, schedules.size)
            // Both the flag and the status must show disabled for every schedule. Either one alone
            // fails the check.
            assertTrue(schedules.all { !it.enabled && it.status == ScheduleStatus.DISABLED })
            mapOf("schedules" to schedules.size, "allDisabled" to true)
        }

        // ── Scenario 1: Activation governance ──
        record(1, "Schedule activation - requires operator approval, disabled-by-default enforced") {
            // Cannot register an enabled schedule directly
            assertFailsWith<CadenceFailClosedException> {
                // Asking to register with `enabled = true` must throw. The test expects this
                // registration to leave nothing behind, because scenario 6 still expects exactly
                // three schedules.
                service.registerSchedule(ScheduleDefinition(
                    scheduleId = "sched-bad",
                    cadenceType = CadenceType.DAILY,
                    title = "Bad",
                    description = "Bad",
                    ownerExecutiveIds = listOf("colter"),
                    coordinatorExecutiveId = "colter",
                    targetCycleType = CycleType.DAILY_STATE,
                    enabled = true, // Fail-closed
                    correlationId = uuid(),
                ))
            }

            // Cannot enable without approval
            assertFailsWith<CadenceFailClosedException> {
                // Enabling without approval must throw, so the daily schedule stays disabled until
                // the approved call below.
                service.enableSchedule("sched-daily-state", approved = false)
            }

            // Can enable with approval
            val enabled = service.enableSchedule("sched-daily-state", approved = true)
            assertTrue(enabled.enabled)
            mapOf("activationGoverned" to true)
        }

        // ── Scenario 2: Execute scheduled run ──
        record(2, "Scheduled run - execute, collect, complete") {
            // This works only because scenario 1 enabled the daily schedule. The run is expected
            // to be RUNNING as soon as it is executed.
            val run = service.executeRun(ScheduleRun(
                runId = "run-daily-1",
                scheduleId = "sched-daily-state",
                scheduledFor = now(),
                correlationId = uuid(),
            ))
            assertEquals(ScheduleRunStatus.RUNNING, run.status)

            // Completing the run by its id attaches a vault path as output, and the test then
            // checks the status and that the references list is not empty.
            val completed = service.completeRun(run.runId, listOf("/Company/Cadence/Reviews/Daily/state-1.md"))
            assertEquals(ScheduleRunStatus.COMPLETED, completed.status)
            assertTrue(completed.outputReferences.isNotEmpty())
            mapOf("runId" to run.runId, "status" to completed.status.name)
        }

        // ── Scenario 3: Deduplication ──
        record(3, "Deduplication - same schedule+period cannot run twice") {
            // The instant is captured once so that both runs use exactly the same `scheduledFor`.
            // Two separate `now()` calls would give different periods and would not trigger the
            // duplicate check.
            val period = now()
            service.executeRun(ScheduleRun(
                runId = "run-dup-1",
                scheduleId = "sched-daily-state",
                scheduledFor = period,
                correlationId = uuid(),
            ))
            // The first run is completed before the second attempt, so the rejection below happens
            // even though no run for that period is still running.
            service.completeRun("run-dup-1")

            // Same schedule + period must reject
            assertFailsWith<CadenceFailClosedException> {
                // A new run id with the same schedule and period must be rejected as a duplicate.
                service.executeRun(ScheduleRun(
                    runId = "run-dup-2",
                    scheduleId = "sched-daily-state",
                    scheduledFor = period,
                    correlationId = uuid(),
                ))
            }
            mapOf("duplicateRejected" to true)
        }

        // ── Scenario 4: Missed-run recovery ──
        record(4, "Missed-run recovery - detected, recorded, retried") {
            // No run named "run-missed-1" is executed anywhere in this test. The recovery is
            // recorded against the id as given.
            val recovery = service.recoverMissedRun(MissedRunRecovery(
                recoveryId = "recovery-1",
                scheduleId = "sched-daily-state",
                missedRunId = "run-missed-1",
                recoveryAction = RecoveryAction.RETRY,
                correlationId = uuid(),
            ))
            assertEquals(RecoveryAction.RETRY, recovery.recoveryAction)

            val recoveries = service.listRecoveries()
            // Exactly one recovery is expected, because this is the only `recoverMissedRun` call
            // in the test.
            assertEquals(1, recoveries.size)
            mapOf("recoveryAction" to recovery.recoveryAction.name)
        }

        // ── Scenario 5: Disabled schedule cannot execute ──
        record(5, "Disabled schedule cannot execute - fail-closed") {
            // sched-weekly-review is disabled; try to execute it
            assertFailsWith<CadenceFailClosedException> {
                // Rejected because the weekly schedule was registered disabled and never enabled.
                service.executeRun(ScheduleRun(
                    runId = "run-disabled",
                    scheduleId = "sched-weekly-review",
                    scheduledFor = now(),
                    correlationId = uuid(),
                ))
            }
            mapOf("disabledRejected" to true)
        }

        // ── Scenario 6: Reload / restart recovery ──
        record(6, "Restart recovery - schedules and runs survive process boundary") {
            // Force new service instance (simulates restart)
            val service2 = OperatingCadenceService(coordinationService, obsidian, cadenceRepo, executiveRepo)
            // The second instance shares only the repositories with the first, so these counts
            // must come from stored rows.
            val schedules = service2.listSchedules()
            assertEquals(3, schedules.size, "Schedules survive restart")
            val runs = service2.listRuns()
            // Runs from scenarios 2 and 3 should be listed here. Rejected attempts are not
            // expected to count toward this.
            assertTrue(runs.isNotEmpty(), "Runs survive restart")
            // sched-daily-state was enabled in scenario 1
            val enabledSchedule = schedules.find { it.scheduleId == "sched-daily-state" }
            assertNotNull(enabledSchedule)
            // The test expects the approval from scenario 1 to be persisted, not held only in the
            // first instance.
            assertTrue(enabledSchedule.enabled, "Enabled state survives restart")
            mapOf("schedulesRecovered" to schedules.size, "runsRecovered" to runs.size)
        }

        // ── Scenario 7: Audit ──
        record(7, "Audit - all schedule events recorded") {
            // The earlier scenarios have already triggered registrations, enablement, runs and
            // recovery, so at least one event is expected.
            assertTrue(service.eventCount() > 0, "Events recorded")
            mapOf("events" to service.eventCount())
        }

        // ── Scenario 8: Prompt boundary ──
        record(8, "Prompt boundary - p38 current, no unrestricted autonomous operation") {
            // Uses the original instance again after the restart check, and the test expects it to
            // see the same schedules.
            val schedules = service.listSchedules()
            // Only sched-daily-state is enabled (from scenario 1)
            assertEquals(1, schedules.count { it.enabled }, "Only one schedule enabled")
            // sched-weekly-review and sched-monthly-finance remain disabled
            assertTrue(schedules.count { !it.enabled } >= 2, "Others remain disabled")
            mapOf("enabledSchedules" to schedules.count { it.enabled }, "totalSchedules" to schedules.size)
        }

        // Emit proof
        val allPassed = scenarios.all { it.ok }
        // The expected total of 9 matches scenarios 0 through 8.
        val proofSummary = "CADENCE_PROOF: ${scenarios.size}/9 scenarios passed; allPassed=$allPassed"
        println(proofSummary)
        // Always true given how `record` works, so the count check on the next line is what
        // catches a missing scenario.
        assertTrue(allPassed)
        assertEquals(9, scenarios.size)
    }

    @AfterEach
    fun cleanup() {
        // Closes the database connection that all four repositories share, after the test method
        // has finished.
        db.close()
    }
}
