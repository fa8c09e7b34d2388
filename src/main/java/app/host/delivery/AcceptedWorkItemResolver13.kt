package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

// The accepted item comes back with an extra foreign worker run; other ids are served from the fixture.
private class AcceptedWorkItemResolver13(
    private val accepted: WorkItem,
    private val fixture: DeliveryWorkerChangeTest.FailedBuilder,
) : (Id) -> WorkItem? {
    /**
     * Only an id equal to the accepted item's id gets the copy; a fresh copy is built per call.
     */
    override fun invoke(itemId: Id): WorkItem? = if (itemId == accepted.id) {
        accepted.copy(workerRunIds = accepted.workerRunIds + Id("foreign-worker"))
    } else {
        // Ids missing from the fixture yield null.
        fixture.items[itemId]
    }
}
