package app.host.security

import kotlinx.datetime.Instant

/**
 * The signed-in owner's authority over one personal workspace: which account, tenant and workspace
 * it speaks for, until when, and the sign-in generation it came from (a newer sign-in revokes it).
 */
data class PersonalWorkspaceReadAuthority(
    val accountId: String,
    val tenantId: String,
    val workspaceId: String,
    val expiresAt: Instant,
    val sessionGeneration: Long,
)
