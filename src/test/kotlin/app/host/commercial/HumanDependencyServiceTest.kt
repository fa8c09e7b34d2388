/*
 * Drives the human dependency service through the shared fixture: each test records autonomous
 * actions and human interventions for a fresh tenant, then reads the aggregated metrics back. The
 * checks pin down how the metrics are derived: one counter per intervention kind, minutes summed
 * across every intervention, and an autonomy ratio in which correction, override and rescue weigh
 * against autonomous actions while approval does not.
 */
package app.host.commercial

import app.shared.domain.HumanInterventionKind
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The Human Dependency Index: distinct intervention kinds,
 *  correction/override/rescue reducing the autonomy ratio, governance
 *  approval not. */
class HumanDependencyServiceTest {
    private val fixture = CommercialTestFixture("colter-p42-human")

    @AfterEach
    fun cleanup() = fixture.close()

    @Test
    fun each_intervention_kind_is_recorded_distinctly_with_minutes() {
        val ctx = fixture.newTenant()
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.APPROVAL, "approved report release", 5)
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.CORRECTION, "fixed wrong total", 12)
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.OVERRIDE, "chose different scenario", 8)
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.RESCUE, "completed reconciliation manually", 45)
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.ESCALATION, "insolvency risk", 3)
        val metrics = fixture.humanDependency.metrics(ctx)
        // Each of the five kinds lands in its own counter, so recording one of each gives 1
        // everywhere, and ESCALATION feeds escalationCount.
        assertEquals(1, metrics.humanApprovalCount)
        assertEquals(1, metrics.humanCorrectionCount)
        assertEquals(1, metrics.humanOverrideCount)
        assertEquals(1, metrics.humanRescueCount)
        assertEquals(1, metrics.escalationCount)
        // Minutes are summed over every kind, approval and escalation included: 5 + 12 + 8 + 45 +
        // 3 = 73.
        assertEquals(5 + 12 + 8 + 45 + 3, metrics.totalHumanMinutes)
    }

    @Test
    fun governance_approval_does_not_reduce_the_autonomy_ratio() {
        val ctx = fixture.newTenant()
        repeat(10) { fixture.humanDependency.recordAutonomousAction(ctx, true, "action $it") }
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.APPROVAL,
            "required governance approval", 2)
        // Ten successful autonomous actions and one approval give 10 / (10 + 0) = 1.0, because
        // approval is not one of the reducing interventions.
        assertEquals(1.0, fixture.humanDependency.metrics(ctx).executiveAutonomyRatio)
    }

    @Test
    fun correction_override_and_rescue_reduce_the_autonomy_ratio() {
        val ctx = fixture.newTenant()
        repeat(7) { fixture.humanDependency.recordAutonomousAction(ctx, true, "action $it") }
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.CORRECTION, "fix", 5)
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.OVERRIDE, "override", 5)
        fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.RESCUE, "rescue", 5)
        // 7 autonomous actions / (7 + 3 reducing interventions) = 0.7
        assertEquals(0.7, fixture.humanDependency.metrics(ctx).executiveAutonomyRatio)
    }

    @Test
    fun hidden_rescue_is_recorded_and_remains_visible() {
        val ctx = fixture.newTenant()
        fixture.humanDependency.recordAutonomousAction(
            ctx, true, "produced report")
        val rescue = fixture.humanDependency.recordIntervention(
            ctx, HumanInterventionKind.RESCUE,
            "founder quietly rebuilt the report overnight", minutes = 120, hiddenRescue = true)
        assertTrue(rescue.hiddenRescue)
        val metrics = fixture.humanDependency.metrics(ctx)
        assertEquals(1, metrics.humanRescueCount)
        assertEquals(120, metrics.totalHumanMinutes)
        // One autonomous action against one rescue gives 1 / (1 + 1) = 0.5 under the formula
        // above. A hidden rescue still counts as a reducing intervention, and the flag is kept on
        // the returned record.
        assertTrue(metrics.executiveAutonomyRatio < 1.0)
    }

    @Test
    fun failed_actions_count_separately_and_empty_tenant_has_zero_ratio() {
        val ctx = fixture.newTenant()
        // With no actions and no interventions the ratio comes back as 0.0 instead of failing on
        // an empty denominator.
        assertEquals(0.0, fixture.humanDependency.metrics(ctx).executiveAutonomyRatio)
        fixture.humanDependency.recordAutonomousAction(
            ctx, succeeded = false, description = "failed import")
        // Passing succeeded = false routes the action into failedActionCount.
        assertEquals(1, fixture.humanDependency.metrics(ctx).failedActionCount)
    }
}
