/*
 * Fetches the conversation scope for an id directly from the given repository.
 */
package app.host

import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope

internal fun scopeFor(
    repository: RemoteConversationRepository,
    id: String,
): RemoteConversationScope = repository.scope(id)
