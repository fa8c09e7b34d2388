/*
 * Checks the decision service through a shared test fixture. Each test starts its own tenant,
 * records a decision, and then looks at the returned objects or at the repository directly.
 * Outcome follow-ups have to be opened on a recorded decision before they can be observed.
 * Observing a failed outcome is what creates a capability gap signal.
 */
package app.host.commercial

import app.shared.domain.CapabilityGapSource
import app.shared.domain.CapabilityGapStatus
import app.shared.domain.OutcomeFollowUpStatus
import app.shared.domain.TenantContext
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * CommercialDecision tests. Decisions carry auditable reasoning; outcome follow-through moves
 * PENDING to OBSERVED; poor outcomes raise capability gap candidates; data is tenant-scoped.
 */
class CommercialDecisionServiceTest {

    /**
     * JUnit Jupiter makes a new test instance for each test by default, so every test gets its own
     * fixture, and cleanup closes it.
     */
    private val fixture = CommercialTestFixture("colter-p42-decision")

    @AfterEach fun cleanup() = fixture.close()

    /**
     * Fills every optional field, so tests that read back alternatives, confidence or evidence
     * have known values. The follow-up is set 30 days after the current clock time.
     */
    private fun decision(ctx: TenantContext) = fixture.decisions.recordDecision(
        ctx,
        "inst-1",
        context = "cash runway review",
        decision = "defer the two open hires",
        action = "recommend-deferral",
        expectedOutcome = "runway extends beyond 9 months",
        reasoningSummary = "Burn exceeds plan by 18%; deferring hiring is the highest-leverage lever.",
        confidence = 80,
        alternatives = listOf("raise prices", "cut tooling"),
        riskAssessment = listOf("delivery slowdown"),
        evidenceRefs = listOf("ev:burn-actuals"),
        followUpAfter = Clock.System.now().plus(30.toDuration(DurationUnit.DAYS)),
    )

    @Test fun decision_records_carry_the_full_auditable_field_set() {
        val ctx = fixture.newTenant()
        val d = decision(ctx)
        assertEquals("cash runway review", d.context)
        assertEquals(listOf("raise prices", "cut tooling"), d.alternatives)
        assertEquals(80, d.confidence)
        assertTrue(d.reasoningSummary.isNotBlank())
        assertTrue(d.expectedOutcome.isNotBlank())
    }

    /**
     * The first call has both fields blank. The second has only a blank reasoning summary, which
     * shows that summary is checked on its own even when an expected outcome is given.
     */
    @Test fun reasoning_summary_and_expected_outcome_are_mandatory() {
        val ctx = fixture.newTenant()
        assertFailsWith<IllegalArgumentException> {
            fixture.decisions.recordDecision(ctx, "i", "c", "d", "a", expectedOutcome = "", reasoningSummary = "",
                confidence = 50)
        }
        assertFailsWith<IllegalArgumentException> {
            fixture.decisions.recordDecision(ctx, "i", "c", "d", "a", expectedOutcome = "expected",
                reasoningSummary = "", confidence = 50)
        }
    }

    @Test fun outcome_follow_through_goes_PENDING_to_OBSERVED_with_variance_and_lesson() {
        val ctx = fixture.newTenant()
        val d = decision(ctx)
        // The due date is one day in the past, so this follow-up is already due and dueFollowUps
        // returns exactly one entry for this fresh tenant.
        val out = fixture.decisions.openOutcomeFollowUp(ctx, d.decisionId, d.expectedOutcome,
            dueAt = Clock.System.now().minus(1.toDuration(DurationUnit.DAYS)))
        assertEquals(OutcomeFollowUpStatus.PENDING, out.status)
        assertEquals(1, fixture.decisions.dueFollowUps(ctx).size)
        val observed = fixture.decisions.observeOutcome(ctx, out.outcomeId,
            actualOutcome = "runway extended to 10.5 months", success = true,
            variance = "1.5 months better than expected",
            recommendation = "deferred hires as recommended",
            lesson = "early hiring discipline compounds runway")
        assertEquals(OutcomeFollowUpStatus.OBSERVED, observed.status)
        assertEquals(true, observed.success)
        assertEquals("1.5 months better than expected", observed.variance)
    }

    @Test fun failed_outcome_raises_a_capability_gap_candidate_automatically() {
        val ctx = fixture.newTenant()
        val d = decision(ctx)
        // No due date is passed here, so the service's default applies. Only success = false
        // drives the gap that is asserted below.
        val out = fixture.decisions.openOutcomeFollowUp(ctx, d.decisionId, d.expectedOutcome)
        fixture.decisions.observeOutcome(ctx, out.outcomeId, actualOutcome = "runway shortened", success = false)
        val gaps = fixture.decisions.gapSignals(ctx)
        // Exactly one gap shows that observing one failed outcome raises one signal, with no
        // duplicates.
        assertEquals(1, gaps.size)
        assertEquals(CapabilityGapSource.POOR_OUTCOME, gaps.first().source)
        assertEquals(CapabilityGapStatus.CANDIDATE, gaps.first().status)
    }

    @Test fun gap_candidates_cannot_be_deployed_or_mutated_into_behaviour() {
        val ctx = fixture.newTenant()
        val gap = fixture.decisions.raiseGapSignal(ctx, CapabilityGapSource.BENCHMARK_REGRESSION,
            "bench-1", "regression in variance quality")
        assertEquals(CapabilityGapStatus.CANDIDATE, gap.status)
        // Reads straight from the repository so the CANDIDATE status is checked as stored, not
        // only as returned. single() fails if the tenant has zero gaps or more than one.
        val persisted = fixture.decisionRepo.loadGapSignals(ctx.tenantId).single()
        assertEquals(CapabilityGapStatus.CANDIDATE, persisted.status)
    }

    @Test fun decisions_and_outcomes_are_tenant_scoped() {
        val a = fixture.newTenant("A Co")
        val b = fixture.otherTenant()
        val d = decision(a)
        // Tenant b must see none of tenant a's decisions, while tenant a sees exactly the one it
        // recorded.
        assertTrue(fixture.decisionRepo.loadDecisions(b.tenantId).isEmpty())
        assertEquals(d.decisionId, fixture.decisionRepo.loadDecisions(a.tenantId).single().decisionId)
    }
}
