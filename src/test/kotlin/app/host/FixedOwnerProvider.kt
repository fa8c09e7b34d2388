/*
 * Returns the same owner, fixed at construction, on every call.
 */
package app.host

import app.host.security.PersonalWorkspaceReadAuthority

private class FixedOwnerProvider(
    private val owner: PersonalWorkspaceReadAuthority
) : suspend () -> PersonalWorkspaceReadAuthority {
    override suspend fun invoke(): PersonalWorkspaceReadAuthority = owner
}
