package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ConnectionRecord
import app.host.persistence.ModuleRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ModuleAssignmentDto
import app.shared.contracts.http.ModuleDefinitionDto
import app.shared.contracts.http.ModuleTenantDto
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * The module platform: which modules exist, the tenant of the active workspace, and what each
 * tenant has assigned and connected. Entitlements are the commercial catalogue's
 * ([CommercialCatalogueService]); being entitled never assigns or connects anything by itself.
 */
class ModuleService(
    private val repository: ModuleRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val activeWorkspaceIdProvider: () -> String,
) {
    fun listModuleDefinitions(): List<ModuleDefinitionDto> = repository.listModuleDefinitions()

    fun moduleDefinition(id: String): ModuleDefinitionDto? = repository.moduleDefinition(id)

    /**
     * Adds [definition] unless a module with its key exists; an existing one is returned as it is
     * stored, so a definition edited since (a draft, another description) is never overwritten
     * or republished by a later seed.
     */
    fun registerDefinition(definition: ModuleDefinitionDto): ModuleDefinitionDto {
        // The lookup is by key, not id: a definition with a new id but a known key returns the
        // stored one and publishes nothing.
        repository.moduleDefinitionByKey(definition.key)?.let { return it }
        repository.insertModuleDefinition(definition)
        // The event goes out only on the first insertion of a key.
        broadcaster.broadcast(
            EventEnvelope(EventType.MODULE_DEFINITION_CHANGED, Clock.System.now(), EventPayload.ModuleDefinition(definition.id, definition.key)),
        )
        // Returns the row as the repository holds it, not the argument.
        return requireNotNull(repository.moduleDefinition(definition.id))
    }

    /** The personal tenant of the active workspace, created on first use. */
    @Synchronized
    fun ensureDefaultTenant(): ModuleTenantDto {
        // Synchronized on this instance, so two first calls cannot both miss the lookup and create
        // two tenants for one slug.
        val workspaceId = activeWorkspaceIdProvider()
        // The slug is the lookup key. Each workspace gets its own tenant, so switching workspace
        // switches tenant.
        val slug = "local:$workspaceId"
        return repository.tenantBySlug(slug)
            ?: repository.createTenant("tenant-${UUID.randomUUID()}", slug, "Personal Workspace", workspaceId, isPersonal = true)
    }

    fun listAssignments(tenantId: String): List<ModuleAssignmentDto> = repository.listAssignments(tenantId)

    fun listConnections(tenantId: String): List<ConnectionRecord> = repository.listConnections(tenantId)
}
