/*
 * Tests the commercial host's infrastructure service through a CommercialTestFixture, covering
 * three areas: the three profiles and their upgrade chain, the reinvestment ledger, and capital
 * metrics. Tenant-scoped calls take a context from newTenant. The ledger needs a fixed order.
 * proposeReinvestment creates a PROPOSED entry, and decideReinvestment moves it once to a
 * decision. Only after an approved entry exists does recordCapitalMetrics accept positive
 * revenue-funded spend.
 */
package app.host.commercial

import app.shared.domain.InfrastructureProfileKind
import app.shared.domain.ReinvestmentDecision
import app.shared.domain.ReinvestmentLedgerEntry
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class InfrastructureServiceTest {
    /**
     * JUnit Jupiter builds a new test instance per method by default, so each test gets its own
     * fixture, which cleanup releases after the test.
     */
    private val fixture = CommercialTestFixture("colter-p42-infra")
    @AfterEach fun cleanup() = fixture.close()

    @Test
    fun three_profiles_exist_with_capability_limits_and_migration_paths() {
        val profiles = fixture.infrastructure.profiles()
        assertEquals(setOf(InfrastructureProfileKind.BOOTSTRAP, InfrastructureProfileKind.COMMERCIAL, InfrastructureProfileKind.SCALE), profiles.keys)
        val bootstrap = profiles.getValue(InfrastructureProfileKind.BOOTSTRAP)
        // The migration targets form a chain from BOOTSTRAP to COMMERCIAL to SCALE, and SCALE ends
        // it with a null target.
        assertEquals(InfrastructureProfileKind.COMMERCIAL, bootstrap.migrationTarget)
        assertTrue(bootstrap.knownLimitations.isNotEmpty())
        assertTrue(bootstrap.upgradeTriggers.isNotEmpty())
        assertEquals(InfrastructureProfileKind.SCALE, profiles.getValue(InfrastructureProfileKind.COMMERCIAL).migrationTarget)
        assertNull(profiles.getValue(InfrastructureProfileKind.SCALE).migrationTarget)
    }

    @Test
    fun reinvestment_records_decision_evidence_and_never_executes() {
        val ctx = fixture.newTenant()
        val entry = fixture.infrastructure.proposeReinvestment(
            ctx = ctx,
            resource = "local-host",
            currentCost = "0 USD/month",
            limitationObserved = "managed database for durability",
            projectedCost = "25 USD/month",
            capabilityProtected = "design partner requires durability beyond single host",
            costPerConversionImpact = "-1% at 2500 USD MRR",
        )
        assertEquals(ReinvestmentDecision.PROPOSED, entry.decision)
        val decided = fixture.infrastructure.decideReinvestment(ctx, entry.entryId, ReinvestmentDecision.APPROVED, "operator")
        assertEquals(ReinvestmentDecision.APPROVED, decided.decision)
        assertEquals("operator", decided.approvedBy)
        // A decided entry cannot be decided again: switching the approved entry to REJECTED must
        // fail with IllegalStateException. That keeps a bad state apart from the
        // IllegalArgumentException used for bad arguments further down.
        assertFailsWith<IllegalStateException> {
            fixture.infrastructure.decideReinvestment(ctx, entry.entryId, ReinvestmentDecision.REJECTED, "operator")
        }
    }

    @Test
    fun approval_requires_an_identified_approver() {
        assertFailsWith<IllegalArgumentException> {
            // Building the entry directly shows that the approver rule lives in the domain type
            // itself. An APPROVED entry with a null approvedBy is refused at construction,
            // whichever caller builds it.
            ReinvestmentLedgerEntry(
                entryId = "e", tenantId = "t", resource = "a", currentCost = "0",
                projectedCost = "1", capabilityProtected = "x", justification = "j",
                decision = ReinvestmentDecision.APPROVED, approvedBy = null,
                createdAt = Clock.System.now(), updatedAt = "t",
            )
        }
    }

    @Test
    fun founder_capital_metrics_are_measurements_with_evidence() {
        val ctx = fixture.newTenant()
        // Zero amounts are accepted when backed by one evidence reference. The last test shows
        // that the second amount is the revenue-funded spend.
        val metrics = fixture.infrastructure.recordCapitalMetrics(ctx, 0.0, 0.0, evidenceRefs = listOf("ev:bootstrap-ledger-empty"))
        assertEquals(0.0, metrics.founderInfrastructureCapitalUsd)
        // The call must also persist the metrics, because the repository then returns a latest
        // record for this tenant.
        assertNotNull(fixture.infrastructureRepo.loadLatestCapitalMetrics(ctx.tenantId))
    }

    @Test
    fun revenue_funded_activation_requirements_are_documented_not_silently_weakened() {
        val requirements = fixture.infrastructure.revenueFundedActivationRequirements()
        assertTrue(requirements.isNotEmpty())
        // Each requirement needs a non-blank capability and trigger, so no entry can be listed
        // without saying what it unlocks and when.
        requirements.forEach { requirement ->
            assertTrue(requirement.capability.isNotBlank())
            assertTrue(requirement.activationTrigger.isNotBlank())
        }
    }

    @Test
    fun decideReinvestment_rejects_autonomous_or_executive_self_approval_and_non_decided_state_transitions() {
        val ctx = fixture.newTenant()
        val entry = fixture.infrastructure.proposeReinvestment(
            ctx = ctx,
            resource = "local-host",
            currentCost = "0 USD/month",
            limitationObserved = "managed database",
            projectedCost = "25 USD/month",
            capabilityProtected = "durability",
        )
        // PROPOSED is not a decision, so passing it as the target state is an argument error
        // rather than a state error.
        assertFailsWith<IllegalArgumentException> {
            fixture.infrastructure.decideReinvestment(ctx, entry.entryId, ReinvestmentDecision.PROPOSED, "operator")
        }
        // Every identifier in this list must be refused as approver. Each attempt fails, so the
        // entry stays PROPOSED and every identifier is tried against an undecided entry.
        listOf("colter", "calder", "axiom", "orion", "soren", "autonomous", "autonomous-loop", "system", "self", "agent-worker", "exec-router").forEach { selfApprover ->
            assertFailsWith<IllegalArgumentException>("must reject self-approver: $selfApprover") {
                fixture.infrastructure.decideReinvestment(ctx, entry.entryId, ReinvestmentDecision.APPROVED, selfApprover)
            }
        }
    }

    @Test
    fun recordCapitalMetrics_requires_non_synthetic_evidence_and_approved_reinvestment_before_positive_revenue_funded_spend() {
        val ctx = fixture.newTenant()
        // An empty evidence list is refused even when both amounts are zero.
        assertFailsWith<IllegalArgumentException> {
            fixture.infrastructure.recordCapitalMetrics(ctx, 0.0, 0.0, evidenceRefs = emptyList())
        }
        // Each prefix marks evidence that is not external, and the blank entry checks that
        // whitespace-only references are refused too.
        listOf(
            "synthetic:receipt",
            "simulated:invoice",
            "test:receipt",
            "fixture:receipt",
            "controlled-runtime:receipt",
            "unverified:receipt",
            "unknown:receipt",
            "stale:receipt",
            "   ",
        ).forEach { badRef ->
            assertFailsWith<IllegalArgumentException>("must reject non-external capital evidence: $badRef") {
                fixture.infrastructure.recordCapitalMetrics(ctx, 0.0, 0.0, evidenceRefs = listOf(badRef))
            }
        }
        // Positive revenue-funded spend of 25.0, with evidence that passes the checks above, still
        // fails because the tenant has no approved reinvestment yet.
        assertFailsWith<IllegalArgumentException> {
            fixture.infrastructure.recordCapitalMetrics(ctx, 0.0, 25.0, evidenceRefs = listOf("evidence:reinvestment-receipt-1"))
        }

        val proposal = fixture.infrastructure.proposeReinvestment(ctx, "local-host", "0 USD/month", "managed database", "25 USD/month", "paid customer durability")
        // After approval the identical call succeeds, so the change in ledger state, not the
        // evidence, is what changes the outcome.
        fixture.infrastructure.decideReinvestment(ctx, proposal.entryId, ReinvestmentDecision.APPROVED, "founder")
        val recorded = fixture.infrastructure.recordCapitalMetrics(ctx, 0.0, 25.0, evidenceRefs = listOf("evidence:reinvestment-receipt-1"))
        assertEquals(25.0, recorded.revenueFundedInfrastructureUsd)
    }

}
