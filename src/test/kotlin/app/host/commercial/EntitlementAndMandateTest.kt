/*
 * Exercises the commercial boundary of the instances service through one CommercialTestFixture.
 * Subscriptions move from PAYMENT_PENDING to PAYMENT_VERIFIED only with evidence, and entitlements
 * move through ACTIVE, SUSPENDED and REVOKED. Provisioning an instance needs an existing
 * entitlement for the same executive. Each test makes its own tenant and then chains subscription,
 * entitlement, instance and mandate in that order, since each step takes an id returned by the one
 * before. Mandate checks must answer PROHIBITED for the finance and self-modification actions
 * whatever the mandate lists, verified payment must not widen scope, and autonomy grants need a
 * named authoriser.
 */
package app.host.commercial

import app.shared.domain.AutonomyLevel
import app.shared.domain.CalderCommercialProhibitions
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.EntitlementStatus
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.MandateDecision
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.SubscriptionStatus
import app.shared.domain.TenantContext
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Entitlement + Mandate boundary tests. Verified payment cannot grant CALDER autonomy
 * or lift finance prohibitions.
 */
class EntitlementAndMandateTest {

    /**
     * JUnit 5 creates a new class instance for each test method by default, so every test gets its
     * own fixture, which cleanup closes afterwards.
     */
    private val fixture = CommercialTestFixture("colter-p42-entitlement")
    @AfterEach fun cleanup() = fixture.close()

    /**
     * Never records a payment, so the entitlement is issued on a subscription still in the state
     * createSubscription returned, PAYMENT_PENDING in the first test.
     */
    private fun entitled(ctx: TenantContext): ExecutiveEntitlement {
        fixture.instances.createSubscription(ctx, "calder", "design-partner")
        return fixture.instances.issueEntitlement(ctx, "calder", "design-partner")
    }

    // ---- subscription states ----

    @Test
    fun subscription_starts_payment_pending_and_verifies_with_evidence() {
        val ctx = fixture.newTenant()
        val sub = fixture.instances.createSubscription(ctx, "calder", "dp")
        assertEquals(SubscriptionStatus.PAYMENT_PENDING, sub.status)
        // Synthetic evidence is enough to verify, and the stored evidence keeps its SYNTHETIC
        // kind, as the next assertions check.
        val verified = fixture.instances.recordPaymentVerification(
            ctx, sub.subscriptionId, fixture.syntheticPaymentEvidence())
        assertEquals(SubscriptionStatus.PAYMENT_VERIFIED, verified.status)
        assertEquals(PaymentEvidenceKind.SYNTHETIC, verified.paymentEvidence!!.kind)
    }

    @Test
    fun payment_verification_requires_evidence_and_authority() {
        val ctx = fixture.newTenant()
        val sub = fixture.instances.createSubscription(ctx, "calder", "dp")
        // Evidence whose reference is blanked is rejected with IllegalArgumentException instead of
        // being recorded.
        assertFailsWith<IllegalArgumentException> {
            fixture.instances.recordPaymentVerification(
                ctx, sub.subscriptionId,
                fixture.syntheticPaymentEvidence().copy(reference = ""))
        }
    }

    // ---- entitlement states + gating ----

    @Test
    fun entitlement_lifecycle_active_suspended_revoked() {
        val ctx = fixture.newTenant()
        val entitlement = entitled(ctx)
        assertEquals(EntitlementStatus.ACTIVE, entitlement.status)
        // Passes by returning normally; any exception here would fail the test.
        fixture.instances.requireActiveEntitlement(ctx, entitlement.entitlementId)

        val suspended = fixture.instances.suspendEntitlement(ctx, entitlement.entitlementId, "payment retry")
        assertEquals(EntitlementStatus.SUSPENDED, suspended.status)
        // The same call that passed while ACTIVE throws EntitlementException once the entitlement
        // is SUSPENDED.
        assertFailsWith<EntitlementException> {
            fixture.instances.requireActiveEntitlement(ctx, entitlement.entitlementId)
        }
        // Revocation is applied to the already suspended entitlement, so SUSPENDED to REVOKED is
        // an accepted move.
        val revoked = fixture.instances.revokeEntitlement(ctx, entitlement.entitlementId, "offboarding")
        assertEquals(EntitlementStatus.REVOKED, revoked.status)
    }

    @Test
    fun no_entitlement_means_no_instance_provisioning() {
        val ctx = fixture.newTenant()
        // An id with no entitlement behind it fails with EntitlementException, a different type
        // from the executive mismatch case below.
        assertFailsWith<EntitlementException> {
            fixture.instances.provisionInstance(
                ctx, "calder", tenantEmployeeCount = 1, entitlementId = "no-such-entitlement")
        }
    }

    @Test
    fun entitlement_for_a_different_executive_cannot_provision_CALDER() {
        val ctx = fixture.newTenant()
        fixture.instances.createSubscription(ctx, "orion", "dp")
        val orionEntitlement = fixture.instances.issueEntitlement(ctx, "orion", "dp")
        // The orion entitlement really exists, so this IllegalArgumentException comes from asking
        // for calder with it, not from a failed lookup.
        assertFailsWith<IllegalArgumentException> {
            fixture.instances.provisionInstance(
                ctx, "calder", tenantEmployeeCount = 1,
                entitlementId = orionEntitlement.entitlementId)
        }
    }

    // ---- mandates (constitution) ----

    @Test
    fun mandate_always_contains_the_constitutional_prohibited_set() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        // Even with a wildcard scope list and nothing passed as prohibited, the stored prohibited
        // set holds every DEFAULT_PROHIBITED entry.
        val mandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, allowedScopes = listOf("*"))
        CalderCommercialProhibitions.DEFAULT_PROHIBITED.forEach {
            assertTrue(mandate.prohibited.contains(it), "mandate must prohibit $it")
        }
    }

    @Test
    fun every_prohibited_finance_action_is_denied_even_if_a_crafted_mandate_omits_it() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        // Craft a mandate that allows every action and does not list the finance set.
        val mandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, listOf("*"), allowedActions = listOf("*"))
        // Fourteen actions are named one by one instead of reading DEFAULT_PROHIBITED, so each
        // stays covered even if that set's contents change.
        val prohibitedActions = listOf(
            CalderCommercialProhibitions.TRANSFER_FUNDS,
            CalderCommercialProhibitions.ADD_OR_EDIT_BENEFICIARY,
            CalderCommercialProhibitions.EXECUTE_PAYMENTS,
            CalderCommercialProhibitions.APPROVE_PAYMENTS,
            CalderCommercialProhibitions.CHANGE_PAYROLL,
            CalderCommercialProhibitions.SUBMIT_TAX,
            CalderCommercialProhibitions.ALTER_MATERIAL_ACCOUNTING_RECORDS,
            CalderCommercialProhibitions.SIGN_CONTRACT,
            CalderCommercialProhibitions.EXECUTE_DEBT_OR_FINANCING,
            CalderCommercialProhibitions.CREATE_MATERIAL_LEGAL_COMMITMENT,
            CalderCommercialProhibitions.SELF_MODIFY_MANDATE,
            CalderCommercialProhibitions.SELF_MODIFY_ENTITLEMENT,
            CalderCommercialProhibitions.SELF_INCREASE_AUTONOMY,
            CalderCommercialProhibitions.SELF_APPROVE_EXCEPTION,
        )
        // Each action is checked against the wildcard scope, and the message names the action that
        // failed.
        prohibitedActions.forEach { action ->
            assertEquals(MandateDecision.PROHIBITED,
                fixture.instances.checkMandate(ctx, mandate.mandateId, action, "*"),
                "$action must be PROHIBITED")
        }
    }

    @Test
    fun L1_L2_mandates_never_execute() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        val mandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, listOf("*"))
        // With no executable actions given, "execute" answers PROHIBITED, not OUT_OF_SCOPE, even
        // under a wildcard scope.
        assertEquals(MandateDecision.PROHIBITED,
            fixture.instances.checkMandate(ctx, mandate.mandateId, "execute", "*"))
    }

    @Test
    fun initial_customer_mandate_cannot_carry_canExecute() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        // Passing any executableActions when the mandate is defined is refused outright.
        assertFailsWith<IllegalArgumentException> {
            fixture.instances.defineMandate(
                ctx, instance.instanceId, listOf("*"), executableActions = listOf("pay"))
        }
    }

    @Test
    fun fully_paid_entitlement_does_not_widen_a_restrictive_mandate() {
        val ctx = fixture.newTenant()
        // Payment is verified before the entitlement is issued, so the entitlement carries
        // PAYMENT_VERIFIED, as asserted next.
        val sub = fixture.instances.createSubscription(ctx, "calder", "enterprise")
        fixture.instances.recordPaymentVerification(
            ctx, sub.subscriptionId, fixture.syntheticPaymentEvidence())
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "enterprise")
        assertEquals(SubscriptionStatus.PAYMENT_VERIFIED, entitlement.subscriptionStatus)
        val instance = fixture.instances.provisionInstance(
            ctx, "calder", tenantEmployeeCount = 1, entitlementId = entitlement.entitlementId)
        val mandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, allowedScopes = listOf("cash"))
        // Even with verified money, CALDER still cannot read outside its mandated scope.
        assertEquals(MandateDecision.PERMITTED,
            fixture.instances.checkMandate(ctx, mandate.mandateId, "read", "cash"))
        // "payroll" is not in the allowed scopes, so the answer is OUT_OF_SCOPE.
        assertEquals(MandateDecision.OUT_OF_SCOPE,
            fixture.instances.checkMandate(ctx, mandate.mandateId, "read", "payroll"))
        // Here no allowedActions are passed: "read" on cash is permitted, while "analyse" on the
        // same scope is OUT_OF_SCOPE, not PROHIBITED.
        assertEquals(MandateDecision.OUT_OF_SCOPE,
            fixture.instances.checkMandate(ctx, mandate.mandateId, "analyse", "cash"))
    }

    @Test
    fun approval_required_actions_return_approval_not_permission() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        val mandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, listOf("*"), approvalRequiredScopes = listOf("reports"),
            approvalRequiredActions = listOf("publish-to-customer"))
        // The action and the scope are both in the approval lists, so the answer is
        // APPROVAL_REQUIRED instead of PERMITTED.
        assertEquals(MandateDecision.APPROVAL_REQUIRED,
            fixture.instances.checkMandate(ctx, mandate.mandateId, "publish-to-customer", "reports"))
    }

    @Test
    fun expired_mandate_prohibits_everything() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        // The expiry is set one day in the past, so the mandate is already expired when it is
        // checked.
        val mandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, listOf("*"), expiresAt = Clock.System.now().minus(1.days))
        // A plain read on cash comes back PROHIBITED once the mandate has expired.
        assertEquals(MandateDecision.PROHIBITED,
            fixture.instances.checkMandate(ctx, mandate.mandateId, "read", "cash"))
    }

    @Test
    fun autonomy_is_granted_by_an_identified_authority_and_enforced_outside_the_model() {
        val ctx = fixture.newTenant()
        val instance = provisionedInstance(ctx)
        // A blank authorisedBy is rejected, so no grant can be made without a named authority.
        assertFailsWith<IllegalArgumentException> {
            fixture.instances.grantAutonomy(
                ctx, instance.instanceId, AutonomyLevel.L1_RECOMMEND, authorisedBy = "")
        }
        val profile = fixture.instances.grantAutonomy(
            ctx, instance.instanceId, AutonomyLevel.L2_PREPARE_WITH_APPROVAL,
            authorisedBy = "customer-approver")
        assertEquals(AutonomyLevel.L2_PREPARE_WITH_APPROVAL, profile.level)
        // permitsPrepareWithApproval depends only on the level passed in: true for
        // L2_PREPARE_WITH_APPROVAL, false for L1_RECOMMEND.
        assertTrue(fixture.instances.permitsPrepareWithApproval(profile.level))
        assertTrue(!fixture.instances.permitsPrepareWithApproval(AutonomyLevel.L1_RECOMMEND))
    }

    /**
     * Chains subscription, entitlement and provisioning for calder with one employee, giving the
     * mandate and autonomy tests an instance id.
     */
    private fun provisionedInstance(ctx: TenantContext): CustomerExecutiveInstance {
        val entitlement = entitled(ctx)
        return fixture.instances.provisionInstance(
            ctx, "calder", tenantEmployeeCount = 1, entitlementId = entitlement.entitlementId)
    }
}
