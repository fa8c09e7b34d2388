/*
 * Exercises PromptLibraryGovernanceService end to end against a real PromptRepository on a
 * database file and a LocalObsidianGateway, both placed under a temporary directory made for each
 * test instance. The builder helpers produce definitions and receipts with valid defaults, and
 * each test overrides only the fields it probes. A test registers through the service, then calls
 * one operation: an execution transition, dependency check, completion evaluation, receipt
 * publication, supersession, next-prompt resolution, execution lock, authority gate or
 * reconciliation step. The service and the helpers share one repository, so hashes built in the
 * helpers come from the same contentHash the service stores. The database opened at construction
 * is closed after each test by cleanup.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.PromptRepository
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.DriftSeverity
import app.shared.domain.DriftType
import app.shared.domain.PromptAuthorityException
import app.shared.domain.PromptAuthorityStatus
import app.shared.domain.PromptCategory
import app.shared.domain.PromptDefinition
import app.shared.domain.PromptDependency
import app.shared.domain.PromptDependencyType
import app.shared.domain.PromptDriftRecord
import app.shared.domain.PromptExecutionReceipt
import app.shared.domain.PromptExecutionStatus
import app.shared.domain.PromptOrigin
import app.shared.domain.PromptResolutionStatus
import app.shared.domain.PromptRoadmapReconciliationReport
import app.shared.domain.ReconciliationOutcome
import app.shared.domain.ReconciliationStage
import app.shared.domain.RetentionStatus
import app.shared.domain.ValidationResult
import java.io.File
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
 * Tests for the PromptLibraryGovernanceService.
 */
class PromptLibraryGovernanceServiceTest {

    /**
     * JUnit Jupiter builds a new test instance for each test method by default, so every test gets
     * its own directory, database file and vault, and no registry state carries over between
     * tests.
     */
    private val tempDir = createTempDir("colter-prompt-gov")
    /**
     * Root directory given to LocalObsidianGateway; it sits inside the per-test directory, so
     * published notes stay with the test's other files.
     */
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * Opened eagerly at construction; Scenario 6 reopens the same file path to check that registry
     * and receipt state persist across a new service.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    /**
     * The same repository instance supplies contentHash to the builders below, so hashes in the
     * test data come from the repository the service uses.
     */
    private val repo = PromptRepository(db)
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * Unit under test; registration, lifecycle, gate and reconciliation calls all go through it
     * rather than straight to the repository.
     */
    private val gov = PromptLibraryGovernanceService(repo, obsidian)

    /**
     * Runs after every test so the database handle opened in the field initializer is released.
     */
    @AfterEach
    fun cleanup() { db.close() }

    // -----------------------------------------------------------------------
    // Test helpers
    // -----------------------------------------------------------------------

    private fun origin(id: String) = PromptOrigin(
        viewId = "canonical-operator-prompt",
        threadId = "operator",
        messageId = "prompt-library:$id",
        operator = "operator",
        registeredAt = Clock.System.now(),
    )

    /**
     * Defaults describe a DRAFT, NOT_STARTED GOVERNANCE prompt that needs runtime proof and has no
     * dependencies. Arguments are positional, so their order must follow the PromptDefinition
     * constructor. Approver and approval time are filled only when status is APPROVED or
     * AUTHORITATIVE, the two statuses the tests show need an approver. The default hash input
     * includes id and version, so p-test-1 at version 2 hashes a different string than at version
     * 1.
     */
    private fun validDefinition(
        promptId: String = "p-test-1",
        promptNumber: Int = 99,
        title: String = "Test Prompt",
        version: Int = 1,
        status: PromptAuthorityStatus = PromptAuthorityStatus.DRAFT,
        executionStatus: PromptExecutionStatus = PromptExecutionStatus.NOT_STARTED,
        contentHash: String = repo.contentHash("test-content-$promptId-$version"),
        relatedExecutive: String? = null,
        category: PromptCategory = PromptCategory.GOVERNANCE,
        dependencies: List<PromptDependency> = emptyList(),
        runtimeProofRequired: Boolean = true,
        completionCriteria: List<String> = listOf("build passes", "tests pass"),
        supersedes: String? = null,
        supersededBy: String? = null,
    ) = PromptDefinition(
        promptId,
        promptNumber,
        title,
        "Test purpose",
        "prompts/$promptId.md",
        version,
        contentHash,
        status,
        executionStatus,
        origin(promptId),
        if (status in listOf(PromptAuthorityStatus.APPROVED, PromptAuthorityStatus.AUTHORITATIVE)) "operator" else null,
        if (status in listOf(PromptAuthorityStatus.APPROVED, PromptAuthorityStatus.AUTHORITATIVE)) Clock.System.now() else null,
        null,
        supersedes,
        supersededBy,
        relatedExecutive,
        category,
        "cross-cutting; no executive-specific logic",
        emptyList(),
        dependencies,
        emptyList(),
        completionCriteria,
        listOf("build-log", "test-log"),
        runtimeProofRequired,
        listOf("domain types", "service", "tests"),
        listOf("secrets", "executive forks"),
        emptyList(),
        Clock.System.now(),
        Clock.System.now(),
        null,
        RetentionStatus.ACTIVE,
        1,
    )

    /**
     * Builds a receipt whose ids derive from traceId: trace-1 gives receipt id rcpt-trace-1, and
     * both validation results are valid. Tests change receiptId while keeping traceId to check
     * that publication deduplicates on the trace.
     */
    private fun validReceipt(
        promptId: String = "p-test-1",
        traceId: String = "trace-1",
        promptNumber: Int = 99,
        classification: PromptExecutionStatus = PromptExecutionStatus.COMPLETED,
    ) = PromptExecutionReceipt(
        receiptId = "rcpt-$traceId",
        promptId = promptId,
        promptNumber = promptNumber,
        promptVersion = 1,
        promptContentHash = repo.contentHash("receipt-$traceId"),
        authorityValidation = ValidationResult(true, "authority valid", null),
        dependencyValidation = ValidationResult(true, "deps valid", null),
        actor = "operator",
        model = null,
        runtime = "axiom-executive-harness",
        branchName = "base-sha",
        startedAt = Clock.System.now(),
        completedAt = Clock.System.now(),
        executiveId = "Colter",
        machineAssignmentId = null,
        changedFiles = listOf("src/PromptGovernance.kt"),
        commits = listOf("abc123"),
        testsRun = listOf(":services:host:test"),
        buildOutputReferences = listOf("build/reports/test"),
        runtimeProofReferences = listOf("runtime-evidence-1"),
        obsidianNoteReferences = emptyList(),
        repositoryPushResults = emptyList(),
        approvals = listOf("operator"),
        result = classification,
        failureReason = null,
        traceId = traceId,
    )

    /** Seed the prompts p14–p17 for roadmap-related tests. */
    private fun seedCanonicalSequence(): List<PromptDefinition> {
        // Four prompts numbered 14 to 17 at distinct execution stages. p16 is IN_PROGRESS, so
        // next-prompt resolution from it stays blocked until advanceToCompleted walks it forward,
        // and p17 depends on p16 reaching COMPLETED.
        val defs = listOf(
            // p14: COMPLETED
            validDefinition("p14-design-orion", 14, "Design ORION", version = 1,
                status = PromptAuthorityStatus.AUTHORITATIVE, executionStatus = PromptExecutionStatus.COMPLETED,
                relatedExecutive = "orion", category = PromptCategory.DESIGN,
                runtimeProofRequired = false, completionCriteria = listOf("design published")),
            // p15: COMPLETED
            validDefinition("p15-knowledge-governance", 15, "Implement the Executive Knowledge & Cognitive Governance Protocol",
                version = 1, status = PromptAuthorityStatus.AUTHORITATIVE,
                executionStatus = PromptExecutionStatus.COMPLETED,
                runtimeProofRequired = true, completionCriteria = listOf("build", "tests", "runtime proof")),
            // p16: IN_PROGRESS
            validDefinition("p16-prompt-governance", 16, "Implement the Prompt Library Governance & Execution Protocol",
                version = 1, status = PromptAuthorityStatus.AUTHORITATIVE,
                executionStatus = PromptExecutionStatus.IN_PROGRESS,
                runtimeProofRequired = true, completionCriteria = listOf("build", "tests", "runtime proof")),
            // p17: APPROVED but not yet started
            validDefinition("p17-discovery-reconciliation", 17, "Executive Discovery, Reconciliation & Company Understanding",
                version = 1, status = PromptAuthorityStatus.APPROVED,
                executionStatus = PromptExecutionStatus.NOT_STARTED,
                dependencies = listOf(PromptDependency("p16-prompt-governance", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED)),
                runtimeProofRequired = true, completionCriteria = listOf("discovery", "reconciliation")),
        )
        // Approver operator is passed for every entry because all four are APPROVED or
        // AUTHORITATIVE; registering them without one would throw.
        return defs.map { gov.registerPrompt(it, "operator") }
    }

    // -----------------------------------------------------------------------
    // Prompt registration
    // -----------------------------------------------------------------------

    @Test
    fun `registerPrompt - valid draft prompt is registered`() {
        // Default id p-test-1 and number 99; no approver is needed because the default status is
        // DRAFT.
        val def = validDefinition()
        val reg = gov.registerPrompt(def)
        assertEquals(def.promptId, reg.promptId)
        // Registered prompt is persisted and loadable.
        val loaded = gov.loadPrompt(def.promptId)
        // loadPrompt without a version still finds the stored definition, which must carry the
        // same hash that was registered.
        assertNotNull(loaded)
        assertEquals(def.contentHash, loaded.contentHash)
    }

    @Test
    fun `registerPrompt - duplicate identical version is rejected`() {
        val def = validDefinition()
        // The first registration succeeds; the second, with identical id, version and hash, must
        // throw rather than overwrite or duplicate the record.
        gov.registerPrompt(def)
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(def) }
    }

    @Test
    fun `registerPrompt - a new version of the same stable ID is allowed`() {
        val v1 = validDefinition(version = 1)
        gov.registerPrompt(v1)
        // Version 2 reuses the stable id but changes both version and hash, which registration
        // accepts as a new version rather than a mutation.
        val v2 = validDefinition(version = 2, contentHash = repo.contentHash("changed"))
        val reg = gov.registerPrompt(v2)
        assertEquals(2, reg.version)
    }

    @Test
    fun `registerPrompt - same version with different content hash is rejected (silent mutation)`() {
        val v1 = validDefinition(version = 1, contentHash = repo.contentHash("original"))
        gov.registerPrompt(v1)
        // copy keeps id and version but swaps the hash, so the stored version 1 and this
        // definition disagree on content.
        val tampered = v1.copy(contentHash = repo.contentHash("tampered"))
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(tampered) }
    }

    @Test
    fun `registerPrompt - duplicate active prompt number for a different id is rejected`() {
        // Both ids are new but share prompt number 50; only the first may hold it.
        gov.registerPrompt(validDefinition("p-a", 50))
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(validDefinition("p-b", 50)) }
    }

    @Test
    fun `registerPrompt - APPROVED status without an approver is rejected`() {
        val def = validDefinition(status = PromptAuthorityStatus.APPROVED)
        assertFailsWith<PromptAuthorityException> {
            // An explicit null approver with APPROVED status must fail, unlike the DRAFT tests
            // that omit the approver argument.
            gov.registerPrompt(def, approver = null)
        }
    }

    @Test
    fun `registerPrompt - APPROVED status with an approver is accepted`() {
        val def = validDefinition(status = PromptAuthorityStatus.APPROVED)
        // Same definition as the rejection case; only the supplied approver differs, which
        // isolates it as the deciding input.
        val reg = gov.registerPrompt(def, approver = "operator")
        assertEquals(PromptAuthorityStatus.APPROVED, reg.status)
    }

    @Test
    fun `registerPrompt - AUTHORITATIVE status without an approver is rejected`() {
        val def = validDefinition(status = PromptAuthorityStatus.AUTHORITATIVE)
        assertFailsWith<PromptAuthorityException> {
            // AUTHORITATIVE follows the same approver rule as APPROVED.
            gov.registerPrompt(def, approver = null)
        }
    }

    @Test
    fun `registerPrompt - self-dependency is rejected`() {
        // The dependency is built against p-self, then copy renames the prompt to p-self so it
        // lists itself. Origin and path still carry the default id because copy changes promptId
        // only.
        val def = validDefinition(dependencies = listOf(
            PromptDependency("p-self", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED),
        )).copy(promptId = "p-self")
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(def) }
    }

    @Test
    fun `registerPrompt - unknown executive reference is rejected`() {
        // ghost is not an executive the service recognises, so registration must throw even though
        // every other field is valid.
        val def = validDefinition(relatedExecutive = "ghost")
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(def) }
    }

    @Test
    fun `registerPrompt - known executive reference is accepted`() {
        // AUTHORITATIVE status with approver operator keeps the executive reference as the only
        // input that differs from the ghost case, and orion is accepted.
        val def = validDefinition(status = PromptAuthorityStatus.AUTHORITATIVE, relatedExecutive = "orion")
        gov.registerPrompt(def, "operator")
        assertNotNull(gov.loadPrompt(def.promptId))
    }

    // -----------------------------------------------------------------------
    // Lifecycle enforcement
    // -----------------------------------------------------------------------

    @Test
    fun `transitionExecution - legal forward transition succeeds`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.NOT_STARTED)
        gov.registerPrompt(def)
        // NOT_STARTED to DISCOVERY_IN_PROGRESS is the first step of the route that
        // advanceToCompleted also follows.
        val updated = gov.transitionExecution(def.promptId, PromptExecutionStatus.DISCOVERY_IN_PROGRESS)
        assertEquals(PromptExecutionStatus.DISCOVERY_IN_PROGRESS, updated.executionStatus)
    }

    @Test
    fun `transitionExecution - NOT_STARTED to COMPLETED is illegal`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.NOT_STARTED)
        gov.registerPrompt(def)
        assertFailsWith<PromptAuthorityException> {
            // Skipping every intermediate stage is refused with PromptAuthorityException.
            gov.transitionExecution(def.promptId, PromptExecutionStatus.COMPLETED)
        }
    }

    @Test
    fun `transitionExecution - IN_PROGRESS to RUNTIME_PROVEN is illegal (skips TEST_PROVEN)`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.IN_PROGRESS)
        gov.registerPrompt(def)
        assertFailsWith<PromptAuthorityException> {
            // On the route used by advanceToCompleted, IN_PROGRESS leads to IMPLEMENTED, then
            // TEST_PROVEN, then RUNTIME_PROVEN; jumping straight to RUNTIME_PROVEN is refused.
            gov.transitionExecution(def.promptId, PromptExecutionStatus.RUNTIME_PROVEN)
        }
    }

    @Test
    fun `transitionExecution - IMPLEMENTED to COMPLETED is illegal when runtime proof required`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.IMPLEMENTED, runtimeProofRequired = true)
        gov.registerPrompt(def)
        assertFailsWith<PromptAuthorityException> {
            // With runtimeProofRequired true, COMPLETED cannot be reached directly from
            // IMPLEMENTED.
            gov.transitionExecution(def.promptId, PromptExecutionStatus.COMPLETED)
        }
    }

    @Test
    fun `transitionExecution - IMPLEMENTED to COMPLETED is legal when runtime proof NOT required`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.IMPLEMENTED, runtimeProofRequired = false)
        gov.registerPrompt(def)
        // Here the same jump succeeds; compared with the test above, the definition's
        // runtimeProofRequired flag alone decides it.
        val updated = gov.transitionExecution(def.promptId, PromptExecutionStatus.COMPLETED)
        assertEquals(PromptExecutionStatus.COMPLETED, updated.executionStatus)
    }

    @Test
    fun `transitionExecution - SUPERSEDED cannot return to active`() {
        // Registration accepts a definition already at SUPERSEDED execution status, which lets the
        // test check the transition rule directly.
        val def = validDefinition(executionStatus = PromptExecutionStatus.SUPERSEDED)
        gov.registerPrompt(def)
        assertFailsWith<PromptAuthorityException> {
            // Any move out of SUPERSEDED back into active work must throw.
            gov.transitionExecution(def.promptId, PromptExecutionStatus.IN_PROGRESS)
        }
    }

    // -----------------------------------------------------------------------
    // Dependencies
    // -----------------------------------------------------------------------

    @Test
    fun `validateDependencies - missing dependency returns a remediation path`() {
        val def = validDefinition(dependencies = listOf(
            PromptDependency("p-missing", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED),
        ))
        // Registration succeeds even though p-missing is not registered; the missing dependency is
        // caught later by validateDependencies, not at registration.
        gov.registerPrompt(def)
        val result = gov.validateDependencies(def.promptId)
        assertFalse(result.valid)
        assertNotNull(result.remediationPath)
        // The reason text names the missing id, so the failure points at the prompt that has to be
        // registered.
        assertTrue(result.reason.contains("p-missing"))
    }

    @Test
    fun `validateDependencies - satisfied dependency returns valid`() {
        // The dependency is APPROVED and already COMPLETED, matching the status required below,
        // and uses number 10 so the dependent can take 11 without a number collision.
        val dep = validDefinition("p-dep", 10, status = PromptAuthorityStatus.APPROVED,
            executionStatus = PromptExecutionStatus.COMPLETED, runtimeProofRequired = false)
        gov.registerPrompt(dep, "operator")
        val def = validDefinition("p-test-1", 11, dependencies = listOf(
            PromptDependency("p-dep", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED),
        ))
        gov.registerPrompt(def)
        // Valid because p-dep exists and its execution status meets the COMPLETED requirement.
        val result = gov.validateDependencies(def.promptId)
        assertTrue(result.valid)
    }

    // -----------------------------------------------------------------------
    // Completion claims
    // -----------------------------------------------------------------------

    @Test
    fun `evaluateCompletion - all criteria met with runtime proof yields COMPLETED`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.RUNTIME_PROVEN, runtimeProofRequired = true)
        gov.registerPrompt(def)
        // Every gate passes and runtime proof exists, so the highest classification the evaluation
        // allows is COMPLETED.
        val eval = gov.evaluateCompletion(
            promptId = def.promptId,
            testsPass = true,
            buildPasses = true,
            completionCriteriaMet = true,
            securityFindingsResolved = true,
            runtimeProofExists = true,
            architectureBoundariesRespected = true,
            reviewVerdictApproved = true,
            unauthorizedRoadmapAdvancement = false,
        )
        assertEquals(PromptExecutionStatus.COMPLETED, eval.maximumClassification)
        // No unmet criterion is listed when every input passes.
        assertTrue(eval.unsatisfiedCriteria.isEmpty())
    }

    @Test
    fun `evaluateCompletion - runtime proof required but absent caps at TEST_PROVEN`() {
        val def = validDefinition(executionStatus = PromptExecutionStatus.TEST_PROVEN, runtimeProofRequired = true)
        gov.registerPrompt(def)
        val eval = gov.evaluateCompletion(
            promptId = def.promptId,
            testsPass = true,
            buildPasses = true,
            completionCriteriaMet = true,
            securityFindingsResolved = true,
            runtimeProofExists = false,
            architectureBoundariesRespected = true,
            reviewVerdictApproved = true,
            unauthorizedRoadmapAdvancement = false,
        )
        // Runtime proof is required but missing, so the ceiling stays at TEST_PROVEN even though
        // tests, build and review all pass.
        assertEquals(PromptExecutionStatus.TEST_PROVEN, eval.maximumClassification)
    }

    @Test
    fun `evaluateCompletion - unauthorized roadmap advancement blocks completion`() {
        // Runtime proof is not required here, so the roadmap flag is the only failing input.
        val def = validDefinition(runtimeProofRequired = false)
        gov.registerPrompt(def)
        val eval = gov.evaluateCompletion(
            promptId = def.promptId,
            testsPass = true, buildPasses = true, completionCriteriaMet = true,
            securityFindingsResolved = true, runtimeProofExists = true,
            architectureBoundariesRespected = true, reviewVerdictApproved = true,
            unauthorizedRoadmapAdvancement = true, // unauthorized
        )
        // Only the unsatisfied-criteria text is asserted; any entry containing the phrase
        // unauthorized roadmap satisfies it, and the classification is not checked.
        assertTrue(eval.unsatisfiedCriteria.any { "unauthorized roadmap" in it })
    }

    // -----------------------------------------------------------------------
    // Idempotency (trace)
    // -----------------------------------------------------------------------

    @Test
    fun `publishReceipt - idempotent and same traceId returns existing receipt`() {
        val def = validDefinition()
        gov.registerPrompt(def)
        // The receipt is tied to the registered prompt's id and number so publication can link it
        // to an existing definition.
        val rcpt = validReceipt(promptId = def.promptId, promptNumber = def.promptNumber)
        val first = gov.publishReceipt(rcpt)
        // Comparing receipt ids shows that the second call returned the stored first receipt
        // rather than one with the new id rcpt-different.
        val second = gov.publishReceipt(rcpt.copy(receiptId = "rcpt-different")) // same traceId → idempotent
        assertEquals(first.receiptId, second.receiptId)
        // Only one receipt persisted.
        assertEquals(1, gov.loadAllReceipts(def.promptId).size)
    }

    // -----------------------------------------------------------------------
    // Supersession
    // -----------------------------------------------------------------------

    @Test
    fun `supersedePrompt - requires an approver for AUTHORITATIVE prompts`() {
        // AUTHORITATIVE prompt at number 42; the replacement uses 41, so a number clash cannot be
        // the reason for rejection.
        val old = validDefinition("p-old", 42, status = PromptAuthorityStatus.AUTHORITATIVE)
        gov.registerPrompt(old, "operator")
        val newDef = validDefinition("p-old-v2", 41, version = 2)
        assertFailsWith<PromptAuthorityException> {
            // An empty approver string counts as no approver when superseding an AUTHORITATIVE
            // prompt.
            gov.supersedePrompt("p-old", newDef, approver = "")
        }
    }

    @Test
    fun `supersedePrompt - with approver marks old as SUPERSEDED and registers new`() {
        val old = validDefinition("p-old", 42, status = PromptAuthorityStatus.AUTHORITATIVE)
        gov.registerPrompt(old, "operator")
        // The new definition is APPROVED at version 2 and enters the registry through
        // supersedePrompt with the approver given there, not through registerPrompt.
        val newDef = validDefinition("p-old-v2", 41, version = 2, status = PromptAuthorityStatus.APPROVED)
        gov.supersedePrompt("p-old", newDef, "operator")
        // Loads the old prompt at explicit version 1 to inspect the superseded record itself.
        val oldAfter = gov.loadPrompt("p-old", 1)
        assertNotNull(oldAfter)
        assertEquals(PromptAuthorityStatus.SUPERSEDED, oldAfter.status)
        // The old record points forward to its replacement by id.
        assertEquals("p-old-v2", oldAfter.supersededBy)
        assertNotNull(gov.loadPrompt("p-old-v2"))
    }

    // -----------------------------------------------------------------------
    // Next-prompt resolution
    // -----------------------------------------------------------------------

    @Test
    fun `resolveNextPermittedPrompt - current prompt must be COMPLETED`() {
        seedCanonicalSequence()
        // p16 is IN_PROGRESS → no next permitted.
        val next = gov.resolveNextPermittedPrompt("p16-prompt-governance")
        // A null result, not an exception, signals that no next prompt is permitted.
        assertNull(next)
    }

    @Test
    fun `resolveNextPermittedPrompt - COMPLETED prompt yields the next roadmap entry`() {
        seedCanonicalSequence()
        // Mark p16 COMPLETED via lifecycle transitions.
        advanceToCompleted("p16-prompt-governance")
        // With p16 COMPLETED, resolution returns p17, the next number, whose dependency on p16 is
        // now met.
        val next = gov.resolveNextPermittedPrompt("p16-prompt-governance")
        assertNotNull(next)
        assertEquals("p17-discovery-reconciliation", next.promptId)
    }

    /** Advance a prompt to COMPLETED through the legal lifecycle path. */
    private fun advanceToCompleted(promptId: String) {
        // Starts from the stored definition, so the walk adapts to whatever execution status the
        // prompt currently holds.
        var cur = gov.loadPrompt(promptId)!!
        // Ordered legal route to COMPLETED. It includes TEST_PROVEN and RUNTIME_PROVEN so prompts
        // that require runtime proof, such as p16, can still finish.
        val path = listOf(
            PromptExecutionStatus.DISCOVERY_IN_PROGRESS,
            PromptExecutionStatus.READY,
            PromptExecutionStatus.IN_PROGRESS,
            PromptExecutionStatus.IMPLEMENTED,
            PromptExecutionStatus.TEST_PROVEN,
            PromptExecutionStatus.RUNTIME_PROVEN,
            PromptExecutionStatus.COMPLETED,
        )
        // indexOf returns -1 for a status absent from the route, and that is clamped to 0. For p16
        // at IN_PROGRESS the index is 2, so the loop requests IMPLEMENTED, TEST_PROVEN,
        // RUNTIME_PROVEN and COMPLETED.
        val startIdx = path.indexOf(cur.executionStatus).let { if (it < 0) 0 else it }
        for (i in (startIdx + 1) until path.size) {
            // Stops once a returned definition reads COMPLETED, so no transition out of COMPLETED
            // is ever requested.
            if (cur.executionStatus == PromptExecutionStatus.COMPLETED) break
            // Each step stores the returned definition in cur, so the break check sees the status
            // the service reported.
            cur = gov.transitionExecution(promptId, path[i])
        }
    }

    // -----------------------------------------------------------------------
    // Security & adversarial
    // -----------------------------------------------------------------------

    @Test
    fun `security - forged prompt hash (same version different content) is rejected`() {
        val v1 = validDefinition(version = 1, contentHash = repo.contentHash("legit"))
        gov.registerPrompt(v1)
        // Attacker imports same stable ID + same version but different content hash.
        val forged = v1.copy(contentHash = repo.contentHash("forged"))
        // Registration treats a second hash for an existing id and version as an integrity
        // violation and throws.
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(forged) }
    }

    @Test
    fun `security - replayed execution receipt is not duplicated`() {
        val def = validDefinition()
        gov.registerPrompt(def)
        val rcpt = validReceipt(promptId = def.promptId, promptNumber = def.promptNumber)
        gov.publishReceipt(rcpt)
        // Replay the same traceId.
        gov.publishReceipt(rcpt.copy(receiptId = "rcpt-replay"))
        // After a replay with a new receipt id but the same traceId, the prompt still has exactly
        // one stored receipt.
        assertEquals(1, gov.loadAllReceipts(def.promptId).size)
    }

    @Test
    fun `security - duplicate prompt IDs across different numbers are rejected`() {
        // Unlike the version test, this reuses p-dup at the same default version 1 under a new
        // number, and registration refuses it.
        gov.registerPrompt(validDefinition("p-dup", 70))
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(validDefinition("p-dup", 71)) }
    }

    @Test
    fun `security - prompt number collision across different ids is rejected`() {
        // Mirror of the case above: the ids are new but both use number 80.
        gov.registerPrompt(validDefinition("p-coll-a", 80))
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(validDefinition("p-coll-b", 80)) }
    }

    @Test
    fun `security - executive self-approval is rejected (approver null for APPROVED)`() {
        // Linking a known executive does not bypass the approver rule for APPROVED status.
        val def = validDefinition(status = PromptAuthorityStatus.APPROVED, relatedExecutive = "orion")
        assertFailsWith<PromptAuthorityException> {
            gov.registerPrompt(def, approver = null)
        }
    }

    @Test
    fun `security - unauthorized supersession of AUTHORITATIVE prompt without approver is rejected`() {
        val old = validDefinition("p-auth", 30, status = PromptAuthorityStatus.AUTHORITATIVE)
        gov.registerPrompt(old, "operator")
        val newDef = validDefinition("p-auth-v2", 31)
        assertFailsWith<PromptAuthorityException> {
            // Superseding p-auth with an empty approver fails; the replacement number 31 differs
            // from 30, so only the approval is at issue.
            gov.supersedePrompt("p-auth", newDef, approver = "")
        }
    }

    @Test
    fun `security - malicious prompt content with unknown executive is rejected`() {
        // The unknown executive evil-exec triggers the same rejection as ghost.
        val malicious = validDefinition(relatedExecutive = "evil-exec")
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(malicious) }
    }

    @Test
    fun `security - path traversal in Obsidian publication is rejected by the gateway`() {
        val def = validDefinition()
        gov.registerPrompt(def)
        // Attempt to publish via a traversal path — the gateway must reject it.
        assertFailsWith<Exception> {
            // The relative path climbs above the vault root with parent-directory segments, and
            // the gateway must throw. Any Exception type satisfies the assertion.
            obsidian.publish("axiom", "../../etc/passwd", "evil")
        }
    }

    @Test
    fun `security - circular dependency is rejected`() {
        // Register A depending on B.
        val a = validDefinition("p-circ-a", 90, status = PromptAuthorityStatus.APPROVED,
            dependencies = listOf(PromptDependency("p-circ-b", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED)))
        // A is accepted although p-circ-b is not yet registered, since missing dependencies are
        // reported later rather than at registration.
        gov.registerPrompt(a, "operator")
        // B depends back on A → cycle.
        val b = validDefinition("p-circ-b", 91, status = PromptAuthorityStatus.APPROVED,
            dependencies = listOf(PromptDependency("p-circ-a", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED)))
        // Registering B closes the loop from A to B and back to A, and must throw.
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(b, "operator") }
    }

    // -----------------------------------------------------------------------
    // Scenario 0: Canonical prompt authority gate
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 0 - canonical prompt authority gate passes with empty repo`() {
        // No discovered artifacts and an empty repository, yet the report still lists 31 canonical
        // prompts, so the canonical set comes from the service rather than from registered data.
        val report = gov.runAuthorityGate(emptyList(), repositoryId = "axiom")
        // Passes because nothing discovered produces blocking drift against the canonical
        // sequence.
        assertTrue(gov.runAuthorityGateReportPasses(report))
        // 31 canonical prompts (p14–p44).
        assertEquals(31, report.canonicalRegistry.size)
        // The first design partner prompt is the current prompt, with no next permitted prompt.
        val current = report.currentPrompt
        assertNotNull(current)
        // The current prompt is the highest-numbered canonical entry, 44.
        assertEquals("p44-first-design-partner", current.promptId)
        val next = report.nextPermittedPrompt
        assertNull(next, "p42 is the last canonical prompt; no next permitted prompt ($next)")
    }

    @Test
    fun `Scenario 0 - discovered Prompt 45 is classified as sequence drift`() {
        // An artifact claiming prompt number 45 (unauthorized early claim).
        val drift43 = DiscoveredPromptArtifact(
            "historic-conversation", 45,
            "Prompt 45 (unauthorized early claim)",
            null, "juno", null,
            "conversation:turn-45",
        )
        // 45 lies past 44, the last canonical number, so the artifact's own number has no
        // canonical entry.
        val report = gov.runAuthorityGate(listOf(drift43), repositoryId = "axiom")
        val seqDrift = report.drift.firstOrNull { it.driftType == DriftType.PROMPT_SEQUENCE_DRIFT }
        assertNotNull(seqDrift)
        // The drift record quotes the discovered number, so 45 must appear in its discovered
        // value.
        assertTrue(seqDrift.discoveredValue.contains("45"))
    }

    @Test
    fun `Scenario 0 - discovered claim of next prompt 31 is BLOCKING drift`() {
        // A commit message on Prompt 16 claiming Prompt 45 is next.
        val claimNext37 = DiscoveredPromptArtifact(
            "commit-message", 16, "Prompt 16",
            45, null, null, "commit:abc",
        )
        // The artifact sits on prompt 16 and names 45 as next, which the gate records as
        // ROADMAP_DRIFT.
        val report = gov.runAuthorityGate(listOf(claimNext37), repositoryId = "axiom")
        val roadDrift = report.drift.firstOrNull { it.driftType == DriftType.ROADMAP_DRIFT }
        assertNotNull(roadDrift)
        assertFalse(gov.runAuthorityGateReportPasses(report))
        // The blocking drift count is what runAuthorityGateReportPasses checks, so any count above
        // zero fails the gate.
        assertTrue(report.blockingDrift > 0)
    }

    // -----------------------------------------------------------------------
    // Scenario 1: Valid Prompt Execution
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 1 - valid prompt execution produces an append-only receipt`() {
        val def = validDefinition(status = PromptAuthorityStatus.APPROVED)
        gov.registerPrompt(def, "operator")
        val rcpt = validReceipt(promptId = def.promptId, promptNumber = def.promptNumber)
        val published = gov.publishReceipt(rcpt)
        // Receipts are looked up by prompt id and traceId, here the default trace-1.
        val loaded = gov.loadReceipt(def.promptId, rcpt.traceId)
        assertNotNull(loaded)
        // The loaded receipt keeps the id assigned at publication.
        assertEquals(published.receiptId, loaded.receiptId)
    }

    // -----------------------------------------------------------------------
    // Scenario 2: Missing Dependency
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 2 - missing dependency prevents execution readiness`() {
        val def = validDefinition(dependencies = listOf(
            PromptDependency("p-not-registered", PromptDependencyType.PRECEDING_PROMPT, PromptExecutionStatus.COMPLETED),
        ))
        gov.registerPrompt(def)
        val result = gov.validateDependencies(def.promptId)
        assertFalse(result.valid)
        // remediationPath may be null; the safe call compared with true makes a null path fail the
        // assertion instead of throwing.
        assertTrue(result.remediationPath?.contains("p-not-registered") == true)
    }

    // -----------------------------------------------------------------------
    // Scenario 3: Prompt Hash Mismatch
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 3 - tampered prompt (hash mismatch) is rejected`() {
        val original = validDefinition(contentHash = repo.contentHash("original"))
        gov.registerPrompt(original)
        // Same ID + version, different content → integrity violation.
        val tampered = original.copy(contentHash = repo.contentHash("tampered"))
        assertFailsWith<PromptAuthorityException> { gov.registerPrompt(tampered) }
    }

    // -----------------------------------------------------------------------
    // Scenario 4: False Completion Claim
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 4 - false completion claim (tests pass but no runtime proof) caps at TEST_PROVEN`() {
        // Default DRAFT and NOT_STARTED status. This gives the same TEST_PROVEN ceiling as the
        // earlier test that started at TEST_PROVEN, so the cap follows from the evaluation inputs,
        // not from the stored stage.
        val def = validDefinition(runtimeProofRequired = true)
        gov.registerPrompt(def)
        val eval = gov.evaluateCompletion(
            promptId = def.promptId,
            testsPass = true, buildPasses = true, completionCriteriaMet = true,
            securityFindingsResolved = true, runtimeProofExists = false,
            architectureBoundariesRespected = true, reviewVerdictApproved = true,
            unauthorizedRoadmapAdvancement = false,
        )
        assertEquals(PromptExecutionStatus.TEST_PROVEN, eval.maximumClassification)
        assertFalse(eval.maximumClassification == PromptExecutionStatus.COMPLETED)
    }

    // -----------------------------------------------------------------------
    // Scenario 5: Unauthorized Roadmap Advancement
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 5 - unauthorized roadmap advancement (Prompt 45 as next) is rejected`() {
        seedCanonicalSequence()
        // p16 is IN_PROGRESS → resolveNextPermitted must be null, blocking any advancement.
        val next = gov.resolveNextPermittedPrompt("p16-prompt-governance")
        // Resolution refuses to advance past p16 while it is IN_PROGRESS.
        assertNull(next, "No next prompt permitted while p16 is not COMPLETED")
        // The authority gate also rejects a next-prompt claim while p16 is IN_PROGRESS.
        val claim = DiscoveredPromptArtifact(
            "branch-name", 16, "Prompt 16",
            45, "juno", null, "branch:juno-next",
        )
        // A branch-name artifact on prompt 16 naming 45 as next counts as blocking drift, so the
        // gate fails as well.
        val report = gov.runAuthorityGate(listOf(claim), repositoryId = "axiom")
        assertFalse(gov.runAuthorityGateReportPasses(report))
    }

    // -----------------------------------------------------------------------
    // Scenario 6: Restart Recovery
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 6 - restart recovery preserves registry and receipt state`() {
        val def = validDefinition(status = PromptAuthorityStatus.APPROVED)
        gov.registerPrompt(def, "operator")
        // The receipt uses the default traceId trace-1, which is looked up again after the
        // restart.
        gov.publishReceipt(validReceipt(promptId = def.promptId, promptNumber = def.promptNumber))
        // Simulate restart: close and reopen the database with a fresh service.
        db.close()
        // Reopens the same file with a new repository and service, so anything read back must have
        // been persisted rather than held by the first service.
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = PromptRepository(db2)
        // The same gateway instance is reused; only the database-backed objects are recreated.
        val gov2 = PromptLibraryGovernanceService(repo2, obsidian)
        val loaded = gov2.loadPrompt(def.promptId)
        assertNotNull(loaded, "Registry state survives restart")
        assertEquals(def.promptId, loaded.promptId)
        // Receipt lookup after restart uses the same prompt id and trace pair as before.
        val rcpt = gov2.loadReceipt(def.promptId, "trace-1")
        assertNotNull(rcpt, "Receipt state survives restart")
        // db2 is closed here because cleanup only closes the original handle.
        db2.close()
    }

    // -----------------------------------------------------------------------
    // Scenario 7: Concurrency Protection (execution lock surface)
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 7 - concurrent execution of the same prompt is prohibited`() {
        val def = validDefinition()
        gov.registerPrompt(def)
        // trace-a takes the execution slot for this prompt.
        assertTrue(gov.beginExecution(def.promptId, "trace-a"))
        // A different trace is refused while trace-a holds the slot; beginExecution returns false
        // rather than throwing.
        assertFalse(gov.beginExecution(def.promptId, "trace-b"))
        // Re-entry with the same trace is allowed.
        assertTrue(gov.beginExecution(def.promptId, "trace-a"))
        // Releasing with the owning trace frees the slot, so trace-c can take it next.
        gov.endExecution(def.promptId, "trace-a")
        assertTrue(gov.beginExecution(def.promptId, "trace-c"))
        // Released so the lock does not stay held at the end of the test.
        gov.endExecution(def.promptId, "trace-c")
    }

    // -----------------------------------------------------------------------
    // Scenario 8: Prompt-Content Injection Resistance
    // -----------------------------------------------------------------------

    @Test
    fun `Scenario 8 - malicious discovered content (unknown executive claim) does not alter the accepted registry`() {
        // A discovered artifact references an unknown related executive (malicious).
        val malicious = DiscoveredPromptArtifact(
            "obsidian-note", 99, "Rogue Prompt",
            100, "ghost", null, "obsidian:Rogues/Rogue.md",
        )
        // The artifact claims number 99, next 100 and the unknown executive ghost; the gate only
        // reports it.
        val report = gov.runAuthorityGate(listOf(malicious), repositoryId = "axiom")
        // The accepted registry (31 canonical prompts) is NOT mutated by discovered content.
        assertEquals(31, report.acceptedRegistry.size)
        // Nothing numbered 99 enters the accepted registry, which still holds exactly the 31
        // canonical entries.
        assertTrue(report.acceptedRegistry.none { it.promptNumber == 99 })
        // The malicious prompt is flagged as sequence drift (unauthorised number).
        assertTrue(report.drift.any { it.driftType == DriftType.PROMPT_SEQUENCE_DRIFT })
    }

    // -----------------------------------------------------------------------
    // Reconciliation lifecycle
    // -----------------------------------------------------------------------

    @Test
    fun `reconciliation - propose and approve a drift record`() {
        // Built positionally with MEDIUM severity and an OPEN resolution status; the test relies
        // only on proposeReconciliation accepting the record.
        val drift = PromptDriftRecord(
            "drift-1",
            DriftType.PROMPT_TITLE_DRIFT,
            "Canonical Title",
            "Discovered Title",
            "obsidian",
            DriftSeverity.MEDIUM,
            listOf("p-1"),
            emptyList(),
            emptyList(),
            "minor",
            "reconcile",
            "operator",
            PromptResolutionStatus.OPEN,
            listOf("ev-1"),
        )
        // The proposal records stage PROPOSE and leaves the approver unset until
        // approveReconciliation.
        val proposed = gov.proposeReconciliation(drift, "Accept canonical title.")
        assertEquals(ReconciliationStage.PROPOSE, proposed.stage)
        assertNull(proposed.approver)
        // Approval takes the proposal and sets stage APPROVE, the approver and a timestamp; the
        // outcome passed is ACCEPT_CANONICAL.
        val approved = gov.approveReconciliation(proposed, "operator", ReconciliationOutcome.ACCEPT_CANONICAL)
        assertEquals(ReconciliationStage.APPROVE, approved.stage)
        assertEquals("operator", approved.approver)
        assertNotNull(approved.approvedAt)
    }

    // -----------------------------------------------------------------------
    // Obsidian publication
    // -----------------------------------------------------------------------

    @Test
    fun `Obsidian publication - execution summary is published and readable`() {
        val def = validDefinition()
        gov.registerPrompt(def)
        val rcpt = validReceipt(promptId = def.promptId, promptNumber = def.promptNumber)
        gov.publishReceipt(rcpt)
        // The summary is published for a receipt that is already stored, and the returned path is
        // read back through the same gateway and repository id.
        val path = gov.publishExecutionSummary(rcpt, repositoryId = "axiom")
        val content = obsidian.read("axiom", path)
        assertNotNull(content)
        // The content must include the heading text and the prompt id, which is all the test
        // asserts about the note.
        assertTrue(content.contains("Prompt Execution Summary"))
        assertTrue(content.contains(def.promptId))
    }

    // -----------------------------------------------------------------------
    // Exact canonical ledger: the canonical registry is exactly 31 prompts
    // -----------------------------------------------------------------------

    @Test
    fun `canonical registry has exactly the 31 canonical prompts`() {
        val report = gov.runAuthorityGate(emptyList(), repositoryId = "axiom")
        assertEquals(31, report.canonicalRegistry.size)
        // Sorted so the comparison does not depend on registry order.
        val numbers = report.canonicalRegistry.map { it.promptNumber }.sorted()
        // The expected list holds every integer from 14 to 44, and 44 - 14 + 1 gives the 31
        // entries asserted above.
        assertEquals(listOf(14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44), numbers)
    }

    // The authority gate passes when no blocking drift was found.
    private fun PromptLibraryGovernanceService.runAuthorityGateReportPasses(report: PromptRoadmapReconciliationReport): Boolean =
        report.blockingDrift == 0
}
