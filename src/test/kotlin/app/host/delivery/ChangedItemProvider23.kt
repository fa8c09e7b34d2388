/*
 * Ignores the requested id and always returns the same changed work item.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class ChangedItemProvider23(private val changed: WorkItem) : (Id) -> WorkItem? {
    override fun invoke(itemId: Id): WorkItem? = changed
}
