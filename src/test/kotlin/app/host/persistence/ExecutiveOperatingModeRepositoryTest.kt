/*
 * Checks that executive operating-mode policies written to a real on-disk database read back field
 * for field and stay separated by tenant. A single repository is built over a database in a fresh
 * temporary directory. Each test writes one or more policies with the policy() builder, then reads
 * them back with load(tenant, executive) or loadForTenant(tenant). The tests cover a missing row
 * returning null, a second upsert for the same key replacing the first, null and empty optional
 * fields, and lookups that must not cross tenants.
 */
package app.host.persistence

import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy

import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Tenant-scoped round-trip tests for [ExecutiveOperatingModeRepository].
 *
 * Proves the bar: a per-executive mode policy round-trips intact, is tenant-isolated
 * (a second tenant never sees another tenant's policy), and a missing row reads back
 * as null (the caller then fail-closes).
 */
class ExecutiveOperatingModeRepositoryTest {

    private val tempDir = createTempDir("colter-exec-mode-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ExecutiveOperatingModeRepository(db)
    /**
     * A fixed epoch-second timestamp keeps lastChangedAt the same on every run.
     */
    private val now = Instant.fromEpochSeconds(1_700_000_000L)

    @AfterEach fun tearDown() { db.close(); tempDir.delete() }

    /**
     * The defaults describe one ADVISE policy for tenant "t-A" and executive "rhys", with one
     * denied capability, a 5_000_000 micro-USD limit and version 1; tests override only the fields
     * they vary.
     */
    private fun policy(
        tenantId: String = "t-A",
        executiveId: String = "rhys",
        mode: ExecutiveOperatingMode = ExecutiveOperatingMode.ADVISE,
        denied: List<String> = listOf("invoice.refund"),
        spend: Long? = 5_000_000L,
        version: Int = 1,
    ) = ExecutiveOperatingModePolicy(
        tenantId = tenantId, executiveId = executiveId, mode = mode,
        lastChangedBy = "owner-A", lastChangedAt = now, lastChangeReason = "initial",
        deniedCapabilitiesOverride = denied, spendLimitMicroUsd = spend, version = version,
    )

    /**
     * The database is empty, so load must return null for any key instead of throwing or building
     * a default policy.
     */
    @Test fun `missing row round-trips as null - caller fail-closes`() {
        assertNull(repo.load("t-missing", "exec-missing"))
    }

    @Test fun `upsert then load round-trips mode, provenance, overrides and spend-limit`() {
        repo.upsert(policy())
        val p = assertNotNull(repo.load("t-A", "rhys"))
        assertEquals(ExecutiveOperatingMode.ADVISE, p.mode)
        assertEquals("owner-A", p.lastChangedBy)
        assertEquals("initial", p.lastChangeReason)
        assertEquals(listOf("invoice.refund"), p.deniedCapabilitiesOverride)
        assertEquals(5_000_000L, p.spendLimitMicroUsd)
        assertEquals(1, p.version)
    }

    /**
     * Both writes use the same tenant and executive, so load must return the second policy. That
     * includes the new mode, version 2, both denied capabilities and the changed reason, so
     * nothing from version 1 survives.
     */
    @Test fun `upsert on existing (tenant, executive) replaces the policy with new version`() {
        repo.upsert(policy(mode = ExecutiveOperatingMode.ADVISE, version = 1))
        repo.upsert(
            policy(
                mode = ExecutiveOperatingMode.ACTION,
                denied = listOf("invoice.refund", "invoice.void"),
                spend = 10_000_000L,
                version = 2,
            ).copy(lastChangeReason = "customer enabled action"),
        )
        val p = assertNotNull(repo.load("t-A", "rhys"))
        assertEquals(ExecutiveOperatingMode.ACTION, p.mode)
        assertEquals(2, p.version)
        assertEquals(listOf("invoice.refund", "invoice.void"), p.deniedCapabilitiesOverride)
        assertEquals(10_000_000L, p.spendLimitMicroUsd)
        assertEquals("customer enabled action", p.lastChangeReason)
    }

    @Test fun `null spend limit round-trips`() {
        // A null spend limit must come back as null rather than as zero.
        repo.upsert(policy(spend = null))
        val p = assertNotNull(repo.load("t-A", "rhys"))
        assertNull(p.spendLimitMicroUsd)
    }

    @Test fun `empty denied override round-trips`() {
        // An empty denied list must come back as an empty list, not null.
        repo.upsert(policy(denied = emptyList()))
        val p = assertNotNull(repo.load("t-A", "rhys"))
        assertEquals(emptyList(), p.deniedCapabilitiesOverride)
    }

    @Test fun `DISABLED mode round-trips`() {
        repo.upsert(policy(mode = ExecutiveOperatingMode.DISABLED))
        val p = assertNotNull(repo.load("t-A", "rhys"))
        assertEquals(ExecutiveOperatingMode.DISABLED, p.mode)
    }

    // ── Tenant isolation ──────────────────

    @Test fun `tenant A policy is invisible to tenant B lookup`() {
        // The executive id is the same in both tenants, so only the tenant id keeps the lookup
        // from matching.
        repo.upsert(policy(tenantId = "t-A", executiveId = "rhys"))
        assertNull(repo.load("t-B", "rhys"))
    }

    @Test fun `loadForTenant returns only that tenant policies`() {
        repo.upsert(policy(tenantId = "t-A", executiveId = "rhys"))
        repo.upsert(policy(tenantId = "t-A", executiveId = "sentry"))
        // Tenant "t-B" reuses executive id "rhys" with a different mode, so a query that ignored
        // the tenant would return a mixed or wrong set.
        repo.upsert(policy(tenantId = "t-B", executiveId = "rhys", mode = ExecutiveOperatingMode.ACTION))

        val tenantA = repo.loadForTenant("t-A")
        // Tenant "t-A" has two policies, one each for "rhys" and "sentry", and every row returned
        // must belong to "t-A".
        assertEquals(2, tenantA.size)
        assertTrue(tenantA.all { it.tenantId == "t-A" })

        val tenantB = repo.loadForTenant("t-B")
        assertEquals(1, tenantB.size)
        // The single "t-B" row must be the ACTION policy, not the ADVISE policy stored under the
        // same executive id in "t-A".
        assertEquals(ExecutiveOperatingMode.ACTION, tenantB.single().mode)
    }
}
