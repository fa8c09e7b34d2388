/*
 * Turns an id-keyed map into a lookup that yields the work item, or null.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class VerifyWorkItemLookup(private val receiver: Map<Id, WorkItem>) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? = receiver[id]
}
