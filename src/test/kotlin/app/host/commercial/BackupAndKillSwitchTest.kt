/*
 * Tests that a provisioned tenant's commercial database can be backed up and restored into a
 * replica, and that a changed backup file is refused on restore. They also test that suspending an
 * entitlement, revoking a certificate and closing an instance all leave the tenant and its facts
 * in place. Each test builds its tenant through provisionedTenant, which runs the commercial steps
 * in a fixed order. Each test method gets its own fixture instance, which is closed after the
 * test.
 */
package app.host.commercial

import app.shared.domain.CalderCommercialProhibitions
import app.shared.domain.CertificateRejection
import app.shared.domain.CertificateStatus
import app.shared.domain.CustomerMandate
import app.shared.domain.EntitlementStatus
import app.shared.domain.FinanceDomain
import app.shared.domain.InstanceLifecycleState
import app.shared.domain.MandateDecision
import app.shared.domain.TenantContext
import app.shared.domain.TenantStatus

import java.io.File

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Clock

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Backup, restore and kill-switch drills against the synthetic
 * commercial fixture from [CommercialTestFixture].
 */
class BackupAndKillSwitchTest {

    /**
     * JUnit 5 creates a new test-class instance for each test method by default, so every test
     * gets a fresh fixture and its own temp directory.
     */
    private val fixture = CommercialTestFixture("colter-p44-backup")

    @AfterEach
    fun cleanup() = fixture.close()

    /**
     * The order matters because each step uses the previous result: subscription, then payment
     * verification on the latest subscription, then entitlement, then an instance bound to that
     * entitlement, then a finance mandate.
     */
    private fun provisionedTenant(): TenantContext {
        val ctx = fixture.newTenant()
        fixture.instances.createSubscription(ctx, "calder", "dp")
        // The !! makes the test fail at once if createSubscription stored nothing for "calder".
        val subRecord = fixture.commercialRepo
            .loadLatestSubscriptionForExecutive(ctx.tenantId, "calder")!!
        fixture.instances.recordPaymentVerification(
            ctx, subRecord.subscriptionId, fixture.syntheticPaymentEvidence("controlled-runtime:backup-test")
        )
        val entitlement = fixture.instances.issueEntitlement(ctx, "calder", "dp")
        val instance = fixture.instances.provisionInstance(
            ctx, "calder", 1, entitlement.entitlementId
        )
        val mandate: CustomerMandate = fixture.instances.defineMandate(
            ctx, instance.instanceId, listOf("finance")
        )
        // The tests later read the instance from the repository and call mandateId!!, so the
        // mandate id has to be written back onto the stored instance here.
        fixture.commercialRepo.updateInstance(instance.copy(mandateId = mandate.mandateId))
        // This gives the tenant at least one fact, which the lifecycle test checks still exists
        // after the instance is closed.
        fixture.facts.registerUnknown(ctx, FinanceDomain.CASH, "cash unknown")
        return ctx
    }

    @Test
    fun backup_snapshot_restores_into_replica_with_tenant_mapping_and_governance_records_intact() {
        val ctx = provisionedTenant()
        val backup = CommercialBackupService(fixture.db)
        val manifest = backup.backup(File(fixture.tempDir, "backups"))
        assertTrue(ctx.tenantId in manifest.tenantIds)
        // Provisioning wrote a mandate and commercial audit events, so both table counts must be
        // at least 1.
        assertTrue(manifest.tableCounts.getValue("customer_mandate") >= 1)
        assertTrue(manifest.tableCounts.getValue("commercial_audit_event") >= 1)

        val verification = backup.restoreToReplica(manifest, File(fixture.tempDir, "replica"))
        assertTrue(verification.passed, "replica verification failed: ${verification.checks}")
        // List equality means the replica must hold exactly this one tenant, with no extra
        // tenants.
        assertEquals(listOf(ctx.tenantId), verification.tenantsRestored)
    }

    @Test
    fun restore_detects_tampered_replica_via_hash_mismatch() {
        provisionedTenant()
        val backup = CommercialBackupService(fixture.db)
        val manifest = backup.backup(File(fixture.tempDir, "backups"))
        val replicaDir = File(fixture.tempDir, "replica-tampered").also { it.mkdirs() }
        // Appending one byte after the manifest is written changes the file, so restore is
        // expected to throw IllegalArgumentException.
        File(manifest.backupFile).appendBytes(byteArrayOf(0))

        assertFailsWith<IllegalArgumentException> {
            backup.restoreToReplica(manifest, replicaDir)
        }
    }

    @Test
    fun kill_switch_suspends_and_revokes_without_deleting_the_tenant() {
        val ctx = provisionedTenant()
        // single() also asserts that provisioning created exactly one instance.
        val instance = fixture.commercialRepo.loadInstances(ctx.tenantId).single()
        val certId = instance.certificateId
        val entitlementId = instance.entitlementId!!

        // kill switch = auditable suspension, never commercial-state deletion
        fixture.instances.suspendEntitlement(ctx, entitlementId, "kill-switch drill")
        assertFailsWith<EntitlementException> {
            fixture.instances.requireActiveEntitlement(ctx, entitlementId)
        }

        // the tenant still exists and the entitlement is suspended, not deleted
        assertNotNull(fixture.commercialRepo.loadTenant(ctx.tenantId))
        // Suspension must not move the tenant to OFFBOARDED.
        assertTrue(fixture.commercialRepo.loadTenant(ctx.tenantId)!!.status != TenantStatus.OFFBOARDED)
        assertTrue(
            fixture.commercialRepo.loadEntitlement(ctx.tenantId, entitlementId)!!.status == EntitlementStatus.SUSPENDED
        )

        // certificateId is nullable, so the revocation checks run only when provisioning issued a
        // certificate.
        if (certId != null) {
            fixture.instances.revokeCertificate(ctx, certId, "kill-switch drill")
            val revoked = fixture.commercialRepo.loadCertificate(ctx.tenantId, certId)!!
            assertEquals(CertificateStatus.REVOKED, revoked.status)
            // Verifying at the current time, the revoked certificate is expected to come back as
            // Rejected(REVOKED).
            val verification = fixture.certificateAuthority.verify(
                revoked, ctx.tenantId, ctx.environment, "a", "md", Clock.System.now()
            )
            assertEquals(
                CertificateVerification.Rejected(CertificateRejection.REVOKED),
                verification
            )
        }

        val mandate = CalderCommercialProhibitions.TRANSFER_FUNDS
        // TRANSFER_FUNDS checked with "*" must stay PROHIBITED by the mandate.
        assertEquals(
            MandateDecision.PROHIBITED,
            fixture.instances.checkMandate(ctx, instance.mandateId!!, mandate, "*")
        )

        // The entitlement must have at least one commercial audit record.
        assertTrue(
            fixture.commercialRepo.loadCommercialAudit(ctx.tenantId, "entitlement", entitlementId)
                .isNotEmpty()
        )
    }

    @Test
    fun instance_lifecycle_closes_without_wiping_tenant_state() {
        val ctx = provisionedTenant()
        val instance = fixture.commercialRepo.loadInstances(ctx.tenantId).single()
        // The instance is moved to SUSPENDED and then to CLOSED. Reloading between the two updates
        // makes the second copy start from the stored row, not the stale local instance.
        fixture.commercialRepo.updateInstance(instance.copy(lifecycleState = InstanceLifecycleState.SUSPENDED))
        fixture.commercialRepo.updateInstance(
            fixture.commercialRepo.loadInstance(ctx.tenantId, instance.instanceId)!!
                .copy(lifecycleState = InstanceLifecycleState.CLOSED)
        )
        assertEquals(
            InstanceLifecycleState.CLOSED,
            fixture.commercialRepo.loadInstance(ctx.tenantId, instance.instanceId)!!.lifecycleState
        )
        assertNotNull(fixture.commercialRepo.loadTenant(ctx.tenantId))
        // The fact registered during provisioning must still be there after the instance is
        // closed.
        assertTrue(fixture.facts.facts(ctx).isNotEmpty())
    }
}
