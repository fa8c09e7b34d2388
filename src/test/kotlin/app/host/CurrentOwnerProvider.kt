/*
 * Returns whatever owner the shared reference holds at call time, so a test can change the owner
 * between calls.
 */
package app.host

import app.host.security.PersonalWorkspaceReadAuthority
import kotlin.jvm.internal.Ref

private class CurrentOwnerProvider(
    private val currentOwner: Ref.ObjectRef<PersonalWorkspaceReadAuthority>
) : suspend () -> PersonalWorkspaceReadAuthority {
    override suspend fun invoke(): PersonalWorkspaceReadAuthority = currentOwner.element
}
