/*
 * Checks that provider, model, model-assignment and agent-definition rows written through the
 * repositories can still be read after the database is closed and reopened at the same file path.
 * Each test opens a Database, writes, and closes it. It then opens a new Database on that path
 * with new repository instances, so every value read back must come from the file and not from
 * objects held in memory. The first test builds a chain: a provider, a model that belongs to it,
 * an agent-primary assignment for that model, and an agent that uses it. The second test checks
 * that a removal is persisted too.
 */
package app.host

import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.UpdateAgentRequest
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class RestartPersistenceTest {
    @Test
    fun `provider config model and agent survive reopen`() {
        // Both sessions open the same file under this temp directory. That shared file is the only
        // link between the write phase and the read phase.
        val dir = createTempDir("colter-restart-test")
        val path = "${dir.absolutePath}/app.db"

        Database.open(path).let { db ->
            val providers = ProviderRepository(db)
            val assignments = ModelAssignmentRepository(db)
            val definitions = AgentDefinitionRepository(db)

            providers.upsertProvider(
                id = "prov-ollama",
                type = ProviderType.OLLAMA,
                label = "Ollama",
                endpoint = "http://localhost:11434",
                locationType = ExecutionLocation.LOCAL,
                defaultPrivacy = PrivacyClassification.LOCAL_ONLY,
                enabled = true,
                credentialRef = "cred-ollama",
                defaultModel = null,
            )
            // The health status is written after the upsert. The ONLINE assertion after reopen
            // therefore depends on this later update being stored, not only the first insert.
            providers.updateHealth("prov-ollama", HealthStatus.ONLINE, "reachable", Clock.System.now().toString())

            // providerId points at "prov-ollama", the provider upserted above, so the model is
            // written after its provider.
            providers.upsertModel(
                ModelUpsert(
                    id = "mdl-1",
                    providerId = "prov-ollama",
                    providerType = ProviderType.OLLAMA,
                    providerLabel = "Ollama",
                    modelId = "llama3:latest",
                    displayName = "llama3:latest",
                    locationType = ExecutionLocation.LOCAL,
                    privacyClassification = PrivacyClassification.LOCAL_ONLY,
                    textGeneration = true,
                    imageGeneration = false,
                    embeddings = false,
                    transcription = false,
                    translation = false,
                    codingSuitable = true,
                    maxContextTokens = 8192,
                    qualityTier = null,
                    costTier = null,
                    enabled = true,
                    available = true,
                    health = HealthStatus.ONLINE,
                    lastHealthCheckAt = kotlinx.datetime.Clock.System.now(),
                    lastHealthCheckError = null,
                ),
            )

            // Links "mdl-1" to "agent-atlas" at the AGENT_PRIMARY level under the key "k-prim".
            // After reopen, resolveForAgent is expected to return "mdl-1" from this row.
            assignments.set("k-prim", ModelAssignmentLevel.AGENT_PRIMARY, "mdl-1", "agent-atlas", null)

            // Creates the agent with the id "agent-atlas", the same id used by the assignment
            // above and by the lookups after reopen.
            definitions.create(
                "ws-local",
                "agent-atlas",
                CreateAgentRequest(
                    key = "k",
                    name = "Atlas",
                    color = "#6366f1",
                    persona = AgentPersonaDto("coordinator", "Coordinator"),
                    models = AgentModelAssignmentsDto(primary = "mdl-1"),
                    permissions = AgentPermissionsDto(allowedTools = listOf("read")),
                    limits = AgentLimitsDto(concurrencyLimit = 2),
                    enabled = true,
                ),
            )

            // This update sets only the models. The later checks on name, permissions and limits
            // expect the values from create to survive it, so the test fails if this update clears
            // fields it did not set.
            definitions.update("agent-atlas", UpdateAgentRequest(models = AgentModelAssignmentsDto(primary = "mdl-1")))
            // Closed before the second open, so the reopen reads what was committed to the file.
            db.close()
        }

        Database.open(path).let { db ->
            val providers = ProviderRepository(db)
            val assignments = ModelAssignmentRepository(db)
            val definitions = AgentDefinitionRepository(db)

            // The !! turns a missing row into an exception, which fails the test.
            val prov = providers.provider("prov-ollama")!!
            assertEquals("Ollama", prov.label)
            assertEquals(HealthStatus.ONLINE, prov.healthStatus)
            assertEquals("cred-ollama", prov.credentialRef)

            val model = providers.model("mdl-1")!!
            assertEquals("llama3:latest", model.modelId)
            // codingSuitable was passed as a flat ModelUpsert field and is read back under
            // capabilities.
            assertTrue(model.capabilities.codingSuitable)

            // The two extra arguments are null, so the result must come from the agent-level
            // assignment alone.
            val resolved = assignments.resolveForAgent("agent-atlas", null, null)
            assertEquals("mdl-1", resolved)

            val agent = definitions.profile("agent-atlas")!!
            assertEquals("Atlas", agent.name)
            assertEquals(listOf("read"), agent.permissions.allowedTools)
            assertEquals(2, agent.limits.concurrencyLimit)

            db.close()
        }

        dir.delete()
    }

    @Test
    fun `deleted provider does not reappear`() {
        val dir = createTempDir("colter-restart-del-test")
        val path = "${dir.absolutePath}/app.db"

        Database.open(path).let { db ->
            val providers = ProviderRepository(db)
            providers.upsertProvider(
                id = "prov-x",
                type = ProviderType.OLLAMA,
                label = "X",
                endpoint = "http://localhost:11434",
                locationType = ExecutionLocation.LOCAL,
                defaultPrivacy = PrivacyClassification.LOCAL_ONLY,
                enabled = true,
                credentialRef = null,
                defaultModel = null,
            )
            // The provider is removed in the same session it was created in, before close.
            providers.removeProvider("prov-x")
            db.close()
        }

        Database.open(path).let { db ->
            assertNull(ProviderRepository(db).provider("prov-x"))
            db.close()
        }

        dir.delete()
    }
}
