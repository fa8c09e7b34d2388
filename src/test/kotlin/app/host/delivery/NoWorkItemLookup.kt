/*
 * Answers every work-item lookup with null, whatever id is asked.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class NoWorkItemLookup : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? = null
}
