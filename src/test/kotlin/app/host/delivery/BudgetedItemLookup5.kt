/*
 * Ignores the requested id and returns a copy of the one item with its budget replaced.
 */
package app.host.delivery

import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.WorkItem

private class BudgetedItemLookup(
    private val item: WorkItem,
    private val budget: TokenBudget,
) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem = item.copy(budget = budget)
}
