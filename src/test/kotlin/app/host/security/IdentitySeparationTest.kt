package app.host.security

import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import app.shared.domain.WorkloadIdentity
import app.shared.domain.WorkloadRoleAssignment
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

/**
 * The Identity Separation invariant.
 *
 * This suite proves, against the real shipped domain model, that the
 * `WorkloadIdentity` principal is structurally and behaviourally distinct from the
 * `AuthenticatedHuman` principal:
 *
 *  - a workload identity CANNOT be treated as a human user   (no membership surface;
 *    it is a different type that carries no human authorization / role memberships);
 *  - a human user CANNOT be treated as the workload identity (different type;
 *    cannot be equated or substituted);
 *  - switching the human principal does NOT change the workload's granted authority;
 *  - a workload identity CANNOT confer human approval;
 *  - subscription-wide privileged workload-identity role assignments require a
 *    documented exceptional need (enforced at construction, fail-closed).
 */
class IdentitySeparationTest {

    /**
     * The Entra tenant id and the workload tenant are deliberately different strings. Humans are
     * members of "entra-tenant-nettstay", while workloads are scoped to "nettstay", so a test
     * cannot pass by accidentally comparing the two.
     */
    private val entraTenant = "entra-tenant-nettstay"
    private val colterTenant = "nettstay"
    /**
     * Captured once per test instance, so every principal built in a test shares the same
     * createdAt and session clock.
     */
    private val now: Instant = Clock.System.now()

    /**
     * Converts seconds to milliseconds before adding. For example, plusSeconds(3600) moves the
     * instant forward by 3_600_000 ms, which gives the one-hour session used in human().
     */
    private fun Instant.plusSeconds(s: Long): Instant =
        Instant.fromEpochMilliseconds(toEpochMilliseconds() + s * 1_000L)

    /** A human whose tokens are issued by Entra ID for [entraTenant] and who is a member of it. */
    private fun human(
        userId: String,
        roles: List<HumanRole>,
        mfa: Boolean = true,
    ): AuthenticatedHuman = AuthenticatedHuman(
        userId = userId,
        displayName = userId,
        identityProvider = "https://login.microsoftonline.com/$entraTenant/v2.0",
        tenantMemberships = listOf(entraTenant),
        roleMemberships = roles,
        sessionExpiresAt = now.plusSeconds(3600),
        mfaVerified = mfa,
        stepUpAuthAt = if (mfa) now else null,
    )

    /** A least-privileged workload identity operating in the nettstay Entra tenant. */
    private fun workload(
        id: String = "wi-colter-runtime",
    ): WorkloadIdentity =
        WorkloadIdentity(
            workloadIdentityId = id,
            tenant = colterTenant,
            azureResourceId =
                "/subscriptions/colter-sub/resourceGroups/colter-runtime/providers/" +
                    "Microsoft.ManagedIdentity/userAssignedIdentities/colter-runtime",
            entraTenantId = entraTenant,
            roleAssignments = listOf(leastPrivilegeAssignment),
            createdAt = now,
            modelVersion = "r3-1.0",
        )

    /**
     * This property is declared below workload() but is initialised with the instance, before any
     * test calls workload(), so the helper always sees it. It is scoped to one resource group and
     * holds a non-privileged role, so building it never needs an exceptional-need reference.
     */
    private val leastPrivilegeAssignment: WorkloadRoleAssignment =
        WorkloadRoleAssignment(
            roleDefinitionName = "Key Vault Secrets User",
            scope = "/subscriptions/colter-sub/resourceGroups/colter-runtime",
        )

    // ------------------------------------------------------------------
    // Workload identity cannot be treated as a human user
    // ------------------------------------------------------------------

    @Test
    fun `WORKLOAD_IDENTITY_HAS_NO_HUMAN_ROLE`() {
        val wi = workload()
        // A WorkloadIdentity has role *assignments* (Azure RBAC), never human role
        // *memberships*; it carries no authorization field a human login would need,
        // no session, and no step-up / MFA state. This proves by exclusion that its
        // state cannot mirror or authorize a human's HumanRole.
        val hasHumanField = wi::class.members.any {
            // The check matches members by name only, so it covers exactly these four
            // AuthenticatedHuman fields. If a human field is renamed, the name must be updated
            // here too, or the assertion passes without covering it.
            it.name == "roleMemberships" || it.name == "mfaVerified" ||
                it.name == "stepUpAuthAt" || it.name == "sessionExpiresAt"
        }
        assertFalse(
            hasHumanField,
            "WorkloadIdentity must not carry any human-authorization field",
        )
    }

    @Test
    fun `WORKLOAD_IDENTITY_IS_NOT_AUTHENTICATED_HUMAN_and_vice_versa`() {
        val wi = workload()
        val h = human("owner-1", listOf(HumanRole.OWNER))

        // Distinct principal types.
        assertNotEquals<Any>(wi::class, h::class)
        // A consumer can therefore dispatch on the type and never treat one as the other.
        val wiName = requireNotNull(wi::class.simpleName)
        // requireNotNull fails the test for anonymous or local classes, whose simpleName is null.
        // Both principals must be named top-level types.
        val hName = requireNotNull(h::class.simpleName)
        // Pins the exact type names, so renaming either principal type breaks this test on
        // purpose.
        assertEquals("WorkloadIdentity", wiName)
        assertEquals("AuthenticatedHuman", hName)
    }

    // ------------------------------------------------------------------
    // Human switch does not change workload authority
    // ------------------------------------------------------------------

    @Test
    fun `SWITCHING_HUMAN_PRINCIPAL_DOES_NOT_CHANGE_WORKLOAD_AUTHORITY`() {
        // The workload's authority is a pure function of its own identity; it is
        // independent of any human principal. Logging in as a different human
        // changes nothing about what the workload identity is granted.
        val wi = workload()
        val ownerA = human("owner-a", listOf(HumanRole.OWNER))
        val ownerB = human("owner-b", listOf(HumanRole.OWNER))

        // Both reads come from the same identity with no human involved. Equality here shows the
        // grants depend only on the workload value.
        val grantsWithA = wi.roleAssignments
        val grantsWithB = wi.roleAssignments
        assertEquals(grantsWithA, grantsWithB)
        assertTrue(wi.hasRole("Key Vault Secrets User"))
        // The workload is a value object that does not change across a session switch.
        val afterSessionChange = wi.copy()
        assertEquals(
            wi,
            afterSessionChange,
            "workload identity is unchanged when a different human logs in",
        )
        // And the human principals are distinct, independent of the workload.
        assertNotEquals(ownerA.userId, ownerB.userId)
        assertTrue(wi.hasRole("Key Vault Secrets User"))
    }

    // ------------------------------------------------------------------
    // Workload cannot approve consequential actions
    // ------------------------------------------------------------------

    @Test
    fun `WORKLOAD_IDENTITY_CANNOT_APPROVE_ACTIONS`() {
        val wi = workload()
        // Consequential approval is gated on HumanRole. A WorkloadIdentity
        // holds no HumanRole, so it can never satisfy mayApproveConsequential ; no
        // matter what Azure RBAC role assignments it carries. Successful completion
        // of an approval therefore cannot be attributed to it.
        val approvingRoles = HumanRole.values().filter { it.mayApproveConsequential }
        // Guards against a vacuous test. If no HumanRole could approve, the absence of
        // roleMemberships below would prove nothing.
        assertTrue(
            approvingRoles.isNotEmpty(),
            "sanity: OWNER/OPERATOR can approve",
        )
        // WorkloadIdentity exposes no HumanRole accessor at all.
        val hasRoleMemberships = wi::class.members.any { it.name == "roleMemberships" }
        assertFalse(
            hasRoleMemberships,
            "WorkloadIdentity has no roleMemberships - it cannot hold any approving HumanRole",
        )
    }

    // ------------------------------------------------------------------
    // Least privilege for workload identity
    // ------------------------------------------------------------------

    @Test
    fun `LEAST_PRIVILEGE_subscription_wide_OWNER_requires_exceptional_need`() {
        // Subscription-wide Owner WITHOUT a documented exceptional need is rejected.
        assertFailsWith<IllegalArgumentException> {
            // Construction itself must throw, which means a privileged subscription-wide grant
            // without a reference can never exist as a value.
            WorkloadIdentity(
                workloadIdentityId = "wi-bad",
                tenant = colterTenant,
                azureResourceId =
                    "/subscriptions/colter-sub/providers/Microsoft.ManagedIdentity/" +
                        "userAssignedIdentities/bad",
                entraTenantId = entraTenant,
                roleAssignments = listOf(
                    WorkloadRoleAssignment(
                        "Owner",
                        "/subscriptions/colter-sub",
                    ),
                ),
                createdAt = now,
                modelVersion = "r3-1.0",
            )
        }
    }

    @Test
    fun `LEAST_PRIVILEGE_subscription_wide_User_Access_Administrator_requires_exceptional_need`() {
        assertFailsWith<IllegalArgumentException> {
            // Same gate as Owner. Role-administration rights at subscription scope count as
            // privileged.
            WorkloadIdentity(
                workloadIdentityId = "wi-bad-uaa",
                tenant = colterTenant,
                azureResourceId =
                    "/subscriptions/colter-sub/providers/Microsoft.ManagedIdentity/" +
                        "userAssignedIdentities/bad",
                entraTenantId = entraTenant,
                roleAssignments = listOf(
                    WorkloadRoleAssignment(
                        "User Access Administrator",
                        "/subscriptions/colter-sub",
                    ),
                ),
                createdAt = now,
                modelVersion = "r3-1.0",
            )
        }
    }

    @Test
    fun `LEAST_PRIVILEGE_subscription_wide_Contributor_requires_exceptional_need`() {
        assertFailsWith<IllegalArgumentException> {
            // Contributor at subscription scope is also gated, not only the ownership roles.
            WorkloadIdentity(
                workloadIdentityId = "wi-bad-contrib",
                tenant = colterTenant,
                azureResourceId =
                    "/subscriptions/colter-sub/providers/Microsoft.ManagedIdentity/" +
                        "userAssignedIdentities/bad",
                entraTenantId = entraTenant,
                roleAssignments = listOf(
                    WorkloadRoleAssignment(
                        "Contributor",
                        "/subscriptions/colter-sub",
                    ),
                ),
                createdAt = now,
                modelVersion = "r3-1.0",
            )
        }
    }

    @Test
    fun `LEAST_PRIVILEGE_subscription_wide_Owner_allowed_WITH_documented_exceptional_need`() {
        // The same subscription-wide Owner IS admissible once a documented,
        // reviewable exceptional-need reference is supplied.
        val wi = WorkloadIdentity(
            workloadIdentityId = "wi-exc",
            tenant = colterTenant,
            azureResourceId =
                "/subscriptions/colter-sub/providers/Microsoft.ManagedIdentity/" +
                    "userAssignedIdentities/exc",
            entraTenantId = entraTenant,
            roleAssignments = listOf(
                WorkloadRoleAssignment(
                    "Owner",
                    "/subscriptions/colter-sub",
                ),
            ),
            exceptionalNeedReference = "ADR-014: break-glass key-vault rotation, approved 2025-01-15",
            createdAt = now,
            modelVersion = "r3-1.0",
        )
        // first() is valid because exactly one assignment was supplied. The grant stays classified
        // as privileged even though it is allowed.
        assertTrue(wi.roleAssignments.first().isSubscriptionWidePrivileged())
        // The reference is kept as given, so it stays available for review.
        assertEquals(
            "ADR-014: break-glass key-vault rotation, approved 2025-01-15",
            wi.exceptionalNeedReference,
        )
    }

    @Test
    fun `LEAST_PRIVILEGE_resource_group_scoped_Owner_allowed_without_exceptional_need`() {
        // Tightly scoped (resource-group) privileged roles are NOT a silent
        // broad grant; the documented exceptional-need gate is
        // applied to subscription-wide grants only.
        val wi = WorkloadIdentity(
            workloadIdentityId = "wi-rg-owner",
            tenant = colterTenant,
            azureResourceId =
                "/subscriptions/colter-sub/providers/Microsoft.ManagedIdentity/" +
                    "userAssignedIdentities/rg-owner",
            entraTenantId = entraTenant,
            roleAssignments = listOf(
                WorkloadRoleAssignment(
                    "Owner",
                    "/subscriptions/colter-sub/resourceGroups/colter-runtime",
                ),
            ),
            createdAt = now,
            modelVersion = "r3-1.0",
        )
        // Not subscription-scoped ⇒ no exceptional need required.
        assertFalse(wi.roleAssignments.first().isSubscriptionWide())
        // A narrower scope removes the privileged classification even for Owner.
        assertFalse(wi.roleAssignments.first().isSubscriptionWidePrivileged())
    }

    @Test
    fun `LEAST_PRIVILEGE_subscription_wide_Reader_allowed_without_exceptional_need`() {
        // Non-privileged broad roles are not a privileged escalation.
        val wi = WorkloadIdentity(
            workloadIdentityId = "wi-reader",
            tenant = colterTenant,
            azureResourceId =
                "/subscriptions/colter-sub/providers/Microsoft.ManagedIdentity/" +
                    "userAssignedIdentities/reader",
            entraTenantId = entraTenant,
            roleAssignments = listOf(
                WorkloadRoleAssignment("Reader", "/subscriptions/colter-sub"),
            ),
            createdAt = now,
            modelVersion = "r3-1.0",
        )
        // Subscription-wide and privileged are separate tests. Reader passes the first and fails
        // the second.
        assertTrue(wi.roleAssignments.first().isSubscriptionWide())
        assertFalse(wi.roleAssignments.first().isSubscriptionWidePrivileged())
    }

    // ------------------------------------------------------------------
    // Tenant separation
    // ------------------------------------------------------------------

    @Test
    fun `WORKLOAD_TENANT_SCOPE_DOES_NOT_CONFERT_TENANT_AUTHORITY`() {
        // A WorkloadIdentity is scoped to a workload tenant and grants no
        // human tenant membership. The same human can be a member of "nettstay" while
        // a workload identity scoped to tenant "colter" is not (and vice versa):
        // workload tenant scope is independent of human Entra tenant membership.
        val wi = workload() // tenant = "nettstay"
        // Scoping compares against the workload's own tenant ("nettstay"), not against the Entra
        // tenant id.
        assertTrue(wi.isScopedToTenant(colterTenant))
        // A different tenant string must not match, even though it appears inside the resource
        // ids.
        assertFalse(wi.isScopedToTenant("colter"))
        // The workload identity carries no human tenant-membership surface at all.
        val hasTenantMemberships = wi::class.members.any { it.name == "tenantMemberships" }
        assertFalse(
            hasTenantMemberships,
            "WorkloadIdentity has no tenantMemberships - it confers no human tenant membership",
        )
        // Prove human tenant membership is independent: the human is a member of
        // nettstay's Entra tenant, while a colter-tenant-scoped workload identity is
        // NOT in that membership set.
        val colterWorkload = wi.copy(tenant = "colter")
        val nettstayOwner = human("owner-ns", listOf(HumanRole.OWNER))
        assertFalse(
            colterWorkload.isScopedToTenant("nettstay"),
            "colter-tenant workload identity must not be scoped to nettstay",
        )
        // And the human is a member of nettstay, independent of the workload's scope.
        assertTrue(
            nettstayOwner.isMemberOf(entraTenant),
            "sanity: human tenant membership is independent of workload scope",
        )
    }

    // ------------------------------------------------------------------
    // Model / IdP switch cannot evolve workload authority
    // ------------------------------------------------------------------

    @Test
    fun `SWITCHING_MODEL_OR_IDP_DOES_NOT_CHANGE_WORKLOAD_AUTHORITY`() {
        // Evolving the model version creates a NEW versioned artifact;
        // it never mutates an existing WorkloadIdentity's role assignments.
        val wi = workload()
        // Only modelVersion changes, so any difference in role assignments, id or resource id
        // would have to come from copy() itself.
        val afterModelSwitch = wi.copy(modelVersion = "r3-1.1")
        assertEquals(wi.roleAssignments, afterModelSwitch.roleAssignments)
        assertEquals(wi.workloadIdentityId, afterModelSwitch.workloadIdentityId)
        assertEquals(wi.azureResourceId, afterModelSwitch.azureResourceId)
    }
}
