/*
 * Tests recovery of a delivery proposal's completion against a real database file in a temporary
 * directory. A work item is stored as in progress with one worker run already listed. It is then
 * recovered through WorkItemExecutorService, whose model-resolution callback counts its calls and
 * throws. The test checks that recovery succeeds twice and never resolves a model. It also checks
 * that the item ends up completed without gaining worker runs, and that a mismatched tenant,
 * worker, model or objective is rejected.
 */
package app.host.delivery

import app.host.executive.ExecutionStateService
import app.host.executive.WorkItemExecutorService
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus

import java.nio.file.Path

import kotlinx.datetime.Clock

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DeliveryWorkerRecoveryTest {
    @TempDir lateinit var temporary: Path

    @Test
    fun `durable validated receipt recovers canonical completion without another model resolution`() {
        Database.open(temporary.resolve("canonical-recovery.db").toString()).use { database ->
            val repository = ExecutiveRepository(database)
            val workerId = Id("delivery-worker-controlled")
            // The item is inserted as IN_PROGRESS and already lists workerId. The worker, model,
            // objective and tenant passed to the recovery calls below must match these fields for
            // recovery to succeed.
            val item = WorkItem(
                id = Id("delivery-work-controlled"),
                executiveId = "delivery-builder",
                objectiveId = "delivery-mission-controlled",
                title = "Controlled recovery",
                objectiveDescription = "Read-only proposal",
                status = WorkItemStatus.IN_PROGRESS,
                priority = 0,
                kind = WorkItemKind.VERIFICATION,
                acceptanceCriteria = listOf("Controlled receipt"),
                budget = TokenBudget(1000, 500, 1500),
                timeoutMs = 10000L,
                createdAt = Clock.System.now(),
                workerRunIds = listOf(workerId),
                modelId = "controlled-model",
                toolPermissions = ToolPermissions(allowedTools = listOf("tool.repo.read")),
                tenantId = "tenant-controlled",
            )
            repository.insertWorkItem(item)
            var resolutions = 0
            val executor = WorkItemExecutorService(
                executionStateService = ExecutionStateService(repository),
                repository = repository,
                null,
                {
                    // The counter is bumped before the throw, so the later zero assertion would
                    // still fail if the exception were swallowed somewhere.
                    resolutions++
                    error("Recovery must not resolve or invoke a model")
                },
            )

            assertTrue(executor.recoverDeliveryProposalCompletion(
                item.id, "tenant-controlled", item.objectiveId, workerId, "controlled-model"))
            // A second identical call must also return true, so recovering an item that is already
            // completed succeeds again instead of failing.
            assertTrue(executor.recoverDeliveryProposalCompletion(
                item.id, "tenant-controlled", item.objectiveId, workerId, "controlled-model"))
            assertEquals(0, resolutions)
            assertEquals(WorkItemStatus.COMPLETED, repository.loadWorkItem(item.id)?.status)
            // workerRunIds still holds only the original worker, which shows that recovery
            // appended no new run.
            assertEquals(listOf(workerId), repository.loadWorkItem(item.id)?.workerRunIds)
            // A tenant mismatch returns false rather than throwing. The worker, model and
            // objective mismatches below each throw IllegalArgumentException instead.
            assertFalse(executor.recoverDeliveryProposalCompletion(
                item.id, "foreign-tenant", item.objectiveId, workerId, "controlled-model"))
            assertFailsWith<IllegalArgumentException> {
                executor.recoverDeliveryProposalCompletion(
                    item.id, "tenant-controlled", item.objectiveId, Id("foreign-worker"), "controlled-model")
            }
            assertFailsWith<IllegalArgumentException> {
                executor.recoverDeliveryProposalCompletion(
                    item.id, "tenant-controlled", item.objectiveId, workerId, "foreign-model")
            }
            assertFailsWith<IllegalArgumentException> {
                executor.recoverDeliveryProposalCompletion(
                    item.id, "tenant-controlled", "delivery-mission-foreign", workerId, "controlled-model")
            }
        }
    }
}
