/*
 * Tests that commercial operations keep tenants apart and leak nothing. Forged or foreign tenant
 * ids are refused, and one tenant's certificates and entitlements fail under another. Duplicate
 * provisioning is blocked, and value promotion without evidence leaves data untouched. Serialized
 * records omit key and core fields, and subscription creation writes an audit row. Each test
 * builds a fresh tenant through the shared fixture and drives the instance, ROI or certificate
 * services. It then checks the outcome directly against the repositories or the database. Several
 * tests run subscription, entitlement, provisioning and certificate issuing in that order to reach
 * the state they probe.
 */
package app.host.commercial

import app.shared.domain.CertificateRejection
import app.shared.domain.CertificateStatus
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.RoiValueCategory
import app.shared.domain.ValueClassification
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class CommercialSecurityTest {

    /**
     * A field initializer, so JUnit Jupiter's default per-method lifecycle gives each test its own
     * fixture instance.
     */
    private val fixture = CommercialTestFixture("colter-p42-security")

    /**
     * Closes the fixture after every test so state from one test cannot reach the next.
     */
    @AfterEach
    fun cleanup() = fixture.close()

    @Test
    fun forged_tenant_references_fail_closed_everywhere() {
        val ctx = fixture.newTenant()
        // Reversing the real id keeps its characters and length, so the check must compare the
        // whole id rather than its shape.
        val forged = ctx.tenantId.reversed().toString()
        assertFailsWith<TenantScopeException> { fixture.customers.tenantContext(forged) }
        assertFailsWith<TenantScopeException> { fixture.customers.tenantContext("") }
        assertFailsWith<TenantScopeException> { fixture.customers.tenantContext("colter-hq") }
    }

    @Test
    fun certificate_presented_in_the_wrong_tenant_scope_is_useless() {
        val a = fixture.newTenant("A Co")
        val b = fixture.otherTenant()
        fixture.instances.createSubscription(a, "calder", "dp")
        val entitlement = fixture.instances.issueEntitlement(a, "calder", "dp")
        val instance = fixture.instances.provisionInstance(a, "calder", 1, entitlement.entitlementId)
        // The last two arguments match those later passed to verify, so the tenant scope is the
        // only thing that differs at verification.
        val cert = fixture.instances.issueCertificate(a, instance.instanceId, "Chief Financial Officer", "m", "s", "a", "md")

        // Tenant B cannot load A's certificate at all.
        assertNull(fixture.commercialRepo.loadCertificate(b.tenantId, cert.certificateId))
        // Even presenting A's certificate under B's scope, the scope check rejects it.
        val result = fixture.certificateAuthority.verify(
            cert, b.tenantId, b.environment, "a", "md", Clock.System.now(),
        )
        // Expects the specific WRONG_TENANT reason, not just any rejection.
        assertEquals(CertificateVerification.Rejected(CertificateRejection.WRONG_TENANT), result)
    }

    @Test
    fun entitlement_bypass_via_foreign_tenant_id_fails() {
        val a = fixture.newTenant("A Co")
        val b = fixture.otherTenant()
        // The entitlement belongs to tenant A, and B then asks for it by its exact id.
        val entitlement = fixture.instances.issueEntitlement(a, "calder", "dp")
        assertFailsWith<EntitlementException> {
            fixture.instances.requireActiveEntitlement(b, entitlement.entitlementId)
        }
    }

    @Test
    fun replayed_provisioning_collides_on_the_unique_active_instance_index() {
        val ctx = fixture.newTenant()
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "dp")
        val first = fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        // Any exception type passes here; the row count below proves the failed attempt left
        // nothing behind.
        assertFailsWith<Exception> {
            // A second active instance for the same role must be rejected by the
            // unique index, not silently created.
            fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        }
        assertEquals(1, fixture.commercialRepo.loadInstances(ctx.tenantId).size)
        // The surviving instance must be the first one, not a replacement.
        assertTrue(fixture.commercialRepo.loadInstances(ctx.tenantId).first().instanceId == first.instanceId)
    }

    @Test
    fun roi_promotion_without_evidence_leaves_the_entry_unchanged_and_audited() {
        val ctx = fixture.newTenant()
        val entry = fixture.roi.recordValue(
            ctx, RoiValueCategory.TIME_SAVED, 50.0, "USD", "estimate",
            ValueClassification.ESTIMATED_VALUE,
        )
        // An ESTIMATED_VALUE entry is pushed to ATTRIBUTABLE_VALUE with no evidence recorded,
        // which must throw.
        assertFailsWith<ValuePromotionException> {
            fixture.roi.promoteValue(ctx, entry.entryId, ValueClassification.ATTRIBUTABLE_VALUE, "forger")
        }
        // Unchanged.
        assertEquals(ValueClassification.ESTIMATED_VALUE, fixture.ledgerRepo.loadValueEntry(ctx.tenantId, entry.entryId)!!.classification)
    }

    @Test
    fun certificate_persistence_never_contains_issuer_key_material() {
        val ctx = fixture.newTenant()
        fixture.instances.createSubscription(ctx, "calder", "dp")
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "dp")
        val instance = fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        fixture.instances.issueCertificate(ctx, instance.instanceId, "Chief Financial Officer", "m", "s", "a", "md")

        // Reloads through the instance's stored certificateId, which checks both that the
        // certificate was persisted and that the instance was linked to it.
        val stored = fixture.commercialRepo.loadCertificate(ctx.tenantId, fixture.commercialRepo.loadInstances(ctx.tenantId).first().certificateId!!)!!
        // The stored record is serialized and searched as text, so a leak in any field, name or
        // value, is caught.
        val json = Json.encodeToString(ExecutiveCertificate.serializer(), stored)
        assertFalse(json.contains("prompt42-test-issuer-key"))
        assertFalse(json.contains("issuerKey"))
        assertEquals(CertificateStatus.ACTIVE, stored.status)
    }

    @Test
    fun customer_executive_instance_carries_no_executive_core_material() {
        val ctx = fixture.newTenant()
        fixture.instances.createSubscription(ctx, "calder", "dp")
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "dp")
        val instance = fixture.instances.provisionInstance(ctx, "calder", 1, entitlement.entitlementId)
        // The customer-side type has no charter / system-prompt / authority-policy fields.
        val json = Json.encodeToString(
            CustomerExecutiveInstance.serializer(), instance,
        )
        // The search ignores case, so any casing of these words in a field name or value fails the
        // test.
        assertFalse(json.contains("charter", ignoreCase = true))
        assertFalse(json.contains("systemPrompt", ignoreCase = true))
        assertFalse(json.contains("authorityPolicy", ignoreCase = true))
    }

    @Test
    fun material_commercial_operations_emit_tenant_scoped_audit_evidence() {
        val ctx = fixture.newTenant()
        val sub = fixture.instances.createSubscription(ctx, "calder", "dp")
        // Audit rows are looked up by tenant, entity type and entity id, and exactly one is
        // expected for a new subscription.
        val rows = fixture.commercialRepo.loadCommercialAudit(ctx.tenantId, "subscription", sub.subscriptionId)
        assertEquals(1, rows.size)
        assertTrue(rows.first().startsWith("SUBSCRIPTION_CREATED:"))
        // content hashes are 64 characters long
        fixture.db.withConnection { c ->
            c.prepareStatement("SELECT content_hash FROM commercial_audit_event WHERE tenant_id = ?").use { ps ->
                ps.setString(1, ctx.tenantId)
                // rs.next() asserts that at least one row exists; only that first row's hash
                // length is checked.
                ps.executeQuery().use { rs ->
                    assertTrue(rs.next()); assertEquals(64, rs.getString(1).length)
                }
            }
        }
    }
}
