/*
 * Runs WorkItemExecutorService against a real on-disk database, a fake model adapter and a
 * scripted entitlement gate, and checks that the gate's decision controls whether the model runs.
 * Each test puts a fixed decision in a gate and wires it into a new executor. It seeds one queued
 * work item, calls execute, and then checks the returned result, the adapter's call log and the
 * gate's usage log. Some tests also check the status stored in the repository. The database,
 * repository, state service and approval store are shared by the executor and the assertions, so
 * the test reads back the same rows the executor wrote. The last two tests fix the order of
 * checks: the gate comes before adapter lookup, and the mandate verifier runs after the gate but
 * before the model.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.security.SqliteApprovalBindingStore
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.Id
import app.shared.domain.ModelProvider
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Positive and negative tests for subscription entitlement enforcement.
 *
 * Proves:
 *   POSITIVE: entitled tenant (gate = Allowed) can invoke the runtime and execute work.
 *   NEGATIVE: suspended tenant (gate = Denied with TENANT_NOT_OPERATIONAL) cannot invoke the runtime.
 *   NEGATIVE: security override (gate = Denied with SECURITY_OVERRIDE_ACTIVE) cannot invoke the runtime.
 *   NEGATIVE: usage limit exceeded (gate = Denied with USAGE_LIMIT_EXCEEDED) cannot invoke the runtime.
 *   NEGATIVE: no entitlement source (gate = Denied with NO_ENTITLEMENT_SOURCE) cannot invoke the runtime.
 */
class WorkItemExecutorEntitlementGateTest {
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so every test
     * gets its own temp directory, database and empty modelCalls, and tearDown removes them
     * afterwards.
     */
    private val tempDir = createTempDir("colter-gate")
    /**
     * The database file lives inside tempDir, so deleting the directory in tearDown also removes
     * it.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ExecutiveRepository(db)
    private val stateService = ExecutionStateService(repo)
    /**
     * The store gets its connection through a lambda over the same database, so approval bindings
     * share the file with the repository.
     */
    private val approvalStore = SqliteApprovalBindingStore { db.withConnection { it } }

    /**
     * Every prompt the fake adapter receives is logged here, and the tests treat the list's size
     * as the number of model invocations; a size of 0 proves the executor stopped before calling
     * the model.
     */
    private val modelCalls = mutableListOf<String>()

    /**
     * The fake adapter never contacts a real model, and none of its fixed identity fields are
     * asserted on.
     */
    private val fakeAdapter = object : ModelAdapter {
        override val provider = ModelProvider.OLLAMA
        override val isLocal = true
        override val supportsVision = false
        override val modelId = "cheapest-capable-default"
        override val modelName = "fake-gate-test"

        // The prompt is recorded before the fixed reply is returned, so every generation is
        // counted.
        override fun generate(prompt: String): String {
            modelCalls.add(prompt)
            return "executed"
        }

        // Streaming goes through generate, so a streamed call is also logged in modelCalls and
        // emits exactly one chunk.
        override fun stream(prompt: String, onChunk: (String) -> Unit) { onChunk(generate(prompt)) }

        // Image analysis returns a constant without recording anything, so it is not counted as a
        // model call.
        override fun analyzeImage(
            prompt: String,
            imageBytes: ByteArray,
            mimeType: String,
        ): String = "n/a"
    }

    /**
     * Scriptable gate: returns whatever decision the test sets on it.
     * Records usage recordings for assertions.
     */
    private class ScriptableGate(
        var decision: EntitlementGateDecision,
        val recordedUsage: MutableList<RecordedUsage> = mutableListOf(),
    ) : RuntimeEntitlementGate {

        /**
         * All arguments are ignored and the current decision is returned; decision is a var, so a
         * test could change it between calls.
         */
        override fun evaluate(
            tenantId: String,
            accountId: String,
            subjectKey: String,
            correlationId: String,
        ): EntitlementGateDecision = decision

        override fun recordUsage(
            tenantId: String,
            accountId: String,
            meter: String,
            quantity: Double,
            objectiveId: String?,
            correlationId: String,
        ) {
            // Only tenant, meter, quantity and objective are kept; accountId and correlationId are
            // dropped, so assertions cannot check them.
            recordedUsage.add(RecordedUsage(tenantId, meter, quantity, objectiveId))
        }

        /**
         * A data class, so recorded entries compare by value.
         */
        data class RecordedUsage(
            val tenantId: String,
            val meter: String,
            val quantity: Double,
            val objectiveId: String?,
        )
    }

    /**
     * The database is closed before the directory is deleted, so the file is no longer open when
     * it is removed.
     */
    @AfterEach
    fun tearDown() { db.close(); tempDir.deleteRecursively() }

    /**
     * Inserts a fresh item and returns it; tests pass only its id to execute, so the executor has
     * to load the item from the repository.
     */
    private fun seedWorkItem(): WorkItem {
        // Current epoch millis plus a random number in 0..9999 make clashes between items seeded
        // in the same millisecond unlikely; the item starts QUEUED, so a later COMPLETED or
        // BLOCKED status shows the executor changed it.
        val item = WorkItem(
            id = Id("wi-${Clock.System.now().toEpochMilliseconds()}-${(0..9999).random()}"),
            executiveId = "exec-calder",
            objectiveId = "obj-1",
            title = "Gate test",
            objectiveDescription = "test",
            status = WorkItemStatus.QUEUED,
            priority = 1,
            kind = WorkItemKind.ANALYSIS,
            acceptanceCriteria = listOf("done"),
            budget = TokenBudget(0, 0, 1000),
            timeoutMs = 60_000,
            createdAt = Clock.System.now(),
            modelId = "cheapest-capable-default",
            toolPermissions = ToolPermissions(
                allowedTools = listOf("read-file"),
            ),
            requiresApproval = false,
        )
        // The item must be stored before execute runs, because execute receives only the id.
        repo.insertWorkItem(item)
        return item
    }

    // ── POSITIVE: entitled tenant can execute ──────────────────────────────────

    @Test
    fun `POSITIVE - entitled tenant executes and model is invoked`() {
        // The allowed decision names the same tenant passed to execute, although the gate ignores
        // its arguments anyway.
        val gate = ScriptableGate(
            EntitlementGateDecision.allowed(
                tenantId = "tnt-a",
                subjectKey = "exec-calder",
                correlationId = "corr-1",
            ),
        )
        // The factory always returns fakeAdapter, so adapter resolution succeeds and the gate
        // alone decides the outcome.
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { fakeAdapter },
            entitlementGate = gate,
        )

        val item = seedWorkItem()
        // tenantId and accountId are the values the executor has available to pass to the gate's
        // evaluate and recordUsage.
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-a",
            accountId = "acct-a",
        )

        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        // One logged prompt means the executor made exactly one generation for this item.
        assertEquals(1, modelCalls.size, "model invoked exactly once on allowed decision")
        // There is one usage record, metered as MODEL_CALL; the negative tests expect none, which
        // ties usage to completed work rather than to gate evaluation.
        assertEquals(1, gate.recordedUsage.size, "usage recorded after successful execution")
        assertEquals("MODEL_CALL", gate.recordedUsage.first().meter)

        // Durable state confirms completion.
        val reloaded = repo.loadWorkItem(item.id)
        // The item is reloaded from the repository, so the check covers the stored status and not
        // just the returned result.
        assertEquals(WorkItemStatus.COMPLETED, reloaded?.status)
    }

    // ── NEGATIVE: suspended tenant blocked before model ────────────────────────

    @Test
    fun `NEGATIVE - suspended tenant is blocked before model invocation`() {
        // This is a suspension denial with securityOverrideActive false, unlike the override test
        // below.
        val gate = ScriptableGate(
            EntitlementGateDecision.denied(
                tenantId = "tnt-suspended",
                reason = "TENANT_NOT_OPERATIONAL",
                correlationId = "corr-2",
                securityOverrideActive = false,
            ),
        )
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { fakeAdapter },
            entitlementGate = gate,
        )

        val item = seedWorkItem()
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-suspended",
            accountId = "acct-a",
        )

        // Only a substring of the reason is checked, so the rest of the message can change without
        // breaking this test.
        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertTrue(blocked.reason.contains("entitlement denied"), "blocked reason carries denial")
        assertEquals(0, modelCalls.size, "model MUST NOT be invoked on denial")
        assertEquals(0, gate.recordedUsage.size, "usage MUST NOT be recorded on denial")

        // Durable state confirms blocked, not executing.
        val reloaded = repo.loadWorkItem(item.id)
        // Both the stored status and the stored blockedReason carry the denial, so the block is
        // saved and not only returned.
        assertEquals(WorkItemStatus.BLOCKED, reloaded?.status)
        assertTrue(reloaded?.blockedReason?.contains("entitlement denied") == true)
    }

    // ── NEGATIVE: security override blocks before model ────────────────────────

    @Test
    fun `NEGATIVE - security override blocks before model invocation`() {
        // The denial has the same shape as the suspension case but with securityOverrideActive
        // true; this test checks the model log and stored status, not the reason text.
        val gate = ScriptableGate(
            EntitlementGateDecision.denied(
                tenantId = "tnt-a",
                reason = "SECURITY_OVERRIDE_ACTIVE",
                correlationId = "corr-3",
                securityOverrideActive = true,
            ),
        )
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { fakeAdapter },
            entitlementGate = gate,
        )

        val item = seedWorkItem()
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-a",
            accountId = "acct-a",
        )

        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertEquals(0, modelCalls.size, "model MUST NOT be invoked when security override denies")

        val reloaded = repo.loadWorkItem(item.id)
        assertEquals(WorkItemStatus.BLOCKED, reloaded?.status)
    }

    // ── NEGATIVE: usage limit exceeded blocks before model ─────────────────────

    @Test
    fun `NEGATIVE - usage limit exceeded blocks before model invocation`() {
        // securityOverrideActive is left out here, so the factory's default value is used.
        val gate = ScriptableGate(
            EntitlementGateDecision.denied(
                tenantId = "tnt-a",
                reason = "USAGE_LIMIT_EXCEEDED",
                correlationId = "corr-4",
            ),
        )
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { fakeAdapter },
            entitlementGate = gate,
        )

        val item = seedWorkItem()
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-a",
            accountId = "acct-a",
        )

        // This test and the next check only the result type and the model log; they neither reload
        // stored state nor inspect usage.
        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertEquals(0, modelCalls.size, "model MUST NOT be invoked when usage limit exceeded")
    }

    // ── NEGATIVE: no entitlement source blocks before model ────────────────────

    @Test
    fun `NEGATIVE - no entitlement source blocks before model invocation`() {
        val gate = ScriptableGate(
            EntitlementGateDecision.denied(
                tenantId = "tnt-a",
                reason = "NO_ENTITLEMENT_SOURCE",
                correlationId = "corr-5",
            ),
        )
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { fakeAdapter },
            entitlementGate = gate,
        )

        val item = seedWorkItem()
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-a",
            accountId = "acct-a",
        )

        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        assertEquals(0, modelCalls.size, "model MUST NOT be invoked when no entitlement source exists")
    }

    // ── Gate is checked before model adapter resolution ────────────────────────

    @Test
    fun `gate is evaluated before model adapter resolution`() {
        // Even with no adapter available, the denied gate blocks first.
        val gate = ScriptableGate(
            EntitlementGateDecision.denied(
                tenantId = "tnt-a",
                reason = "TENANT_NOT_OPERATIONAL",
                correlationId = "corr-6",
            ),
        )
        // The gate denies while the factory also fails to supply an adapter, so the block reason
        // shows which check ran first.
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { null }, // no adapter — would block for a different reason
            entitlementGate = gate,
        )

        val item = seedWorkItem()
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-a",
            accountId = "acct-a",
        )

        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        // Together with the next assertion, this proves the block came from the gate and that the
        // adapter lookup never added its own reason.
        assertTrue(blocked.reason.contains("entitlement denied"), "gate denial wins over missing adapter")
        assertFalse(blocked.reason.contains("no model adapter"), "adapter reason must not appear when gate denies")
    }

    // ── Mandate verifier blocks after gate but before model ────────────────────

    @Test
    fun `mandate verifier blocks after gate pass but before model invocation`() {
        val gate = ScriptableGate(
            EntitlementGateDecision.allowed(
                tenantId = "tnt-a",
                subjectKey = "exec-calder",
                correlationId = "corr-7",
            ),
        )
        // mandateVerifier ignores both of its arguments and always returns a message; the test
        // expects a non-null message to count as a denial.
        val executor = WorkItemExecutorService(
            executionStateService = stateService,
            repository = repo,
            approvalBindingStore = approvalStore,
            modelAdapterFactory = { fakeAdapter },
            entitlementGate = gate,
            mandateVerifier = { _, _ -> "mandate scope exceeded" },
        )

        val item = seedWorkItem()
        val result = executor.execute(
            workItemId = item.id,
            tenantId = "tnt-a",
            accountId = "acct-a",
        )

        val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
        // The reason mentions the mandate rather than the entitlement, which shows the allowed
        // gate passed and the verifier did the blocking.
        assertTrue(blocked.reason.contains("mandate denied"))
        assertEquals(0, modelCalls.size, "model MUST NOT be invoked when mandate denies")
        // Usage stays empty when the block happens after the gate but before the model, so being
        // allowed by the gate is not enough to record usage.
        assertEquals(0, gate.recordedUsage.size, "usage MUST NOT be recorded when mandate denies")
    }
}
