package app.host.reliability

import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Database integrity under real-life conditions: WAL durability,
 * concurrent readers, repeated close/reopen migrations, and foreign-key
 * enforcement. Uses a real file-backed SQLite database under a temp directory.
 */
class DatabaseIntegrityTest {

    /**
     * Under JUnit's default per-method lifecycle, every test gets its own directory and database
     * file, so seeded ids can repeat across tests without colliding.
     */
    private val tempDir = createTempDir("colter-12b-dbint")
    private var path = tempDir.absolutePath + "/app.db"
    /**
     * A `var` so tests can replace it after close and reopen, which lets tearDown close the latest
     * handle rather than one that is already closed.
     */
    private var db = Database.open(path)
    private val userId = "user-local"

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.delete()
    }

    /**
     * Creates the "ws-local" workspace and the user that seedAgent,
     * AgentDefinitionRepository.create and conversation creation refer to, so every test calls it
     * before seeding agents.
     */
    private fun seedWorkspaceAndUser(repo: ConversationRepository) {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Test User")
    }

    /**
     * Writes the agent row directly with SQL rather than through a repository, and INSERT OR
     * IGNORE turns a second call with the same id into a no-op.
     */
    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, "ws-local")
                // Derives a display name from the id, for example "agent-dur" becomes "dur" and
                // then "Dur".
                ps.setString(3, id.removePrefix("agent-").let { p -> p.replaceFirstChar { it.uppercase() } })
                ps.setString(4, "#6366f1")
                ps.setString(5, "Coordinator")
                ps.setString(6, "Seed agent")
                ps.setString(7, "model-local")
                // is_local is stored as the integer 1.
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    @Test
    fun wal_mode_enabled_and_checkpoint_is_durable() {
        val journalMode = db.withConnection { c ->
            c.createStatement().use { st ->
                st.executeQuery("PRAGMA journal_mode").use { rs -> rs.next(); rs.getString(1) }
            }
        }
        assertEquals("wal", journalMode!!.lowercase(), "WAL journal mode is active for crash-resistance")

        // In the wal_checkpoint result, the first column is the busy flag and the second is the
        // number of WAL frames, so the expected pair (0, 0) means the checkpoint was not blocked
        // and no frames remained.
        val checkpoint = db.withConnection { c ->
            c.createStatement().use { st ->
                st.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)").use { rs ->
                    rs.next(); rs.getInt(1) to rs.getInt(2)
                }
            }
        }
        assertEquals(0 to 0, checkpoint, "checkpoint completed without busy/locked")

        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-dur")
        val service = ConversationService(repo, RealtimeBroadcaster(), userIdResolver = { userId })
        // The cast to ServiceResult.Ok throws if creation returned any other result, which fails
        // the test at this point instead of later.
        val conv = (service.createConversation(
            CreateConversationRequest("ik-wal", ConversationType.ONE_TO_ONE, "WAL", listOf("agent-dur")),
        ) as ServiceResult.Ok).value
        service.postMessage(conv, PostMessageRequest("m-wal", conv, "durable message"))

        // Reopening drops every connection to the file, so the count below can only come from data
        // that was written to disk.
        db.close()
        db = Database.open(path)
        val repo2 = ConversationRepository(db)
        assertEquals(1, repo2.listMessages(conv).size, "message survived close/reopen (WAL checkpoint durable)")
    }

    @Test
    fun concurrent_reader_observes_writes_without_blocking_writer() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-wc")
        val service = ConversationService(repo, RealtimeBroadcaster(), userIdResolver = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-wc", ConversationType.ONE_TO_ONE, "Concurrent", listOf("agent-wc")),
        ) as ServiceResult.Ok).value
        service.postMessage(conv, PostMessageRequest("m-wc-1", conv, "first"))

        // Uses a plain JDBC connection that is independent of the Database wrapper, so it sees
        // only committed data. The conversation id is placed directly into the SQL text.
        DriverManager.getConnection("jdbc:sqlite:$path").use { reader ->
            val firstCount = reader.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*) FROM message WHERE conversation_id = '$conv'").use { rs -> rs.next(); rs.getInt(1) }
            }
            assertEquals(1, firstCount, "independent reader sees committed writes")

            // The write happens while the reader connection is still open; in WAL mode an open
            // reader does not block a writer from committing.
            service.postMessage(conv, PostMessageRequest("m-wc-2", conv, "second"))
            val secondCount = reader.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*) FROM message WHERE conversation_id = '$conv'").use { rs -> rs.next(); rs.getInt(1) }
            }
            assertEquals(2, secondCount, "reader sees the second committed write - no lock contention")
        }
    }

    @Test
    fun repeated_close_reopen_preserves_data_and_schema_is_idempotent() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        val defs = AgentDefinitionRepository(db)
        defs.create("ws-local", "agent-r1", CreateAgentRequest(
            "ik-r1", name = "R1", avatarColor = "#fff", persona = AgentPersonaDto("r", "one"),
            models = AgentModelAssignmentsDto(null),
            permissions = AgentPermissionsDto(listOf("read")),
            limits = AgentLimitsDto(maxConcurrentTasks = 1),
            isLocal = true,
        ))
        defs.create("ws-local", "agent-r2", CreateAgentRequest(
            "ik-r2", name = "R2", avatarColor = "#fff", persona = AgentPersonaDto("r", "two"),
            models = AgentModelAssignmentsDto(null),
            permissions = AgentPermissionsDto(listOf("read")),
            limits = AgentLimitsDto(maxConcurrentTasks = 1),
            isLocal = true,
        ))
        val service = ConversationService(repo, RealtimeBroadcaster(), userIdResolver = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-r3", ConversationType.GROUP, "Repeated", listOf("agent-r1", "agent-r2")),
        ) as ServiceResult.Ok).value

        // Each pass runs Database.open again on the same file, repeating whatever schema setup
        // open performs three more times over existing data.
        repeat(3) {
            db.close()
            db = Database.open(path)
        }

        val repo4 = ConversationRepository(db)
        val defs4 = AgentDefinitionRepository(db)
        // Two agents were created above, so any duplicate or missing row changes this count.
        assertEquals(2, defs4.list().size, "agents survived repeated reopen")
        assertNotNull(repo4.getConversation(conv, userId), "conversation survived repeated reopen")
        assertEquals("Repeated", repo4.getConversation(conv, userId)!!.title)
        var tableCount = 0
        // Counts the catalogue entries named agent_definition; repeated setup that created another
        // copy would make the count differ from 1.
        db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='agent_definition'").use { ps ->
                ps.executeQuery().use { rs -> if (rs.next()) tableCount = rs.getInt(1) }
            }
        }
        assertEquals(1, tableCount, "schema is idempotent - no duplicate tables after repeated migrations")
    }

    @Test
    fun foreign_keys_enforce_membership_consistency() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-fk")
        val service = ConversationService(repo, RealtimeBroadcaster(), userIdResolver = { userId })
        val conv = (service.createConversation(
            CreateConversationRequest("ik-fk", ConversationType.ONE_TO_ONE, "FK", listOf("agent-fk")),
        ) as ServiceResult.Ok).value

        // SQLite's foreign_keys setting applies per connection, so it is read through
        // withConnection to check the connection this Database hands out.
        val fk = db.withConnection { c ->
            c.createStatement().use { st ->
                st.executeQuery("PRAGMA foreign_keys").use { rs -> rs.next(); rs.getInt(1) }
            }
        }
        assertEquals(1, fk, "foreign_keys pragma is enforced")

        var threw = false
        // The session_id refers to no session row, so with enforcement on, executeUpdate raises
        // SQLException. Only that exception type is caught, and any other exception fails the
        // test.
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO heartbeat(id, session_id, entity_kind, entity_id, at, stale) VALUES('hb-bad','session-does-not-exist','WORKTREE','wt-1','2020-01-01T00:00:00Z',0)",
            ).use { ps ->
                try {
                    ps.executeUpdate()
                } catch (e: SQLException) {
                    threw = true
                }
            }
        }
        // Also confirms that the rejected statement left the previously committed conversation
        // readable.
        assertTrue(threw, "foreign key violation rejected the orphan heartbeat insert (session_id -> session.id)")
        // Valid rows still intact.
        assertNotNull(repo.getConversation(conv, userId), "valid conversation still present after rejected orphan insert")
    }
}
