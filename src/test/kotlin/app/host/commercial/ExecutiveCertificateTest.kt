/*
 * Exercises certificate verification end to end: each test provisions an instance through the
 * shared fixture, issues a signed certificate, then hands it to the certificate authority's verify
 * call with the expected tenant, environment, authority hash, mandate hash and current time. Each
 * case makes exactly one of those checks disagree (an edited field, a replaced signature, another
 * tenant or environment, a past expiry, a revoked status or a superseded hash) and asserts the
 * matching rejection reason. Every test starts from a fresh tenant, and the fixture is closed
 * after each test.
 */
package app.host.commercial

import app.shared.domain.CertificateRejection
import app.shared.domain.CertificateStatus
import app.shared.domain.TenantContext
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Executive Certificate verification: the test proves a certificate against
 * the tenant's authority/mandate hashes, the environment, and the
 * certificate's own validity window and signature.
 */
class ExecutiveCertificateTest {
    /**
     * JUnit 5 creates a new test class instance per test method by default, so each test gets its
     * own fixture, which cleanup then closes.
     */
    private val fixture = CommercialTestFixture("colter-p42-cert")

    @AfterEach
    fun cleanup() = fixture.close()

    /**
     * Follows the chain of subscription, then entitlement, then instance: the instance is bound to
     * seat 1 and to the entitlement id just issued for seat "calder".
     */
    private fun provisioned(ctx: TenantContext): app.shared.domain.CustomerExecutiveInstance {
        fixture.instances.createSubscription(ctx, "calder", "dp")
        val ent = fixture.instances.issueEntitlement(
            ctx, "calder", "dp")
        return fixture.instances.provisionInstance(
            ctx, "calder", 1, ent.entitlementId)
    }

    /**
     * Issues with the hashes of the literal strings authority-v1 and mandate-v1, and verify below
     * recomputes the same two hashes, so a plain issue-then-verify agrees on authority and
     * mandate.
     */
    private fun issue(ctx: TenantContext): app.shared.domain.ExecutiveCertificate {
        val inst = provisioned(ctx)
        return fixture.instances.issueCertificate(
            ctx, inst.instanceId, "Chief Financial Officer",
            fixture.instances.sha256("manifest-v1"), fixture.instances.sha256("skills-v1"),
            fixture.instances.sha256("authority-v1"), fixture.instances.sha256("mandate-v1"))
    }

    /**
     * Verifies against the issuing tenant's own id and environment at the current clock time, so
     * any rejection in a test using this helper comes from a change to the certificate itself.
     */
    private fun verify(cert: app.shared.domain.ExecutiveCertificate, ctx: TenantContext) =
        fixture.certificateAuthority.verify(
            cert, ctx.tenantId, ctx.environment,
            fixture.instances.sha256("authority-v1"),
            fixture.instances.sha256("mandate-v1"), Clock.System.now())

    @Test
    fun valid_certificate_verifies() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // A freshly issued certificate is already ACTIVE and carries a non-blank signature, so
        // issueCertificate signs before it returns.
        assertEquals(CertificateStatus.ACTIVE, cert.status)
        assertTrue(cert.signature.isNotBlank())
        assertEquals(CertificateVerification.Verified, verify(cert, ctx))
    }

    @Test
    fun modified_field_invalidates_the_signature() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // Edit the role after signing — the signature can't
        // follow.
        val tampered = cert.copy(role = "Chief Revenue Officer")
        val rejected = verify(tampered, ctx)
        // assertIs returns the value smart-cast to Rejected, which exposes the rejection reason
        // for the next assertion.
        val verdict = assertIs<CertificateVerification.Rejected>(rejected)
        assertEquals(CertificateRejection.BAD_SIGNATURE, verdict.rejection)
    }

    @Test
    fun forged_signature_is_rejected() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // The replacement is a string of repeated zeros rather than anything the authority
        // produced over these fields, so it must fail as BAD_SIGNATURE even though no other field
        // changed.
        val forged = cert.copy(signature = "00".repeat(32))
        val verdict = assertIs<CertificateVerification.Rejected>(verify(forged, ctx))
        assertEquals(CertificateRejection.BAD_SIGNATURE, verdict.rejection)
    }

    @Test
    fun wrong_tenant_is_rejected() {
        val ctx = fixture.newTenant()
        val other = fixture.otherTenant()
        val cert = issue(ctx)
        // Only the tenant id and environment come from the second tenant while both hashes still
        // match, so the verdict isolates the tenant check.
        val result = fixture.certificateAuthority.verify(
            cert, other.tenantId, other.environment,
            fixture.instances.sha256("authority-v1"),
            fixture.instances.sha256("mandate-v1"), Clock.System.now())
        assertEquals(CertificateVerification.Rejected(CertificateRejection.WRONG_TENANT), result)
    }

    @Test
    fun wrong_environment_is_rejected() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // The expected WRONG_ENVIRONMENT verdict depends on the fixture tenant's environment being
        // something other than production.
        val result = fixture.certificateAuthority.verify(
            cert, ctx.tenantId, "production",
            fixture.instances.sha256("authority-v1"),
            fixture.instances.sha256("mandate-v1"), Clock.System.now())
        assertEquals(CertificateVerification.Rejected(CertificateRejection.WRONG_ENVIRONMENT), result)
    }

    @Test
    fun expired_certificate_is_rejected() {
        val ctx = fixture.newTenant()
        val now = Clock.System.now()
        // Issue a certificate whose expiry already passed.
        val inst = provisioned(ctx)
        // Built by hand so the validity window can lie in the past: issued ten days ago and
        // expired one day ago. Tenant, environment, authority and mandate hashes all match what
        // verify expects, and the manifest fields are short literals that verify takes no argument
        // to compare with. That leaves expiry as the only failing condition.
        val cert = fixture.certificateAuthority.sign(
            app.shared.domain.ExecutiveCertificate(
                certificateId = "expired-1", seatId = "calder",
                role = "Chief Financial Officer", assignedSeat = 1,
                instanceId = inst.instanceId, tenantId = ctx.tenantId,
                environment = ctx.environment,
                executiveManifestSha256 = "m", skillManifestSha256 = "s",
                authorityHash = fixture.instances.sha256("authority-v1"),
                mandateHash = fixture.instances.sha256("mandate-v1"),
                entitlementId = inst.entitlementId!!,
                issuedAt = now.minus(10.days), expiresAt = now.minus(1.days),
                issuer = "colter",
                signature = "", status = CertificateStatus.ACTIVE))
        assertEquals(CertificateVerification.Rejected(CertificateRejection.EXPIRED), verify(cert, ctx))
    }

    @Test
    fun revoked_certificate_is_rejected() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        fixture.instances.revokeCertificate(ctx, cert.certificateId, "compromise drill")
        // Re-read the stored certificate and carry the REVOKED status:
        // verification must reject it as revoked.
        val stored = fixture.commercialRepo.loadCertificate(ctx.tenantId, cert.certificateId)!!
        val reloaded = stored.copy(status = CertificateStatus.REVOKED)
        assertEquals(CertificateVerification.Rejected(CertificateRejection.REVOKED), verify(reloaded, ctx))
    }

    @Test
    fun authority_mismatch_is_rejected_after_authority_changes() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // The tenant's authority has moved on — the certificate no longer
        // matches the live authority the verifier brings.
        val result = fixture.certificateAuthority.verify(
            cert, ctx.tenantId, ctx.environment,
            fixture.instances.sha256("authority-v2-superseded"),
            fixture.instances.sha256("mandate-v1"), Clock.System.now())
        // Only the authority argument differs from issuance and the mandate still matches, so the
        // reason must be AUTHORITY_MISMATCH.
        assertEquals(CertificateVerification.Rejected(CertificateRejection.AUTHORITY_MISMATCH), result)
    }

    @Test
    fun mandate_mismatch_is_rejected_after_mandate_changes() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // The mirror of the authority case: the authority still matches and only the mandate hash
        // passed in differs from the one signed into the certificate.
        val result = fixture.certificateAuthority.verify(
            cert, ctx.tenantId, ctx.environment,
            fixture.instances.sha256("authority-v1"),
            fixture.instances.sha256("mandate-v2-changed"), Clock.System.now())
        assertEquals(CertificateVerification.Rejected(CertificateRejection.MANDATE_MISMATCH), result)
    }

    @Test
    fun different_issuer_keys_produce_different_signatures() {
        val ctx = fixture.newTenant()
        val cert = issue(ctx)
        // A second authority built with a different key supplier signs the same fields, so the
        // signatures must differ, showing that the signature depends on the issuer key.
        val otherAuthority = CertificateAuthority({ "another-key".toByteArray() })
        val reissued = otherAuthority.sign(cert.copy(signature = ""))
        assertNotEquals(cert.signature, reissued.signature)
    }
}
