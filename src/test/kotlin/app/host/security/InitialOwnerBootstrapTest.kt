package app.host.security

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class InitialOwnerBootstrapTest {

    /**
     * JUnit creates a new instance per test method by default, so this timestamp is taken once per
     * test and shared by every tenant that test provisions.
     */
    private val now = Clock.System.now()

    private fun fixture(
        block: (TenantMembershipRepository, SecurityAuditService, InitialOwnerBootstrap) -> Unit,
    ) {
        val tempDir = Files.createTempDirectory("colter-bootstrap")
        // Each test gets a fresh temp directory, so no tenant, membership or audit row leaks
        // between tests.
        val dbPath = "$tempDir/app.db"
        val db = Database.open(dbPath)
        try {
            // Repository and audit service draw connections from the same database, so audit rows
            // written during bootstrap are visible to audit.listForTenant below.
            val repo = TenantMembershipRepository { db.withConnection { it } }
            val audit = SecurityAuditService { db.withConnection { it } }
            val bootstrap = InitialOwnerBootstrap(repo, audit)
            block(repo, audit, bootstrap)
        } finally {
            db.close()
            tempDir.toFile().delete()
        }
    }

    private fun provisionTenant(
        repo: TenantMembershipRepository,
        externalId: String,
        entraTenantId: String,
        status: ProvisionedTenantStatus = ProvisionedTenantStatus.ACTIVE,
    ) {
        // Status is passed through, so a tenant can be registered yet not ACTIVE, which the
        // suspended-tenant test relies on.
        repo.upsertTenant(
            ProvisionedTenant(
                externalId = externalId,
                name = externalId,
                entraTenantId = entraTenantId,
                createdAt = now,
                status = status,
            ),
        )
    }

    // FIRST_PRINCIPAL_BECOMES_OWNER — empty tenant + matching Entra tenant id
    // results in the claiming principal being issued one OWNER membership.
    @Test
    fun FIRST_PRINCIPAL_BECOMES_OWNER() = fixture { repo, audit, bootstrap ->
        provisionTenant(repo, "nettstay", entraTenantId = "entra-tenant-nettstay")

        val outcome = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner One",
            requestedTenantExternalId = "nettstay",
        )

        // kotlin.test assertTrue carries a contract, so after it passes the compiler smart-casts
        // outcome and the userId and membership reads below compile without a cast.
        assertTrue(outcome is InitialOwnerBootstrap.Outcome.OwnerProvisioned)
        assertEquals("owner-1", outcome.userId)
        assertEquals("nettstay", outcome.tenantExternalId)
        assertEquals(listOf(HumanRole.OWNER), outcome.membership.roles)
        // The bootstrap grant comes with the L4_HIGH_IMPACT autonomy ceiling as well as the OWNER
        // role.
        assertEquals(AutoLevel.L4_HIGH_IMPACT, outcome.membership.autonomyCeiling)
        assertEquals(MembershipStatus.ACTIVE, outcome.membership.status)

        // The OWNER role persisted:
        val persisted = repo.effectiveMembershipsFor("owner-1")
            .first { it.tenantExternalId == "nettstay" }
        assertEquals(listOf(HumanRole.OWNER), persisted.roles)
        assertEquals(AutoLevel.L4_HIGH_IMPACT, persisted.autonomyCeiling)

        // A successful ROLE_CHANGE audit row is recorded for the grant.
        val rows = audit.listForTenant("nettstay")
        // any() rather than an exact count, so other audit rows for the tenant do not fail this
        // check.
        assertTrue(
            rows.any { it.type == SecurityAuditType.ROLE_CHANGE && it.result == AuditResult.SUCCESS },
            "ROLE_CHANGE SUCCESS must be audited for the bootstrap grant",
        )
    }

    // SECOND_PRINCIPAL_NO_OWNER — once the first principal holds OWNER, a
    // second principal bootstrapping the same tenant must not become OWNER.
    @Test
    fun SECOND_PRINCIPAL_NO_OWNER_after_first_owner_exists() = fixture { repo, _, bootstrap ->
        provisionTenant(repo, "nettstay", entraTenantId = "entra-tenant-nettstay")

        // First call: grant OWNER to owner-1.
        val first = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner One",
            requestedTenantExternalId = "nettstay",
        )
        assertTrue(first is InitialOwnerBootstrap.Outcome.OwnerProvisioned)

        // Second call: a different principal attempts the bootstrap. Any
        // OwnerProvisioned outcome may only name the existing owner.
        val second = bootstrap.bootstrap(
            userId = "owner-2",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner Two",
            requestedTenantExternalId = "nettstay",
        )
        // Either a refusal or an OwnerProvisioned that still names owner-1 passes, so this does
        // not pin which refusal outcome the second caller gets.
        assertTrue(
            second !is InitialOwnerBootstrap.Outcome.OwnerProvisioned || second.userId == "owner-1",
            "second principal must not be promoted to OWNER via bootstrap once an owner exists",
        )
        // owner-2 must not have an OWNER membership in the tenant.
        val owner2Memberships = repo.effectiveMembershipsFor("owner-2")
            .filter { it.tenantExternalId == "nettstay" }
        // The persisted memberships are checked as well, because the outcome alone cannot show
        // that owner-2 was never written with OWNER.
        assertTrue(
            owner2Memberships.none { it.roles.contains(HumanRole.OWNER) },
            "owner-2 must not have OWNER role in nettstay via bootstrap",
        )
    }

    // ENTRA_TENANT_MISMATCH_REFUSED — the supplied Entra tenant id doesn't
    // match the registered Entra tenant. Refused with EntraTenantMismatch.
    @Test
    fun ENTRA_TENANT_MISMATCH_REFUSED() = fixture { repo, _, bootstrap ->
        provisionTenant(repo, "nettstay", entraTenantId = "entra-tenant-nettstay")

        val outcome = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-colter",  // <- mismatch
            label = "Owner One",
            requestedTenantExternalId = "nettstay",
        )

        // The Entra tenant id must equal the one registered on the tenant; here a mismatch must
        // leave no membership behind.
        assertTrue(outcome is InitialOwnerBootstrap.Outcome.EntraTenantMismatch)
        // No membership issued.
        assertTrue(
            repo.effectiveMembershipsFor("owner-1").none { it.tenantExternalId == "nettstay" },
        )
    }

    // TENANT_NOT_ACTIVE_REFUSED — bootstrap targets a tenant that doesn't
    // exist; refused with TenantNotActive.
    @Test
    fun TENANT_NOT_ACTIVE_REFUSED_for_non_existent_tenant() = fixture { _, _, bootstrap ->
        val outcome = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner One",
            requestedTenantExternalId = "nonexistent",
        )
        // An unknown external id is reported as TenantNotActive, the same outcome as a suspended
        // tenant.
        assertTrue(outcome is InitialOwnerBootstrap.Outcome.TenantNotActive)
    }

    // Same refusal if the tenant is registered but suspended.
    @Test
    fun TENANT_NOT_ACTIVE_REFUSED_for_suspended_tenant() = fixture { repo, _, bootstrap ->
        provisionTenant(
            repo, "nettstay", entraTenantId = "entra-tenant-nettstay",
            status = ProvisionedTenantStatus.SUSPENDED,
        )
        val outcome = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner One",
            requestedTenantExternalId = "nettstay",
        )
        assertTrue(outcome is InitialOwnerBootstrap.Outcome.TenantNotActive)
    }

    // IDEMPOTENT_provisioning — bootstrapping the same principal twice yields
    // exactly one OWNER membership.
    @Test
    fun IDEMPOTENT_provisioning_same_principal_twice_yields_one_membership() = fixture { repo, _, bootstrap ->
        provisionTenant(repo, "nettstay", entraTenantId = "entra-tenant-nettstay")

        val first = bootstrap.bootstrap("owner-1", "entra-tenant-nettstay", "Owner One", "nettstay")
        assertTrue(first is InitialOwnerBootstrap.Outcome.OwnerProvisioned)

        val second = bootstrap.bootstrap("owner-1", "entra-tenant-nettstay", "Owner One", "nettstay")
        assertTrue(second is InitialOwnerBootstrap.Outcome.OwnerProvisioned)
        // Both results are smart-cast by the assertions above; the second call must report the
        // same principal rather than a refusal.
        assertEquals(first.userId, second.userId)

        // Exactly one membership in the tenant for owner-1.
        val memberships = repo.effectiveMembershipsFor("owner-1")
            .filter { it.tenantExternalId == "nettstay" }
        // A second insert instead of an update would show up here as two rows for the same user
        // and tenant.
        assertEquals(1, memberships.size)
        assertEquals(listOf(HumanRole.OWNER), memberships.first().roles)
    }

    // NO_CLIENT_ASSERTED_ROLE — bootstrap does not accept caller-asserted roles.
    // The OWNER assignment is granted by the bootstrap service, not by any
    // caller-supplied "role" field. Test by inspecting the issued membership.
    @Test
    fun NO_CLIENT_ASSERTED_ROLE_role_comes_from_bootstrap_policy_not_caller() = fixture { repo, _, bootstrap ->
        provisionTenant(repo, "nettstay", entraTenantId = "entra-tenant-nettstay")

        val outcome = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner One",
            requestedTenantExternalId = "nettstay",
        )
        assertTrue(outcome is InitialOwnerBootstrap.Outcome.OwnerProvisioned)
        // The role list on the issued membership is OWNER only.
        assertEquals(listOf(HumanRole.OWNER), outcome.membership.roles)
        assertEquals(AutoLevel.L4_HIGH_IMPACT, outcome.membership.autonomyCeiling)
    }

    // AUDITED — bootstrap grant MUST carry a non-null auditRef AND a ROLE_CHANGE
    // audit row.
    @Test
    fun AUDITED_with_evidence_audit_ref() = fixture { repo, audit, bootstrap ->
        provisionTenant(repo, "nettstay", entraTenantId = "entra-tenant-nettstay")

        val outcome = bootstrap.bootstrap(
            userId = "owner-1",
            entraTenantId = "entra-tenant-nettstay",
            label = "Owner One",
            requestedTenantExternalId = "nettstay",
        )
        assertTrue(outcome is InitialOwnerBootstrap.Outcome.OwnerProvisioned)
        assertNotNull(outcome.auditRef)
        // The outcome's auditRef and the audit row's evidence refs share the initial-owner:
        // prefix, tying the grant to its audit record.
        assertTrue(outcome.auditRef!!.startsWith("initial-owner:granted:"))

        // The audit row must carry the bootstrap evidence ref.
        val rows = audit.listForTenant("nettstay")
        // first() throws if no ROLE_CHANGE row exists, which fails the test before the detail
        // checks run.
        val roleChange = rows.first { it.type == SecurityAuditType.ROLE_CHANGE }
        // The detail must mention the bootstrap grant.
        val detail = roleChange.detail
        assertTrue(detail != null && detail.contains("BOOTSTRAP"),
            "audit detail must record the bootstrap grant")
        assertTrue(
            roleChange.evidenceRefs.any { it.startsWith("initial-owner:") },
            "evidence ref must be recorded",
        )
    }
}
