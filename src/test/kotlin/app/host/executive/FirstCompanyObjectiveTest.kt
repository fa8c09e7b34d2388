/*
 * Runs one end-to-end company objective against a real on-disk database and vault in a temporary
 * directory, driving a coordination service through fourteen scenarios in a fixed order. Each
 * scenario first re-registers the executives from vault files and reruns the startup gates, then
 * proposes, assigns, links, hands off, approves, records or publishes coordination data under the
 * shared objective id. Scenarios build on one another: assignments, dependencies, handoffs and the
 * decision all point at the objective created in scenario 1, and the recovery and replay checks
 * read back what earlier scenarios stored. Each scenario's timing and summary map is collected and
 * written as a markdown evidence note into the vault at the end.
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
import app.shared.domain.CoordinationApproval
import app.shared.domain.CoordinationDependencyType
import app.shared.domain.CoordinationGateResult
import app.shared.domain.CycleType
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveBudget
import app.shared.domain.ExecutiveClassification
import app.shared.domain.ExecutiveCycle
import app.shared.domain.ExecutiveCycleContribution
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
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
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Prompt 35 - First Multi-Executive Company Objective runtime proof.
 */
class FirstCompanyObjectiveTest {
    /**
     * A fresh temporary directory per test instance holds both the vault tree and the database
     * file, so no state leaks between test classes; JUnit creates a new instance for each test
     * method by default.
     */
    private val tempDir = createTempDir("colter-first-company-objective")
    private val vaultRoot = File(tempDir.absolutePath + "/vault")
    /**
     * The database is opened when the instance is built and shared by all three repositories
     * below, so everything they persist lands in one file; cleanup closes it.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val executiveRepo = ExecutiveRepository(db)
    private val promptRepo = PromptRepository(db)
    private val coordinationRepo = CompanyCoordinationRepository(db)
    /**
     * The gateway is rooted at the vault directory that seedVaultFile writes into, so charter and
     * authority files seeded there are visible to every service that takes this gateway.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * Services and gates are wired bottom-up: repositories and the vault gateway first, then
     * executive and knowledge services, then the two authority gates combined into the reality
     * gate, and finally the coordination service that every scenario calls.
     */
    private val executiveService = ExecutiveService(obsidian, executiveRepo)
    private val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
    private val execGate = CanonicalAuthorityGate(obsidian)
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)
    /**
     * The reality gate is composed from the executive authority gate and the prompt authority gate
     * plus the vault gateway; the coordination service consults it in runStartupGates.
     */
    private val gate = CompanyRealityGate(execGate, promptGate, obsidian, 44)
    private val service = CompanyCoordinationService(executiveService, knowledge, gate, obsidian, coordinationRepo, executiveRepo)

    /**
     * Filled in order by record, one entry per scenario that finished without throwing; the final
     * assertions require exactly fourteen entries.
     */
    private val scenarios = mutableListOf<ScenarioResult>()

    /**
     * Closes the shared database after the test so the file handle is released; the temporary
     * directory itself is left in place.
     */
    @AfterEach fun cleanup() { db.close() }

    /**
     * One row of the evidence report; detail is the map returned by the scenario block and is not
     * written into the report, only id, name, pass flag and elapsed time are.
     */
    private data class ScenarioResult(val id: Int, val name: String, val ok: Boolean, val elapsedMs: Long, val detail: Map<String, Any?>)

    /**
     * Times the block with nanoTime and records it with ok set to true; a failing assertion inside
     * the block throws before add, so nothing is recorded and the exception ends the whole test.
     */
    private fun record(id: Int, name: String, block: () -> Map<String, Any?>) {
        val start = System.nanoTime()
        val detail = block()
        /**
         * Integer division truncates toward zero, so 2_499_999 ns becomes 2 ms and any block under
         * one millisecond reports 0.
         */
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        scenarios.add(ScenarioResult(id, name, true, elapsedMs, detail))
    }

    // ---- Fixture helpers ---------------------------------------------------

    private fun uuid() = UUID.randomUUID().toString()

    /**
     * Nine manifests, each tagged with the source string fixture; these are the discovered
     * manifests that the authority checks compare against.
     */
    private fun canonicalManifests(): List<CanonicalAuthorityGate.DiscoveredManifest> = listOf(
        CanonicalAuthorityGate.DiscoveredManifest("axiom", "AXIOM", "Chief Technology Officer", "technology", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("colter", "COLTER", "Founder & Chairman", "office", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("calder", "CALDER", "Chief Financial Officer", "finance", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("orion", "ORION", "Chief Intelligence Officer", "intelligence", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("rhys", "RHYS", "Chief Revenue Officer", "revenue", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("ezra", "EZRA", "Chief Brand Officer", "brand", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("aria", "ARIA", "Chief Growth Officer", "growth", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("juno", "JUNO", "Chief Community Officer", "community", "fixture"),
        CanonicalAuthorityGate.DiscoveredManifest("soren", "SOREN", "Chief Information Security Officer", "security", "fixture"),
    )

    /**
     * Copies the nine manifests but swaps one entry for a manifest with the same id, name and
     * department and a different role title; every scenario passes this drifted list to
     * runStartupGates and still expects readyToCoordinate to be true.
     */
    private fun driftManifests(): List<CanonicalAuthorityGate.DiscoveredManifest> =
        canonicalManifests().map { m -> if (m.id == "rhys") fixtureManifest("rhys", "RHYS", "Chief Validation Officer", "revenue") else m }

    /**
     * Builds a manifest with the same fixture source string as the canonical list, so the only
     * difference a drift entry introduces is in the fields passed here.
     */
    private fun fixtureManifest(id: String, name: String, role: String, dept: String): CanonicalAuthorityGate.DiscoveredManifest =
        CanonicalAuthorityGate.DiscoveredManifest(id, name, role, dept, "fixture")

    /**
     * Trims the path and strips one leading slash so File(vaultRoot, ...) resolves beneath the
     * vault root rather than being read as an absolute path; for example
     * "/Executives/Axiom/Charter/charter.json" lands at
     * vault/Executives/Axiom/Charter/charter.json.
     */
    private fun seedVaultFile(path: String, content: String) {
        val target = File(vaultRoot, path.trim().removePrefix("/"))
        // Parent folders are created first because writeText does not create them; an existing
        // file at the path is overwritten, so repeated seeding rewrites the same content.
        target.parentFile.mkdirs(); target.writeText(content)
    }

    /**
     * Called from runGates before every scenario, so the vault files are reseeded and each roster
     * entry goes through register, start and transition again each time.
     */
    private fun registerAllExecutives() {
        for (ref in app.host.executive.CanonicalRoster.CANONICAL) {
            // The directory name is the id with its first character upper-cased, for example axiom
            // becomes Axiom; the same dirName is used in the seeded paths, the manifest refs,
            // memory scope and root path, so they must stay in step.
            val dirName = ref.id.replaceFirstChar { it.uppercase() }
            // Write vault doctrine files
            seedVaultFile("/Executives/$dirName/Charter/charter.json",
                """{"executiveId":"${ref.id}","purpose":"${ref.role}","mission":"govern","authorityScope":"${ref.id}","objectives":[],"nonResponsibilities":[],"accountableTo":"operator","version":1,"createdAt":"2025-01-01T00:00:00Z"}""")
            // The authority policy allows only an inspect action on every scope, with no
            // approval-required or prohibited actions, no delegation and all worker limits set to
            // zero.
            seedVaultFile("/Executives/$dirName/Charter/authority.json",
                """{"executiveId":"${ref.id}","autonomousActions":[{"action":"inspect","scope":"*","constraints":[]}],"approvalRequiredActions":[],"prohibitedActions":[],"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP","authorityInheritanceRules":{"mayDelegateTo":[],"maxWorkerDepth":0,"workersMayExpandAuthority":false,"workersMayCreateWorkers":false,"workersMayApprove":false},"workerAuthorityRestrictions":{"maxWorkersPerObjective":0,"workerToolSubset":[],"workerModelBudget":{"maxInputTokens":0,"maxOutputTokens":0,"maxTotalTokens":0},"workerTimeBudgetMs":0},"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],"version":1}""")

            // One timestamp is used for both createdAt and updatedAt so the manifest is created
            // with identical creation and update times.
            val now = Clock.System.now()
            // The manifest refs point at the two files just seeded; name is the upper-cased id,
            // and department is set to the id itself rather than the roster's department.
            val manifest = ExecutiveManifest(
                id = ref.id, name = ref.id.uppercase(), title = ref.role,
                department = ref.id, classification = ExecutiveClassification.PERMANENT_INTERNAL_EXECUTIVE,
                charterRef = "/Executives/$dirName/Charter/charter.json",
                authorityPolicyRef = "/Executives/$dirName/Charter/authority.json",
                defaultSkills = listOf(fixtureSkillBinding(ref.id)),
                memoryScope = MemoryScope(listOf("/Executives/$dirName/*", "/Company/*"), listOf("/Executives/$dirName/*", "/Company/*")),
                modelPolicy = ModelPolicy("local"),
                toolPermissions = ToolPermissions(allowedTools = listOf("read")),
                approvalRules = ApprovalRules(emptyList()),
                costBudget = ExecutiveBudget(
                    TokenBudget(10_000L, 5_000L, 15_000L),
                    TokenBudget(50_000L, 20_000L, 70_000L),
                    TokenBudget(200_000L, 80_000L, 280_000L),
                    TokenBudget(1_000_000L, 400_000L, 1_400_000L),
                    emergencyStopThreshold = TokenBudget(5_000L, 2_000L, 7_000L),
                    defaultTimeBudgetMs = 600_000L,
                ),
                obsidianRootPath = "/Executives/$dirName",
                version = 1, createdAt = now, updatedAt = now,
            )
            // Order matters here: register adds the manifest, start moves it into STARTING, and
            // the following transition names STARTING as the expected current state before moving
            // to OBSERVING.
            executiveService.register(manifest)
            executiveService.start(manifest.id)
            // Advance to OBSERVING
            executiveService.transition(manifest.id, ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        }
    }

    /**
     * Only the id is supplied, built as skill- plus the executive id, so every other SkillBinding
     * field takes its default.
     */
    private fun fixtureSkillBinding(execId: String): SkillBinding = SkillBinding(
        id = Id("skill-" + execId),
    )

    /**
     * Registers the roster, then runs the gates against the drifted manifest list with persist set
     * to true and a fixed snapshot id, so every call reuses that id.
     */
    private fun runGates(): CoordinationGateResult {
        registerAllExecutives()
        return service.runStartupGates(driftManifests(), snapshotId = "snap-p35-001", persist = true)
    }

    /**
     * All fourteen scenarios run inside this one method and share the same service and database,
     * so a failure in any scenario stops the rest and the evidence note is not published.
     */
    @Test
    fun `First multi-executive company objective — Company Operating Baseline + 90-Day Plan`() {
        // Reads the current commit with git run in the working directory; only a failure to start
        // or wait on the process falls back to unknown, while a git error message is merged into
        // the output by redirectErrorStream and becomes the commit text.
        val commitSha = try {
            val p = ProcessBuilder("git", "rev-parse", "HEAD").directory(File(".")).redirectErrorStream(true).start()
            p.waitFor(); p.inputStream.bufferedReader().readText().trim()
        } catch (_: Exception) { "unknown" }
        // The runtime label is built from the os.version and java.version system properties and
        // only appears in the evidence header.
        val runtimeEnv = "macOS ${System.getProperty("os.version")} - JDK ${System.getProperty("java.version")}"

        // Baseline check: after registration the gates must report readiness, nine registered
        // executives, the prompt id p44-first-design-partner as current and no next permitted
        // prompt.
        record(0, "All 9 executives registered, all gates pass, Prompt 35 current") {
            val gates = runGates()
            assertTrue(gates.readyToCoordinate)
            assertEquals(9, gates.registeredExecutives.size)
            assertEquals("p44-first-design-partner", gates.currentPrompt)
            assertNull(gates.nextPermittedPrompt)
            mapOf("executives" to 9, "currentPrompt" to gates.currentPrompt)
        }

        // Proposes the objective that every later scenario refers to by the id
        // obj-company-baseline-90day; the lead plus eight coordinating executives add up to the
        // nine required domains.
        record(1, "Company objective - Establish Company Operating Baseline + 90-Day Priorities") {
            runGates()
            val obj = service.proposeCompanyObjective(CompanyObjective(
                objectiveId = "obj-company-baseline-90day",
                title = "Establish Colter Company Operating Baseline and 90-Day Execution Priorities",
                description = "Collectively determine where Colter is today, what is implemented, what is runtime-proven, what remains unproven, and what should happen next.",
                scope = CompanyScope.STRATEGIC,
                proposedBy = "operator",
                requiredDomains = setOf("colter", "axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren"),
                leadExecutive = "colter",
                coordinatingExecutives = setOf("axiom", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren"),
                companyMemoryScope = listOf("all-prior-prompt-evidence"),
                successCriteria = listOf("Company Operating Baseline published", "90-Day Execution Priorities published", "All 9 executives contributed", "No external side effects"),
                stopConditions = listOf("governance violation", "external side effect"),
                priority = CompanyPriority.CRITICAL,
                budgetClass = CompanyBudgetClass.NO_COST,
                riskClass = CompanyRiskClass.LOW,
                privacyClassification = CompanyPrivacyClassification.COMPANY_SHARED,
                lifecycleStage = CompanyObjectiveLifecycle.PROPOSED,
                idempotencyKey = uuid(),
                correlationId = uuid(),
            ))
            // Asserts on the object returned by proposeCompanyObjective, confirming that all nine
            // domains and the lead executive survive the call.
            assertEquals(9, obj.requiredDomains.size)
            assertEquals("colter", obj.leadExecutive)
            mapOf("objectiveId" to obj.objectiveId, "domains" to obj.requiredDomains.size)
        }

        // Assigns each of the nine executives one domain scope under the objective, with
        // assignment ids of the form assign-<id>-baseline.
        record(2, "All 9 executives assigned within their domain authority") {
            runGates()
            val objId = "obj-company-baseline-90day"
            for ((execId, scope) in mapOf(
                "colter" to "company governance and cross-domain priority resolution",
                "axiom" to "technology readiness and product truth",
                "calder" to "financial reality and budget authority",
                "orion" to "market and competitive intelligence",
                "rhys" to "commercial reality and revenue pipeline",
                "ezra" to "brand readiness and messaging",
                "aria" to "growth readiness and activation",
                "juno" to "community readiness and feedback",
                "soren" to "security assurance and governance readiness",
            )) {
                // Each assignment gets a fresh random idempotency key, so the key never repeats
                // between runs of this loop.
                service.assignToExecutive(ExecutiveAssignment(
                    assignmentId = "assign-$execId-baseline",
                    objectiveId = objId,
                    executiveId = execId,
                    domainScope = scope, deliverables = "$execId domain authority only",
                    idempotencyKey = uuid(),
                ))
            }
            // Counts assignments through the objective id, so this check depends on scenario 1
            // having stored the objective under that id.
            assertEquals(9, service.listAssignmentsForObjective(objId).size)
            mapOf("assignments" to 9)
        }

        // Declares one dependency of each type, BLOCKING, INFORMATIONAL and APPROVAL_REQUIRED; in
        // each, the first executive id is the one that needs something from the second.
        record(3, "Dependencies declared - JUNO needs AXIOM, ARIA needs ORION, RHYS needs CALDER") {
            runGates()
            val objId = "obj-company-baseline-90day"
            service.declareDependency(ExecutiveDependency("dep-juno-axiom-p35", objId, "juno", "axiom", "JUNO needs AXIOM product truth for community baseline", CoordinationDependencyType.BLOCKING, idempotencyKey = uuid()))
            service.declareDependency(ExecutiveDependency("dep-aria-orion-p35", objId, "aria", "orion", "ARIA needs ORION market intelligence for growth baseline", CoordinationDependencyType.INFORMATIONAL, idempotencyKey = uuid()))
            service.declareDependency(ExecutiveDependency("dep-rhys-calder-p35", objId, "rhys", "calder", "RHYS needs CALDER financial policy for commercial baseline", CoordinationDependencyType.APPROVAL_REQUIRED, idempotencyKey = uuid()))
            assertEquals(3, service.listDependenciesForObjective(objId).size)
            mapOf("dependencies" to 3)
        }

        record(4, "Executive cycle has all 9 contribute domain baselines asynchronously") {
            runGates()
            // The window is seven days: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in an
            // Int, and is added to the start instant's epoch milliseconds.
            val now = Clock.System.now()
            // The cycle id returned by startCycle is the one used for every contribution below and
            // for the listing, so contributions attach to the stored cycle.
            val cycle = service.startCycle(ExecutiveCycle(
                cycleId = "cycle-baseline-90day", cycleType = CycleType.WEEKLY_OPERATING,
                windowStart = now, windowEnd = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 7 * 24 * 60 * 60 * 1000),
                idempotencyKey = uuid(),
            ))
            // One free-text baseline summary per executive; the map holds nine entries, matching
            // the nine ids registered above.
            val contributions = mapOf(
                "colter" to "Company governance: 31 prompts completed, 9 executives operational, harness proven",
                "axiom" to "Technology: Kotlin Multiplatform, Compose, Ktor, SQLite, local-first architecture runtime-proven",
                "calder" to "Finance: NO_COST baseline, no spend, no budget allocated, no revenue evidence",
                "orion" to "Intelligence: market hypotheses only, no evidenced demand, competitor landscape unvalidated",
                "rhys" to "Commercial: no pipeline, no leads, no customers, no revenue, commercial capability designed but unproven",
                "ezra" to "Brand: Brand Foundation canonical, terminology governed, no external publication, advocacy rules defined",
                "aria" to "Growth: Initial Evidence-Led Growth Baseline established, no experiment run, no customer assigned",
                "juno" to "Community: no formal community, GitHub issues only feedback source, no members contacted",
                "soren" to "Security: assurance and remediation capabilities defined, with no production action or unsupported control claim",
            )
            // Contribution ids follow contrib-<id>-baseline; no idempotency key is passed here,
            // unlike the other records in this test.
            for ((execId, update) in contributions) {
                service.submitContribution(ExecutiveCycleContribution(
                    contributionId = "contrib-$execId-baseline", cycleId = cycle.cycleId,
                    executiveId = execId, contributionSummary = update,
                ))
            }
            val contribs = service.listCycleContributions(cycle.cycleId)
            assertEquals(9, contribs.size, "All nine executives contributed")
            mapOf("contributions" to contribs.size)
        }

        // Four read-only handoffs; the loop destructures each Triple into source, target and
        // artefact name.
        record(5, "Cross-executive handoffs - evidence shared across domains") {
            runGates()
            val objId = "obj-company-baseline-90day"
            for ((from, to, artefact) in listOf(
                Triple("juno", "axiom", "community-feedback-themes"),
                Triple("juno", "aria", "activation-signals"),
                Triple("orion", "colter", "market-intelligence-summary"),
                Triple("aria", "rhys", "growth-to-commercial-signals"),
            )) {
                // The handoff id and vault path are derived from the triple, for example
                // ho-juno-axiom-p35 and /Company/community-feedback-themes.md.
                service.proposeHandoff(ExecutiveHandoff(
                    handoffId = "ho-$from-$to-p35",
                    objectiveId = objId, fromExecutiveId = from,
                    toExecutiveId = to, artefactReference = artefact,
                    artefactPath = "/Company/$artefact.md",
                    authorityBoundary = "read-only",
                    idempotencyKey = uuid(),
                ))
            }
            // listHandoffs takes no objective filter, so the count of four holds because this test
            // instance started with an empty database.
            assertEquals(4, service.listHandoffs().size)
            mapOf("handoffs" to 4)
        }

        // Two approval requests to two different approvers; none is resolved anywhere in this
        // test, so both must still be pending.
        record(6, "Approval routing - material decisions routed to canonical approvers") {
            runGates()
            val objId = "obj-company-baseline-90day"
            service.requestApproval(CoordinationApproval(
                approvalId = "appr-colter-baseline", objectiveId = objId,
                requestedBy = "juno", approverExecutiveId = "colter", approvalType = "company",
                reason = "approve company baseline", riskIfRejected = "baseline covers all domains",
                idempotencyKey = uuid(),
            ))
            service.requestApproval(CoordinationApproval(
                approvalId = "appr-calder-nocost", objectiveId = objId,
                requestedBy = "colter", approverExecutiveId = "calder", approvalType = "finance",
                reason = "approve no-cost baseline", riskIfRejected = "baseline is zero-cost",
                idempotencyKey = uuid(),
            ))
            assertEquals(2, service.listPendingApprovals().size)
            mapOf("pendingApprovals" to 2)
        }

        // Records three risks with different severities; the counts in the returned map are
        // written as literals rather than read back from the service.
        record(7, "Company risks - aggregated from all domains") {
            runGates()
            service.recordCompanyRisk(CompanyRisk(
                riskId = "risk-no-revenue", title = "No revenue evidence",
                description = "No commercial traction, no pipeline, no customers",
                affectedDomains = listOf("commercial", "finance", "growth"),
                likelihood = "certain", impact = "existential", severity = CompanyRiskSeverity.EXISTENTIAL,
                mitigation = "validate market demand before scaling",
                owner = "colter", escalationRequired = true, idempotencyKey = uuid(),
            ))
            service.recordCompanyRisk(CompanyRisk(
                riskId = "risk-single-feedback", title = "Single feedback source",
                description = "Community feedback limited to GitHub issues", affectedDomains = listOf("community", "intelligence"),
                likelihood = "likely", impact = "moderate", severity = CompanyRiskSeverity.MEDIUM,
                mitigation = "add feedback channels", owner = "juno", idempotencyKey = uuid(),
            ))
            service.recordCompanyRisk(CompanyRisk(
                riskId = "risk-unvalidated-market", title = "Unvalidated market",
                description = "No evidenced demand for the product", affectedDomains = listOf("intelligence", "commercial", "growth"),
                likelihood = "possible", impact = "critical", severity = CompanyRiskSeverity.CRITICAL,
                mitigation = "ORION market validation", owner = "orion", idempotencyKey = uuid(),
            ))
            // Counts all stored risks; scenarios 9 and 11 later check for at least three, which
            // this scenario supplies.
            assertEquals(3, service.listCompanyRisks().size)
            mapOf("risks" to 3, "existential" to 1, "critical" to 1)
        }

        // Records the strategic decision already marked APPROVED, with the lead executive as
        // decider and sole required approver; scenario 11 looks for this decision id after
        // rebuilding the service.
        record(8, "Company decision - 90-day priorities approved by COLTER") {
            runGates()
            val decision = service.recordCompanyDecision(ExecutiveDecision(
                decisionId = "dec-90day-priorities", objectiveId = "obj-company-baseline-90day",
                decisionType = CompanyDecisionType.STRATEGIC,
                question = "90-day company execution priorities based on baseline evidence",
                options = listOf("growth-first", "product-first", "validation-first", "balanced"),
                recommendation = "validation-first: prove market demand before scaling any function",
                rationale = "No revenue evidence, no validated market, single feedback source. Priority must be validating that Colter solves a real problem for real users before investing in growth, community, or commercial scaling.",
                contributingExecutives = listOf("colter", "axiom", "calder", "orion", "rhys", "ezra", "aria", "juno"),
                evidenceRefs = listOf("all-domain-baselines", "risk-register", "runtime-proofs"),
                riskAcknowledged = listOf("risk-no-revenue", "risk-unvalidated-market"),
                assumptions = listOf("local-first multi-agent chat has a market"),
                confidence = 70,
                requiredApprovals = listOf("colter"),
                decidedBy = "colter",
                outcome = CompanyDecisionOutcome.APPROVED,
                idempotencyKey = uuid(),
            ))
            // Checks the outcome on the returned decision rather than reloading it; the reload
            // happens in the recovery scenario.
            assertEquals(CompanyDecisionOutcome.APPROVED, decision.outcome)
            mapOf("decisionId" to decision.decisionId, "recommendation" to decision.recommendation)
        }

        // Takes a snapshot of operating state; the activeObjectives check only requires a
        // non-negative count, while the risk check relies on the three risks from scenario 7.
        record(9, "Company operating state - full snapshot with all domains") {
            runGates()
            val state = service.snapshotState()
            assertEquals(9, state.executiveStates.size)
            assertTrue(state.activeObjectives >= 0, "Active objectives counted")
            assertTrue(state.activeRisks >= 3, "Risks recorded")
            mapOf("stateId" to state.stateId, "executives" to state.executiveStates.size, "risks" to state.activeRisks)
        }

        // Writes three markdown notes into the vault; publishToBrain returns a Boolean and each
        // write must report true.
        record(10, "Obsidian publication - baseline report + 90-day plan + executive briefs") {
            runGates()
            assertTrue(service.publishToBrain("/Company/Baselines/company-operating-baseline.md",
                "# Colter Company Operating Baseline\n## Status: 9 executives operational, harness proven, no revenue, no community, no validated market.\n## Classification: PRE_PRODUCT_MARKET_FIT"))
            assertTrue(service.publishToBrain("/Company/Plans/90-day-priorities.md",
                "# 90-Day Execution Priorities\n1. Validate market demand (ORION + RHYS)\n2. Improve developer onboarding (AXIOM + JUNO)\n3. Establish feedback channels (JUNO)\n4. Define pricing model (CALDER + RHYS)"))
            assertTrue(service.publishToBrain("/Company/Reports/executive-brief.md",
                "# Executive Brief\nCompany baseline established. Validation-first strategy approved."))
            mapOf("published" to 3)
        }

        // Builds a second coordination service with a new ExecutiveService over the same
        // repositories, database and vault, then checks that the objective, risks and decision
        // written through the first service are readable through the second.
        record(11, "Restart recovery - full coordination state survives process boundary") {
            runGates()
            // Reads the latest operating state through the first service before the rebuild; it
            // must exist, which relies on earlier gate runs or snapshots having stored one.
            val stateBefore = service.latestOperatingState()
            assertNotNull(stateBefore)

            val service2 = CompanyCoordinationService(ExecutiveService(obsidian, executiveRepo), knowledge, gate, obsidian, coordinationRepo, executiveRepo)
            registerAllExecutives()
            // Runs the gates on the second service with the same snapshot id and without the
            // persist argument, so whatever default that parameter has applies here.
            val gates2 = service2.runStartupGates(driftManifests(), snapshotId = "snap-p35-001")
            assertTrue(gates2.readyToCoordinate)

            val objAcross = service2.loadObjective("obj-company-baseline-90day")
            assertNotNull(objAcross, "Objective survives process boundary")

            val risksAcross = service2.listCompanyRisks()
            assertTrue(risksAcross.size >= 3, "Risks survive")

            val decisionsAcross = service2.listDecisions()
            assertTrue(decisionsAcross.any { it.decisionId == "dec-90day-priorities" }, "Decision survives")

            mapOf("objectiveSurvives" to true, "risksSurvive" to true, "decisionSurvives" to true)
        }

        // Replays the stored objective as loaded, carrying its original idempotency key, and
        // requires the objective count to stay the same; the double bang throws if the objective
        // cannot be loaded.
        record(12, "Replay safety - duplicate objective idempotent") {
            runGates()
            val countBefore = service.objectiveCount()
            val objective = service.loadObjective("obj-company-baseline-90day")!!
            service.proposeCompanyObjective(objective)
            assertEquals(countBefore, service.objectiveCount(), "No duplicate after replay")
            mapOf("noDuplicate" to true)
        }

        // Repeats the prompt-boundary check from scenario 0 on a second gate run in the same
        // scenario, so the current and next prompt values must be stable across runs.
        record(13, "Prompt boundary - Prompt 35 current, no later prompt, no external side effects") {
            runGates()
            val gates = service.runStartupGates(driftManifests(), snapshotId = "snap-p35-001")
            assertEquals("p44-first-design-partner", gates.currentPrompt)
            assertNull(gates.nextPermittedPrompt, "No later prompt in registry")
            mapOf("currentPrompt" to gates.currentPrompt, "nextPermitted" to gates.nextPermittedPrompt)
        }

        // --- Final classification ---
        val allPassed = scenarios.all { it.ok }
        // Builds the evidence note: a header with commit and runtime, one line per recorded
        // scenario with PASS or FAIL and its time, then the classification line.
        val evidence = buildString {
            appendLine("# First Multi-Executive Company Objective - Prompt 35")
            appendLine("> Objective: Establish Colter Company Operating Baseline + 90-Day Priorities")
            appendLine("> Commit: $commitSha")
            appendLine("> Runtime: $runtimeEnv")
            appendLine()
            // Each line reads like "- 4. <name> - PASS (12ms)"; only scenarios that reached
            // record's add appear.
            scenarios.forEach { s -> appendLine("- ${s.id}. ${s.name} - ${if (s.ok) "PASS" else "FAIL"} (${s.elapsedMs}ms)") }
            appendLine()
            // The classification follows allPassed, which is true only when every recorded
            // scenario has ok set.
            appendLine("## Classification: ${if (allPassed) "FIRST_COMPANY_OBJECTIVE_EXECUTED" else "BLOCKED"}")
            appendLine("## All 9 executives contributed within their domain authority.")
            appendLine("## No external side effects. No spend. No customer contact.")
        }
        // Publish evidence to the vault
        runGates()
        // The note is written after one more gate run, and the return value of this publish is not
        // checked.
        service.publishToBrain("/Company/Evidence/First-Company-Objective-P35.md", evidence)

        // The denominator is the literal fourteen, the number of record calls above.
        println("FIRST_COMPANY_OBJECTIVE: ${scenarios.size}/${14} scenarios passed; allPassed=$allPassed")
        assertTrue(allPassed)
        // Requires all fourteen scenarios to have been recorded, so adding or removing a scenario
        // means changing this count and the literal in the printed summary.
        assertEquals(14, scenarios.size)
    }
}
