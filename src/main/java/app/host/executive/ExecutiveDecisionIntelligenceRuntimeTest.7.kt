package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.FounderDecisionRequestDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.DecisionState
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

class ExecutiveDecisionIntelligenceRuntimeTest {

    /**
     * A future-dated approval is still listed among the founder decisions so the model knows it
     * exists. Its status is UNKNOWN rather than ACTIVE, and listing it must not write to the brain
     * record.
     */
    @Test
    fun a_future_effective_company_brain_decision_is_known_but_not_active_authority() {
        Fixture().use { fixture ->
            val item = fixture.item()
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 1.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            val plan = fixture.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                fixture.model,
                now,
                emptyList(),
                fixture.plan(item),
            )

            assertEquals(listOf(original.decisionId), plan.founderDecisions.map { it.id })
            assertEquals(RecordedFounderDecisionStatus.UNKNOWN, plan.founderDecisions.single().status)
            // Comparing the loaded record with the inserted one confirms preparation is read-only
            // with respect to the brain store.
            assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    /**
     * When the plan cites the future-dated approval as a source, that evidence is only PARTIAL, so
     * generation is blocked and the model is never called.
     */
    @Test
    fun a_not_yet_effective_brain_approval_cannot_be_used_as_current_preparation_evidence() {
        Fixture().use { fixture ->
            val item = fixture.item()
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 1.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            val basePlan = fixture.plan(item)
            val prepared = fixture.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                fixture.model,
                now,
                emptyList(),
                basePlan.copy(sourceRefs = listOf("brain-decision:${original.decisionId}")),
            )

            assertFalse(prepared.permitsGeneration)
            assertEquals(RecommendationEvidenceState.PARTIAL, prepared.evidence.single().state)
            assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
            // A call count of zero shows the refusal happens before any model invocation.
            assertEquals(0, fixture.calls)
        }
    }

    /**
     * The acknowledgement path has to report DECISION_NOT_YET_EFFECTIVE and must not report
     * EXPIRED_OR_SUPERSEDED_DECISION, because a future approval is neither expired nor superseded.
     */
    @Test
    fun a_default_path_acknowledgement_cannot_apply_a_brain_decision_before_its_effective_date() {
        Fixture().use { fixture ->
            val item = fixture.item(stakeholderBinding = "axiom")
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 1.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)
            val candidate = fixture.candidate().copy(
                founderDecisionRequests = listOf(
                    FounderDecisionRequestDto(
                        original.title,
                        original.decisionId,
                        FounderDecisionRequestKind.ACKNOWLEDGE,
                    ),
                ),
            )

            val stored = fixture.runtime.prepare(
                item,
                "tenant-a",
                fixture.model,
                fixture.json.encodeToString(ExecutiveRecommendationDto.serializer(), candidate),
                now,
            )

            assertFalse(stored.validation.permitsDelivery)
            assertTrue(stored.validation.issues.any { it.code == "DECISION_NOT_YET_EFFECTIVE" })
            assertTrue(stored.validation.issues.none { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" })
            assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    /**
     * Preparation is bound to the recorded decisions it saw, including ones the plan never
     * referenced. Moving an effective date from two days to three days out between prepare and
     * attach must make attach throw IllegalStateException before any model call is made.
     */
    @Test
    fun changing_an_unselected_recorded_decisions_effective_date_invalidates_preparation() {
        Fixture().use { fixture ->
            val item = fixture.item(stakeholderBinding = "axiom")
            val now = Clock.System.now()
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = now + 2.days,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)
            val prepared = fixture.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                fixture.model,
                now,
                emptyList(),
                fixture.plan(item),
            )
            assertTrue(prepared.permitsGeneration)

            val changed = original.copy(effectiveFrom = now + 3.days)
            fixture.brain.updateDecision("tenant-a", changed, changed.state.name)

            // attachAuthoritativeInputs is expected to refuse with IllegalStateException rather
            // than quietly re-plan against the changed record.
            assertFailsWith<IllegalStateException> {
                fixture.runtime.attachAuthoritativeInputs(
                    "synthetic-prompt",
                    item,
                    "tenant-a",
                    fixture.model,
                    now,
                    emptyList(),
                    prepared,
                )
            }
            assertEquals(changed, fixture.brain.loadDecision("tenant-a", original.decisionId))
            assertEquals(0, fixture.calls)
        }
    }

    /**
     * The effective date is an inclusive lower bound: one millisecond before it the decision is
     * UNKNOWN and evidence PARTIAL, at it and after it ACTIVE and COMPLETE. Each probe also
     * confirms the stored record is left unchanged.
     */
    @Test
    fun a_brain_decision_becomes_applicable_at_its_exact_effective_date_without_changing_its_record() {
        Fixture().use { fixture ->
            val item = fixture.item(stakeholderBinding = "axiom")
            val now = Clock.System.now()
            val start = now + 1.hours
            val original = fixture.brainDecision(now).copy(
                state = DecisionState.APPROVED,
                effectiveFrom = start,
            )
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            listOf(
                start - 1.milliseconds to false,
                start to true,
                start + 1.milliseconds to true,
            ).forEach { (asOf, applicable) ->
                val plan = fixture.runtime.prepareDecisionInputs(
                    item,
                    "tenant-a",
                    fixture.model,
                    asOf,
                    emptyList(),
                    fixture.plan(item).copy(sourceRefs = listOf("brain-decision:${original.decisionId}")),
                )

                // validFrom always carries the recorded effectiveFrom, whether or not the decision
                // is active yet.
                assertEquals(start, plan.founderDecisions.single().validFrom)
                assertEquals(
                    if (applicable) RecordedFounderDecisionStatus.ACTIVE else RecordedFounderDecisionStatus.UNKNOWN,
                    plan.founderDecisions.single().status,
                )
                assertEquals(
                    if (applicable) RecommendationEvidenceState.COMPLETE else RecommendationEvidenceState.PARTIAL,
                    plan.evidence.single().state,
                )
                assertEquals(applicable, plan.permitsGeneration)
                assertEquals(original, fixture.brain.loadDecision("tenant-a", original.decisionId))
            }

            assertEquals(0, fixture.calls)
        }
    }

    /**
     * Reaching the effective date only activates APPROVED decisions. Unresolved states stay
     * UNKNOWN, SUPERSEDED maps to SUPERSEDED and RETIRED maps to EXPIRED, and none of them permit
     * generation.
     */
    @Test
    fun reaching_an_effective_date_does_not_clear_unresolved_or_resolved_brain_states() {
        Fixture().use { fixture ->
            val item = fixture.item(stakeholderBinding = "axiom")
            val now = Clock.System.now()
            val start = now + 1.hours
            val original = fixture.brainDecision(now).copy(effectiveFrom = start)
            fixture.brain.insertDecision("tenant-a", original, original.state.name)

            listOf(
                DecisionState.BLOCKED to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.DRAFT to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.UNDER_REVIEW to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.AWAITING_APPROVAL to RecordedFounderDecisionStatus.UNKNOWN,
                DecisionState.SUPERSEDED to RecordedFounderDecisionStatus.SUPERSEDED,
                DecisionState.RETIRED to RecordedFounderDecisionStatus.EXPIRED,
            ).forEach { (state, expected) ->
                val changed = original.copy(state = state)
                fixture.brain.updateDecision("tenant-a", changed, state.name)

                // asOf is exactly the effective date, so any refusal here comes from the state and
                // not from timing.
                val plan = fixture.runtime.prepareDecisionInputs(
                    item,
                    "tenant-a",
                    fixture.model,
                    start,
                    emptyList(),
                    fixture.plan(item).copy(sourceRefs = listOf("brain-decision:${changed.decisionId}")),
                )

                assertEquals(expected, plan.founderDecisions.single().status)
                assertEquals(start, plan.founderDecisions.single().validFrom)
                assertFalse(plan.permitsGeneration)
                assertEquals(changed, fixture.brain.loadDecision("tenant-a", changed.decisionId))
            }
        }
    }
}
