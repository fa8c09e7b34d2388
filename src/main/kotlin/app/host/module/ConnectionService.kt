package app.host.module

import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.ProviderAuthService
import app.host.module.controlplane.LocalDevCloudSecretStore
import app.host.module.controlplane.LocalDevControlPlaneClient
import app.host.persistence.ConnectionRecord
import app.host.persistence.ConnectionRepository
import app.host.security.SecureCredentialStore

/**
 * A tenant's connections to outside modules. Secrets stay in the credential stores; what the host
 * keeps is which module each connection reaches and its state.
 */
class ConnectionService(
    private val repository: ConnectionRepository,
    @Suppress("unused") private val ambientCredentialStore: SecureCredentialStore,
    @Suppress("unused") private val referenceSecretStore: LocalDevCloudSecretStore,
    @Suppress("unused") private val controlPlaneClient: LocalDevControlPlaneClient,
    @Suppress("unused") private val connectorAuthRegistry: ConnectorAuthRegistry,
    private val providerAuthService: ProviderAuthService,
) {
    /**
     * Lists every stored connection of the tenant, whatever its state and whether its module can
     * still be signed in to; [unsupported] filters this list.
     */
    fun connections(tenantId: String): List<ConnectionRecord> = repository.listForTenant(tenantId)

    /** Connections whose module the host can no longer sign in to. */
    fun unsupported(tenantId: String): List<ConnectionRecord> = connections(tenantId).filterNot { providerAuthService.supports(it.moduleKey) }

    /** Whether the host can sign in to [moduleKey]. */
    fun supportsSignIn(moduleKey: String): Boolean = providerAuthService.supports(moduleKey)
}
