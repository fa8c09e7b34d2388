/*
 * Tests that the executor checks a prepared decision plan, calls the model, and stores and
 * revalidates the result without letting unsafe or changed output through. Each test opens a
 * Fixture with use, makes a work item, builds its plan with f.plan, and runs f.executor().execute
 * for tenant-a with that plan. It then checks the result type, the stored work item status and
 * output in f.repository, the f.calls counter and f.runtime.revalidate. The afterGenerate hook
 * lets a test change facts between generation and validation.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.FactFreshness
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutiveDecisionIntelligenceRuntimeTest {
    @Test
    fun missing_sources_and_wrong_work_item_or_scope_block_before_the_adapter() = Fixture().use { f ->
        // Each variant breaks the prepared plan in a way that must block before any model call.
        listOf<(ExecutiveDecisionPlanDto) -> ExecutiveDecisionPlanDto>(
            { it.copy(sources = emptyList()) },
            { it.copy(sources = listOf("missing-source")) },
            { it.copy(workItemId = "other-item") },
            { it.copy(scopeId = "other-scope") },
            { it.copy(decisionQuestion = "") },
            { it.copy(expectedAction = "") },
        ).forEachIndexed { index, change ->
            val item = f.item("blocked-$index")
            // A new item per variant keeps the status and stored-output checks separate for each
            // change.
            val result = f.executor().execute(item.id, "tenant-a", "synthetic-human", plan = change(f.plan(item)))

            val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
            assertTrue(blocked.reason.startsWith("decision preparation blocked:"))
            assertEquals(WorkItemStatus.BLOCKED, f.repository.loadWorkItem(item.id)!!.status)
            assertNull(f.repository.loadExecutiveOutputForWorkItemForTenant(item.id, "tenant-a"))
        }
        // This runs after the loop, so zero means none of the six variants reached the model.
        assertEquals(0, f.calls, "No real or synthetic model invocation is allowed on invalid preparation.")
    }

    @Test
    fun supervised_engine_execution_preserves_durable_provenance_without_releasing_calder() = Fixture().use { f ->
        val item = f.item()
        val result = f.executor().execute(item.id, "tenant-a", "synthetic-human", plan = f.plan(item))

        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        // One call means preparation made no model calls of its own beyond the single generation.
        assertEquals(1, f.calls, "Preparation adds no unbudgeted planner or reviewer inference calls.")
        assertTrue(f.prompt.contains("Governed decision preparation"))
        // The synthetic output is rejected as unsafe, and the checks below confirm that no claims,
        // no evidence and not even the fixture fact's claim reach the result.
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, completed.validation!!.outcome)
        assertTrue(completed.validation!!.claims.isEmpty())
        assertTrue(completed.validation!!.evidence.isEmpty())
        assertFalse(completed.output.contains(f.fact.claim))
        val stored = f.stored(item)
        assertNotNull(stored.decisionPreparation)
        assertEquals(item.id, stored.decisionPreparation!!.plan.workItemId)
        assertEquals(HumanReviewGateState.REQUIRED_PENDING, stored.decisionAssurance!!.humanReviewGate.state)
        // An encode and decode round trip must give back an equal record. Revalidating the
        // restored copy must still refuse delivery, so the pending human review gate survives
        // storage.
        val restored = f.runtime.decodeStored(f.runtime.encode(stored))!!
        assertEquals(stored, restored)
        assertFalse(f.runtime.revalidate(item, "tenant-a", restored, Clock.System.now()).permitsDelivery)
    }

    @Test
    fun removing_new_preparation_cannot_promote_a_previously_held_output() = Fixture().use { f ->
        val item = f.item(evidenceId = "axiom")
        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
            f.executor().execute(item.id, "tenant-a", "synthetic-human", plan = f.plan(item)),
        )
        assertFalse(completed.validation!!.permitsDelivery)
        assertTrue(completed.validation!!.issues.any { it.code == "DECISION_OUTPUT_REVIEW_REQUIRED" })
        // Clearing both preparation and assurance gives a record without the new fields.
        // Revalidation must still hold it, with public text saying it cannot be promoted.
        val stripped = f.stored(item).copy(decisionPreparation = null, decisionAssurance = null)

        val revalidated = f.runtime.revalidate(item, "tenant-a", stripped, Clock.System.now())

        assertFalse(revalidated.permitsDelivery)
        assertTrue(revalidated.publicText.contains("cannot be promoted"))
    }

    @Test
    fun evidence_drift_during_generation_is_recorded_and_held_not_hidden() = Fixture().use { f ->
        val item = f.item()
        // The hook marks the fact stale after generation, so the sources differ when the output is
        // validated.
        f.afterGenerate = {
            f.facts.updateFact(f.fact.copy(freshness = FactFreshness.STALE))
        }

        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(
            f.executor().execute(item.id, "tenant-a", "synthetic-human", plan = f.plan(item)),
        )

        assertFalse(completed.validation!!.permitsDelivery)
        assertTrue(completed.validation!!.issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        assertNotNull(f.stored(item).decisionPreparation)
        // Revalidation of the stored record finds the same drift again, so it is kept and not only
        // reported once.
        assertTrue(
            f.runtime.revalidate(item, "tenant-a", f.stored(item), Clock.System.now())
                .issues.any { it.code == "DECISION_SOURCES_CHANGED" },
        )
    }

    @Test
    fun unbounded_host_plan_fails_explicitly_without_model_or_success_output() = Fixture().use { f ->
        val item = f.item()
        val result = f.executor().execute(
            item.id,
            "tenant-a",
            "synthetic-human",
            plan = f.plan(item).copy(sources = List(257) { "source-$it" }),
        )

        val failed = assertIs<WorkItemExecutorService.ExecutionResult.Failed>(result)
        assertTrue(failed.reason.contains("bounded contract"))
        assertEquals(0, f.calls)
        // The item ends FAILED with no stored output, which shows that no partial success was
        // written.
        assertEquals(WorkItemStatus.FAILED, f.repository.loadWorkItem(item.id)!!.status)
        assertNull(f.repository.loadExecutiveOutputForWorkItemForTenant(item.id, "tenant-a"))
    }
}
