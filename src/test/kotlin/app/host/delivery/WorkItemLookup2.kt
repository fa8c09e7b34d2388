/*
 * Looks up a work item by id in the map; unknown ids give null.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class WorkItemLookup2(private val map: Map<Id, WorkItem>) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? = map[id]
}
