package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One Azure RBAC role granted to a workload identity at [scope]. */
@Serializable
data class WorkloadRoleAssignment(val roleDefinitionName: String, val scope: String) {
    /** The whole subscription (`/subscriptions/<id>`), not a resource group or resource under it. */
    fun isSubscriptionWide(): Boolean = SUBSCRIPTION_SCOPE.matches(scope)

    /** A role that can change resources or access across a whole subscription. */
    fun isSubscriptionWidePrivileged(): Boolean = isSubscriptionWide() && roleDefinitionName in PRIVILEGED_ROLES

    private companion object {
        /**
         * matches() needs the whole scope to fit. `/subscriptions/abc` and `/subscriptions/abc/`
         * count; `/subscriptions/abc/resourceGroups/rg` does not.
         */
        val SUBSCRIPTION_SCOPE = Regex("/subscriptions/[^/]+/?")
        /**
         * Compared by exact role name. Any other role needs no exception, even at subscription
         * scope.
         */
        val PRIVILEGED_ROLES = setOf("Owner", "Contributor", "User Access Administrator")
    }
}

/**
 * The host's own Azure managed identity, a principal of a different kind from any
 * [AuthenticatedHuman]: it holds RBAC role assignments, never human roles, tenant memberships, a
 * session or step-up, so it can neither stand in for a human nor approve anything. A privileged
 * subscription-wide assignment needs a documented [exceptionalNeedReference].
 */
@Serializable
data class WorkloadIdentity(
    val workloadIdentityId: String,
    val tenant: String,
    val azureResourceId: String,
    val entraTenantId: String,
    val roleAssignments: List<WorkloadRoleAssignment>,
    val exceptionalNeedReference: String? = null,
    val createdAt: Instant,
    val modelVersion: String,
) {
    init {
        // Checked on every construction, copy and decode. A blank reference counts as none, and
        // then the identity cannot be built.
        require(roleAssignments.none { it.isSubscriptionWidePrivileged() } || !exceptionalNeedReference.isNullOrBlank()) {
            "A subscription-wide privileged role needs a documented exceptional need"
        }
    }

    /**
     * True at any scope, subscription-wide or narrower.
     */
    fun hasRole(roleDefinitionName: String): Boolean = roleAssignments.any { it.roleDefinitionName == roleDefinitionName }

    fun isScopedToTenant(tenantId: String): Boolean = tenant == tenantId
}
