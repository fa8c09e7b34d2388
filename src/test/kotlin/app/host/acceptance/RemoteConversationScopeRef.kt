/*
 * Exposes the repository's scope lookup as a function type, so a string id maps directly to a
 * RemoteConversationScope.
 */
package app.host.acceptance

import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope

private class RemoteConversationScopeRef
    constructor(
        private val repository: RemoteConversationRepository,
    ) : (String) -> RemoteConversationScope {
        override fun invoke(rid: String) = repository.scope(rid)
    }
