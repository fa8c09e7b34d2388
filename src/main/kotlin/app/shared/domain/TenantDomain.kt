package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A tenant of the executive Entra domain: the host's own [externalId] key and the Entra
 * directory ([entraTenantId]) its principals sign in from.
 */
@Serializable
data class ProvisionedTenant(
    val externalId: String,
    val displayName: String,
    val entraTenantId: String,
    val createdAt: Instant,
)

/**
 * One principal's roles in one tenant. [sourceChangeId] names the change that granted it, so a
 * membership can be traced to where it came from.
 */
@Serializable
data class TenantMembership(
    val userId: String,
    val tenantExternalId: String,
    val roles: List<HumanRole>,
    val createdAt: Instant,
    val updatedAt: Instant,
    val sourceChangeId: String? = null,
)
