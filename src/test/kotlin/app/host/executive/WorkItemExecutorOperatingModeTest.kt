/*
 * Checks that WorkItemExecutorService asks an injected operating-mode authority for a decision
 * before it reaches the model, and that it persists the resulting work-item status. Each test
 * follows the same order: set `currentPolicy`, seed a queued work item in a SQLite file, call
 * `execute`, then assert on the result type, the recorded model prompts and the stored status. The
 * authority lambda reads `currentPolicy` each time it is evaluated, so a test changes the mode
 * simply by assigning that field. The fake adapter appends every prompt to `modelCalls`, so a
 * count of zero shows that a deny happened before any model call.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.security.SqliteApprovalBindingStore
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.Id
import app.shared.domain.ModelProvider
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Tests for the per-executive operating-mode gate wired into
 * [WorkItemExecutorService]. They prove the
 * `loadWorkItem -> ExecutiveModeAuthority.evaluate -> model` order: the
 * authority is evaluated (and its deny enforced) BEFORE any model call.
 *
 *   - ADVISE blocks consequential IMPLEMENTATION and EVIDENCE_PUBLICATION
 *     executions with `operating mode denied` AND ZERO model calls.
 *   - ADVISE permits read-only ANALYSIS work.
 *   - ACTION permits IMPLEMENTATION once its approval binding is granted.
 *   - DISABLED blocks everything (zero model calls).
 */
class WorkItemExecutorOperatingModeTest {

    /**
     * Each test instance gets its own directory and database file, and `tearDown` removes both, so
     * work items and approval bindings never leak between tests.
     */
    private val tempDir = createTempDir("colter-exec-mode-seam")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ExecutiveRepository(db)
    private val stateService = ExecutionStateService(repo)
    /**
     * The approval store obtains its connection through the same `db`, so bindings and work items
     * share one database file.
     */
    private val approvalStore = SqliteApprovalBindingStore { db.withConnection { it } }

    /**
     * Holds every prompt the fake adapter receives; the tests use its size as evidence of whether
     * the model was reached.
     */
    private val modelCalls = mutableListOf<String>()
    /**
     * `stream` calls `generate`, so a streamed call is also recorded exactly once; `analyzeImage`
     * records nothing.
     */
    private val fakeAdapter = object : ModelAdapter {
        override val provider = ModelProvider.OLLAMA
        override val isLocal = true
        override val modelName = "fake-test"
        // Must match the id that `seed` puts on work items and that the factory below checks, or
        // the executor gets no adapter.
        override val modelId = "cheapest-capable-default"
        override val supportsVision = false
        override fun generate(prompt: String): String {
            modelCalls.add(prompt)
            return "executed: ${prompt.take(40)}"
        }
        override fun stream(prompt: String, onChunk: (String) -> Unit) {
            onChunk(generate(prompt))
        }
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = "n/a"
    }

    private val tenantId = "tenant-main"
    private val execId = "exec-primary"
    private val now = kotlinx.datetime.Clock.System.now()

    /**
     * Per-test injectable operating-mode policy. Defaults to ADVISE; tests
     * that need ACTION / DISABLED assign a policy built via [policy], and the
     * mode authority reads it at evaluation time. `null` means no policy.
     */
    private var currentPolicy: ExecutiveOperatingModePolicy? = policy(ExecutiveOperatingMode.ADVISE)

    /**
     * Uses `currentPolicy` only when its tenant equals the tenant passed to `execute`; otherwise
     * it builds an ADVISE policy, version 0, for the requested tenant and the item's executive.
     * For example, if `execute` is called with "tenant-other" while the policy belongs to
     * "tenant-main", the default is used. The action class comes from the work item's kind, and
     * the request id is "seam-" plus the item id.
     */
    private val modeAuthority: (WorkItem, String) -> app.shared.domain.ExecutiveModeDecision = { wi, tid ->
        val p = currentPolicy?.takeIf { it.tenantId == tid }
            ?: ExecutiveOperatingModePolicy(
                tenantId = tid,
                executiveId = wi.executiveId,
                mode = ExecutiveOperatingMode.ADVISE,
                lastChangedBy = "system-default",
                lastChangedAt = kotlinx.datetime.Clock.System.now(),
                lastChangeReason = "ADVISE default (no explicit policy row)",
                version = 0
            )
        app.shared.domain.ExecutiveModeAuthority.evaluate(
            policy = p,
            executiveId = wi.executiveId,
            actionClass = app.shared.domain.actionClass(wi.kind),
            targetId = null,
            requestId = "seam-${wi.id}"
        )
    }

    /**
     * The factory returns the fake only for the exact id "cheapest-capable-default" and null for
     * any other id.
     */
    private val executor = WorkItemExecutorService(
        executionStateService = stateService,
        repository = repo,
        approvalBindingStore = approvalStore,
        modelAdapterFactory = { modelId ->
            if (modelId == "cheapest-capable-default") fakeAdapter else null
        },
        modeAuthority = modeAuthority
    )

    /**
     * Binds the policy to `tenantId` and `execId`, so the authority's tenant check accepts it
     * whenever a test executes under `tenantId`.
     */
    private fun policy(mode: ExecutiveOperatingMode) = ExecutiveOperatingModePolicy(
        tenantId = tenantId,
        executiveId = execId,
        mode = mode,
        lastChangedBy = "test-operator",
        lastChangedAt = now,
        lastChangeReason = "test"
    )

    @AfterEach
    fun tearDown() {
        // The database is closed before its directory is deleted, so the file is no longer held
        // open when it is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    private fun seed(kind: WorkItemKind): WorkItem {
        // The id combines the current epoch milliseconds with a random number from 0 to 9999, so
        // two items seeded in the same millisecond are unlikely to collide.
        val workItem = WorkItem(
            id = Id("wi-${kotlinx.datetime.Clock.System.now().toEpochMilliseconds()}-${(0..9999).random()}"),
            executiveId = execId,
            objectiveId = "obj-1",
            title = "Test work",
            objectiveDescription = "test",
            status = WorkItemStatus.QUEUED,
            priority = 1,
            kind = kind,
            acceptanceCriteria = listOf("done"),
            budget = TokenBudget(0, 0, 1000),
            timeoutMs = 60_000L,
            createdAt = kotlinx.datetime.Clock.System.now(),
            modelId = "cheapest-capable-default",
            toolPermissions = ToolPermissions(allowedTools = listOf("read-file"))
        )
        // The item must be stored first because `execute` takes only an id and loads the item from
        // the repository.
        repo.insertWorkItem(workItem)
        return workItem
    }

    // ── ADVISE permit set: read-only analysis kinds ────────────────────────────

    @Test
    fun `ADVISE mode permits read-only analysis and invokes the model`() {
        currentPolicy = policy(ExecutiveOperatingMode.ADVISE)
        val workItem = seed(WorkItemKind.ANALYSIS)
        val result = executor.execute(workItem.id, tenantId, "test-operator")
        assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        assertEquals(1, modelCalls.size, "model invoked for ADVISE-internal work")
        // Reloads the item to show that COMPLETED was written to the database, not only returned
        // in the result.
        assertEquals(WorkItemStatus.COMPLETED, repo.loadWorkItem(workItem.id)!!.status)
    }

    // ── ADVISE deny set: consequential kinds ───────────────────────────────────

    @Test
    fun `ADVISE mode blocks IMPLEMENTATION with zero model calls`() {
        currentPolicy = policy(ExecutiveOperatingMode.ADVISE)
        val workItem = seed(WorkItemKind.IMPLEMENTATION)
        val result = executor.execute(workItem.id, tenantId, "test-operator")
        // `assertIs` returns the value cast to `Blocked`, which makes `reason` readable on the
        // next lines.
        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertTrue(blocked.reason.contains("operating mode denied"), "blocked reason: ${blocked.reason}")
        // The reason text must carry the authority's deny code as well as the generic prefix.
        assertTrue(blocked.reason.contains("ADVISE_MODE_BLOCKS_ACTION"))
        assertEquals(0, modelCalls.size, "ZERO model calls - deterministic deny before model invocation")
        // A mode deny is persisted as BLOCKED on the work item.
        assertEquals(WorkItemStatus.BLOCKED, repo.loadWorkItem(workItem.id)!!.status)
    }

    @Test
    fun `ADVISE mode blocks EVIDENCE_PUBLICATION consequential with zero model calls`() {
        currentPolicy = policy(ExecutiveOperatingMode.ADVISE)
        val workItem = seed(WorkItemKind.EVIDENCE_PUBLICATION)
        val result = executor.execute(workItem.id, tenantId, "test-operator")
        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertEquals(0, modelCalls.size, "ZERO model calls for consequential publish under ADVISE")
        assertEquals(WorkItemStatus.BLOCKED, repo.loadWorkItem(workItem.id)!!.status)
    }

    // ── ACTION permits consequential; DISABLED denies all ──────────────────────

    @Test
    fun `ACTION mode permits IMPLEMENTATION and invokes the model`() {
        currentPolicy = policy(ExecutiveOperatingMode.ACTION)
        val workItem = seed(WorkItemKind.IMPLEMENTATION)
        // ACTION permits consequential actions but the first run still stops
        // at an approval binding; grant it in the store and run again.
        val awaiting = executor.execute(workItem.id, tenantId, "test-operator")
        // The unchecked cast fails the test if the first run returns anything other than
        // `AwaitingApproval`.
        val approvalId = (awaiting as WorkItemExecutorService.ExecutionResult.AwaitingApproval).approvalId
        val existing = approvalStore.find(approvalId)!!
        // Writes the same binding back with only its state changed to GRANTED, and the second run
        // refers to it by `approvalBindingId`.
        approvalStore.store(existing.copy(state = ApprovalBindingState.GRANTED))
        // Cleared so that the count below covers only the approved run.
        modelCalls.clear()
        val result = executor.execute(workItem.id, tenantId, "test-operator", approvalBindingId = approvalId)
        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        assertEquals(1, modelCalls.size, "model invoked under ACTION once approval granted")
        assertEquals(WorkItemStatus.COMPLETED, repo.loadWorkItem(workItem.id)!!.status)
    }

    @Test
    fun `an approval granted before the acceptance criteria changed does not run the changed item`() {
        currentPolicy = policy(ExecutiveOperatingMode.ACTION)
        val workItem = seed(WorkItemKind.IMPLEMENTATION)
        val awaiting = executor.execute(workItem.id, tenantId, "test-operator")
        val approvalId = (awaiting as WorkItemExecutorService.ExecutionResult.AwaitingApproval).approvalId
        approvalStore.store(approvalStore.find(approvalId)!!.copy(state = ApprovalBindingState.GRANTED))
        // Changes the stored acceptance criteria with raw SQL after the grant, writing them as a
        // JSON array string.
        db.withConnection { connection ->
            connection.prepareStatement("UPDATE work_item SET acceptance_criteria = ? WHERE id = ?").use {
                it.setString(1, "[\"done\",\"also publish the results\"]")
                it.setString(2, workItem.id.value)
                it.executeUpdate()
            }
        }
        modelCalls.clear()
        val result = executor.execute(workItem.id, tenantId, "test-operator", approvalBindingId = approvalId)
        // The changed item must ask for approval again rather than run on the earlier grant, and
        // the model must not be called.
        assertIs<WorkItemExecutorService.ExecutionResult.AwaitingApproval>(result)
        assertEquals(0, modelCalls.size)
    }

    @Test
    fun `DISABLED mode blocks even read-only analysis with zero model calls`() {
        // DISABLED is checked with ANALYSIS, the kind that ADVISE permits, to show that this mode
        // denies even read-only work.
        currentPolicy = policy(ExecutiveOperatingMode.DISABLED)
        val workItem = seed(WorkItemKind.ANALYSIS)
        val result = executor.execute(workItem.id, tenantId, "test-operator")
        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertTrue(blocked.reason.contains("EXECUTIVE_DISABLED"))
        assertEquals(0, modelCalls.size, "ZERO model calls when executive is DISABLED")
        assertEquals(WorkItemStatus.BLOCKED, repo.loadWorkItem(workItem.id)!!.status)
    }

    // ── No-policy installation falls back to ADVISE (deterministic) ────────

    /**
     * With no policy for the tenant the executive runs the ADVISE default,
     * which still denies every consequence-bearing action class.
     */
    @Test
    fun `missing policy for tenant resolves to ADVISE default - consequence-bearing work denied fail-closed with zero model calls`() {
        // Null skips the explicit policy entirely, so the authority falls through to its built-in
        // ADVISE default.
        currentPolicy = null
        val workItem = seed(WorkItemKind.IMPLEMENTATION)
        val result = executor.execute(workItem.id, tenantId, "test-operator")
        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertTrue(
            blocked.reason.contains("operating mode denied"),
            "expected mode deny, got: ${blocked.reason}",
        )
        assertEquals(0, modelCalls.size, "mode-decided deny must invoke the model zero times");
    }

    /**
     * Per-tenant isolation: a policy for another tenant is ignored, so
     * tenant B with no policy resolves to ITS OWN ADVISE default rather than
     * tenant A's policy. ANALYSIS (read-only advisory) is permitted under
     * ADVISE so the executor completes and invokes the model.
     */
    @Test
    fun `mode authority is per-tenant - tenant B missing policy resolves to ADVISE default that permits advisory analysis`() {
        currentPolicy = policy(ExecutiveOperatingMode.ADVISE)
        val workItem = seed(WorkItemKind.ANALYSIS)
        // "tenant-other" differs from the policy's tenant, so the authority rejects the ADVISE
        // policy for "tenant-main" and builds the default for the other tenant, which permits
        // ANALYSIS.
        val result = executor.execute(workItem.id, "tenant-other", "test-operator")
        assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        assertEquals(1, modelCalls.size)
    }
}
