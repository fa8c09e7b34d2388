/*
 * Runs the commercial services against adversarial payment and proof evidence through one
 * CommercialTestFixture. Each test builds its own customer, tenant and subscription, then asserts
 * either a typed exception or an unchanged status. Payment checks read both the subscription
 * returned by recordPaymentVerification and a fresh load from commercialRepo. Tenants made with
 * "production" get the customer policy, while tenants from fixture.newTenant() are treated as the
 * runtime-proof environment, where controlled evidence is expected to verify. The proof-gate tests
 * call initialiseRegistry before any prove and then confirm that a rejected prove leaves the CP02
 * gate at NOT_STARTED.
 */
package app.host.commercial

import app.shared.domain.CertificateRejection
import app.shared.domain.CommercialProofStatus
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.SubscriptionStatus
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Customer-environment and commercial-proof hardening adversarial battery.
 *
 * Synthetic or controlled evidence in a production environment must fail
 * at the service layer itself, not only at the proof gates.
 */
class CustomerModeHardeningTest {

    /**
     * JUnit Jupiter creates a new class instance for each test method by default, so every test
     * gets a fresh fixture and no state crosses between tests.
     */
    private val fixture = CommercialTestFixture("colter-p44-hardening")

    /**
     * This runs after each test even when the test fails, so the fixture is closed on every
     * outcome.
     */
    @AfterEach
    fun cleanup() = fixture.close()

    // ── service-layer enforcement ───────────────────────────────────────

    @Test
    fun production_environment_rejects_synthetic_payment_evidence_at_the_service_boundary() {
        val customer = fixture.customers.createCustomer("Customer Env Co")
        // The second argument picks the tenant's environment, and "production" is what brings the
        // service-layer policy into play in these tests.
        val tenant = fixture.customers.createTenant(customer.customerId, "production")
        val ctx = fixture.customers.tenantContext(tenant.tenantId)
        val sub = fixture.instances.createSubscription(ctx, "calder", "standard")

        // The test asserts this exact exception type, so a failure from some other check, such as
        // a missing subscription, would not satisfy it.
        assertFailsWith<PaymentEvidencePolicyException> {
            fixture.instances.recordPaymentVerification(
                ctx, sub.subscriptionId, fixture.syntheticPaymentEvidence("synthetic:pay-1"))
        }
        // Nothing advanced.
        assertEquals(SubscriptionStatus.PAYMENT_PENDING,
            fixture.commercialRepo.loadSubscription(ctx.tenantId, sub.subscriptionId)!!.status)
    }

    @Test
    fun production_environment_rejects_controlled_runtime_payment_evidence() {
        val customer = fixture.customers.createCustomer("Customer Env Co 2")
        val tenant = fixture.customers.createTenant(customer.customerId, "production")
        val ctx = fixture.customers.tenantContext(tenant.tenantId)
        val sub = fixture.instances.createSubscription(ctx, "calder", "standard")

        assertFailsWith<PaymentEvidencePolicyException> {
            fixture.instances.recordPaymentVerification(
                ctx, sub.subscriptionId, fixture.syntheticPaymentEvidence("controlled-runtime:payment-a"))
        }
    }

    @Test
    fun production_environment_rejects_non_real_payment_refs_whatever_evidence_kind_is_claimed() {
        val customer = fixture.customers.createCustomer("Customer Env Co 3")
        val tenant = fixture.customers.createTenant(customer.customerId, "production")
        val ctx = fixture.customers.tenantContext(tenant.tenantId)
        val sub = fixture.instances.createSubscription(ctx, "calder", "standard")

        // Non-real refs are rejected regardless of which evidence kind the
        // caller claims.
        for (ref in listOf(
            "fixture:pay-1", "simulated:pay-1", "synthetic:pay-1",
            "shadow:pay-1", "shadow-pay-1", "test:pay-1",
            "unverified:pay-1", "unknown:pay-1", "stale:pay-1", "internal:pay-1",
            "customer-zero:pay-1", "controlled-runtime:pay-1",
            "Controlled-Runtime:pay-1", "  controlled-runtime:pay-1", " SIMULATED:pay-1 ")) {
            // The list includes mixed case ("Controlled-Runtime"), leading and trailing spaces ("
            // controlled-runtime", " SIMULATED ") and a hyphen instead of a colon
            // ("shadow-pay-1"). The check therefore has to hold after trimming and case folding,
            // not only on an exact lowercase prefix.
            assertFailsWith<PaymentEvidencePolicyException>(
                "$ref must not verify a production payment") {
                // The kind is overwritten to EXTERNAL_VERIFIED, replacing the SYNTHETIC kind that
                // syntheticPaymentEvidence yields (as the runtime-proof test below asserts). The
                // rejection must therefore come from the reference text alone.
                val evidence = fixture.syntheticPaymentEvidence(ref)
                    .copy(kind = PaymentEvidenceKind.EXTERNAL_VERIFIED)
                fixture.instances.recordPaymentVerification(
                    ctx, sub.subscriptionId, evidence)
            }
        }
        // After fifteen rejected attempts on the same subscription, it must still be
        // PAYMENT_PENDING, so any partial write from a failed call would show up here.
        assertEquals(SubscriptionStatus.PAYMENT_PENDING,
            fixture.commercialRepo.loadSubscription(ctx.tenantId, sub.subscriptionId)!!.status)
    }

    @Test
    fun production_environment_does_not_over_block_an_ordinary_bank_reference() {
        val customer = fixture.customers.createCustomer("Customer Env Co 4")
        val tenant = fixture.customers.createTenant(customer.customerId, "production")
        val ctx = fixture.customers.tenantContext(tenant.tenantId)
        val sub = fixture.instances.createSubscription(ctx, "calder", "standard")

        // An ordinary external reference must still verify.
        val verified = fixture.instances.recordPaymentVerification(
            ctx, sub.subscriptionId,
            fixture.syntheticPaymentEvidence("bank-ref-0001")
                .copy(kind = PaymentEvidenceKind.EXTERNAL_VERIFIED))
        // If the policy matched too broadly, for example by refusing every reference under the
        // production environment, the call above would throw before this assertion is reached.
        assertEquals(SubscriptionStatus.PAYMENT_VERIFIED, verified.status)
    }

    @Test
    fun RUNTIME_PROOF_environment_still_accepts_explicitly_controlled_evidence() {
        // Controlled-payment evidence still verifies in the runtime-proof
        // environment, and keeps its synthetic kind.
        val ctx = fixture.newTenant()
        val sub = fixture.instances.createSubscription(ctx, "calder", "dp")

        val verified = fixture.instances.recordPaymentVerification(
            ctx, sub.subscriptionId, fixture.syntheticPaymentEvidence("controlled-runtime:ok"))
        assertEquals(SubscriptionStatus.PAYMENT_VERIFIED, verified.status)
        // Checking the kind guards against the service relabelling controlled evidence as external
        // once it has passed.
        assertEquals(PaymentEvidenceKind.SYNTHETIC, verified.paymentEvidence!!.kind)
    }

    @Test
    fun certificates_bound_to_RUNTIME_PROOF_do_not_verify_in_customer_environments() {
        // A certificate issued in the runtime-proof environment is rejected
        // when verified against the production environment.
        val ctx = fixture.newTenant()
        fixture.instances.createSubscription(ctx, "calder", "dp")
        // Order matters: provisionInstance needs this entitlement's id, and issueCertificate needs
        // the instance's id.
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "dp")
        val instance = fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        val certificate = fixture.instances.issueCertificate(
            ctx, instance.instanceId, "Chief Financial Officer", "m", "s", "a", "md")

        // Tenant, "a" and "md" match the values used at issuance, so "production" is the only
        // input that differs. The expected result is specifically WRONG_ENVIRONMENT, not some
        // other rejection.
        val verification = fixture.certificateAuthority.verify(
            certificate, ctx.tenantId, "production", "a", "md", Clock.System.now())
        assertEquals(CertificateVerification.Rejected(CertificateRejection.WRONG_ENVIRONMENT), verification)
    }

    @Test
    fun CP02_attack_battery___synthetic_controlled_test_and_empty_evidence_all_fail() {
        // CP00 and CP01 are proven first, so the only thing wrong with each CP02 attempt is its
        // evidence. The next test shows CP02 refuses on its own while CP01 is unproven.
        fixture.proof.initialiseRegistry()
        fixture.proof.prove("CP00", listOf("evidence:p43-bundle"), "operator", 95)
        fixture.proof.prove("CP01",
            listOf("evidence:external-customer", "evidence:design-partner-agreement"), "operator", 90)

        // There are four attempts: three carry a synthetic, controlled-runtime or test prefix, and
        // one is an empty list, so the missing-evidence case is covered alongside the prefix
        // checks.
        val attacks = listOf(
            listOf("synthetic:stripe-test-charge"),
            listOf("controlled-runtime:payment-a"),
            listOf("test:transaction-1"),
            emptyList(),
        )
        for (evidence in attacks) {
            assertFailsWith<ProofGateException>("attack $evidence must fail") {
                fixture.proof.prove("CP02", evidence, "operator", 90)
            }
        }
        // Even after four rejected attempts the gate is still NOT_STARTED, so a failed prove
        // records no status change.
        assertEquals(CommercialProofStatus.NOT_STARTED, fixture.proof.gate("CP02").status)
    }

    @Test
    fun CP02_cannot_promote_while_CP01_is_unproven_even_with_real_shaped_evidence() {
        fixture.proof.initialiseRegistry()
        // CP01 has not been proven.
        assertFailsWith<ProofGateException> {
            // This evidence has the same "evidence:" prefix as the accepted CP01 entries above, so
            // the rejection comes from the unproven CP01 rather than from the evidence text.
            fixture.proof.prove("CP02",
                listOf("evidence:bank-receipt-redacted"), "operator", 90)
        }
        assertEquals(CommercialProofStatus.NOT_STARTED, fixture.proof.gate("CP02").status)
    }

    // ── payment honesty regression guard ────────────────────────────────

    @Test
    fun invoice_sent_but_unpaid_cannot_verify_a_subscription() {
        val ctx = fixture.newTenant()
        val sub = fixture.instances.createSubscription(ctx, "calder", "standard")
        // No payment is recorded, so the subscription stays pending and no
        // entitlement exists.
        assertEquals(SubscriptionStatus.PAYMENT_PENDING,
            fixture.commercialRepo.loadSubscription(ctx.tenantId, sub.subscriptionId)!!.status)
        // This checks every entitlement for the tenant, not just one tied to this subscription, so
        // an entitlement created as a side effect of createSubscription would also fail the test.
        assertTrue(fixture.commercialRepo.loadEntitlements(ctx.tenantId).isEmpty())
    }
}
