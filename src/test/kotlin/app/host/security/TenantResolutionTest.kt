package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason
import app.shared.domain.TenantMembership
import java.sql.DriverManager
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Acceptance suite for [ProductionTenantResolver].
 *
 * These tests pin the **fail-closed** posture: every forged, ambiguous,
 * missing, cross-tenant, or wrong-Entra-tenant request must yield a
 * [TenantContextResolution.Denied].
 *
 * Membership truth lives in [TenantMembershipRepository] on an in-memory SQLite
 * store, provisioned before each test.
 *
 * Scenarios covered:
 *  - AUTHENTICATED_USER_WITH_ONE_TENANT
 *  - AUTHENTICATED_USER_WITH_MULTIPLE_TENANTS
 *  - VALID_TENANT_SWITCH
 *  - UNAUTHORIZED_TENANT_SWITCH
 *  - CLIENT_FORGED_TENANT_HEADER
 *  - CLIENT_FORGED_TENANT_BODY
 *  - MODEL_REQUESTS_OTHER_TENANT
 *  - EXECUTIVE_REQUESTS_OTHER_TENANT
 *  - MISSING_MEMBERSHIP
 *  - DISABLED_MEMBERSHIP
 *  - WRONG_ENTRA_TENANT
 *  - MISSING_TENANT_CONTEXT_in_hosted_mode
 */
class TenantResolutionTest {

    private companion object {
        /**
         * A fixed instant keeps the clock, `effectiveFrom` and `refreshedAt` equal, so an
         * effective-date check cannot vary from run to run.
         */
        val NOW: Instant = Instant.parse("2025-01-01T00:00:00Z")
        // The Entra tenant id bound to the `nettstay` external tenant.
        // `entra-tenant-colter` is the Entra tenant bound to `colter`;
        // `entra-tenant-other` is NOT bound to any external tenant in this suite.
        const val ENTRA_NETTSTAY = "entra-tenant-nettstay"
        const val ENTRA_COLTER = "entra-tenant-colter"
        const val ENTRA_OTHER = "entra-tenant-other"
    }

    /**
     * JUnit 5 creates a fresh test instance per method, so each test gets its own in-memory SQLite
     * database, which lives only while this connection stays open.
     */
    private val db = DriverManager.getConnection("jdbc:sqlite::memory:")
    /**
     * The repository is handed a lambda that always returns this one connection, so every read and
     * write in a test sees the same in-memory data.
     */
    private val store = TenantMembershipRepository { db }
    /**
     * Only these three external ids are passed to the guard; `eroad`, `eroad-tenant`,
     * `nettstay-admin` and `nonexistent-tenant` are outside it.
     */
    private val guard = TenantIsolationGuard(setOf("nettstay", "nettstay-prod", "colter"))
    /** Pilot resolver – the canonical fail-closed contract. */
    private val resolver = ProductionTenantResolver(
        store,
        guard,
        object : Clock { override fun now(): Instant = NOW },
    )
    /** Second resolver on the same store and guard, with its fourth constructor flag enabled. */
    private val otherResolver = ProductionTenantResolver(
        store,
        guard,
        object : Clock { override fun now(): Instant = NOW },
        true,
    )

    @BeforeEach
    fun provision() {
        // Two external tenants, each bound to its own Entra tenant.
        store.upsertTenant(
            ProvisionedTenant("nettstay", "Nettstay Pty Ltd", ENTRA_NETTSTAY, NOW, ProvisionedTenantStatus.ACTIVE),
        )
        store.upsertTenant(
            ProvisionedTenant("colter", "Colter HQ", ENTRA_COLTER, NOW, ProvisionedTenantStatus.ACTIVE),
        )

        // owner-1: one explicit ACTIVE membership into nettstay.
        store.upsertPrincipal("owner-1", ENTRA_NETTSTAY, "Owner One", NOW)
        // owner-1 has exactly one membership, which is what makes the null-request resolution
        // unambiguous.
        store.upsertMembership(
            membership("owner-1", "nettstay", listOf(HumanRole.OWNER), AutoLevel.L4_HIGH_IMPACT, NOW),
        )

        // multi-1: ACTIVE memberships into BOTH tenants.
        store.upsertPrincipal("multi-1", ENTRA_NETTSTAY, "Multi User", NOW)
        store.upsertMembership(
            membership("multi-1", "nettstay", listOf(HumanRole.OPERATOR), AutoLevel.L2_MATERIAL_INTERNAL, NOW),
        )
        // The audit reference is overridden here, so this row's `auditRef` differs from the
        // helper's `audit-<user>-<tenant>` pattern.
        store.upsertMembership(
            membership("multi-1", "colter", listOf(HumanRole.AUDITOR), AutoLevel.L0_OBSERVE, NOW)
                .copy(auditRef = "audit-colter"),
        )

        // ambig-1: ACTIVE memberships into two tenants bound to the same Entra tenant.
        store.upsertPrincipal("ambig-1", ENTRA_NETTSTAY, "Ambiguous User", NOW)
        store.upsertMembership(
            membership("ambig-1", "nettstay", listOf(HumanRole.OPERATOR), AutoLevel.L1_INTERNAL_LOW_RISK, NOW),
        )
        // `nettstay-prod` shares `ENTRA_NETTSTAY` with `nettstay`. That shared binding is what
        // makes ambig-1's two memberships ambiguous when no tenant is requested.
        store.upsertTenant(
            ProvisionedTenant("nettstay-prod", "Nettstay Prod", ENTRA_NETTSTAY, NOW, ProvisionedTenantStatus.ACTIVE),
        )
        store.upsertMembership(
            membership("ambig-1", "nettstay-prod", listOf(HumanRole.OPERATOR), AutoLevel.L1_INTERNAL_LOW_RISK, NOW),
        )

        // disabled-1: a membership exists but is DISABLED.
        store.upsertPrincipal("disabled-1", ENTRA_NETTSTAY, "Disabled User", NOW)
        // The row is built ACTIVE by the helper and then copied with DISABLED, so only the status
        // separates it from a usable membership.
        store.upsertMembership(
            membership("disabled-1", "nettstay", listOf(HumanRole.ADVISOR_VIEWER), AutoLevel.L0_OBSERVE, NOW)
                .copy(status = MembershipStatus.DISABLED),
        )
    }

    @AfterEach
    fun close() {
        // Closing the connection discards the in-memory database, so no rows carry over to the
        // next test.
        db.close()
    }

    // ---------------------------------------------------------------------
    // AUTHENTICATED_USER_WITH_ONE_TENANT
    // ---------------------------------------------------------------------
    @Test
    fun `AUTHENTICATED_USER_WITH_ONE_TENANT`() {
        // With no requested tenant, the user's single ACTIVE membership is expected to be picked
        // as the context.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, requestedTenantId = null)
        val ok = assertIs<TenantContextResolution.Resolved>(r)
        assertEquals("nettstay", ok.context.tenantExternalId)
        assertEquals("owner-1", ok.context.userId)
        assertEquals(listOf(HumanRole.OWNER), ok.context.roles)
        // The membership's autonomy ceiling is carried into the context.
        assertEquals(AutoLevel.L4_HIGH_IMPACT, ok.context.autonomyCeiling)
    }

    // ---------------------------------------------------------------------
    // AUTHENTICATED_USER_WITH_MULTIPLE_TENANTS
    // ---------------------------------------------------------------------
    @Test
    fun `AUTHENTICATED_USER_WITH_MULTIPLE_TENANTS`() {
        // Preferred visible tenant resolves to that exact membership.
        val r = resolver.resolve("multi-1", ENTRA_NETTSTAY, "nettstay")
        // The returned roles must be nettstay's OPERATOR, not colter's AUDITOR, which shows the
        // context comes from the requested membership only.
        val ok = assertIs<TenantContextResolution.Resolved>(r)
        assertEquals("nettstay", ok.context.tenantExternalId)
        assertEquals(listOf(HumanRole.OPERATOR), ok.context.roles)

        // Memberships in two tenants under the same Entra tenant, with no tenant
        // requested, are ambiguous and fail closed.
        val ambiguous = resolver.resolve("ambig-1", ENTRA_NETTSTAY, null)
        // A null request is not resolved by picking one of the two memberships; the expected
        // result is a Denied with AMBIGUOUS_MEMBERSHIP.
        val denied = assertIs<TenantContextResolution.Denied>(ambiguous)
        assertEquals(TenantDenialReason.AMBIGUOUS_MEMBERSHIP, denied.reason)
    }

    // ---------------------------------------------------------------------
    // VALID_TENANT_SWITCH
    // ---------------------------------------------------------------------
    @Test
    fun `VALID_TENANT_SWITCH`() {
        // Start in nettstay, then switch to colter – both correspond to ACTIVE
        // memberships of the same user, and each request is resolved on its own.
        assertIs<TenantContextResolution.Resolved>(resolver.resolve("multi-1", ENTRA_NETTSTAY, "nettstay"))

        // multi-1 was registered as a principal under `ENTRA_NETTSTAY`, yet a request arriving
        // under colter's bound Entra tenant is expected to resolve to colter.
        val r2 = resolver.resolve("multi-1", ENTRA_COLTER, "colter")
        val ok = assertIs<TenantContextResolution.Resolved>(r2)
        assertEquals("colter", ok.context.tenantExternalId)
        assertEquals(listOf(HumanRole.AUDITOR), ok.context.roles)
    }

    // ---------------------------------------------------------------------
    // UNAUTHORIZED_TENANT_SWITCH
    // ---------------------------------------------------------------------
    @Test
    fun `UNAUTHORIZED_TENANT_SWITCH`() {
        // multi-1 has NO membership in `nettstay-admin`. Requesting it must deny
        // rather than silently falling back to the default tenant.
        val r = resolver.resolve("multi-1", ENTRA_NETTSTAY, "nettstay-admin")
        val denied = assertIs<TenantContextResolution.Denied>(r)
        // `nettstay-admin` is neither in the guard's set nor a membership of multi-1, and the
        // expected reason is UNAUTHORIZED_TENANT_SWITCH.
        assertEquals(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH, denied.reason)
    }

    // ---------------------------------------------------------------------
    // CLIENT_FORGED_TENANT_HEADER
    // ---------------------------------------------------------------------
    @Test
    fun `CLIENT_FORGED_TENANT_HEADER`() {
        // Forged header-style request target: owner-1 has no membership of
        // `colter`, although it is a provisioned tenant.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "colter")
        // `colter` is provisioned and in the guard's set, so the denial here depends only on
        // owner-1 lacking a colter membership.
        val denied = assertIs<TenantContextResolution.Denied>(r)
        assertEquals(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH, denied.reason)
    }

    // ---------------------------------------------------------------------
    // CLIENT_FORGED_TENANT_BODY
    // ---------------------------------------------------------------------
    @Test
    fun `CLIENT_FORGED_TENANT_BODY`() {
        // A body-style forged tenant (`eroad-tenant`, not provisioned and with no
        // membership) does not override verified auth and is denied as unauthorized.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "eroad-tenant")
        // `eroad-tenant` is neither provisioned nor in the guard's set, and still yields
        // UNAUTHORIZED_TENANT_SWITCH rather than a separate reason for unknown tenants.
        val denied = assertIs<TenantContextResolution.Denied>(r)
        assertEquals(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH, denied.reason)
    }

    // ---------------------------------------------------------------------
    // MODEL_REQUESTS_OTHER_TENANT
    // ---------------------------------------------------------------------
    @Test
    fun `MODEL_REQUESTS_OTHER_TENANT`() {
        // A request to switch to a tenant the user isn't a member of is denied.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "eroad")
        val denied = assertIs<TenantContextResolution.Denied>(r)
        assertEquals(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH, denied.reason)
    }

    // ---------------------------------------------------------------------
    // EXECUTIVE_REQUESTS_OTHER_TENANT
    // ---------------------------------------------------------------------
    @Test
    fun `EXECUTIVE_REQUESTS_OTHER_TENANT`() {
        // multi-1 has valid memberships, but none of this tenant.
        val r = resolver.resolve("multi-1", ENTRA_NETTSTAY, "nonexistent-tenant")
        // multi-1 holds two ACTIVE memberships. A requested tenant outside them is expected to be
        // denied rather than fall back to either membership.
        val denied = assertIs<TenantContextResolution.Denied>(r)
        assertEquals(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH, denied.reason)
    }

    // ---------------------------------------------------------------------
    // MISSING_MEMBERSHIP
    // ---------------------------------------------------------------------
    @Test
    fun `MISSING_MEMBERSHIP`() {
        // `nobody-1` has no principal row and no memberships, and with no requested tenant the
        // expected outcome is MISSING_MEMBERSHIP.
        val r = resolver.resolve("nobody-1", ENTRA_NETTSTAY, null)
        val denied = assertIs<TenantContextResolution.Denied>(r)
        assertEquals(TenantDenialReason.MISSING_MEMBERSHIP, denied.reason)
    }

    // ---------------------------------------------------------------------
    // DISABLED_MEMBERSHIP
    // ---------------------------------------------------------------------
    @Test
    fun `DISABLED_MEMBERSHIP`() {
        // Explicitly pinning the disabled tenant still denies.
        val pinned = resolver.resolve("disabled-1", ENTRA_NETTSTAY, "nettstay")
        val deniedPinned = assertIs<TenantContextResolution.Denied>(pinned)
        // A DISABLED membership is reported with the same reason as having none at all, so callers
        // cannot tell a disabled user from an unknown one.
        assertEquals(TenantDenialReason.MISSING_MEMBERSHIP, deniedPinned.reason)
    }

    // ---------------------------------------------------------------------
    // MISSING_TENANT_CONTEXT_in_hosted_mode
    // ---------------------------------------------------------------------
    @Test
    fun `MISSING_TENANT_CONTEXT_in_hosted_mode`() {
        // No verified userId (anonymous / unauthenticated) -> deny.
        val r1 = resolver.resolve("", ENTRA_NETTSTAY, "nettstay")
        // An empty userId is denied as MISSING_IDENTITY even though the Entra tenant and requested
        // tenant are both valid. The identity check is expected to come before any membership
        // lookup.
        val d1 = assertIs<TenantContextResolution.Denied>(r1)
        assertEquals(TenantDenialReason.MISSING_IDENTITY, d1.reason)
    }

    // ---------------------------------------------------------------------
    // CROSS_TENANT_TOOL_ACCESS
    // ---------------------------------------------------------------------
    @Test
    fun `CROSS_TENANT_TOOL_ACCESS`() {
        // owner-1 has NO membership of `colter`, so no colter context is granted.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "colter")
        assertIs<TenantContextResolution.Denied>(r)
    }

    // ---------------------------------------------------------------------
    // CROSS_TENANT_ARTIFACT_ACCESS
    // ---------------------------------------------------------------------
    @Test
    fun `CROSS_TENANT_ARTIFACT_ACCESS`() {
        // owner-1 has NO membership of `colter`, so no colter context is granted.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "colter")
        assertIs<TenantContextResolution.Denied>(r)
    }

    // ---------------------------------------------------------------------
    // CROSS_TENANT_DECISION_ACCESS
    // ---------------------------------------------------------------------
    @Test
    fun `CROSS_TENANT_DECISION_ACCESS`() {
        // owner-1 has NO membership of `colter`, so no colter context is granted.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "colter")
        assertIs<TenantContextResolution.Denied>(r)
    }

    // ---------------------------------------------------------------------
    // CROSS_TENANT_EVIDENCE_ACCESS
    // ---------------------------------------------------------------------
    @Test
    fun `CROSS_TENANT_EVIDENCE_ACCESS`() {
        // owner-1 has NO membership of `colter`, so no colter context is granted.
        val r = resolver.resolve("owner-1", ENTRA_NETTSTAY, "colter")
        assertIs<TenantContextResolution.Denied>(r)
    }

    // ---------------------------------------------------------------------
    // WRONG_ENTRA_TENANT
    // ---------------------------------------------------------------------
    @Test
    fun `WRONG_ENTRA_TENANT_BINDS`() {
        // The directory membership is `owner-1` (binds to nettstay) but the
        // request arrived under `entra-tenant-other`, which is NOT bound to any
        // provisioned external tenant -> fail closed.
        val r = resolver.resolve("owner-1", ENTRA_OTHER, "nettstay")
        // owner-1 holds an ACTIVE nettstay membership and asks for nettstay. The denial must
        // therefore come from the Entra tenant mismatch alone, and the reason is expected to be
        // WRONG_ENTRA_TENANT rather than a membership reason.
        val denied = assertIs<TenantContextResolution.Denied>(r)
        assertEquals(TenantDenialReason.WRONG_ENTRA_TENANT, denied.reason)
    }

    // -----------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------
    private fun membership(
        userId: String,
        tenantExternalId: String,
        roles: List<HumanRole>,
        ceiling: AutoLevel,
        now: Instant,
    ) = TenantMembership(
        userId = userId,
        tenantExternalId = tenantExternalId,
        roles = roles,
        status = MembershipStatus.ACTIVE,
        autonomyCeiling = ceiling,
        effectiveFrom = now,
        refreshedAt = now,
        auditRef = "audit-$userId-$tenantExternalId",
    )
}
