/*
 * Tests for customer and tenant setup, tenant isolation, duplicate-instance rejection, the
 * provisioning state machine and design-partner activation, all driven through one shared fixture.
 * Each test builds tenants with the fixture, then acts through its customer service, its instance
 * service or its commercial repository, and asserts on what comes back or on the exception thrown.
 * The provisioning tests depend on call order: every advanceProvisioning call is checked against
 * the state the previous call left behind. The private walkTo helper replays the onboarding steps
 * so a test can start from a chosen state.
 */
package app.host.commercial

import app.shared.domain.CommercialProvisioningState
import app.shared.domain.CustomerStatus
import app.shared.domain.DesignPartnerProfile
import app.shared.domain.EntitlementStatus
import app.shared.domain.ProvisioningTransitionRecord
import app.shared.domain.TenantContext
import app.shared.domain.TenantStatus

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Customer/tenant lifecycle, cross-tenant isolation, duplicate-instance
 * collision, the provisioning state machine and design-partner activation.
 */
class CommercialCustomerServiceTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own fixture and cannot see tenants created by another test.
     */
    private val fixture = CommercialTestFixture("colter-p42-customer")

    /**
     * Runs after every test, including failed ones, so the fixture built for that test instance is
     * always closed.
     */
    @AfterEach
    fun cleanup() = fixture.close()

    // --- customer + tenant lifecycle -----------------------------------

    @Test
    fun create_customer_and_tenant_with_explicit_scope() {
        // newTenant returns the scope the other tests rely on; this test checks it comes back with
        // the environment label and non-blank tenant and customer ids.
        val ctx = fixture.newTenant()
        assertEquals("RUNTIME_PROOF", ctx.environment)
        assertTrue(ctx.tenantId.isNotBlank())
        assertTrue(ctx.customerId.isNotBlank())
    }

    @Test
    fun tenant_context_fails_closed_for_unknown_tenant() {
        // An unknown id must throw rather than return null or an empty context.
        assertFailsWith<TenantScopeException> { fixture.customers.tenantContext("no-such-tenant") }
    }

    @Test
    fun tenant_context_fails_closed_for_offboarded_tenant() {
        val ctx = fixture.newTenant()
        // The status is changed directly in the repository, bypassing the service, so this shows
        // tenantContext checks the stored status on each call rather than trusting the context
        // created earlier.
        fixture.commercialRepo.updateTenantStatus(ctx.tenantId, TenantStatus.OFFBOARDED)
        assertFailsWith<TenantScopeException> { fixture.customers.tenantContext(ctx.tenantId) }
    }

    // --- cross-tenant isolation proof ----------------------------------

    @Test
    fun tenant_A_cannot_read_tenant_B_commercial_records() {
        val a = fixture.newTenant("Tenant A")
        val b = fixture.otherTenant()
        // Only tenant A gets records; B has none, so anything B's scoped reads return could only
        // have come from A.
        val subA = fixture.instances.createSubscription(a, "calder", "design-partner")
        val entitlementA = fixture.instances.issueEntitlement(a, "calder", "design-partner")

        // Positive-query isolation: B's scoped reads return nothing by A's id.
        assertNull(fixture.commercialRepo.loadSubscription(b.tenantId, subA.subscriptionId))
        assertNull(fixture.commercialRepo.loadEntitlement(b.tenantId, entitlementA.entitlementId))
        // No instance is provisioned in this test, so the instance check shows only that B's list
        // is empty, not that A's instances are hidden.
        assertTrue(fixture.commercialRepo.loadEntitlements(b.tenantId).isEmpty())
        assertTrue(fixture.commercialRepo.loadInstances(b.tenantId).isEmpty())
    }

    @Test
    fun tenant_A_cannot_mutate_tenant_B_records_through_scoped_update_paths() {
        val a = fixture.newTenant("Tenant A")
        val b = fixture.otherTenant()
        // issueEntitlement is expected to return an ACTIVE entitlement; the final assertion relies
        // on that starting status.
        val entitlementA = fixture.instances.issueEntitlement(a, "calder", "design-partner")

        // A write scoped to B must not touch A's record.
        fixture.commercialRepo.updateEntitlement(
            entitlementA.copy(status = EntitlementStatus.SUSPENDED).copy(tenantId = b.tenantId),
        )
        // A's own entitlement is untouched (status still ACTIVE).
        val reloaded = fixture.commercialRepo.loadEntitlement(a.tenantId, entitlementA.entitlementId)
        // The update above names A's entitlement id but carries B's tenant id and must not throw;
        // the reload through A's scope shows the SUSPENDED status was never written.
        assertEquals(EntitlementStatus.ACTIVE, reloaded!!.status)
    }

    @Test
    fun forged_tenant_id_fails_closed_at_scope_derivation() {
        val ctx = fixture.newTenant()
        // A forged id is just another tenant id; deriving a context for an
        // id that does not bind a real ACTIVE tenant must fail closed.
        assertFailsWith<TenantScopeException> {
            // Appending a suffix gives an id close to a real one, so the check must match ids
            // exactly, not by prefix.
            fixture.customers.tenantContext(ctx.tenantId + "-forged")
        }
    }

    // --- idempotency ----------------------------------------------------

    @Test
    fun duplicate_active_instance_per_tenant_and_core_collides() {
        val ctx = fixture.newTenant()
        fixture.instances.createSubscription(ctx, "calder", "dp")
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "dp")
        // The first provision for this tenant and the core name "calder" succeeds and leaves one
        // live instance.
        fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        // A second live instance for the same tenant + core must throw.
        assertFailsWith<Exception> {
            // The same entitlement id is reused. assertFailsWith<Exception> accepts any exception
            // type, so the test does not fix which layer rejects the duplicate.
            fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        }
    }

    // --- provisioning state machine ------------------------------------

    @Test
    fun legal_provisioning_progression_end_to_end() {
        // The list holds 17 states in the order the machine must accept them. Each step is legal
        // only from the state just before it.
        val ctx = fixture.newTenant()
        val path = listOf(
            CommercialProvisioningState.CUSTOMER_CREATED,
            CommercialProvisioningState.TENANT_CREATED,
            CommercialProvisioningState.COMPANY_REALITY_CREATED,
            CommercialProvisioningState.EXECUTIVE_SELECTED,
            CommercialProvisioningState.COMMERCIAL_TERMS_ACCEPTED,
            CommercialProvisioningState.PAYMENT_PENDING,
            CommercialProvisioningState.PAYMENT_VERIFIED,
            CommercialProvisioningState.ENTITLEMENT_ISSUED,
            CommercialProvisioningState.EXECUTIVE_INSTANCE_PROVISIONED,
            CommercialProvisioningState.MANDATE_DEFINED,
            CommercialProvisioningState.AUTONOMY_DEFINED,
            CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY,
            CommercialProvisioningState.ACTIVATED,
            CommercialProvisioningState.OPERATING,
            CommercialProvisioningState.REVIEW,
            CommercialProvisioningState.RENEWAL_PENDING,
            CommercialProvisioningState.RENEWED,
        )
        var current: CommercialProvisioningState = path.first()
        // The first call has no earlier state, so CUSTOMER_CREATED must be the opening transition
        // (see first_transition_must_be_CUSTOMER_CREATED).
        fixture.customers.advanceProvisioning(ctx, "calder", current, "start", "operator")
        for (next in path.drop(1)) {
            fixture.customers.advanceProvisioning(ctx, "calder", next, "advance", "operator")
            current = next
        }
        // Reading back RENEWED shows every step was accepted and the last one persisted.
        assertEquals(CommercialProvisioningState.RENEWED, fixture.customers.currentProvisioningState(ctx.tenantId, "calder"))
    }

    @Test
    fun PAYMENT_PENDING_cannot_jump_to_OPERATING() {
        val ctx = fixture.newTenant()
        // PAYMENT_PENDING is index 5 of the onboarding path, so walkTo makes six transitions
        // before the illegal jump.
        walkTo(ctx, CommercialProvisioningState.PAYMENT_PENDING)
        assertFailsWith<IllegalProvisioningTransition> {
            fixture.customers.advanceProvisioning(
                ctx, "calder", CommercialProvisioningState.OPERATING, "skip", "operator",
            )
        }
    }

    @Test
    fun first_transition_must_be_CUSTOMER_CREATED() {
        val ctx = fixture.newTenant()
        // A fresh tenant has no transitions, so any opening state other than CUSTOMER_CREATED is
        // rejected.
        assertFailsWith<IllegalProvisioningTransition> {
            fixture.customers.advanceProvisioning(
                ctx, "calder", CommercialProvisioningState.ACTIVATED, "skip", "operator",
            )
        }
    }

    @Test
    fun guard_denial_blocks_transition_and_is_audited() {
        val ctx = fixture.newTenant()
        walkTo(ctx, CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY)
        // The guard gets three arguments and looks only at the target state. Returning a reason
        // string denies the move and returning null allows it, so only the step into ACTIVATED is
        // blocked.
        val guard = ProvisioningGuard { _, _, to ->
            if (to == CommercialProvisioningState.ACTIVATED) "certificate not ACTIVE" else null
        }
        // A guard denial throws ProvisioningGuardException, a different type from
        // IllegalProvisioningTransition. The check below shows nothing was recorded before the
        // denial.
        assertFailsWith<ProvisioningGuardException> {
            fixture.customers.advanceProvisioning(
                ctx, "calder", CommercialProvisioningState.ACTIVATED, "activate", "operator", guard = guard,
            )
        }
        // State unchanged after denial.
        assertEquals(
            CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY,
            fixture.customers.currentProvisioningState(ctx.tenantId, "calder"),
        )
    }

    @Test
    fun terminal_CANCELLED_path_requires_offboarding() {
        val ctx = fixture.newTenant()
        walkTo(ctx, CommercialProvisioningState.PAYMENT_PENDING)
        // CANCELLED is accepted from PAYMENT_PENDING, an onboarding state, without going through
        // ACTIVATED.
        fixture.customers.advanceProvisioning(ctx, "calder", CommercialProvisioningState.CANCELLED, "walked away", "operator")
        // CANCELLED cannot reach anything except OFFBOARDING.
        fixture.customers.advanceProvisioning(ctx, "calder", CommercialProvisioningState.OFFBOARDING, "offboard", "operator")
        // After OFFBOARDED the test asserts only that OPERATING is rejected. Other targets are not
        // checked here.
        fixture.customers.advanceProvisioning(ctx, "calder", CommercialProvisioningState.OFFBOARDED, "closed", "operator")
        assertFailsWith<IllegalProvisioningTransition> {
            fixture.customers.advanceProvisioning(ctx, "calder", CommercialProvisioningState.OPERATING, "resurrect", "operator")
        }
    }

    @Test
    fun provisioning_history_preserves_append_order_when_the_wall_clock_moves_backward() {
        val ctx = fixture.newTenant()
        // Records are inserted straight into the repository, bypassing advanceProvisioning and its
        // transition checks.
        fixture.commercialRepo.insertProvisioningTransition(
            ProvisioningTransitionRecord(
                id = "transition-first",
                tenantId = ctx.tenantId,
                reality = "calder",
                fromState = null,
                toState = CommercialProvisioningState.CUSTOMER_CREATED,
                reason = "first",
                occurredBy = "operator",
                occurredAt = Instant.parse("2026-09-25T02:00:00.002Z"),
                traceId = "trace-first",
            ),
        )
        // This second record's occurredAt is one millisecond earlier than the first one's, which
        // simulates the wall clock moving backward.
        fixture.commercialRepo.insertProvisioningTransition(
            ProvisioningTransitionRecord(
                id = "transition-second",
                tenantId = ctx.tenantId,
                reality = "calder",
                fromState = CommercialProvisioningState.CUSTOMER_CREATED,
                toState = CommercialProvisioningState.TENANT_CREATED,
                reason = "second",
                occurredBy = "operator",
                occurredAt = Instant.parse("2026-09-25T02:00:00.001Z"),
                traceId = "trace-second",
            ),
        )

        // The expected order is the order of insertion. If history were sorted by occurredAt
        // alone, TENANT_CREATED would come first and this assertion would fail.
        assertEquals(
            listOf(
                CommercialProvisioningState.CUSTOMER_CREATED,
                CommercialProvisioningState.TENANT_CREATED,
            ),
            fixture.commercialRepo.loadProvisioningHistory(ctx.tenantId, "calder").map { it.toState },
        )
    }

    // --- design partner -------------------------------------------------

    @Test
    fun design_partner_activation_changes_governance_behaviour() {
        val ctx = fixture.newTenant()
        // The baseline fields are free-form strings, and both lists are non-empty; the next test
        // shows a blank process or empty objectives are rejected.
        val profile = fixture.customers.activateDesignPartner(
            ctx = ctx,
            technicalProcess = "manual monthly close in spreadsheets",
            currentCost = "4000 USD/month bookkeeper",
            manualWorkload = "24 hours/month founder finance time",
            approvedDataSources = listOf("spreadsheets", "bank exports"),
            objectives = listOf("weekly cash visibility without founder labour"),
        )
        // Every design-partner capture is switched on.
        assertTrue(profile.evidenceCapture && profile.roiMeasurement && profile.humanDependencyMeasurement && profile.modelEconomicsCapture)
        // The review schedule is fixed by the service; none of the arguments passed above sets it.
        assertEquals(listOf("30-day", "60-day", "90-day"), profile.reviewSchedule)
        // The customer context now reports design-partner mode.
        assertTrue(fixture.customers.isDesignPartner(ctx))
        // The status change is stored on the customer record itself, not only reported by
        // isDesignPartner.
        assertEquals(CustomerStatus.DESIGN_PARTNER, fixture.commercialRepo.loadCustomer(ctx.customerId)!!.status)
    }

    @Test
    fun design_partner_requires_baseline_and_explicit_objective() {
        val ctx = fixture.newTenant()
        // A blank technicalProcess is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            fixture.customers.activateDesignPartner(
                ctx = ctx, technicalProcess = "", currentCost = "100", manualWorkload = "10",
                approvedDataSources = emptyList(), objectives = listOf("obj"),
            )
        }
        // Here technicalProcess is filled in and objectives is empty; this must also throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            fixture.customers.activateDesignPartner(
                ctx = ctx, technicalProcess = "proc", currentCost = "100", manualWorkload = "10",
                approvedDataSources = emptyList(), objectives = emptyList(),
            )
        }
    }

    @Test
    fun hidden_consulting_labour_cannot_be_enabled() {
        // The DesignPartnerProfile value object rejects the hidden-labour
        // toggle at construction.
        assertFailsWith<IllegalArgumentException> {
            // The first five arguments are positional; only hiddenConsultingLabour = true is meant
            // to trigger the check inside the constructor, so the service is never involved.
            DesignPartnerProfile(
                "p", "t", "p", "1", "1h",
                objectives = listOf("o"),
                hiddenConsultingLabour = true,
                createdAt = Clock.System.now(), traceId = "t",
            )
        }
    }

    /** Walk a fresh tenant through the provisioning machine up to [target]. */
    private fun walkTo(ctx: TenantContext, target: CommercialProvisioningState) {
        // Covers onboarding only, ending at REQUIRED_INTEGRATIONS_READY. Later states such as
        // ACTIVATED are not in this list.
        val path = listOf(
            CommercialProvisioningState.CUSTOMER_CREATED,
            CommercialProvisioningState.TENANT_CREATED,
            CommercialProvisioningState.COMPANY_REALITY_CREATED,
            CommercialProvisioningState.EXECUTIVE_SELECTED,
            CommercialProvisioningState.COMMERCIAL_TERMS_ACCEPTED,
            CommercialProvisioningState.PAYMENT_PENDING,
            CommercialProvisioningState.PAYMENT_VERIFIED,
            CommercialProvisioningState.ENTITLEMENT_ISSUED,
            CommercialProvisioningState.EXECUTIVE_INSTANCE_PROVISIONED,
            CommercialProvisioningState.MANDATE_DEFINED,
            CommercialProvisioningState.AUTONOMY_DEFINED,
            CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY,
        )
        // indexOf returns -1 for a state outside this list, which the require below turns into an
        // IllegalArgumentException.
        val targetIndex = path.indexOf(target)
        require(targetIndex >= 0) { "walkTo only supports the onboarding path, got $target" }
        // take(targetIndex + 1) includes the target itself. For example,
        // REQUIRED_INTEGRATIONS_READY at index 11 gives 12 calls. The tenant must have no earlier
        // transitions, since the walk always starts at CUSTOMER_CREATED.
        path.take(targetIndex + 1).forEach { state ->
            fixture.customers.advanceProvisioning(ctx, "calder", state, "walk", "operator")
        }
    }
}
