/*
 * Adds each queried id to the shared set, where repeats collapse, and always reports no item.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class ItemCheckRecorder(private val itemChecks: MutableSet<Id>) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? {
        itemChecks.add(id)
        return null
    }
}
