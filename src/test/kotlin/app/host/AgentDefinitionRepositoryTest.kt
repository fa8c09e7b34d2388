/*
 * Tests AgentDefinitionRepository against a real database file in a temporary directory, built
 * from field initializers so that each test starts with a fresh repository. The req helper builds
 * a fully populated CreateAgentRequest, and each test overrides only the fields it checks. Each
 * test creates agents through the repository and reads them back through profile, list, exists or
 * primaryModelId. This confirms that every write path (create, update, setEnabled, delete,
 * duplicate) persists what it reports.
 */
package app.host

import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.Database
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.UpdateAgentRequest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class AgentDefinitionRepositoryTest {

    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test gets its own
     * directory and database, and ids like "agent-atlas" can be reused across tests without
     * colliding.
     */
    private val tempDir = createTempDir("colter-agent-def-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = AgentDefinitionRepository(db)
    private val workspaceId = "ws-local"

    @AfterEach
    fun tearDown() {
        // The database is closed before the directory is removed so its file is no longer held
        // open during deletion.
        db.close()
        tempDir.delete()
    }

    /**
     * agentKey comes from System.nanoTime so that agents created in the same test, as in
     * list_returns_all_agents, get distinct keys. The trailing permission flags and the extra true
     * are passed positionally, and no test asserts them.
     */
    private fun req(
        name: String = "Atlas",
        primary: String = "mdl-1",
        persona: String = "Coordinator",
        role: String = "coordinator",
        enabled: Boolean = true,
    ) = CreateAgentRequest(
        agentKey = "key-${System.nanoTime()}",
        name = name,
        color = "#6366f1",
        persona = AgentPersonaDto(role = role, persona = persona, communicationStyle = "concise", conciseResponses = true),
        models = AgentModelAssignmentsDto(primaryModelId = primary, fallbackModelId = "mdl-2", summarizationModelId = "mdl-3"),
        permissions = AgentPermissionsDto(
            allowedTools = listOf("read", "write"),
            allowedRepos = listOf("repo-a"),
            canWriteFiles = true,
            canExecuteShell = true,
            false,
            false,
        ),
        limits = AgentLimitsDto(maxChildAgents = 3, agentDepthLimit = 2, concurrencyLimit = 4),
        true,
        enabled = enabled,
    )

    @Test
    fun create_then_profile_round_trips_all_fields() {
        val id = "agent-atlas"
        val created = repo.create(workspaceId, id, req())
        assertEquals("Atlas", created.name)
        assertEquals("coordinator", created.persona.role)
        assertEquals("Coordinator", created.persona.persona)
        assertEquals("concise", created.persona.communicationStyle)
        assertTrue(created.persona.conciseResponses)
        assertEquals("mdl-1", created.models.primaryModelId)
        assertEquals(listOf("read", "write"), created.permissions.allowedTools)
        assertEquals(4, created.limits.concurrencyLimit)
        assertEquals(3, created.limits.maxChildAgents)
        assertTrue(created.enabled)

        // profile returns a nullable value, and the agent was just created, so !! fails the test
        // outright if the row cannot be read back.
        val p = repo.profile(id)!!
        assertEquals("Atlas", p.name)
        assertEquals(listOf("read", "write"), p.permissions.allowedTools)
        assertEquals("mdl-1", p.models.primaryModelId)
        assertEquals("mdl-2", p.models.fallbackModelId)
    }

    @Test
    fun update_partial_merge_preserves_other_fields() {
        val id = "agent-nova"
        repo.create(workspaceId, id, req(name = "Nova"))
        // Only update the name — persona, models, permissions, limits must
        // remain intact.
        val updated = repo.update(id, UpdateAgentRequest(name = "Nova Renamed"))!!
        assertEquals("Nova Renamed", updated.name)
        assertEquals("Coordinator", updated.persona.persona)
        assertEquals(listOf("read", "write"), updated.permissions.allowedTools)
        assertEquals(4, updated.limits.concurrencyLimit)
    }

    @Test
    fun update_replaces_models_and_permissions_when_provided() {
        val id = "agent-nova"
        repo.create(workspaceId, id, req())
        // Both groups are replaced wholesale, not merged. The fallback and summarization ids are
        // null and allowedTools shrinks from two entries to one.
        val updated = repo.update(
            id,
            UpdateAgentRequest(
                models = AgentModelAssignmentsDto(primaryModelId = "mdl-99", fallbackModelId = null, summarizationModelId = null),
                permissions = AgentPermissionsDto(allowedTools = listOf("only-read")),
            ),
        )!!
        assertEquals("mdl-99", updated.models.primaryModelId)
        assertEquals(listOf("only-read"), updated.permissions.allowedTools)
    }

    @Test
    fun update_returns_null_for_unknown() {
        // Updating an id that was never created yields null rather than throwing.
        assertNull(repo.update("agent-ghost", UpdateAgentRequest(name = "X")))
    }

    @Test
    fun set_enabled_toggles() {
        val id = "agent-atlas"
        repo.create(workspaceId, id, req(enabled = true))
        // Each state is checked through a fresh profile read, so the toggle must reach the stored
        // row and not just an in-memory object.
        repo.setEnabled(id, false)
        assertFalse(repo.profile(id)!!.enabled)
        repo.setEnabled(id, true)
        assertTrue(repo.profile(id)!!.enabled)
    }

    @Test
    fun delete_removes_row() {
        val id = "agent-atlas"
        repo.create(workspaceId, id, req())
        // delete reports whether a row was removed. It returns true the first time, and false on
        // the second call once exists also reports the id gone.
        assertTrue(repo.delete(id))
        assertNull(repo.profile(id))
        assertFalse(repo.exists(id))
        assertFalse(repo.delete(id))
    }

    @Test
    fun duplicate_copies_fields_with_new_name_and_disabled() {
        val id = "agent-atlas"
        repo.create(workspaceId, id, req())
        // The source was created enabled (req defaults to true), so the false asserted below shows
        // that duplicate sets the copy to disabled rather than copying the flag.
        val dup = repo.duplicate(id, "agent-atlas-copy", "Atlas Copy")!!
        assertEquals("Atlas Copy", dup.name)
        assertEquals("coordinator", dup.persona.role)
        assertEquals(listOf("read", "write"), dup.permissions.allowedTools)
        assertFalse(dup.enabled)
        assertNotNull(repo.profile("agent-atlas-copy"))
    }

    @Test
    fun duplicate_returns_null_for_unknown_source() {
        assertNull(repo.duplicate("agent-ghost", "agent-x", "X"))
    }

    @Test
    fun list_returns_all_agents() {
        repo.create(workspaceId, "agent-atlas", req(name = "Atlas"))
        repo.create(workspaceId, "agent-nova", req(name = "Nova"))
        // Names are sorted before comparing, so the test does not depend on the order list returns
        // rows in.
        val names = repo.list().map { it.name }.sorted()
        assertEquals(listOf("Atlas", "Nova"), names)
    }

    @Test
    fun primary_model_id_reads_from_agent_model_table() {
        val id = "agent-atlas"
        repo.create(workspaceId, id, req(primary = "mdl-1"))
        // Only the primary model is given here. The assertion shows primaryModelId returns the
        // updated "mdl-77", not the "mdl-1" stored at create time.
        repo.update(
            id,
            UpdateAgentRequest(models = AgentModelAssignmentsDto(primaryModelId = "mdl-77")),
        )
        assertEquals("mdl-77", repo.primaryModelId(id))
    }

    @Test
    fun avatar_path_round_trips() {
        val id = "agent-atlas"
        repo.create(workspaceId, id, req())
        // req never sets an avatar path, so this value can only come from the update.
        repo.update(id, UpdateAgentRequest(avatarPath = "/data/avatars/atlas.png"))
        assertEquals("/data/avatars/atlas.png", repo.profile(id)!!.avatarPath)
    }
}
