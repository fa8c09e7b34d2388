/*
 * Returns the same work item for every id, never null.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class FixedWorkItemLookup39(private val item: WorkItem) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem = item
}
