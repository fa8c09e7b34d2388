/*
 * Exercises the company coordination service against a real database file and a local vault
 * directory, both created fresh for each test. Each test builds the same chain: three repositories
 * over one database, the executive and knowledge services, and the authority and prompt gates
 * feeding the company reality gate, with the coordination service on top. Most tests first call
 * runGates, which seeds charter and authority files into the vault, registers and activates every
 * roster executive, and runs the startup gates. Only after that do coordination operations succeed
 * instead of throwing CoordinationFailClosedException. Assertions check returned records, default
 * statuses and counts read back through the service.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.PromptRepository
import app.shared.domain.ApprovalRules
import app.shared.domain.ApprovalStatus
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyDecisionOutcome
import app.shared.domain.CompanyDecisionType
import app.shared.domain.CompanyMetric
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingState
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRisk
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyRiskSeverity
import app.shared.domain.CompanyRiskStatus
import app.shared.domain.CompanyScope
import app.shared.domain.ConflictStatus
import app.shared.domain.CoordinationApproval
import app.shared.domain.CoordinationDependencyType
import app.shared.domain.CoordinationGateResult
import app.shared.domain.CycleStatus
import app.shared.domain.CycleType
import app.shared.domain.DependencyStatus
import app.shared.domain.EscalationStatus
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveCycle
import app.shared.domain.ExecutiveCycleContribution
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.ExecutiveHandoff
import app.shared.domain.ExecutiveManifest
import app.shared.domain.ExecutiveStatus
import app.shared.domain.Id
import app.shared.domain.MemoryScope
import app.shared.domain.ModelPolicy
import app.shared.domain.PortfolioPriority
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions

import java.io.File

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Tests for CompanyCoordinationService.
 *
 * Covers:
 * - Startup gates and the blockers they report.
 * - Fail-closed behaviour when gates have not been passed.
 * - Company objectives, assignments, dependencies, handoffs and approvals.
 * - Conflicts and escalation to COLTER.
 * - Decisions, cycles, priorities, risks, metrics and operating state snapshots.
 */
class CompanyCoordinationServiceTest {

    /**
     * JUnit creates a new instance of this class per test by default, so every test gets its own
     * temporary directory, database and vault root.
     */
    private val tempDir = createTempDir("colter-coordination")
    /**
     * The vault lives inside the temp directory; seedVaultFile writes under it, and
     * LocalObsidianGateway is built on the same root.
     */
    private val vaultRoot = File("${tempDir.absolutePath}/vault")

    /**
     * All three repositories share this one connection, which cleanup closes after each test.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)
    private val obsidian = LocalObsidianGateway(vaultRoot)

    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)
    /**
     * The reality gate wraps both lower gates and the vault gateway. The coordination service
     * receives it, and the fail-closed test expects the service to refuse work until its startup
     * gates have passed.
     */
    private val gate = CompanyRealityGate(execGate, promptGate, obsidian, expectedPromptNumber = 44)
    private val service = CompanyCoordinationService(
        executiveService, knowledge, gate, obsidian, coordinationRepo, executiveRepo,
    )

    @AfterEach
    fun cleanup() { db.close() }

    /**
     * Random ids keep idempotency keys, correlation ids and object ids distinct within and across
     * tests.
     */
    private fun uuid(): String = java.util.UUID.randomUUID().toString()

    /**
     * Nine manifests, one per executive, each tagged with the "fixture" source; nine is also the
     * registered-executive count the first gate test asserts.
     */
    private fun canonicalManifests(): List<CanonicalAuthorityGate.DiscoveredManifest> = listOf(
        fixtureManifest("axiom", "AXIOM", "Chief Technology Officer", "technology"),
        fixtureManifest("colter", "COLTER", "Founder & Chairman", "office"),
        fixtureManifest("calder", "CALDER", "Chief Financial Officer", "finance"),
        fixtureManifest("orion", "ORION", "Chief Intelligence Officer", "intelligence"),
        fixtureManifest("rhys", "RHYS", "Chief Revenue Officer", "revenue"),
        fixtureManifest("ezra", "EZRA", "Chief Brand Officer", "brand"),
        fixtureManifest("aria", "ARIA", "Chief Growth Officer", "growth"),
        fixtureManifest("juno", "JUNO", "Chief Community Officer", "community"),
        fixtureManifest("soren", "SOREN", "Chief Information Security Officer", "security"),
    )

    /**
     * Same list with only RHYS replaced: its title becomes "Chief Validation Officer" while id,
     * name and department stay the same, and every other entry passes through untouched.
     */
    private fun driftManifests(): List<CanonicalAuthorityGate.DiscoveredManifest> =
        canonicalManifests().map { m ->
            if (m.id == "rhys") fixtureManifest("rhys", "RHYS", "Chief Validation Officer", "revenue")
            else m
        }

    private fun fixtureManifest(
        id: String, name: String, title: String, dept: String,
    ) = CanonicalAuthorityGate.DiscoveredManifest(id, name, title, dept, "fixture")

    /**
     * Writes a file relative to vaultRoot, creating any missing parent directories first.
     */
    private fun seedVaultFile(path: String, content: String) {
        // Trimming and dropping the leading slash turn a vault path such as
        // "/Executives/Juno/Charter/charter.json" into a child path of vaultRoot, so the file
        // lands inside the temp vault.
        val file = java.io.File(vaultRoot, path.trim().removePrefix("/"))
        file.parentFile.mkdirs()
        file.writeText(content)
    }

    /**
     * Gives each roster executive a charter and an authority policy in the vault, registers a
     * manifest pointing at them, and by default brings the executive to OBSERVING. With
     * coordinationReady false the executives stay registered but are never started, which the gate
     * A blocker test relies on.
     */
    private fun registerAllExecutives(coordinationReady: Boolean = true) {
        for (ref in CanonicalRoster.CANONICAL) {
            // The vault folder uses the id with its first letter upper-cased, so "juno" becomes
            // "Juno". This dirName feeds the seeded paths, charterRef, authorityPolicyRef,
            // memoryScope and obsidianRootPath, so they all agree.
            val dirName = ref.id.replaceFirstChar { it.uppercase() }
            // The charter uses the executive's id as both executiveId and authorityScope, and its
            // roster role as purpose.
            seedVaultFile("/Executives/$dirName/Charter/charter.json",
                """{"executiveId":"${ref.id}","purpose":"${ref.role}","mission":"govern","authorityScope":"${ref.id}","objectives":[],"nonResponsibilities":[],"accountableTo":"operator","version":1,"createdAt":"2025-01-01T00:00:00Z"}""")
            // The policy allows only an autonomous inspect on any scope and sets every worker
            // limit to zero.
            seedVaultFile("/Executives/$dirName/Charter/authority.json",
                """{"executiveId":"${ref.id}","autonomousActions":[{"action":"inspect","scope":"*","constraints":[]}],"approvalRequiredActions":[],"prohibitedActions":[],"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP","authorityInheritanceRules":{"mayDelegateTo":[],"maxWorkerDepth":0,"workersMayExpandAuthority":false,"workersMayCreateWorkers":false,"workersMayApprove":false},"workerAuthorityRestrictions":{"maxWorkersPerObjective":0,"workerToolSubset":[],"workerModelBudget":{"maxInputTokens":0,"maxOutputTokens":0,"maxTotalTokens":0},"workerTimeBudgetMs":0},"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],"version":1}""")
            // One timestamp serves as both createdAt and updatedAt.
            val now = Clock.System.now()
            // Both memory-scope lists cover only the executive's own folder and the shared
            // /Company tree. In every budget the third figure is the sum of the first two, for
            // example 10,000 plus 5,000 gives 15,000.
            val m = ExecutiveManifest(
                id = ref.id, name = ref.id.uppercase(), title = ref.role,
                department = ref.id, classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
                charterRef = "/Executives/$dirName/Charter/charter.json",
                authorityPolicyRef = "/Executives/$dirName/Charter/authority.json",
                defaultSkills = listOf(SkillBinding(Id("skill-${ref.id}"))),
                memoryScope = MemoryScope(listOf("/Executives/$dirName/*", "/Company/*"), listOf("/Executives/$dirName/*", "/Company/*")),
                modelPolicy = ModelPolicy("local"),
                toolPermissions = ToolPermissions(listOf("read")),
                approvalRules = ApprovalRules(emptyList()),
                costBudget = ExecutiveBudget(
                    perWorkerBudget = TokenBudget(10_000, 5_000, 15_000),
                    perObjectiveBudget = TokenBudget(50_000, 20_000, 70_000),
                    perWorkflowBudget = TokenBudget(200_000, 80_000, 280_000),
                    dailyExecutiveBudget = TokenBudget(1_000_000, 400_000, 1_400_000),
                    emergencyStopThreshold = TokenBudget(5_000, 2_000, 7_000),
                    defaultTimeBudgetMs = 600_000L,
                ),
                obsidianRootPath = "/Executives/$dirName",
                version = 1, createdAt = now, updatedAt = now,
            )
            // Registration comes after the vault files are written, since the manifest refers to
            // those paths.
            executiveService.register(m)
            if (coordinationReady) {
                executiveService.start(m.id)
                // The transition names STARTING as the status it leaves, so it has to follow
                // start; together the two calls move each executive from registered to OBSERVING.
                executiveService.transition(m.id, ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
            }
        }
    }

    /**
     * Shared setup for tests that need coordination open. Registration must run before the gates,
     * because gate A is expected to fail when executives are missing or inactive.
     */
    private fun runGates(): CoordinationGateResult {
        registerAllExecutives()
        // Passes the drifted manifest list, a fixed snapshot id and a healthy vault flag, and
        // returns the gate result so tests can inspect it.
        return service.runStartupGates(
            driftManifests(), snapshotId = "snap-p32-001", obsidianHealthy = true,
        )
    }

    /**
     * Each call yields a new objective with a fresh id, idempotency key and correlation id. The
     * lead plus the coordinating executives cover exactly the three required domains.
     */
    private fun validObjective(id: String = "obj-${uuid()}") = CompanyObjective(
        objectiveId = id,
        title = "Test company objective",
        description = "A test company-level objective",
        scope = CompanyScope.OPERATIONAL,
        proposedBy = "operator",
        requiredDomains = setOf("colter", "axiom", "juno"),
        leadExecutive = "colter",
        coordinatingExecutives = setOf("axiom", "juno"),
        companyMemoryScope = listOf("evidence-1"),
        successCriteria = listOf("done"),
        stopConditions = listOf("stop"),
        priority = CompanyPriority.HIGH,
        budgetClass = CompanyBudgetClass.NO_COST,
        riskClass = CompanyRiskClass.LOW,
        privacyClassification = CompanyPrivacyClassification.COMPANY_SHARED,
        lifecycleStage = CompanyObjectiveLifecycle.PROPOSED,
        idempotencyKey = uuid(), correlationId = uuid(),
    )

    // ── Company Reality Gate ────────────────────────────────────────

    @Test
    fun all_gates_pass_with_canonical_inputs() {
        // Every gate from A to G must pass, readiness must be set, and no blockers may be
        // reported.
        val gates = runGates()
        assertTrue(gates.gateAPassed, "gate A")
        assertTrue(gates.gateBPassed, "gate B")
        assertTrue(gates.gateCPassed, "gate C")
        assertTrue(gates.gateDPassed, "gate D")
        assertTrue(gates.gateEPassed, "gate E")
        assertTrue(gates.gateFPassed, "gate F")
        assertTrue(gates.gateGPassed, "gate G")
        assertTrue(gates.readyToCoordinate)
        assertTrue(gates.blockers.isEmpty())
        assertEquals(9, gates.registeredExecutives.size)
    }

    @Test
    fun gate_A_fails_when_not_all_executives_registered() {
        // Nothing has been registered in this test, so gate A is expected to fail and coordination
        // to stay closed.
        val gates = service.runStartupGates(driftManifests(), snapshotId = "snap-1")
        assertFalse(gates.gateAPassed)
        assertFalse(gates.readyToCoordinate)
    }

    @Test
    fun gate_A_fails_when_all_executives_are_registered_but_inactive() {
        // Executives exist here but were never started or moved to OBSERVING.
        registerAllExecutives(coordinationReady = false)
        val gates = service.runStartupGates(driftManifests(), snapshotId = "snap-1")
        assertFalse(gates.gateAPassed)
        assertFalse(gates.readyToCoordinate)
        // The blocker text is matched by substring only.
        assertTrue(gates.blockers.any { it.contains("not coordination-ready") })
    }

    @Test
    fun operations_fail_closed_when_gates_not_passed() {
        // No runGates call precedes this, so the first coordination operation must be refused.
        assertFailsWith<CoordinationFailClosedException> {
            service.proposeCompanyObjective(validObjective())
        }
    }

    // ── Company Objectives ──────────────────────────────────────────

    @Test
    fun company_objective_is_proposed_and_retrievable() {
        runGates()
        val obj = service.proposeCompanyObjective(validObjective())
        assertNotNull(service.loadObjective(obj.objectiveId))
        assertEquals(1, service.objectiveCount())
    }

    // ── Executive Assignments ───────────────────────────────────────

    @Test
    fun executive_assignment_is_created_and_verified() {
        runGates()
        val obj = service.proposeCompanyObjective(validObjective())
        // The assignment names a registered executive and the objective proposed just above; one
        // assignment must then be listed for that objective.
        val assignment = service.assignToExecutive(
            ExecutiveAssignment("assign-1", obj.objectiveId, "juno", "community baseline", "community domain", idempotencyKey = uuid()),
        )
        assertEquals("juno", assignment.executiveId)
        assertEquals(1, service.listAssignmentsForObjective(obj.objectiveId).size)
    }

    @Test
    fun assignment_to_unregistered_executive_is_rejected() {
        runGates()
        val obj = service.proposeCompanyObjective(validObjective())
        assertFailsWith<CoordinationFailClosedException> {
            // "ghost" is not among the registered executives, so the service is expected to throw
            // rather than store the assignment.
            service.assignToExecutive(ExecutiveAssignment("assign-bad", obj.objectiveId, "ghost", "test", "none", idempotencyKey = uuid()))
        }
    }

    // ── Inter-Executive Dependencies ────────────────────────────────

    @Test
    fun dependency_is_declared_and_satisfied() {
        runGates()
        val obj = service.proposeCompanyObjective(validObjective())
        // JUNO declares a blocking need on AXIOM, and a new dependency is expected to start OPEN.
        val dep = service.declareDependency(
            ExecutiveDependency("dep-1", obj.objectiveId, "juno", "axiom", "JUNO needs AXIOM product truth", CoordinationDependencyType.BLOCKING, idempotencyKey = uuid()),
        )
        assertEquals(DependencyStatus.OPEN, dep.status)
        // No result is checked; the test passes as long as satisfying the open dependency does not
        // throw.
        service.satisfyDependency(dep.dependencyId)
    }

    // ── Handoffs ────────────────────────────────────────────────────

    @Test
    fun handoff_between_registered_executives_is_created() {
        runGates()
        val obj = service.proposeCompanyObjective(validObjective())
        // JUNO hands a read-only artefact at a /Company path to AXIOM, and the returned record
        // must name AXIOM as receiver.
        val handoff = service.proposeHandoff(
            ExecutiveHandoff("ho-1", obj.objectiveId, "juno", "axiom", "feedback-theme", "/Company/Community/Themes/theme-1.md", "read-only", idempotencyKey = uuid()),
        )
        assertEquals("axiom", handoff.toExecutiveId)
    }

    // ── Approvals ───────────────────────────────────────────────────

    @Test
    fun approval_request_is_routed_to_correct_approver() {
        runGates()
        // The null second argument leaves the approval without an objective. The request goes from
        // juno to calder and must come back PENDING with calder as approver.
        val approval = service.requestApproval(
            CoordinationApproval("appr-1", null, "juno", "calder", "finance", "approve budget", "programme requires budget", idempotencyKey = uuid()),
        )
        assertEquals(ApprovalStatus.PENDING, approval.status)
        assertEquals("calder", approval.approverExecutiveId)
    }

    @Test
    fun self_approval_is_rejected_by_domain_init() {
        runGates()
        assertFailsWith<IllegalArgumentException> {
            // Requester and approver are both juno, and the constructor throws before the service
            // is ever called.
            CoordinationApproval("appr-self", null, "juno", "juno", "community", "self approve", "test", idempotencyKey = uuid())
        }
    }

    // ── Conflicts ───────────────────────────────────────────────────

    @Test
    fun conflict_is_recorded_with_positions_and_evidence() {
        runGates()
        // Positions and evidence are both keyed by the two parties' ids; a new conflict is
        // expected to be OPEN.
        val conflict = service.recordConflict(
            ExecutiveConflict("conflict-1", null, "product-priority", listOf("axiom", "aria"),
                positions = mapOf("axiom" to "technical debt first", "aria" to "growth features first"),
                evidence = mapOf("axiom" to listOf("tech-debt-report"), "aria" to listOf("growth-data")),
                idempotencyKey = uuid(),
            ),
        )
        assertEquals(ConflictStatus.OPEN, conflict.status)
        assertEquals(2, conflict.parties.size)
    }

    @Test
    fun cross_domain_conflict_escalation_targets_colter() {
        runGates()
        // Even with autonomousResolutionPermitted set, the recorded conflict is expected to report
        // escalationRequired and keep colter as its target.
        val conflict = service.recordConflict(
            ExecutiveConflict("conflict-esc", null, "strategy", listOf("aria", "rhys"),
                positions = mapOf("aria" to "growth first", "rhys" to "revenue first"),
                autonomousResolutionPermitted = true, escalatedTo = "colter",
                idempotencyKey = uuid(),
            ),
        )
        assertTrue(conflict.escalationRequired)
        assertEquals("colter", conflict.escalatedTo)
    }

    // ── Escalations ─────────────────────────────────────────────────

    @Test
    fun escalation_to_colter_is_recorded() {
        runGates()
        // A new escalation from JUNO is expected to start PENDING.
        val escalation = service.escalateToColter(
            ExecutiveEscalation("esc-1", originExecutiveId = "juno",
                reason = "cross-domain priority conflict", priority = CompanyPriority.HIGH,
                requestedDecision = "COLTER decides priority", idempotencyKey = uuid()),
        )
        assertEquals(EscalationStatus.PENDING, escalation.status)
    }

    @Test
    fun colter_cannot_escalate_to_itself() {
        runGates()
        assertFailsWith<IllegalArgumentException> {
            // The domain constructor rejects colter as origin, so this escalation never reaches
            // the service.
            ExecutiveEscalation("esc-self", originExecutiveId = "colter", reason = "test", priority = CompanyPriority.LOW, requestedDecision = "test", idempotencyKey = uuid())
        }
    }

    // ── Company Decisions ───────────────────────────────────────────

    @Test
    fun company_decision_is_recorded_with_evidence_and_approvals() {
        runGates()
        // A new decision is expected to start PENDING and to be the only one listed afterwards.
        val decision = service.recordCompanyDecision(
            ExecutiveDecision("dec-1", null, decisionType = CompanyDecisionType.OPERATIONAL,
                question = "initial coordination test",
                options = listOf("proceed", "defer"),
                recommendation = "proceed", rationale = "evidence supports proceeding",
                contributingExecutives = listOf("colter"), evidenceRefs = listOf("test-evidence"),
                confidence = 80, requiredApprovals = listOf("colter"),
                decidedBy = "colter", idempotencyKey = uuid(),
            ),
        )
        assertEquals(CompanyDecisionOutcome.PENDING, decision.outcome)
        assertEquals(1, service.listDecisions().size)
    }

    // ── Executive Cycles ────────────────────────────────────────────

    @Test
    fun executive_cycle_is_started_and_contributions_collected() {
        runGates()
        val now = Clock.System.now()
        // The window end adds 604,800,000 ms, which is 7 × 24 × 3,600 × 1,000, so the window spans
        // exactly one week. A new cycle is expected to be OPEN.
        val cycle = service.startCycle(
            ExecutiveCycle("cycle-1", CycleType.WEEKLY_OPERATING,
                windowStart = now, windowEnd = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 604_800_000),
                idempotencyKey = uuid()),
        )
        assertEquals(CycleStatus.OPEN, cycle.status)

        // Two contributions from different executives go into the same open cycle, and both must
        // be listed back.
        service.submitContribution(
            ExecutiveCycleContribution("contrib-1", cycle.cycleId, "juno", "community baseline established"),
        )
        service.submitContribution(
            ExecutiveCycleContribution("contrib-2", cycle.cycleId, "aria", "growth baseline active"),
        )

        val contribs = service.listCycleContributions(cycle.cycleId)
        assertEquals(2, contribs.size)
    }

    // ── Portfolio Priorities ────────────────────────────────────────

    @Test
    fun portfolio_priority_is_set_and_ranked() {
        runGates()
        val obj = service.proposeCompanyObjective(validObjective())
        // The rank of 1 is read back from the returned record, and exactly one priority must be
        // listed.
        val priority = service.setPriority(
            PortfolioPriority("pri-1", obj.objectiveId, 1, 85, idempotencyKey = uuid()),
        )
        assertEquals(1, priority.rank)
        assertEquals(1, service.listPriorities().size)
    }

    // ── Company Risks ───────────────────────────────────────────────

    @Test
    fun company_risk_is_recorded() {
        runGates()
        // A new risk is expected to start IDENTIFIED and to be the only one listed.
        val risk = service.recordCompanyRisk(
            CompanyRisk("risk-1", "Single feedback source", "community feedback limited to GitHub issues",
                affectedDomains = listOf("community", "intelligence"),
                likelihood = "likely", impact = "moderate", severity = CompanyRiskSeverity.MEDIUM,
                mitigation = "add more feedback channels", owner = "juno",
                idempotencyKey = uuid()),
        )
        assertEquals(CompanyRiskStatus.IDENTIFIED, risk.status)
        assertEquals(1, service.listCompanyRisks().size)
    }

    // ── Company Metrics ─────────────────────────────────────────────

    @Test
    fun company_metric_is_registered() {
        runGates()
        // Registering one metric must make the metric list hold exactly one entry.
        service.registerMetric(
            CompanyMetric("metric-1", "Objectives completed", "count of completed company objectives", aggregation = "sum", unit = "count", owner = "colter", idempotencyKey = uuid()),
        )
        assertEquals(1, service.listMetrics().size)
    }

    // ── Operating State ─────────────────────────────────────────────

    @Test
    fun operating_state_snapshot_captures_current_state() {
        runGates()
        service.proposeCompanyObjective(validObjective())
        // The snapshot is taken after one objective is proposed. It must report one state per
        // registered executive, nine in all, and afterwards be retrievable as the latest state.
        val state = service.snapshotState()

        // This only checks that the count is not negative.
        assertTrue(state.activeObjectives >= 0)
        assertEquals(9, state.executiveStates.size)
        assertNotNull(service.latestOperatingState())
    }

    // ── Obsidian Publication ────────────────────────────────────────

    @Test
    fun obsidian_publication_works_within_governance() {
        runGates()
        // The target path lies under /Company, which the seeded memory scopes include, and the
        // call must report success.
        val published = service.publishToBrain("/Company/State/test-state.md", "# Test State\nCoordination active.")
        assertTrue(published)
    }

    // ── Event Recording ─────────────────────────────────────────────

    @Test
    fun coordination_events_are_recorded() {
        runGates()
        service.proposeCompanyObjective(validObjective())
        // Proposing one objective is expected to leave at least one coordination event recorded.
        assertTrue(service.eventCount() > 0)
    }
}
