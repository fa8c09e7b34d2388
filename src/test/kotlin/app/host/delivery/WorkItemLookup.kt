/*
 * Looks up a work item by id in the given map, returning null when it is absent.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class WorkItemLookup(private val receiver: Map<Id, WorkItem>) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? = receiver[id]
}
