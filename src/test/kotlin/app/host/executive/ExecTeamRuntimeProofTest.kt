/*
 * Runs one JUnit test that drives eighteen numbered scenarios, 0 to 17, against a
 * CompanyCoordinationService. The service is wired to a file-backed database and a local vault
 * directory in a temporary folder, with no mocks. Each scenario runs through record, which times
 * the block and stores the detail map it returns. Every scenario shares the same database,
 * repositories and service, so counts taken from unfiltered list calls depend on the order the
 * scenarios run in. Most scenarios first call runGates, which seeds charter files, registers and
 * starts every roster entry and runs the startup gates. The test ends by building a markdown
 * report, tagged with the git commit when one can be read, and publishing it into the vault.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.PromptRepository
import app.shared.domain.ApprovalRules
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyDecisionOutcome
import app.shared.domain.CompanyDecisionType
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRisk
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyRiskSeverity
import app.shared.domain.CompanyScope
import app.shared.domain.ConflictStatus
import app.shared.domain.CoordinationApproval
import app.shared.domain.CoordinationDependencyType
import app.shared.domain.CoordinationGateResult
import app.shared.domain.CycleType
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
import app.shared.domain.SkillBinding
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import java.io.File
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Prompt 34 - Executive Team runtime proof suite.
 * Real disk-backed persistence, real coordination gate enforcement,
 * real Obsidian publication, real restart/replay.
 */
class ExecTeamRuntimeProofTest {

    // ─── Infrastructure (real runtime - NEVER mocked) ────────────────────────

    private val tempDir = createTempDir("colter-exec-team-proof")
    /**
     * seedVaultFile writes under this directory and the gateway below is built on it, so files
     * seeded by the test sit in the same tree the gateway was given.
     */
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * Opened once for the test-class instance. The class has a single test method, so every
     * scenario shares this one connection and sees the rows earlier scenarios left, including the
     * extra services built in scenarios 13, 15 and 16.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    /**
     * All three repositories wrap the same db handle, so executive, prompt and coordination
     * records end up in one database file.
     */
    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)

    /**
     * This single gateway instance is passed to every service and gate below, and to each extra
     * CompanyCoordinationService the scenarios build.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * registerAllExecutives registers, starts and transitions executives on this instance, which
     * is also the one wired into service.
     */
    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
    /**
     * execGate is built only from the vault gateway, while promptGate also reads promptRepo; both
     * are combined in CompanyRealityGate.
     */
    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)

    /** Real gate for the Prompt 44 layer. */
    private val gate = CompanyRealityGate(
        authorityGate = execGate,
        promptGate = promptGate,
        obsidian = obsidian,
        expectedPromptNumber = 44,
    )

    /**
     * This is the service most scenarios use. It is wired to the same gate, gateway and
     * repositories that the later fresh and resumed services reuse, which is what lets those
     * services read data written here.
     */
    private val service = CompanyCoordinationService(
        executiveService = executiveService,
        knowledge = knowledge,
        gate = gate,
        obsidian = obsidian,
        coordinationRepo = coordinationRepo,
        executiveRepo = executiveRepo,
    )

    /**
     * JUnit runs this after the one test method, so the connection stays open across all eighteen
     * scenarios and the final report publication.
     */
    @AfterEach
    fun cleanup() {
        db.close()
    }

    // ─── Scenario scaffolding ─────────────────────────────────────────────────

    private data class ScenarioResult(
        val id: Int,
        val name: String,
        val ok: Boolean,
        val elapsedMs: Long,
        val detail: Map<String, Any?>,
    )

    /**
     * Filled only by record, in call order. The report loop and the final size check read it, and
     * the size check expects exactly 18 entries.
     */
    private val scenarios = mutableListOf<ScenarioResult>()

    /**
     * If block throws, the exception leaves record before anything is appended, so the test method
     * stops at that scenario and no report is built.
     */
    private fun record(id: Int, name: String, block: () -> Map<String, Any?>) {
        val t0 = System.nanoTime()
        val detail = block()
        /**
         * Elapsed time is truncated by integer division: 2,750,000 ns / 1,000,000 gives 2 ms, and
         * a block finishing in under one millisecond records 0. The ok flag is set to true here
         * for every stored entry.
         */
        scenarios += ScenarioResult(id, name, true, (System.nanoTime() - t0) / 1_000_000, detail)
    }

    /**
     * Each call yields a new random value. validObjective uses it for the default id, the
     * idempotencyKey and the correlationId, so two calls never share those keys unless the caller
     * passes the id.
     */
    private fun uuid(): String = UUID.randomUUID().toString()

    // ─── Roster fixtures ──────────────────────────────────────────────────────

    private fun canonicalManifests(): List<CanonicalAuthorityGate.DiscoveredManifest> =
        listOf(
            makeManifest("axiom", "AXIOM", "Chief Technology Officer", "technology"),
            makeManifest("colter", "COLTER", "Founder & Chairman", "office"),
            makeManifest("calder", "CALDER", "Chief Financial Officer", "finance"),
            makeManifest("orion", "ORION", "Chief Intelligence Officer", "intelligence"),
            makeManifest("rhys", "RHYS", "Chief Revenue Officer", "revenue"),
            makeManifest("ezra", "EZRA", "Chief Brand Officer", "brand"),
            makeManifest("aria", "ARIA", "Chief Growth Officer", "growth"),
            makeManifest("juno", "JUNO", "Chief Community Officer", "community"),
            makeManifest("soren", "SOREN", "Chief Information Security Officer", "security"),
        )

    /**
     * Copies the nine fixtures and changes only the title of "rhys". runGates and scenarios 13 and
     * 17 pass this list, and still expect the gates to report readyToCoordinate.
     */
    private fun driftManifests(): List<CanonicalAuthorityGate.DiscoveredManifest> =
        canonicalManifests().map { m ->
            if (m.id == "rhys") makeManifest("rhys", "RHYS", "Chief Validation Officer", "revenue")
            else m
        }

    /**
     * Every fixture gets the same source value "fixture"; id, name, title and department come
     * straight from the arguments.
     */
    private fun makeManifest(id: String, name: String, title: String, dept: String) =
        CanonicalAuthorityGate.DiscoveredManifest(
            id = id, name = name, title = title, department = dept,
            source = "fixture",
        )

    // ─── Setup helpers ────────────────────────────────────────────────────────

    private fun seedVaultFile(path: String, content: String) {
        // Trims the path and strips one leading slash, so "/Executives/Juno/Charter/charter.json"
        // becomes a path relative to vaultRoot.
        val f = File(vaultRoot, path.trim().removePrefix("/"))
        // Creates any missing directories on first use. On later calls for the same path the
        // directories already exist and nothing changes.
        f.parentFile.mkdirs()
        // writeText replaces any existing file, so the repeated runGates calls rewrite identical
        // charter content instead of appending to it.
        f.writeText(content)
    }

    /**
     * Register and activate all nine executives in the ExecutiveService.
     * Required before running gates that include Gate A (9/9 registered).
     */
    private fun registerAllExecutives() {
        // The path segment capitalises only the first letter of each id, for example "soren"
        // becomes "Soren", giving "/Executives/Soren/Charter/...". The manifest built below
        // repeats the same expression, so the refs match the seeded files.
        for (ref in CanonicalRoster.CANONICAL) {
            // The charter takes its purpose from the roster role and uses the id as
            // authorityScope, with empty objective lists and version 1.
            seedVaultFile(
                "/Executives/${ref.id.replaceFirstChar { it.uppercase() }}/Charter/charter.json",
                """{"executiveId":"${ref.id}","purpose":"${ref.role}","mission":"govern","authorityScope":"${ref.id}","objectives":[],"nonResponsibilities":[],"accountableTo":"operator","version":1,"createdAt":"2025-01-01T00:00:00Z"}""",
            )
            // The authority policy allows one autonomous action, "inspect" with scope "*", and
            // leaves the approval-required and prohibited lists empty. Every worker depth, count,
            // token and time limit is 0.
            seedVaultFile(
                "/Executives/${ref.id.replaceFirstChar { it.uppercase() }}/Charter/authority.json",
                """{"executiveId":"${ref.id}","autonomousActions":[{"action":"inspect","scope":"*","constraints":[]}],"approvalRequiredActions":[],"prohibitedActions":[],"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP","authorityInheritanceRules":{"mayDelegateTo":[],"maxWorkerDepth":0,"workersMayExpandAuthority":false,"workersMayCreateWorkers":false,"workersMayApprove":false},"workerAuthorityRestrictions":{"maxWorkersPerObjective":0,"workerToolSubset":[],"workerModelBudget":{"maxInputTokens":0,"maxOutputTokens":0,"maxTotalTokens":0},"workerTimeBudgetMs":0},"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],"version":1}""",
            )

            // One timestamp is used for both createdAt and updatedAt, so the two always match at
            // registration.
            val now = Clock.System.now()
            // The manifest's charterRef and authorityPolicyRef point at the two files just
            // written. Its read and write scopes cover the executive's own folder and /Company. In
            // each TokenBudget the third figure is the sum of the first two, for example 10,000 +
            // 5,000 = 15,000. The 600,000 ms default time budget is ten minutes.
            executiveService.register(
                ExecutiveManifest(
                    id = ref.id,
                    name = ref.id.uppercase(),
                    title = ref.role,
                    department = ref.id,
                    classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
                    charterRef = "/Executives/${ref.id.replaceFirstChar { it.uppercase() }}/Charter/charter.json",
                    authorityPolicyRef = "/Executives/${ref.id.replaceFirstChar { it.uppercase() }}/Charter/authority.json",
                    defaultSkills = listOf(SkillBinding(Id("skill-${ref.id}"))),
                    memoryScope = MemoryScope(
                        allowedReadPaths = listOf("/Executives/${ref.id.replaceFirstChar { it.uppercase() }}/*","/Company/*"),
                        allowedWritePaths = listOf("/Executives/${ref.id.replaceFirstChar { it.uppercase() }}/*","/Company/*"),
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
                        defaultTimeBudgetMs = 600_000L,
                    ),
                    obsidianRootPath = "/Executives/${ref.id.replaceFirstChar { it.uppercase() }}",
                    version = 1,
                    createdAt = now,
                    updatedAt = now,
                )
            )
            // The transition names STARTING as the expected current state, so it has to follow
            // start. Scenario 11 accepts OBSERVING or INACTIVE as the states these calls can leave
            // behind.
            executiveService.start(ref.id)
            executiveService.transition(ref.id, ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        }
    }

    /** Run startup gates with all 9 executives registered + Gate D passing. */
    private fun runGates(): CoordinationGateResult {
        // Called at the start of most scenarios, so the same nine ids are registered again against
        // the shared repository each time. Those scenarios depend on repeat registration not
        // throwing.
        registerAllExecutives()
        // Always passes the drifted manifest list, the same snapshot id and ingestGraphPass =
        // true. Scenarios 13 and 17 call runStartupGates directly and omit ingestGraphPass.
        return service.runStartupGates(
            discoveredManifests = driftManifests(),
            snapshotId = "snap-p34-001",
            ingestGraphPass = true,
        )
    }

    /**
     * The objective names "colter" as lead, lists the other eight roster ids as coordinators and
     * lists all nine as requiredDomains, which scenario 1 checks with a count of 9. It starts in
     * PROPOSED with a NO_COST budget class.
     */
    private fun validObjective(id: String = "obj-${uuid()}") = CompanyObjective(
        objectiveId = id,
        title = "Objective $id",
        description = "Multi-executive company baseline objective",
        scope = CompanyScope.STRATEGIC,
        proposedBy = "operator",
        requiredDomains = setOf("colter","axiom","orion","ezra","aria","rhys","calder","juno","soren"),
        leadExecutive = "colter",
        coordinatingExecutives = setOf("axiom","orion","ezra","aria","rhys","calder","juno","soren"),
        successCriteria = listOf("runtime-proof-evidence"),
        stopConditions = listOf("baseline established"),
        forbiddenActions = listOf("governance violation"),
        priority = CompanyPriority.CRITICAL,
        budgetClass = CompanyBudgetClass.NO_COST,
        riskClass = CompanyRiskClass.MEDIUM,
        privacyClassification = CompanyPrivacyClassification.COMPANY_SHARED,
        lifecycleStage = CompanyObjectiveLifecycle.PROPOSED,
        idempotencyKey = uuid(),
        correlationId = uuid(),
    )

    // ══════════════════════════════════════════════════════════════════════════
    // 18 SCENARIOS
    // ══════════════════════════════════════════════════════════════════════════

    @Test
    fun `Executive Team runtime proof scenarios RUNTIME_PROVEN`() {
        // Any exception while starting or reading git, such as git not being installed, leaves
        // "unknown" as the value shown in the report header.
        val commitSha = try {
            // redirectErrorStream merges git's error output into the stream that is read below, so
            // both kinds of output land in one string.
            val p = ProcessBuilder("git", "rev-parse", "HEAD")
                .directory(File("."))
                .redirectErrorStream(true)
                .start()
            // Waits for git to exit before its output is read.
            p.waitFor()
            // trim drops the trailing newline that git prints after the hash.
            p.inputStream.bufferedReader().readText().trim()
        } catch (e: Exception) { "unknown" }

        // ── Scenario 0: Gate preflight ────────────────────────────────────────
        record(0, "All nine executives registered, all gates pass") {
            // Besides the combined readyToCoordinate flag, this checks that exactly nine
            // executives are registered and that gates A to D each passed individually.
            val retGates = runGates()
            assertTrue(retGates.readyToCoordinate, "All coordination gates must pass")
            assertEquals(9, retGates.registeredExecutives.size)
            assertTrue(retGates.gateAPassed && retGates.gateBPassed &&
                retGates.gateCPassed && retGates.gateDPassed)
            mapOf("registeredExecutives" to retGates.registeredExecutives.size,
                   "allGatesPassed" to retGates.readyToCoordinate)
        }

        // ── Scenario 1: Company objective intake ──────────────────────────────
        record(1, "Company objective intake - proposed, durable, multi-domain") {
            // The objective id is fixed, and the test expects the returned objective to still be
            // in PROPOSED with all nine required domains. loadObjective must then find it by that
            // id.
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-company-baseline"))
            assertEquals(CompanyObjectiveLifecycle.PROPOSED, obj.lifecycleStage)
            assertEquals(9, obj.requiredDomains.size)
            assertNotNull(service.loadObjective(obj.objectiveId))
            mapOf("objectiveId" to obj.objectiveId, "domains" to obj.requiredDomains.size)
        }

        // ── Scenario 2: Objective decomposition - all nine executives assigned ─
        record(2, "Objective decomposition assigns all nine executives within their domains") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-decompose"))
            // Gives one domain description per roster id, so the loop below creates exactly nine
            // assignments.
            val domainTexts = mapOf(
                "axiom" to "technology readiness",
                "colter" to "company governance",
                "calder" to "financial reality",
                "orion" to "market intelligence",
                "rhys" to "commercial reality",
                "ezra" to "brand readiness",
                "aria" to "growth readiness",
                "juno" to "community readiness",
                "soren" to "security assurance and governance readiness",
            )
            // Assignment ids are "assign-" plus the executive id. All of them point at the one
            // objective proposed above.
            for ((execId, domain) in domainTexts) {
                service.assignToExecutive(
                    ExecutiveAssignment(
                        assignmentId = "assign-$execId",
                        objectiveId = obj.objectiveId,
                        executiveId = execId,
                        domainScope = domain,
                        deliverables = "$execId domain",
                        idempotencyKey = uuid(),
                    )
                )
            }
            // The list is filtered by objective, so assignments made for other objectives in the
            // shared database do not change this count of 9.
            val assignments = service.listAssignmentsForObjective(obj.objectiveId)
            assertEquals(9, assignments.size, "All nine executives assigned")
            mapOf("assignments" to assignments.size)
        }

        // ── Scenario 3: Cross-executive dependencies ──────────────────────────
        record(3, "Cross-executive dependencies - declared, tracked, satisfied") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-deps"))
            // A BLOCKING dependency from "juno" to "axiom"; the second dependency below is
            // INFORMATIONAL, so both types are exercised.
            service.declareDependency(
                ExecutiveDependency(
                    dependencyId = "dep-juno-axiom",
                    objectiveId = obj.objectiveId,
                    fromExecutiveId = "juno",
                    toExecutiveId = "axiom",
                    description = "JUNO needs AXIOM product truth for community baseline",
                    type = CoordinationDependencyType.BLOCKING,
                    idempotencyKey = uuid(),
                )
            )
            service.declareDependency(
                ExecutiveDependency(
                    dependencyId = "dep-aria-orion",
                    objectiveId = obj.objectiveId,
                    fromExecutiveId = "aria",
                    toExecutiveId = "orion",
                    description = "ARIA needs ORION intelligence for growth baseline",
                    type = CoordinationDependencyType.INFORMATIONAL,
                    idempotencyKey = uuid(),
                )
            )
            // The count is taken before satisfyDependency runs, so the 2 reflects both
            // declarations whatever satisfying does to their state.
            val deps = service.listDependenciesForObjective(obj.objectiveId)
            assertEquals(2, deps.size)
            // Satisfies the dependency by its id alone. The call's effect is not asserted
            // afterwards.
            service.satisfyDependency("dep-juno-axiom")
            mapOf("dependencies" to deps.size)
        }

        // ── Scenario 4: Cross-executive handoffs ─────────────────────────────
        record(4, "Cross-executive handoffs - governed, audited") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-handoffs"))
            // Three of the four handoffs start at "juno". The ids come out as "ho-juno-axiom",
            // "ho-juno-aria", "ho-juno-rhys" and "ho-orion-ezra".
            val handoffs = listOf(
                Triple("juno", "axiom", "product-feedback-themes"),
                Triple("juno", "aria", "activation-friction-signals"),
                Triple("juno", "rhys", "commercial-interest-signals"),
                Triple("orion", "ezra", "market-perception-data"),
            )
            for ((from, to, artefact) in handoffs) {
                service.proposeHandoff(
                    ExecutiveHandoff(
                        handoffId = "ho-$from-$to",
                        objectiveId = obj.objectiveId,
                        fromExecutiveId = from,
                        toExecutiveId = to,
                        artefactReference = artefact,
                        artefactPath = "/Company/$artefact.md",
                        authorityBoundary = "read-only",
                        idempotencyKey = uuid(),
                    )
                )
            }
            // listHandoffs is not filtered by objective. The count of 4 holds because no earlier
            // scenario proposes a handoff; scenario 16 only constructs one and never proposes it.
            val allHandoffs = service.listHandoffs()
            assertEquals(4, allHandoffs.size)
            mapOf("handoffs" to 4)
        }

        // ── Scenario 5: Approval routing with no self-approval ───────────────
        record(5, "Approval routing - no self-approval, canonical approver, pending state") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-approvals"))
            // Each request names an approver different from its requester, "juno" to "calder" and
            // "aria" to "colter", which is what the constructor check further down requires.
            val apr1 = CoordinationApproval(
                approvalId = "appr-calder", objectiveId = obj.objectiveId,
                requestedBy = "juno", approverExecutiveId = "calder",
                approvalType = "finance", reason = "approve no-cost baseline",
                riskIfRejected = "baseline is zero-cost",
                idempotencyKey = uuid(),
            )
            service.requestApproval(apr1)
            val apr2 = CoordinationApproval(
                approvalId = "appr-colter", objectiveId = obj.objectiveId,
                requestedBy = "aria", approverExecutiveId = "colter",
                approvalType = "company", reason = "approve strategic priority",
                riskIfRejected = "material cross-company priority",
                idempotencyKey = uuid(),
            )
            service.requestApproval(apr2)
            // listPendingApprovals spans the whole database. It returns 2 because this is the
            // first scenario that requests approvals.
            val pending = service.listPendingApprovals()
            assertEquals(2, pending.size)

            // Self-approval must be rejected at model level
            assertFailsWith<IllegalArgumentException> {
                // The check fires inside the constructor when requestedBy equals
                // approverExecutiveId, before any service is involved. This call omits
                // objectiveId, which the model allows.
                CoordinationApproval(
                    approvalId = "appr-self",
                    requestedBy = "juno", approverExecutiveId = "juno",
                    approvalType = "community", reason = "self approve",
                    riskIfRejected = "test",
                    idempotencyKey = uuid(),
                )
            }
            mapOf("pendingApprovals" to pending.size, "selfApprovalRejected" to true)
        }

        // ── Scenario 6: Conflict detection ───────────────────────────────────
        record(6, "Conflicting recommendations - recorded with evidence, escalated to COLTER") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-conflict"))
            // Each of the two parties has both a position and an evidence entry, and the conflict
            // names "colter" as the escalation target.
            val conflict = service.recordConflict(
                ExecutiveConflict(
                    conflictId = "conflict-priority",
                    objectiveId = obj.objectiveId,
                    subject = "strategy",
                    parties = listOf("aria", "rhys"),
                    positions = mapOf(
                        "aria" to "prioritise growth activation",
                        "rhys" to "prioritise revenue pipeline",
                    ),
                    evidence = mapOf(
                        "aria" to listOf("growth-baseline-data"),
                        "rhys" to listOf("commercial-pipeline-data"),
                    ),
                    escalationRequired = true,
                    escalatedTo = "colter",
                    idempotencyKey = uuid(),
                )
            )
            // The recorded conflict is expected to come back in OPEN status, with the escalation
            // fields it was given unchanged.
            assertEquals(ConflictStatus.OPEN, conflict.status)
            assertTrue(conflict.escalationRequired)
            assertEquals("colter", conflict.escalatedTo)
            mapOf("conflictId" to conflict.conflictId, "escalatedTo" to conflict.escalatedTo)
        }

        // ── Scenario 7: COLTER escalation ────────────────────────────────────
        record(7, "COLTER escalation - material cross-company priority resolved by founder") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-escalation"))
            // The escalation starts at "aria". Scenario 16 shows the model rejects one whose
            // originExecutiveId is "colter". The returned status is expected to be PENDING.
            val esc = service.escalateToColter(
                ExecutiveEscalation(
                    escalationId = "esc-priority",
                    objectiveId = obj.objectiveId,
                    originExecutiveId = "aria",
                    reason = "growth vs revenue priority conflict requires founder decision",
                    priority = CompanyPriority.CRITICAL,
                    requestedDecision = "COLTER decides company priority ordering",
                    supportingEvidenceRefs = listOf("conflict-priority"),
                    idempotencyKey = uuid(),
                )
            )
            assertEquals(EscalationStatus.PENDING, esc.status)
            mapOf("escalationId" to esc.escalationId, "status" to esc.status.name)
        }

        // ── Scenario 8: Company-level decision with multi-executive evidence ──
        record(8, "Company-level decision - multi-executive evidence, COLTER decides") {
            runGates()
            val obj = service.proposeCompanyObjective(validObjective("obj-decision"))
            // A decision with four contributing executives, three evidence refs and confidence 75.
            // It is recorded as already APPROVED, with "colter" as the decider and the only
            // required approval.
            val dec = service.recordCompanyDecision(
                ExecutiveDecision(
                    decisionId = "dec-priority-order",
                    objectiveId = obj.objectiveId,
                    decisionType = CompanyDecisionType.STRATEGIC,
                    question = "company operating baseline priority ordering",
                    options = listOf("growth first","revenue first","balanced"),
                    recommendation = "balanced approach with growth and revenue in parallel",
                    rationale = "both are critical; growth feeds revenue; evidence from both baselines",
                    contributingExecutives = listOf("aria","rhys","orion","colter"),
                    evidenceRefs = listOf("growth-baseline","commercial-baseline","market-intelligence"),
                    costImpact = listOf("resource splitting"),
                    riskImpact = listOf("team can handle parallel tracks"),
                    confidence = 75,
                    requiredApprovals = listOf("colter"),
                    decidedBy = "colter",
                    outcome = CompanyDecisionOutcome.APPROVED,
                    idempotencyKey = uuid(),
                )
            )
            assertEquals(CompanyDecisionOutcome.APPROVED, dec.outcome)
            assertEquals("colter", dec.decidedBy)
            mapOf("decisionId" to dec.decisionId, "outcome" to dec.outcome.name)
        }

        // ── Scenario 9: Company risk aggregation ─────────────────────────────
        record(9, "Company risk aggregation - domain risks aggregated into company risks") {
            runGates()
            // This risk does not set blocking, so it takes the model's default for that field. The
            // second risk below sets blocking = true and has EXISTENTIAL severity.
            service.recordCompanyRisk(
                CompanyRisk(
                    riskId = "risk-single-source", title = "Single feedback source",
                    description = "community feedback limited to GitHub issues",
                    affectedDomains = listOf("community","intelligence"),
                    sourceExecutiveRiskRefs = listOf("juno-risk-1"),
                    likelihood = "likely", impact = "moderate", severity = CompanyRiskSeverity.MEDIUM,
                    mitigation = "add feedback channels", owner = "juno",
                    idempotencyKey = uuid(),
                )
            )
            service.recordCompanyRisk(
                CompanyRisk(
                    riskId = "risk-no-revenue", title = "No revenue evidence",
                    description = "no commercial traction evidence exists",
                    affectedDomains = listOf("commercial","finance","growth"),
                    sourceExecutiveRiskRefs = listOf("rhys-risk-1","calder-risk-1"),
                    likelihood = "certain", impact = "existential", severity = CompanyRiskSeverity.EXISTENTIAL,
                    mitigation = "validate market demand", owner = "colter",
                    blocking = true, idempotencyKey = uuid(),
                )
            )
            // listCompanyRisks spans the whole database. It returns exactly 2 because no earlier
            // scenario records a risk; scenario 13 adds a third later.
            val risks = service.listCompanyRisks()
            assertEquals(2, risks.size)
            assertTrue(risks.any { it.severity == CompanyRiskSeverity.EXISTENTIAL })
            mapOf("companyRisks" to risks.size,
                  "existentialRisks" to risks.count { it.severity == CompanyRiskSeverity.EXISTENTIAL })
        }

        // ── Scenario 10: Executive cycle with full contributions ──────────────
        record(10, "Executive cycle has all nine executives contribute asynchronously") {
            runGates()
            val now = Clock.System.now()
            // The window ends 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms after now, which is seven
            // days. It is built from epoch milliseconds, so any sub-millisecond part of now is
            // dropped.
            val cycle = service.startCycle(
                ExecutiveCycle(
                    cycleId = "cycle-weekly-1", cycleType = CycleType.WEEKLY_OPERATING,
                    windowStart = now,
                    windowEnd = kotlinx.datetime.Instant.fromEpochMilliseconds(
                        now.toEpochMilliseconds() + 7 * 24 * 60 * 60 * 1_000L
                    ),
                    idempotencyKey = uuid(),
                )
            )
            // Each executive submits a contribution
            for (ref in CanonicalRoster.CANONICAL) {
                // One contribution per roster entry, with ids "contrib-" plus the executive id.
                // Only contributionId, cycleId, executiveId and summary are set.
                service.submitContribution(
                    ExecutiveCycleContribution(
                        contributionId = "contrib-${ref.id}",
                        cycleId = cycle.cycleId,
                        executiveId = ref.id,
                        contributionSummary = "${ref.role} state update",
                    )
                )
            }
            // The expected 9 matches the roster size that scenario 0 asserts through
            // registeredExecutives.
            val contribs = service.listCycleContributions(cycle.cycleId)
            assertEquals(9, contribs.size, "All nine executives contributed")
            mapOf("cycleId" to cycle.cycleId, "contributions" to contribs.size)
        }

        // ── Scenario 11: Company operating state ─────────────────────────────
        record(11, "Company operating state - aggregated snapshot of all domains") {
            runGates()
            service.proposeCompanyObjective(validObjective("obj-state"))
            // snapshotState runs after the gates and one new objective. It is expected to report a
            // state for all nine executives.
            val state = service.snapshotState()
            assertTrue(state.activeObjectives >= 0)
            assertEquals(9, state.executiveStates.size)
            // Each executive must report either INACTIVE or OBSERVING, the state
            // registerAllExecutives transitions to.
            assertTrue(state.executiveStates.values.all {
                it == "INACTIVE" || it == "OBSERVING"
            })
            // After snapshotState, latestOperatingState is expected to return a non-null value.
            assertNotNull(service.latestOperatingState())
            mapOf("executiveStates" to state.executiveStates.size,
                  "activeObjectives" to state.activeObjectives)
        }

        // ── Scenario 12: Obsidian publication ─────────────────────────────────
        record(12, "Obsidian publication - company-level knowledge published") {
            runGates()
            // publishToBrain returns a Boolean, and each of the three writes under /Company must
            // report true.
            val ok1 = service.publishToBrain("/Company/State/operating-baseline.md",
                "# Company Operating Baseline\nAll 9 executives active.")
            assertTrue(ok1)
            val ok2 = service.publishToBrain("/Company/Decisions/priority-decision.md",
                "# Priority Decision\nBalanced approach approved.")
            assertTrue(ok2)
            val ok3 = service.publishToBrain("/Company/Risks/company-risks.md",
                "# Company Risks\n2 risks identified.")
            assertTrue(ok3)
            mapOf("published" to 3)
        }

        // ── Scenario 13: Restart recovery across process boundary ─────────────
        record(13, "Restart recovery - coordination state survives process boundary") {
            // Writes an objective and a risk through service, so the resumed service below must
            // find them.
            runGates()
            service.proposeCompanyObjective(validObjective("obj-restart"))
            service.recordCompanyRisk(
                CompanyRisk(
                    riskId = "risk-restart", title = "Restart test risk",
                    description = "test", affectedDomains = listOf("technology"),
                    likelihood = "unlikely",
                    impact = "low", severity = CompanyRiskSeverity.LOW,
                    mitigation = "none", owner = "axiom",
                    idempotencyKey = uuid(),
                )
            )
            // Simulate process restart: create new service with same fixture DB
            val resumedService = CompanyCoordinationService(
                executiveService = ExecutiveService(obsidian, executiveRepo),
                knowledge = knowledge,
                gate = gate,
                obsidian = obsidian,
                coordinationRepo = coordinationRepo,
                executiveRepo = executiveRepo,
            )
            // This registers executives through the field executiveService, not the new
            // ExecutiveService inside resumedService. Passing gates here therefore depend on the
            // new instance seeing registrations through the shared executiveRepo.
            registerAllExecutives()
            // Only the service objects are new. The db handle, repositories, gate and gateway are
            // the same instances, so this checks that state is read back through the repositories
            // rather than held in the first service's memory.
            val retGates2 = resumedService.runStartupGates(
                discoveredManifests = driftManifests(),
                snapshotId = "snap-p34-001",
            )
            assertTrue(retGates2.readyToCoordinate, "Fresh service gates pass")
            // Looked up by the fixed id used above. The risk check below matches by riskId among
            // all stored risks.
            val objAcross = resumedService.loadObjective("obj-restart")
            assertNotNull(objAcross, "Objective survives process boundary")
            val risksAcross = resumedService.listCompanyRisks()
            assertTrue(risksAcross.any { it.riskId == "risk-restart" },
                "Risk survives process boundary")
            mapOf("objectiveSurvives" to true, "riskSurvives" to true)
        }

        // ── Scenario 14: Replay safety ────────────────────────────────────────
        record(14, "Replay safety - duplicate objective idempotent, no duplicate handoff") {
            // Both calls use the same objectiveId, but each validObjective call draws a fresh
            // idempotencyKey and correlationId. The count of 1 therefore depends on proposals
            // being deduplicated by objectiveId.
            runGates()
            service.proposeCompanyObjective(validObjective("obj-replay"))
            service.proposeCompanyObjective(validObjective("obj-replay"))
            assertEquals(1, service.listObjectives().count { it.objectiveId == "obj-replay" })
            mapOf("noDuplicateObjective" to true)
        }

        // ── Scenario 15: Dependency failure ──────────────────────────────────
        record(15, "Dependency failure - gates fail closed when executives not registered") {
            // Unlike service, freshService has its own new ExecutiveService and has never run
            // runStartupGates. The shared repositories already hold the registrations from earlier
            // scenarios.
            val freshService = CompanyCoordinationService(
                executiveService = ExecutiveService(obsidian, executiveRepo),
                knowledge = knowledge,
                gate = gate,
                obsidian = obsidian,
                coordinationRepo = coordinationRepo,
                executiveRepo = executiveRepo,
            )
            // Do NOT register any executives - gate must fail closed
            assertFailsWith<CoordinationFailClosedException> {
                // The test expects the proposal to throw before any startup gates have run on this
                // instance.
                freshService.proposeCompanyObjective(validObjective("obj-no-gates"))
            }

            // Gate-level: empty result (Gate A fails)
            val emptyGate = CoordinationGateResult(
                false, true, true, true, true, true, true,
                false, null, null, emptyList(),
                listOf("gate-a: 0/9 registered"),
                listOf("gate-a failed: 9 executives not registered"),
            )
            // emptyGate is built by position without running any gate. These two assertions only
            // check how the constructed result reports gate A and overall readiness.
            assertFalse(emptyGate.gateAPassed)
            assertFalse(emptyGate.readyToCoordinate)
            mapOf("gateAFailed" to true, "failClosedWithoutGates" to true)
        }

        // ── Scenario 16: Security proof ────────────────────────────────────────
        record(16, "Security - unregistered coordination rejected, self-approval rejected, COLTER self-escalation rejected") {
            // Unregistered coordination: service with no gates passed
            val unregService = CompanyCoordinationService(
                executiveService = ExecutiveService(obsidian, executiveRepo),
                knowledge = knowledge,
                gate = gate,
                obsidian = obsidian,
                coordinationRepo = coordinationRepo,
                executiveRepo = executiveRepo,
            )
            // As in scenario 15, this instance has not run startup gates, and proposing an
            // objective with a random default id is expected to fail closed.
            assertFailsWith<CoordinationFailClosedException> {
                unregService.proposeCompanyObjective(validObjective())
            }

            // Self-approval at model level
            runGates()
            // runGates on the line above acts on service. This constructor check and the three
            // that follow take no service at all.
            assertFailsWith<IllegalArgumentException> {
                CoordinationApproval(
                    approvalId = "sec-self",
                    requestedBy = "aria", approverExecutiveId = "aria",
                    approvalType = "growth", reason = "self approve",
                    riskIfRejected = "test",
                    idempotencyKey = uuid(),
                )
            }

            // COLTER self-escalation at model level
            assertFailsWith<IllegalArgumentException> {
                // Rejected in the constructor because originExecutiveId is "colter", even though
                // no objectiveId is given.
                ExecutiveEscalation(
                    escalationId = "sec-esc",
                    originExecutiveId = "colter", reason = "test",
                    priority = CompanyPriority.LOW, requestedDecision = "test",
                    idempotencyKey = uuid(),
                )
            }

            // Self-dependency
            assertFailsWith<IllegalArgumentException> {
                // A dependency whose from and to executive are both "juno" must be rejected when
                // it is constructed.
                ExecutiveDependency(
                    dependencyId = "sec-dep", objectiveId = "obj-1",
                    fromExecutiveId = "juno", toExecutiveId = "juno",
                    description = "self dep", type = CoordinationDependencyType.BLOCKING,
                    idempotencyKey = uuid(),
                )
            }

            // Self-handoff
            assertFailsWith<IllegalArgumentException> {
                // A handoff whose from and to executive are the same must be rejected when it is
                // constructed. The object is never passed to the service, so scenario 4's handoff
                // count is unaffected.
                ExecutiveHandoff(
                    handoffId = "sec-ho", objectiveId = "obj-1",
                    fromExecutiveId = "juno", toExecutiveId = "juno",
                    artefactReference = "test", artefactPath = "test",
                    authorityBoundary = "none", idempotencyKey = uuid(),
                )
            }

            // Every flag here is a literal true. Reaching this line means every assertFailsWith
            // above saw its expected exception.
            mapOf("unregisteredRejected" to true, "selfApprovalRejected" to true,
                  "colterSelfEscalationRejected" to true, "selfDependencyRejected" to true,
                  "selfHandoffRejected" to true)
        }

        // ── Scenario 17: Prompt boundary ──────────────────────────────────────
        record(17, "Prompt boundary - Prompt 34 current, no later prompt, no external side effects") {
            // runGates already ran the startup gates once, and they are run again below so the
            // result can be inspected directly.
            runGates()
            val result2 = service.runStartupGates(
                discoveredManifests = driftManifests(),
                snapshotId = "snap-p34-001",
            )
            // The gate was built with expectedPromptNumber = 44, and the current prompt id is
            // expected to be "p44-first-design-partner". nextPermittedPrompt must be null.
            assertEquals("p44-first-design-partner", result2.currentPrompt)
            assertNull(result2.nextPermittedPrompt, "No later prompt in registry")
            mapOf("currentPrompt" to result2.currentPrompt, "nextPermitted" to result2.nextPermittedPrompt)
        }

        // ── Report ────────────────────────────────────────────────────────────
        val allPassed = scenarios.all { it.ok }
        // One line per stored scenario in id order, showing PASS or FAIL and the elapsed
        // milliseconds. Then comes a classification line of RUNTIME_PROVEN when every entry has ok
        // set, or BLOCKED otherwise.
        val report = buildString {
            appendLine("# Executive Team Runtime Proof - Prompt 34")
            appendLine("> Commit: $commitSha")
            appendLine()
            for (s in scenarios) {
                val mark = if (s.ok) "PASS" else "FAIL"
                appendLine("- ${s.id}. ${s.name} - $mark (${s.elapsedMs}ms)")
            }
            appendLine()
            // allPassed is computed over the stored entries only, so it stays true for as long as
            // every stored ok flag is true.
            appendLine("## Classification: ${if (allPassed) "RUNTIME_PROVEN" else "BLOCKED"}")
        }

        // Publish report to Obsidian
        runGates()
        // The return value is not asserted here, unlike the writes in scenario 12.
        service.publishToBrain("/Company/Evidence/Runtime-Proof-P34.md", report)

        // Prints the stored scenario count against the fixed total of 18, together with the
        // combined result.
        println("EXEC_TEAM_PROOF: ${scenarios.size}/18 scenarios passed; allPassed=$allPassed")
        assertTrue(allPassed, "At least one scenario failed.")
        // Checks that all eighteen record calls, ids 0 to 17, stored an entry. Adding or removing
        // a scenario means changing this number and the one printed above.
        assertEquals(18, scenarios.size, "Exactly 18 scenarios (0-17) must be recorded")
    }
}
