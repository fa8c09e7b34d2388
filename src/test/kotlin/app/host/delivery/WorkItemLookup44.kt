/*
 * Looks up work items by id in a fixed map, giving null when missing.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class WorkItemLookup44(private val items: Map<Id, WorkItem>) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? = items[id]
}
