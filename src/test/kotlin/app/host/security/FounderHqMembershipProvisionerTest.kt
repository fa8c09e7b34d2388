/*
 * Tests how the founder HQ owner is set up: the provisioner creates the tenant, the owner's
 * membership and a security audit record inside one database transaction. When stored state
 * disagrees with the config, it fails closed with a HostedIdentityConfigurationException carrying
 * a specific code. Each database test gets a fresh temporary file database from withFixture and a
 * provisioner from provisioner(), both on one fixed clock. The file also checks that
 * safeHostedSqlFailureDetail reduces SQL failures to codes, and that
 * FounderHqMembershipConfig.fromEnv normalises its input.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.host.safeHostedSqlFailureDetail
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.sql.SQLException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Every test compares against fields of the shared config, so expected tenant and owner ids come
 * from one place.
 */
class FounderHqMembershipProvisionerTest {
    /**
     * The same instant drives both the provisioner clock and the bootstrap clock, so stored
     * timestamps are the same on every run.
     */
    private val now = Instant.parse("2026-09-09T00:00:00Z")
    /**
     * The ids are lowercase and hyphenated; the fromEnv test feeds uppercase copies and expects
     * these exact lowercase values back.
     */
    private val config = FounderHqMembershipConfig(
        applicationTenantId = "colter-hq",
        applicationTenantDisplayName = "Colter HQ",
        entraTenantId = "11111111-2222-4333-8444-555555555555",
        ownerObjectId = "66666666-7777-4888-9999-aaaaaaaaaaaa",
        ownerDisplayName = "Founder HQ Owner",
    )

    @Test
    fun `hosted store failure exposes only the SQL code and rejected firewall IP`() {
        // The firewall message, holding an IP and a token-like fragment, lives only on the cause;
        // the outer exception has no SQLState and vendor code 0.
        val cause = SQLException(
            "Client with IP address '203.0.113.23' is not allowed to access the server. " +
                "token=private-value",
            "S0001",
            40615,
        )
        val failure = SQLException("openHosted failed", cause)

        // The expected result contains S0001 and 40615, which exist only on the cause, so the
        // helper must read the cause chain; only the IP is kept from the message text.
        assertEquals(
            "sqlState=S0001;vendorCode=40615;rejectedClientIp=203.0.113.23",
            safeHostedSqlFailureDetail(failure),
        )
    }

    @Test
    fun `hosted store failure does not expose arbitrary driver messages`() {
        // This message holds no rejected-IP text, so the expected detail is just the two codes,
        // and the token fragment must be dropped.
        val failure = SQLException("authentication failed; token=private-value", "28000", 18456)

        assertEquals(
            "sqlState=28000;vendorCode=18456",
            safeHostedSqlFailureDetail(failure),
        )
    }

    @Test
    fun `provisions exact Founder HQ tenant owner membership and audit atomically`() = withFixture { database, repository, audit ->
        val provisioner = provisioner(repository, audit)

        // Provisioning runs inside database.transaction, so the tenant, membership and audit
        // writes commit or roll back together.
        val outcome = database.transaction { provisioner.provision(config) }

        assertEquals(FounderHqMembershipProvisioningOutcome.PROVISIONED, outcome)
        // tenant?.entraTenantId turns a missing tenant row into a null-versus-id assertion failure
        // rather than a crash.
        val tenant = repository.findTenant(config.applicationTenantId)
        assertEquals(config.entraTenantId, tenant?.entraTenantId)
        // single() also asserts that exactly one membership exists for the owner.
        val membership = repository.membershipsFor(config.ownerObjectId).single()
        assertEquals(listOf(HumanRole.OWNER), membership.roles)
        // This ceiling, together with the OWNER-only role list, is the shape later tests treat as
        // the only acceptable existing membership.
        assertEquals(AutoLevel.L4_HIGH_IMPACT, membership.autonomyCeiling)
        assertTrue(
            audit.listForTenant(config.applicationTenantId).any {
                it.type == SecurityAuditType.ROLE_CHANGE && it.result == AuditResult.SUCCESS
            }
        )
    }

    @Test
    fun `repeated provisioning is idempotent`() = withFixture { database, repository, audit ->
        val provisioner = provisioner(repository, audit)
        assertEquals(
            FounderHqMembershipProvisioningOutcome.PROVISIONED,
            database.transaction { provisioner.provision(config) },
        )

        // The second call runs in its own transaction against committed state. It reports
        // ALREADY_PROVISIONED and adds no second membership, so the count stays 1.
        val second = database.transaction { provisioner.provision(config) }

        assertEquals(FounderHqMembershipProvisioningOutcome.ALREADY_PROVISIONED, second)
        assertEquals(1, repository.membershipsFor(config.ownerObjectId).size)
    }

    @Test
    fun `different existing owner fails closed`() = withFixture { database, repository, audit ->
        database.transaction {
            // Seeds a matching tenant whose OWNER membership belongs to a different principal; the
            // provisioner must refuse rather than add a second owner.
            repository.upsertTenant(
                ProvisionedTenant(
                    config.applicationTenantId,
                    config.applicationTenantDisplayName,
                    config.entraTenantId,
                    now,
                    ProvisionedTenantStatus.ACTIVE,
                ),
            )
            repository.upsertPrincipal("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee", config.entraTenantId, "Other Owner", now)
            repository.upsertMembership(
                TenantMembership(
                    "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee",
                    config.applicationTenantId,
                    listOf(HumanRole.OWNER),
                    autonomyCeiling = AutoLevel.L4_HIGH_IMPACT,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
        }

        // The conflict is raised from inside the transaction and reaches the test as
        // HostedIdentityConfigurationException; the code field identifies which check failed.
        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            database.transaction { provisioner(repository, audit).provision(config) }
        }
        assertEquals("FOUNDER_HQ_OWNER_CONFLICT", failure.code)
    }

    @Test
    fun `wrong tenant binding and inactive owner fail closed`() {
        // Each withFixture call opens a fresh database, so the binding-conflict state cannot
        // affect the revoked-membership case.
        withFixture { database, repository, audit ->
            database.transaction {
                // Same application tenant id as the config, but bound to a different identity
                // tenant id, which must be reported as a binding conflict.
                repository.upsertTenant(
                    ProvisionedTenant(
                        config.applicationTenantId,
                        config.applicationTenantDisplayName,
                        "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee",
                        now,
                        ProvisionedTenantStatus.ACTIVE,
                    ),
                )
            }
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                database.transaction { provisioner(repository, audit).provision(config) }
            }
            assertEquals("FOUNDER_HQ_TENANT_BINDING_CONFLICT", failure.code)
        }
        withFixture { database, repository, audit ->
            database.transaction {
                repository.upsertTenant(
                    ProvisionedTenant(
                        config.applicationTenantId,
                        config.applicationTenantDisplayName,
                        config.entraTenantId,
                        now,
                        ProvisionedTenantStatus.ACTIVE,
                    ),
                )
                repository.upsertPrincipal(config.ownerObjectId, config.entraTenantId, config.ownerDisplayName, now)
                // This membership matches the config in every field except status REVOKED; the
                // provisioner must reject it, not reactivate it.
                repository.upsertMembership(
                    TenantMembership(
                        config.ownerObjectId,
                        config.applicationTenantId,
                        listOf(HumanRole.OWNER),
                        status = MembershipStatus.REVOKED,
                        autonomyCeiling = AutoLevel.L4_HIGH_IMPACT,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
            }
            val failure = assertFailsWith<HostedIdentityConfigurationException> {
                database.transaction { provisioner(repository, audit).provision(config) }
            }
            assertEquals("FOUNDER_HQ_OWNER_MEMBERSHIP_CONFLICT", failure.code)
        }
    }

    @Test
    fun `expiring owner membership fails closed as configuration drift`() = withFixture { database, repository, audit ->
        val provisioner = provisioner(repository, audit)
        database.transaction { provisioner.provision(config) }
        val owner = repository.membershipsFor(config.ownerObjectId).single()
        // Written outside a transaction after the first provisioning committed. Adding expiresAt
        // to an otherwise matching membership counts as drift from the config.
        repository.upsertMembership(
            owner.copy(
                refreshedAt = Instant.parse("2026-09-09T00:00:00Z"),
                expiresAt = Instant.parse("2027-01-01T00:00:00Z"),
            ),
        )

        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            database.transaction { provisioner.provision(config) }
        }

        assertEquals("FOUNDER_HQ_OWNER_MEMBERSHIP_CONFLICT", failure.code)
    }

    @Test
    fun `demoted configured owner is not silently restored`() = withFixture { database, repository, audit ->
        val provisioner = provisioner(repository, audit)
        database.transaction { provisioner.provision(config) }
        val owner = repository.membershipsFor(config.ownerObjectId).single()
        // Demotes the owner to OPERATOR with a lower ceiling. The final assertion shows the failed
        // call left this membership exactly as stored.
        repository.upsertMembership(
            owner.copy(
                roles = listOf(HumanRole.OPERATOR),
                autonomyCeiling = AutoLevel.L3_EXTERNAL_ACTION,
                refreshedAt = Instant.parse("2026-09-09T00:00:00Z"),
            ),
        )

        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            database.transaction { provisioner.provision(config) }
        }

        assertEquals("FOUNDER_HQ_OWNER_MEMBERSHIP_CONFLICT", failure.code)
        assertEquals(listOf(HumanRole.OPERATOR), repository.membershipsFor(config.ownerObjectId).single().roles)
    }

    @Test
    fun `audit failure rolls back tenant and membership grant`() {
        // Builds its own database instead of using withFixture because the audit service here must
        // be a stub that fails on demand.
        val directory = Files.createTempDirectory("founder-hq-membership-rollback")
        val database = Database.open("$directory/app.db")
        val repository = TenantMembershipRepository(database)
        // Counts the audit service's connection requests; the lambda below captures and increments
        // it.
        var auditConnectionRequests = 0
        // Only the first audit connection request succeeds; every later one fails.
        val failingAudit = SecurityAuditService {
            auditConnectionRequests += 1
            if (auditConnectionRequests == 1) database.withConnection { connection -> connection }
            else throw SQLException("audit unavailable")
        }
        val provisioner = provisioner(repository, failingAudit)
        try {
            // The audit SQLException escapes the transaction with its type intact, so the test can
            // assert SQLException directly.
            assertFailsWith<SQLException> {
                database.transaction { provisioner.provision(config) }
            }

            // No tenant and no membership remain after the failure. This shows those writes were
            // rolled back with the failed audit step rather than committed before it.
            assertNull(repository.findTenant(config.applicationTenantId))
            assertTrue(repository.membershipsFor(config.ownerObjectId).isEmpty())
        } finally {
            // The database is closed before its directory is deleted, and both run even when an
            // assertion above throws.
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    @Test
    fun `environment config requires canonical dedicated identity and tenant`() {
        // The identity tenant and owner object ids are supplied in uppercase and must come back in
        // the config's lowercase form.
        val parsed = FounderHqMembershipConfig.fromEnv(
            mapOf(
                "COLTER_FOUNDER_HQ_TENANT_ID" to "colter-hq",
                "COLTER_ENTRA_TENANT_ID" to config.entraTenantId.uppercase(),
                "COLTER_FOUNDER_HQ_OWNER_OBJECT_ID" to config.ownerObjectId.uppercase(),
            ),
        )
        assertEquals(config.entraTenantId, parsed.entraTenantId)
        assertEquals(config.ownerObjectId, parsed.ownerObjectId)

        val failure = assertFailsWith<HostedIdentityConfigurationException> {
            // The tenant id here differs from the fixture's applicationTenantId and is rejected
            // with a tenant-mismatch code instead of being accepted.
            FounderHqMembershipConfig.fromEnv(
                mapOf(
                    "COLTER_FOUNDER_HQ_TENANT_ID" to "colter",
                    "COLTER_ENTRA_TENANT_ID" to config.entraTenantId,
                    "COLTER_FOUNDER_HQ_OWNER_OBJECT_ID" to config.ownerObjectId,
                ),
            )
        }
        assertEquals("FOUNDER_HQ_MEMBERSHIP_TENANT_MISMATCH", failure.code)
    }

    /**
     * The same repository serves both as the provisioner's membership store and inside
     * InitialOwnerBootstrap with the given audit service; both clocks return the fixed instant.
     */
    private fun provisioner(
        repository: TenantMembershipRepository,
        audit: SecurityAuditService,
    ) = FounderHqMembershipProvisioner(
        memberships = repository,
        bootstrap = InitialOwnerBootstrap(repository, audit) { now },
        now = { now },
    )

    /**
     * Each call gets its own temporary directory and database file. The finally block closes and
     * deletes them even when the block's assertions fail.
     */
    private fun withFixture(block: (Database, TenantMembershipRepository, SecurityAuditService) -> Unit) {
        val directory = Files.createTempDirectory("founder-hq-membership")
        val database = Database.open("$directory/app.db")
        val repository = TenantMembershipRepository(database)
        val audit = SecurityAuditService(database)
        try {
            block(database, repository, audit)
        } finally {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }
}
