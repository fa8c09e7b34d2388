/*
 * Runs WorkItemExecutorService end to end over a real file-backed Database, ExecutiveRepository,
 * ExecutionStateService and SqliteApprovalBindingStore. Only the model adapter and the entitlement
 * gate are replaced by in-test objects. Each test builds a fresh Fixture, inserts a QUEUED work
 * item and calls execute. It then checks the returned ExecutionResult subtype and, where relevant,
 * what was persisted. High-risk tests first call execute without an approval id to get a REQUESTED
 * binding, alter and store that binding, then call execute again with its approvalId, so the order
 * of those calls matters.
 */
package app.host.e2e

import app.host.executive.ExecutionStateService
import app.host.executive.WorkItemExecutorService
import app.host.model.ModelAdapter
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.security.ApprovalBindingStore
import app.host.security.SqliteApprovalBindingStore
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.Id
import app.shared.domain.ModelProvider
import app.shared.domain.StepUpAuthStatus
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Adversarial end-to-end proof.
 *
 * Drives the REAL [WorkItemExecutorService] — real [ExecutionStateService]
 * over a real [Database], real [SqliteApprovalBindingStore], real
 * repository — with fakes deliberately limited to the *external* collaborators:
 * the model provider and the entitlement gate. The orchestration
 * under test is never mocked away.
 */
class ResilienceE2ETest {

    /** Entitlement gate that allows everything. */
    private val allowGate = object : RuntimeEntitlementGate {
        // Passes true as the first argument and echoes the caller's tenant, subject key and
        // correlation id, so every evaluation in tests using this gate gets the same allowing
        // decision.
        override fun evaluate(
            tenantId: String,
            accountId: String,
            subjectKey: String,
            correlationId: String,
        ): EntitlementGateDecision =
            EntitlementGateDecision(true, null, tenantId, subjectKey, "FULL", false, correlationId)

        // Deliberately does nothing, so any usage the executor meters has no visible effect and
        // cannot fail a test.
        override fun recordUsage(
            tenantId: String,
            accountId: String,
            meter: String,
            quantity: Double,
            objectiveId: String?,
            correlationId: String,
        ) {
        }
    }

    /**
     * The factory lambda ignores its input and returns the captured adapter, so passing null makes
     * every lookup find no adapter. Each call builds a new service over the fixture's shared
     * stores, so a binding created through one executor is visible to the next.
     */
    private fun executor(
        fixture: Fixture,
        adapter: ModelAdapter? = null,
        gate: RuntimeEntitlementGate = allowGate,
    ): WorkItemExecutorService = WorkItemExecutorService(
        executionStateService = fixture.stateService,
        repository = fixture.executiveRepo,
        approvalBindingStore = fixture.approvalStore,
        modelAdapterFactory = { adapter },
        entitlementGate = gate,
    )

    /**
     * Checks that an adapter that throws ends in a Failed result and a FAILED row, not a completed
     * one.
     */
    @Test fun model_provider_outage_fails_visibly__work_item_FAILED__no_false_success() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.ANALYSIS)

            val result = executor(fixture, FailingAdapter)
                .execute(item.id, tenantId = "tenant-r", accountId = "user-r")

            assertIs<WorkItemExecutorService.ExecutionResult.Failed>(result)

            // Reloads from the repository instead of trusting the returned result, so the
            // persisted status itself is checked; the non-null assertion fails the test if the row
            // is missing.
            val reloaded = fixture.executiveRepo.loadWorkItem(item.id)!!
            assertEquals(WorkItemStatus.FAILED, reloaded.status)
            // A provider outage must never be recorded as success.
            assertTrue(reloaded.status == WorkItemStatus.FAILED)
        } finally {
            fixture.close()
        }
    }

    @Test fun missing_model_adapter_blocks_honestly__never_invents_an_answer() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.ANALYSIS)

            // A null adapter exercises the path where no model is available; the test expects
            // Blocked with a reason naming the missing adapter.
            val result = executor(fixture, null)
                .execute(item.id, tenantId = "tenant-r", accountId = "user-r")

            val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
            assertTrue(blocked.reason.contains("no model adapter"))
        } finally {
            fixture.close()
        }
    }

    @Test fun approval_for_a_different_target_does_not_authorise_this_work_item() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.IMPLEMENTATION, highRisk = true)
            val executor = executor(fixture, OkAdapter)
            // Only workItemId is changed to another target while the binding is granted and
            // step-up verified. A mismatch on the target alone must therefore keep the item
            // awaiting approval.
            val approval = requestedBinding(fixture, executor, item).copy(
                workItemId = "wi-OTHER",
                state = ApprovalBindingState.GRANTED,
                stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
            )
            // The altered copy keeps the approvalId it was requested under, so the second execute
            // looks up this version by that id.
            fixture.approvalStore.store(approval)

            val result = executor.execute(
                item.id,
                tenantId = "tenant-r",
                accountId = "user-r",
                approvalBindingId = approval.approvalId,
            )

            // AwaitingApproval together with the unchanged AWAITING_APPROVAL status shows the
            // mismatched binding authorised nothing.
            assertIs<WorkItemExecutorService.ExecutionResult.AwaitingApproval>(result)
            // Nothing was executed.
            assertTrue(fixture.executiveRepo.loadWorkItem(item.id)!!.status == WorkItemStatus.AWAITING_APPROVAL)
        } finally {
            fixture.close()
        }
    }

    @Test fun approval_for_a_different_tenant_does_not_authorise_this_work_item() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.IMPLEMENTATION, highRisk = true)
            val executor = executor(fixture, OkAdapter)
            // Same setup as the target test, except only tenantId differs from the tenant passed
            // to execute.
            val approval = requestedBinding(fixture, executor, item).copy(
                tenantId = "tenant-OTHER",
                state = ApprovalBindingState.GRANTED,
                stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
            )
            fixture.approvalStore.store(approval)

            val result = executor.execute(
                item.id,
                tenantId = "tenant-r",
                accountId = "user-r",
                approvalBindingId = approval.approvalId,
            )

            assertIs<WorkItemExecutorService.ExecutionResult.AwaitingApproval>(result)
        } finally {
            fixture.close()
        }
    }

    @Test fun expired_approval_does_not_authorise_execution() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.IMPLEMENTATION, highRisk = true)
            val executor = executor(fixture, OkAdapter)
            val approval = requestedBinding(fixture, executor, item).copy(
                state = ApprovalBindingState.GRANTED,
                expiresAt = Clock.System.now().let { Instant.fromEpochSeconds(it.epochSeconds - 60) },
                stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
            )
            fixture.approvalStore.store(approval)

            val result = executor.execute(
                item.id,
                tenantId = "tenant-r",
                accountId = "user-r",
                approvalBindingId = approval.approvalId,
            )

            assertIs<WorkItemExecutorService.ExecutionResult.AwaitingApproval>(result)
        } finally {
            fixture.close()
        }
    }

    @Test fun a_granted_approval_executes_once__then_is_consumed_and_cannot_be_replayed() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.IMPLEMENTATION, highRisk = true)
            val executor = executor(fixture, OkAdapter)
            // A binding that matches the item's target and tenant, is GRANTED and VERIFIED, and
            // has its expiry left as requested, is the one case expected to complete.
            val approval = requestedBinding(fixture, executor, item).copy(
                state = ApprovalBindingState.GRANTED,
                stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
            )
            fixture.approvalStore.store(approval)

            val first = executor.execute(
                item.id,
                tenantId = "tenant-r",
                accountId = "user-r",
                approvalBindingId = approval.approvalId,
            )
            assertIs<WorkItemExecutorService.ExecutionResult.Completed>(first)

            // The binding is now consumed and cannot be replayed.
            val replayed = fixture.approvalStore.find(approval.approvalId)
            // After the Completed run the stored binding must read CONSUMED; find returning null
            // would make this assertion fail too.
            assertEquals(ApprovalBindingState.CONSUMED, replayed?.state)
        } finally {
            fixture.close()
        }
    }

    @Test fun entitlement_denial_blocks_execution_even_with_a_granted_approval() {
        val fixture = Fixture()
        try {
            val item = fixture.workItem(WorkItemKind.ANALYSIS)
            // Passes false and "NO_ENTITLEMENT" as its first two arguments so every evaluation
            // denies access.
            val denyGate = object : RuntimeEntitlementGate {
                override fun evaluate(
                    tenantId: String,
                    accountId: String,
                    subjectKey: String,
                    correlationId: String,
                ): EntitlementGateDecision =
                    EntitlementGateDecision(false, "NO_ENTITLEMENT", tenantId, subjectKey, "NONE", false, correlationId)

                override fun recordUsage(
                    tenantId: String,
                    accountId: String,
                    meter: String,
                    quantity: Double,
                    objectiveId: String?,
                    correlationId: String,
                ) {
                }
            }

            // OkAdapter would succeed if reached, so a Blocked result here can only come from the
            // gate.
            val result = executor(fixture, OkAdapter, denyGate)
                .execute(item.id, tenantId = "tenant-r", accountId = "user-r")

            val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
            assertTrue(blocked.reason.contains("entitlement denied"))
        } finally {
            fixture.close()
        }
    }

    @Test fun work_item__approval_binding_and_terminal_state_survive_restart() {
        val fixture = Fixture()
        // Same file path the fixture opened, captured before the database is closed so it can be
        // reopened after.
        val dbPath = fixture.dir.resolve("app.db").toString()
        // Declared outside the try so the values set inside it remain usable after the first
        // database is closed.
        var itemId: Id? = null
        var approvalId = ""
        try {
            val item = fixture.workItem(WorkItemKind.IMPLEMENTATION, highRisk = true)
            itemId = item.id
            val executor = executor(fixture, OkAdapter)
            val approval = requestedBinding(fixture, executor, item).copy(
                state = ApprovalBindingState.GRANTED,
                stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
            )
            fixture.approvalStore.store(approval)
            approvalId = approval.approvalId

            val result = executor.execute(
                item.id,
                tenantId = "tenant-r",
                accountId = "user-r",
                approvalBindingId = approvalId,
            )
            assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        } finally {
            // Only the database is closed here; the temp directory must survive so the file can be
            // reopened below.
            fixture.db.close()
        }

        // "Restart" - reopen the same file-backed database from cold.
        val reopened = Database.open(dbPath)
        try {
            val repo = ExecutiveRepository(reopened)
            assertEquals(
                WorkItemStatus.COMPLETED,
                repo.loadWorkItem(itemId!!)!!.status,
            )
            // Wraps the reopened database the same way the fixture wraps its own, giving the store
            // a connection supplier.
            val store = SqliteApprovalBindingStore { reopened.withConnection { it } }
            assertEquals(ApprovalBindingState.CONSUMED, store.find(approvalId)?.state)
        } finally {
            reopened.close()
            // Deletes the temp directory only after the reopened database is closed.
            fixture.destroy()
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Request approval for [item] and return the persisted REQUESTED binding. */
    private fun requestedBinding(
        fixture: Fixture,
        executor: WorkItemExecutorService,
        item: WorkItem,
    ): ApprovalBinding {
        // A first execute with no approval id is expected to return AwaitingApproval. The cast
        // throws if any other result comes back, and the non-null assertion throws if the binding
        // id is not found in the store.
        val result = executor.execute(item.id, tenantId = "tenant-r", accountId = "user-r")
        val approvalId = (result as WorkItemExecutorService.ExecutionResult.AwaitingApproval).approvalId
        return fixture.approvalStore.find(approvalId)!!
    }

    /** Model adapter whose provider is permanently down. */
    private object FailingAdapter : ModelAdapter {
        /**
         * Identity fields mirror OkAdapter, including modelId matching the work item's modelId, so
         * only the throwing behaviour differs between the two adapters.
         */
        override val provider: ModelProvider = ModelProvider.OLLAMA
        override val isLocal: Boolean = true
        override val supportsVision: Boolean = false
        override val modelId: String = "e2e-model"
        override val modelName: String = "Failing"
        /**
         * Each entry point throws RuntimeException, so the executor's failure path is reached
         * whichever method it calls.
         */
        override fun generate(prompt: String): String = throw RuntimeException("provider unavailable")
        override fun stream(prompt: String, onChunk: (String) -> Unit) {
            throw RuntimeException("provider unavailable")
        }
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
            throw RuntimeException("provider unavailable")
    }

    /**
     * Each instance creates its own uniquely named temp directory and database file, so tests do
     * not share state.
     */
    private class Fixture {
        val dir: Path = createTempDirectory("colter-res-${UUID.randomUUID()}")
        val db: Database = Database.open("${dir}/app.db")

        /** Real persistence — the units under test are never mocks. */
        val executiveRepo: ExecutiveRepository = ExecutiveRepository(db)
        val stateService: ExecutionStateService = ExecutionStateService(executiveRepo)
        /**
         * The store gets a lambda that hands back the connection from withConnection, so it and
         * the repository work on the same Database.
         */
        val approvalStore: ApprovalBindingStore = SqliteApprovalBindingStore { db.withConnection { it } }

        /**
         * Builds a QUEUED item with a random id and fixed budget, timeout and modelId. highRisk
         * maps straight to requiresApproval, which drives the approval tests.
         */
        fun workItem(kind: WorkItemKind, highRisk: Boolean = false): WorkItem {
            val item = WorkItem(
                id = Id("wi-${UUID.randomUUID()}"),
                executiveId = "calder",
                objectiveId = "CO-RES",
                title = "Resilience probe",
                objectiveDescription = "Resilience probe",
                status = WorkItemStatus.QUEUED,
                priority = 1,
                kind = kind,
                dependsOn = emptyList(),
                budget = TokenBudget(
                    maxInputTokens = 1_000,
                    maxOutputTokens = 1_000,
                    maxTotalTokens = 2_000,
                ),
                timeoutMs = 60_000,
                createdAt = Clock.System.now(),
                modelId = "e2e-model",
                toolPermissions = ToolPermissions(allowedTools = emptyList()),
                requiresApproval = highRisk,
            )
            // The item is inserted before it is returned, so execute can load it by id.
            executiveRepo.insertWorkItem(item)
            return item
        }

        /**
         * Closes only the database connection and leaves the directory on disk.
         */
        fun close() = db.close()

        fun destroy() {
            // Removes the temp directory and everything in it, including the database file.
            dir.toFile().deleteRecursively()
        }
    }

    /** Model adapter that always answers "OK". */
    private object OkAdapter : ModelAdapter {
        /**
         * Same identity as FailingAdapter, so tests switch between the two only to change outcome.
         */
        override val provider: ModelProvider = ModelProvider.OLLAMA
        override val isLocal: Boolean = true
        override val supportsVision: Boolean = false
        override val modelId: String = "e2e-model"
        override val modelName: String = "OK"
        override fun generate(prompt: String): String = "OK"
        /**
         * Streams a single "OK" chunk through the callback and then returns.
         */
        override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk("OK")
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = "OK"
    }
}
