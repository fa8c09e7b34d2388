/*
 * Tests that AccountEntitlementBridge turns a cached, verified licence into LICENSE entitlement
 * sources for a local tenant only when the tenant map matches the signed-in account and cloud
 * tenant, and that the catalogue folds stacked sources into one per-module entitlement. Each test
 * opens a fresh database in a temporary directory, seeds modules, signs the gate in, caches a
 * signed token and then calls reconcile. The mutable `now` field feeds both the catalogue clock
 * and the gate clock, so tests move time by reassigning it. The bridge reads `mapping` through a
 * lambda, so reassigning it changes what the next reconcile sees.
 */
package app.host.license

import app.host.account.LocalTenantMap
import app.host.conversation.RealtimeBroadcaster
import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.host.persistence.ModuleRepository
import app.host.security.InMemoryCredentialStore
import app.host.seed.LocalWorkspaceBootstrap
import app.host.seed.Pack1ModuleSeeder
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto

import java.nio.file.Path

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AccountEntitlementBridgeTest {
    @TempDir lateinit var directory: Path

    private lateinit var database: Database
    private lateinit var modules: ModuleRepository
    private lateinit var commercial: CommercialRepository
    private lateinit var moduleService: ModuleService
    private lateinit var catalogue: CommercialCatalogueService
    private lateinit var gate: CommercialGate
    private lateinit var bridge: AccountEntitlementBridge
    private lateinit var tenantId: String
    private lateinit var moduleId: String
    private lateinit var moduleKey: String
    /**
     * Nullable so a test can remove the adoption entirely; it is read again on every reconcile.
     */
    private var mapping: LocalTenantMap? = null
    /**
     * Starts at 1,000,000 ms, and every clock lambda reads it at call time rather than capturing a
     * copy.
     */
    private var now = 1_000_000L
    /**
     * The verifier built in open() trusts only this factory's key id and public key, so only
     * tokens it issues verify.
     */
    private val tokenFactory = LicenseTokenFactory()

    @BeforeEach
    fun open() {
        database = Database.open(directory.resolve("app.db").toString())
        LocalWorkspaceBootstrap.initialize(database, "user-local", directory.toString(), "production", false)
        modules = ModuleRepository(database)
        commercial = CommercialRepository(database)
        val broadcaster = RealtimeBroadcaster()
        moduleService = ModuleService(modules, broadcaster) { "ws-local" }
        catalogue = CommercialCatalogueService(modules, commercial, broadcaster, {
            Instant.fromEpochMilliseconds(now)
        })
        Pack1ModuleSeeder.seed(moduleService, catalogue)
        tenantId = moduleService.ensureDefaultTenant().id
        val definition = modules.listModuleDefinitions().first()
        moduleId = definition.id
        moduleKey = definition.key
        mapping = LocalTenantMap(
            tenantId,
            "account-a",
            "cloud-personal",
            "2026-01-01T00:00:00Z",
        )
        gate = CommercialGate(
            LicenseVerifier(mapOf(tokenFactory.keyId to tokenFactory.publicKeyBase64)),
            LicenseCache(InMemoryCredentialStore()),
            { now },
        )
        // The gate is signed in before any token is cached, and the cache helper expects the token
        // to come back VALID.
        gate.onSignedIn(LicenseBinding("account-a", "cloud-personal", "device-a"))
        bridge = AccountEntitlementBridge(gate, modules, commercial, catalogue) { mapping }
    }

    @AfterEach fun close() = database.close()

    @Test fun verified_licence_changes_only_the_adopted_tenants_entitlement_lineage() {
        cache(fields())

        // Running reconcile twice checks that it is repeatable: still exactly one source
        // afterwards.
        repeat(2) { bridge.reconcile(tenantId) }

        val sources = commercial.entitlementSourcesForTenant(tenantId)
        assertEquals(1, sources.size)
        assertEquals(EntitlementSourceTypeDto.LICENSE, sources.single().sourceType)
        assertEquals(EntitlementStatusDto.ACTIVE, modules.entitlement(tenantId, moduleId)?.status)
        // A licence grants the entitlement only; it creates no module assignments or connections.
        assertTrue(moduleService.listAssignments(tenantId).isEmpty())
        assertTrue(moduleService.listConnections(tenantId).isEmpty())
    }

    @Test fun absent_or_mismatched_adoption_never_grants_a_valid_licences_authority() {
        cache(fields())

        // Each case returns an empty list: no mapping, a different account, and a different cloud
        // tenant.
        mapping = null; assertTrue(bridge.reconcile(tenantId).isEmpty())
        mapping = LocalTenantMap(tenantId, "another-account", "cloud-personal", "2026-01-01T00:00:00Z")
        assertTrue(bridge.reconcile(tenantId).isEmpty())
        mapping = LocalTenantMap(tenantId, "account-a", "another-cloud-tenant", "2026-01-01T00:00:00Z")
        assertTrue(bridge.reconcile(tenantId).isEmpty())
        assertTrue(commercial.entitlementSourcesForTenant(tenantId).isEmpty())
    }

    @Test fun signout_expires_only_licence_sources_and_preserves_independent_free_entitlements() {
        cache(fields())
        bridge.reconcile(tenantId)
        commercial.createEntitlementSource(
            "independent-free", tenantId, moduleId,
            EntitlementSourceTypeDto.FREE, "free-offer",
            null, EntitlementStatusDto.ACTIVE,
            Instant.fromEpochMilliseconds(now), null, null,
        )

        // After sign-out, reconcile expires the LICENSE source. The module stays ACTIVE because
        // the FREE source still covers it.
        gate.onSignedOut()
        bridge.reconcile(tenantId)

        val sources = commercial.entitlementSourcesForTenant(tenantId)
        assertEquals(EntitlementStatusDto.EXPIRED, sources.single { it.sourceType == EntitlementSourceTypeDto.LICENSE }.status)
        assertEquals(EntitlementStatusDto.ACTIVE, sources.single { it.id == "independent-free" }.status)
        assertEquals(EntitlementStatusDto.ACTIVE, modules.entitlement(tenantId, moduleId)?.status)
    }

    @Test fun signed_inclusive_grace_boundary_is_honoured_and_then_expires() {
        val licence = fields(validityDays = 1, offlineGraceDays = 1, hardStopDays = 2)
        cache(licence)

        // graceUntilMillis is inclusive: at exactly that millisecond the entitlement is still
        // ACTIVE, and one millisecond later it is EXPIRED.
        now = licence.graceUntilMillis
        bridge.reconcile(tenantId)
        assertEquals(EntitlementStatusDto.ACTIVE, modules.entitlement(tenantId, moduleId)?.status)
        now += 1
        bridge.reconcile(tenantId)

        assertFalse(catalogue.effectiveEntitlement(tenantId, moduleId).active)
        assertEquals(EntitlementStatusDto.EXPIRED, modules.entitlement(tenantId, moduleId)?.status)
        // Even with the module entitlement expired, the gate still allows local usage at this
        // time.
        assertTrue(gate.isLocalUsageAllowed())
    }

    @Test fun renewed_policy_with_the_same_licence_id_gets_fresh_source_lineage() {
        cache(fields(validityDays = 1, offlineGraceDays = 0, hardStopDays = 1))
        bridge.reconcile(tenantId)
        // Moves time forward one day (86,400,000 ms), which ends the first licence's one-day
        // validity with zero grace.
        now += 24 * 60 * 60 * 1000
        // The renewed licence uses the defaults (14/14/28 days) and is issued at the new `now`.
        val renewed = fields(issuedAtMillis = now)

        cache(renewed)
        bridge.reconcile(tenantId)

        val sources = commercial.entitlementSourcesForTenant(tenantId)
        // The old source is kept as EXPIRED and a new ACTIVE source is added, instead of the old
        // row being changed.
        assertEquals(2, sources.size)
        assertEquals(1, sources.count { it.status == EntitlementStatusDto.ACTIVE })
        assertEquals(1, sources.count { it.status == EntitlementStatusDto.EXPIRED })
        // The stored expiry is exclusive, one millisecond after the inclusive grace end.
        assertEquals(
            Instant.fromEpochMilliseconds(renewed.graceUntilMillis + 1),
            sources.single { it.status == EntitlementStatusDto.ACTIVE }.expiresAt,
        )
        assertEquals(EntitlementStatusDto.ACTIVE, modules.entitlement(tenantId, moduleId)?.status)
    }

    @Test fun expired_active_source_rows_cannot_leave_gate_one_active() {
        commercial.createEntitlementSource(
            "expired", tenantId, moduleId,
            EntitlementSourceTypeDto.SUBSCRIPTION, "old",
            null, EntitlementStatusDto.ACTIVE,
            Instant.fromEpochMilliseconds(0), Instant.fromEpochMilliseconds(now - 1),
            null,
        )

        // The row is marked ACTIVE but expired at now - 1, and the projection goes by the expiry
        // rather than the status.
        val effective = catalogue.reconcileEntitlementProjection(tenantId, moduleId)

        assertFalse(effective.active)
        assertEquals(EntitlementStatusDto.EXPIRED, effective.status)
        assertEquals(EntitlementStatusDto.EXPIRED, modules.entitlement(tenantId, moduleId)?.status)
    }

    private fun cache(fields: TestLicenseFields) {
        // Failing here keeps a bad token from showing up later as a bridge failure.
        assertEquals(LicenseState.VALID, gate.cacheFetchedLicense(tokenFactory.issue(fields)).state)
    }

    @Test
    fun gate_one_expiry_comes_from_live_stacked_sources_not_the_first_active_status_row() {
        // Three rows are all marked ACTIVE. One expired at 999,999 ms; the live ones end at
        // 1,001,000 and 1,005,000 ms.
        createSource("expired-subscription", EntitlementSourceTypeDto.SUBSCRIPTION, now - 1)
        createSource("short-free", EntitlementSourceTypeDto.FREE, now + 1_000)
        createSource("long-bundle", EntitlementSourceTypeDto.BUNDLE, now + 5_000)

        // validUntil takes the latest live expiry, 1,005,000 ms, not the first row's expiry or the
        // shortest one.
        assertTrue(catalogue.reconcileEntitlementProjection(tenantId, moduleId).active)
        assertEquals(
            Instant.fromEpochMilliseconds(now + 5_000),
            modules.entitlement(tenantId, moduleId)?.validUntil,
        )

        // A newly added unlimited source must clear the previous finite aggregate.
        createSource("unlimited", EntitlementSourceTypeDto.MANUAL_GRANT, null)

        assertTrue(catalogue.reconcileEntitlementProjection(tenantId, moduleId).active)
        // A null expiry on any live source makes the aggregate unlimited.
        assertEquals(null, modules.entitlement(tenantId, moduleId)?.validUntil)
    }

    /**
     * Uses the id as the source reference and a start at epoch 0; a null expiry means the source
     * never expires.
     */
    private fun createSource(
        id: String,
        type: EntitlementSourceTypeDto,
        expiry: Long?,
    ) = commercial.createEntitlementSource(
        id, tenantId, moduleId, type,
        id, null, EntitlementStatusDto.ACTIVE,
        Instant.fromEpochMilliseconds(0), expiry?.let { Instant.fromEpochMilliseconds(it) },
        null,
    )

    /**
     * The licence's tenantId is the cloud tenant "cloud-personal", not the local tenantId;
     * issuedAt defaults to the current `now`.
     */
    private fun fields(
        issuedAtMillis: Long = now,
        validityDays: Long = 14,
        offlineGraceDays: Long = 14,
        hardStopDays: Long = 28,
    ) = TestLicenseFields(
        tenantId = "cloud-personal",
        moduleKeys = listOf(moduleKey),
        issuedAtMillis = issuedAtMillis, validityDays = validityDays,
        offlineGraceDays = offlineGraceDays, hardStopDays = hardStopDays,
    )
}
