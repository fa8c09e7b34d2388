/*
 * Returns the same fixed work item for every id and ignores the id passed in.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.WorkItem

private class ConstantWorkItem(private val item: WorkItem) : (Id) -> WorkItem {
    override fun invoke(@Suppress("UNUSED_PARAMETER") id: Id): WorkItem = item
}
