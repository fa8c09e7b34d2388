/*
 * Loads every requested work item from the repository under the fixed tenant "tenant-fixture", and
 * never returns null itself.
 */
package app.host.delivery

import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItem

private class TenantItemLookup(private val repository: ExecutiveRepository) : (Id) -> WorkItem? {
    override fun invoke(id: Id): WorkItem = repository.loadWorkItemForTenant(id, "tenant-fixture")
}
