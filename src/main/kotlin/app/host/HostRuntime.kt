package app.host

import app.host.agent.AgentService
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.TestHistoryRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import java.io.File
import java.util.UUID

/**
 * The program's services, built once from the environment: `APP_DATA_DIR` names the data folder
 * (default `./data`), `APP_DB` the SQLite file (default `app.db` in the data folder).
 */
object HostRuntime {
    /** One id for this host instance, reported by the health route. */
    val sessionId: String = "sess-" + UUID.randomUUID().toString()

    val dataDir: File by lazy {
        File(System.getenv("APP_DATA_DIR") ?: "data").absoluteFile.also { it.mkdirs() }
    }

    val databaseFile: File by lazy {
        System.getenv("APP_DB")?.let(::File) ?: File(dataDir, "app.db")
    }

    /** The host's database, opened once and its schema brought up to date. */
    val database: Database by lazy { Database.open(databaseFile.path) }

    /** The workspace of this owned/local host. */
    const val LOCAL_WORKSPACE_ID = "ws-local"

    val broadcaster: RealtimeBroadcaster by lazy { RealtimeBroadcaster() }
    /** Provider secrets stay in process memory; only references reach the database. */
    val credentialStore: SecureCredentialStore by lazy { InMemoryCredentialStore() }
    val providerRepository: ProviderRepository by lazy { ProviderRepository(database) }
    val modelAssignmentRepository: ModelAssignmentRepository by lazy { ModelAssignmentRepository(database) }
    val agentDefinitionRepository: AgentDefinitionRepository by lazy { AgentDefinitionRepository(database) }
    val agentRunRepository: AgentRunRepository by lazy { AgentRunRepository(database) }
    val testHistoryRepository: TestHistoryRepository by lazy { TestHistoryRepository(database) }

    /** `APP_DEV_PROVIDERS=true` enables the local development provider. */
    val modelProviderFactory: ModelProviderFactory by lazy {
        ModelProviderFactory(credentialStore, developmentProvidersEnabled = System.getenv("APP_DEV_PROVIDERS") == "true")
    }
    val modelRegistry: ModelRegistry by lazy {
        ModelRegistry(providerRepository, modelAssignmentRepository, modelProviderFactory, broadcaster, { LOCAL_WORKSPACE_ID })
    }
    val agentService: AgentService by lazy {
        AgentService(
            agentDefinitionRepository, agentRunRepository, modelRegistry, modelAssignmentRepository,
            testHistoryRepository, broadcaster,
        ) { LOCAL_WORKSPACE_ID }
    }
}
