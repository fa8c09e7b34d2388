/*
 * Returns the same stored work item no matter which id is asked.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class ItemProvider35(private val item: WorkItem) : (Id) -> WorkItem? {
    override fun invoke(itemId: Id): WorkItem? = item
}
