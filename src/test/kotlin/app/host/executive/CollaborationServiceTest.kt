/*
 * Exercises CollaborationService end to end over a real SQLite-style Database file, the
 * repositories and a LocalObsidianGateway vault, all created under a fresh temp directory. Every
 * test follows the same order: runGates seeds charter and authority files for each roster
 * executive, registers and starts them, and runs the coordination startup gates; then an objective
 * is proposed; then a plan is built with one CollaborationStrategy. Assertions read back through
 * CompanyCoordinationService list methods, so the plan, assignments, dependencies, decisions,
 * conflicts and escalations written by CollaborationService are checked via the shared
 * repositories. Panel tests also call synthesisePanel on the saved plan to check consensus and
 * divergence handling.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.PromptRepository
import app.shared.domain.ApprovalRules
import app.shared.domain.CollaborationRole
import app.shared.domain.CollaborationStrategy
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyDecisionOutcome
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyScope
import app.shared.domain.ConflictStatus
import app.shared.domain.CoordinationDependencyType
import app.shared.domain.CoordinationGateResult
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveManifest
import app.shared.domain.ExecutiveStatus
import app.shared.domain.Id
import app.shared.domain.MemoryScope
import app.shared.domain.ModelPolicy
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import java.io.File
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * CollaborationService integration tests against the full stack
 * (real Database, KnowledgeGovernanceService, CompanyRealityGate,
 * CompanyCoordinationRepository).
 */
class CollaborationServiceTest {

    /**
     * JUnit 5 builds a new test instance per test method by default, so each test gets its own
     * temp directory, vault and database, and no state carries between tests.
     */
    private val tempDir = createTempDir("colter-collab")
    /**
     * Vault root that seedVaultFile writes into and that the single LocalObsidianGateway below
     * reads from.
     */
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * Database file lives in the same temp directory, beside the vault.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)
    /**
     * This one gateway instance is handed to every service and gate below, so files seeded into
     * the vault are visible to all of them.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)
    /**
     * The reality gate wraps both the executive authority gate and the prompt authority gate over
     * the same vault.
     */
    private val gate = CompanyRealityGate(execGate, promptGate, obsidian)
    /**
     * Coordination shares coordinationRepo and executiveRepo with CollaborationService, which is
     * why plans made by the service show up in coordination's list queries.
     */
    private val coordination = CompanyCoordinationService(
        executiveService, knowledge, gate, obsidian, coordinationRepo, executiveRepo,
    )
    /**
     * Service under test; it records through coordination and reads plans back from the same
     * repositories.
     */
    private val service = CollaborationService(coordination, coordinationRepo, executiveRepo)

    @AfterEach
    fun cleanup() {
        // Closes the connection opened when the instance was constructed, once per test.
        db.close()
    }

    /**
     * Random strings stand in wherever a test needs unique ids, idempotency keys, correlation ids
     * or createdAt arguments, so repeated seeds never collide.
     */
    private fun uuid(): String = UUID.randomUUID().toString()

    /**
     * Builds a discovered manifest tagged with source "fixture" for the startup gates to compare
     * against registered executives.
     */
    private fun fixtureManifest(
        id: String,
        name: String,
        title: String,
        dept: String,
    ) = CanonicalAuthorityGate.DiscoveredManifest(
        id = id,
        name = name,
        title = title,
        department = dept,
        source = "fixture",
    )

    /**
     * Nine discovered manifests, passed as the discovered list to runStartupGates.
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

    private fun seedVaultFile(path: String, content: String) {
        // Trims and drops a leading slash so vault-style paths such as "/Executives/..." resolve
        // beneath vaultRoot.
        val absolute = File(vaultRoot, path.trim().removePrefix("/"))
        // Creates the Charter directory chain before writing; writeText replaces any existing
        // file.
        absolute.parentFile.mkdirs()
        absolute.writeText(content)
    }

    /**
     * For each roster entry, capitalises the first letter of its id to form the directory name, so
     * "axiom" maps to /Executives/Axiom/Charter/charter.json.
     */
    private fun registerAllExecutives() {
        CanonicalRoster.CANONICAL.forEach { ref ->
            val dirName = ref.id.replaceFirstChar { it.uppercase() }
            // Charter file: purpose carries the roster role and authorityScope carries the
            // executive id.
            seedVaultFile(
                "/Executives/$dirName/Charter/charter.json",
                """{"executiveId":"${ref.id}","purpose":"${ref.role}","mission":"govern","authorityScope":"${ref.id}","objectives":[],"nonResponsibilities":[],"accountableTo":"operator","version":1,"createdAt":"2025-01-01T00:00:00Z"}""",
            )
            // Authority policy allowing only "inspect" on every scope, with no delegation and zero
            // worker allowance or worker token budget.
            seedVaultFile(
                "/Executives/$dirName/Charter/authority.json",
                """{"executiveId":"${ref.id}","autonomousActions":[{"action":"inspect","scope":"*","constraints":[]}],"approvalRequiredActions":[],"prohibitedActions":[],"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP","authorityInheritanceRules":{"mayDelegateTo":[],"maxWorkerDepth":0,"workersMayExpandAuthority":false,"workersMayCreateWorkers":false,"workersMayApprove":false},"workerAuthorityRestrictions":{"maxWorkersPerObjective":0,"workerToolSubset":[],"workerModelBudget":{"maxInputTokens":0,"maxOutputTokens":0,"maxTotalTokens":0},"workerTimeBudgetMs":0},"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],"version":1}""",
            )
            // One instant serves both createdAt and updatedAt so the manifest starts unmodified.
            val now = Clock.System.now()
            // charterRef and authorityPolicyRef point at the two files just seeded, and the memory
            // scope limits reads and writes to the executive's own directory plus /Company.
            val manifest = ExecutiveManifest(
                id = ref.id,
                name = ref.id.uppercase(),
                title = ref.role,
                department = ref.id,
                classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
                charterRef = "/Executives/$dirName/Charter/charter.json",
                authorityPolicyRef = "/Executives/$dirName/Charter/authority.json",
                defaultSkills = listOf(SkillBinding(id = Id("skill-${ref.id}"))),
                memoryScope = MemoryScope(
                    allowedReadPaths = listOf("/Executives/$dirName/*", "/Company/*"),
                    allowedWritePaths = listOf("/Executives/$dirName/*", "/Company/*"),
                ),
                modelPolicy = ModelPolicy("local"),
                toolPermissions = ToolPermissions(listOf("read")),
                approvalRules = ApprovalRules(emptyList()),
                costBudget = ExecutiveBudget(
                    perWorkerBudget = TokenBudget(10_000, 5_000, 15_000),
                    perObjectiveBudget = TokenBudget(50_000, 20_000, 70_000),
                    perWorkflowBudget = TokenBudget(200_000, 80_000, 280_000),
                    dailyExecutiveBudget = TokenBudget(1_000_000, 400_000, 1_400_000),
                    emergencyStopThreshold = TokenBudget(5_000, 2_000, 7_000),
                    defaultTimeBudgetMs = 600_000,
                ),
                obsidianRootPath = "/Executives/$dirName",
                version = 1,
                createdAt = now,
                updatedAt = now,
            )
            // Register, start, then move from STARTING to OBSERVING; the transition call names
            // STARTING as its from-state, so it has to come after start.
            executiveService.register(manifest)
            executiveService.start(manifest.executiveId)
            executiveService.transition(
                manifest.executiveId,
                ExecutiveStatus.STARTING,
                ExecutiveStatus.OBSERVING,
            )
        }
    }

    /**
     * Registers the executives before running the gates so the gates find them; persist = true
     * stores the gate outcome. Callers ignore the returned result.
     */
    private fun runGates(): CoordinationGateResult {
        registerAllExecutives()
        return coordination.runStartupGates(
            canonicalManifests(),
            snapshotId = "snap-p32-001",
            persist = true,
        )
    }

    /**
     * Each call yields a new objective id and idempotency key, led by colter with axiom and juno
     * coordinating and all three listed in requiredDomains, starting in PROPOSED.
     */
    private fun seedObjective(
        id: String = "obj-${uuid()}",
    ): CompanyObjective = CompanyObjective(
        objectiveId = id,
        title = "Test objective",
        description = "d",
        scope = CompanyScope.OPERATIONAL,
        proposedBy = "operator",
        requiredDomains = setOf("colter", "axiom", "juno"),
        leadExecutive = "colter",
        coordinatingExecutives = setOf("axiom", "juno"),
        companyMemoryScope = listOf("e1"),
        successCriteria = listOf("done"),
        stopConditions = listOf("stop"),
        priority = CompanyPriority.HIGH,
        budgetClass = CompanyBudgetClass.NO_COST,
        riskClass = CompanyRiskClass.LOW,
        privacyClassification = CompanyPrivacyClassification.COMPANY_SHARED,
        lifecycleStage = CompanyObjectiveLifecycle.PROPOSED,
        idempotencyKey = uuid(),
        correlationId = uuid(),
    )

    /**
     * Every role is a "contributor"; only executive id, scope and, optionally, authorityRequired
     * differ.
     */
    private fun role(execId: String, scope: String, authority: String = "bound") =
        CollaborationRole(executiveId = execId, roleInObjective = "contributor", scope = scope, authorityRequired = authority)

    @Test
    fun parallel_plan_creates_assignments_without_dependencies() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PARALLEL,
            roles = listOf(role("axiom", "tech review"), role("juno", "community review")),
            createdAt = uuid(),
        )
        assertEquals(CollaborationStrategy.PARALLEL, plan.strategy)
        assertEquals(2, plan.roles.size)
        assertTrue(plan.dependencyIds.isEmpty(), "PARALLEL has no dependencies")

        val assignments = coordination.listAssignmentsForObjective(obj.objectiveId)
        assertEquals(2, assignments.size, "both executives assigned")
        assertTrue(assignments.map { it.executiveId }.containsAll(listOf("axiom", "juno")))
    }

    @Test
    fun sequential_plan_links_roles_with_blocking_dependencies() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.SEQUENTIAL,
            roles = listOf(role("axiom", "build"), role("calder", "budget check"), role("colter", "approve")),
            createdAt = uuid(),
        )
        assertEquals(2, plan.dependencyIds.size, "3 roles → 2 blocking deps")
        val deps = coordination.listDependenciesForObjective(obj.objectiveId)
        assertEquals(2, deps.size)
        assertTrue(deps.all { it.type == CoordinationDependencyType.BLOCKING })
        // First link: calder → axiom; second link: colter → calder
        assertEquals("calder", deps[0].fromExecutiveId)
        assertEquals("axiom", deps[0].toExecutiveId)
        assertEquals("colter", deps[1].fromExecutiveId)
        assertEquals("calder", deps[1].toExecutiveId)
    }

    @Test
    fun review_plan_creates_approval_required_dependency_between_primary_and_reviewer() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.REVIEW,
            roles = listOf(role("axiom", "produce design"), role("calder", "review design")),
            createdAt = uuid(),
        )
        assertEquals(CollaborationStrategy.REVIEW, plan.strategy)
        assertEquals("axiom", plan.primaryExecutiveId)
        assertEquals("calder", plan.synthesistId)
        assertEquals(1, plan.dependencyIds.size)
        val dep = coordination.listDependenciesForObjective(obj.objectiveId).single()
        assertEquals(CoordinationDependencyType.APPROVAL_REQUIRED, dep.type)
        // In a REVIEW plan the second role (the reviewer) gates the first (the primary), so the
        // approval dependency runs from axiom to calder.
        assertEquals("axiom", dep.fromExecutiveId)
        assertEquals("calder", dep.toExecutiveId)
    }

    @Test
    fun panel_plan_assigns_colter_as_synthesist_by_default() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PANEL,
            roles = listOf(
                role("axiom", "tech position"),
                role("rhys", "revenue position"),
                role("juno", "community position"),
                role("colter", "synthesize"),
            ),
            createdAt = uuid(),
            conflictOnDivergence = true,
        )
        assertEquals(CollaborationStrategy.PANEL, plan.strategy)
        assertEquals("colter", plan.synthesistId)
        assertTrue(plan.conflictOnDivergence)
        assertTrue(plan.dependencyIds.isEmpty(), "PANEL has no blocking deps")
    }

    @Test
    fun plan_rejects_unregistered_executive() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        assertFailsWith<CoordinationFailClosedException> {
            service.plan(
                objectiveId = obj.objectiveId,
                strategy = CollaborationStrategy.PARALLEL,
                roles = listOf(role("axiom", "ok"), role("ghost", "unregistered")),
                createdAt = uuid(),
            )
        }
    }

    @Test
    fun plan_rejects_duplicate_executive_assignment() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        assertFailsWith<IllegalArgumentException> {
            service.plan(
                objectiveId = obj.objectiveId,
                strategy = CollaborationStrategy.PARALLEL,
                roles = listOf(role("axiom", "a"), role("axiom", "b")),
                createdAt = uuid(),
            )
        }
    }

    @Test
    fun panel_synthesis_records_decision_on_consensus() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PANEL,
            roles = listOf(role("axiom", "p"), role("rhys", "p"), role("colter", "synth")),
            createdAt = uuid(),
        )
        val positions = mapOf(
            "axiom" to "adopt X",
            "rhys" to "adopt X",
            "colter" to "adopt X",
        )
        val result = service.synthesisePanel(
            planId = plan.planId,
            positions = positions,
            evidenceByExecutive = mapOf(
                "axiom" to listOf("ev1"),
                "rhys" to listOf("ev2"),
                "colter" to listOf("ev3"),
            ),
            createdAt = uuid(),
        )
        assertTrue(result is PanelSynthesis.Consensus)
        // The contract on kotlin.test's assertTrue lets the compiler smart-cast result to
        // PanelSynthesis.Consensus, which makes decision accessible.
        val decision = result.decision
        assertEquals(CompanyDecisionOutcome.APPROVED, decision.outcome)
        assertEquals(3, decision.contributingExecutives.size)
        assertEquals("adopt X", decision.recommendation)

        // Decision persisted
        val decisions = coordination.listDecisions()
        assertTrue(decisions.any { it.decisionId == decision.decisionId })
    }

    @Test
    fun panel_synthesis_records_conflict_and_escalation_on_divergence() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PANEL,
            roles = listOf(role("axiom", "p"), role("rhys", "p")),
            createdAt = uuid(),
            conflictOnDivergence = true,
        )
        val result = service.synthesisePanel(
            planId = plan.planId,
            positions = mapOf("axiom" to "adopt X", "rhys" to "adopt Y"),
            evidenceByExecutive = mapOf(
                "axiom" to listOf("ev1"),
                "rhys" to listOf("ev2"),
            ),
            createdAt = uuid(),
        )
        assertTrue(result is PanelSynthesis.Divergence)
        // Smart cast to Divergence, as in the consensus test, gives access to conflict.
        val conflict = result.conflict
        assertEquals(ConflictStatus.ESCALATED, conflict.status)
        assertEquals("colter", conflict.escalatedTo)

        // Conflict + escalation persisted
        assertTrue(coordination.listConflicts().any { it.conflictId == conflict.conflictId })
        assertTrue(coordination.listEscalations().any { it.conflictId == conflict.conflictId })
    }

    @Test
    fun panel_synthesis_colter_led_divergence_records_conflict_without_escalation() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PANEL,
            roles = listOf(role("axiom", "p"), role("rhys", "p"), role("colter", "synth")),
            createdAt = uuid(),
            conflictOnDivergence = true,
        )
        val result = service.synthesisePanel(
            planId = plan.planId,
            positions = mapOf("axiom" to "X", "rhys" to "Y", "colter" to "X"),
            evidenceByExecutive = emptyMap(),
            createdAt = uuid(),
        )
        assertTrue(result is PanelSynthesis.Divergence)
        // COLTER participated → OPEN, not ESCALATED
        val conflict = result.conflict
        assertEquals(ConflictStatus.OPEN, conflict.status, "COLTER-led divergence does not self-escalate")
        // With no escalation, escalatedTo stays null.
        assertNull(conflict.escalatedTo)
    }

    @Test
    fun synthesise_panel_rejects_non_panel_plan() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PARALLEL,
            roles = listOf(role("axiom", "a"), role("juno", "b")),
            createdAt = uuid(),
        )
        assertFailsWith<IllegalArgumentException> {
            service.synthesisePanel(
                planId = plan.planId,
                positions = mapOf("axiom" to "x", "juno" to "x"),
                evidenceByExecutive = emptyMap(),
                createdAt = uuid(),
            )
        }
    }

    @Test
    fun load_plan_and_list_plans_round_trip() {
        runGates()
        val obj = seedObjective()
        coordination.proposeCompanyObjective(obj)
        val plan = service.plan(
            objectiveId = obj.objectiveId,
            strategy = CollaborationStrategy.PARALLEL,
            roles = listOf(role("axiom", "a")),
            createdAt = uuid(),
        )
        assertNotNull(service.loadPlan(plan.planId))
        assertEquals(1, service.listPlans().size)
    }
}
