/*
 * Loads each requested work item from the repository, always passing the fixed tenant string
 * "tenant-fixture" with the id.
 */
package app.host.delivery

import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItem

private class RepositoryWorkItemLoader21(private val repository: ExecutiveRepository) : (Id) -> WorkItem? {
    override fun invoke(itemId: Id): WorkItem? = repository.loadWorkItemForTenant(itemId, "tenant-fixture")
}
