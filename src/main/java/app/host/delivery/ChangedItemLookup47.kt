/*
 * Returns the changed item when the requested id matches the builder's id, and otherwise falls
 * back to the fixture's item map.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class ChangedItemLookup(
    private val builder: WorkItem,
    private val changed: WorkItem,
    private val fixture: DeliveryWorkerChangeTest.FailedBuilder,
) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem? = if (id == builder.id) changed else fixture.items[id]
}
