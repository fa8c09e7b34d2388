/*
 * Tests that persisted state survives a simulated host restart. Each test writes state through the
 * repositories or ConversationService, closes the Database, reopens the same file, and reads the
 * state back through new repository, service or runtime instances. The db field is shared and
 * replaced by reopen. Objects built before a reopen keep the old, closed Database, so every test
 * builds fresh instances afterward. The checks cover conversation and message rows, idempotency
 * keys for create and post, a decided approval that stays closed, and an in-flight agent run
 * marked INTERRUPTED instead of being rerun.
 */
package app.host.reliability

import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.domain.MemberKind
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Host restart recovery tests.
 *
 * They open an on-disk SQLite Database, write conversation/message/agent/approval/agent-run
 * state through the repositories, CLOSE and REOPEN the same database file, and then read that
 * state back from the freshly-opened database through the same repositories/services.
 */
class HostRestartRecoveryTest {

    /**
     * JUnit creates a new test-class instance for each test method by default, so each test gets
     * its own temp directory and database file.
     */
    private val tempDir = createTempDir("colter-12b-restart")
    private var path = "${tempDir.absolutePath}/app.db"
    /**
     * Opened when the class is constructed, so every test starts with a live connection; reopen
     * later replaces this reference.
     */
    private var db = Database.open(path)
    private val userId = "user-local"

    /**
     * Closes whichever Database is current at the end, which is the reopened one when the test
     * restarted.
     */
    @AfterEach
    fun tearDown() { db.close(); tempDir.delete() }

    /** Close the current connection and reopen the SAME file path — a real restart. */
    private fun reopen() {
        // Closing before opening means every later read goes through a new connection to the file.
        db.close()
        db = Database.open(path)
    }

    /**
     * The workspace id ws-local created here is the workspace_id that seedAgent writes into agent
     * rows.
     */
    private fun seedWorkspaceAndUser(repo: ConversationRepository) {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Alex")
    }

    /**
     * Writes an agent_definition row with plain SQL, and INSERT OR IGNORE turns a repeated id into
     * a no-op. The display name is derived from the id, so agent-atlas becomes Atlas, the agent
     * name the run test also uses.
     */
    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, "ws-local")
                ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1"); ps.setString(5, "Coordinator")
                ps.setString(6, "Seed agent"); ps.setString(7, "model-local")
                ps.setInt(8, 1); ps.setString(9, "ONLINE")
                ps.setString(10, now); ps.setString(11, now); ps.executeUpdate()
            }
        }
    }

    /**
     * Builds a message authored by the seeded user, filling MessageDto positionally. Only the
     * conversation, id, body and kind vary between calls.
     */
    private fun message(conv: String, id: String, body: String, kind: MessageKind) = MessageDto(
        id, conv, userId, MemberKind.USER, "Alex", null,
        kind, body, emptyList(), null, false,
        null, null, false, false, false, null,
        kotlinx.datetime.Clock.System.now(),
    )

    @Test
    fun durable_state_and_idempotency_survive_host_restart() {
        // Write a conversation + message through real repositories/service (a real "send").
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-atlas")
        // The trailing lambda gives the service the current user id.
        val service = ConversationService(repo, RealtimeBroadcaster()) { userId }

        // Casting to ServiceResult.Ok makes the test fail with a ClassCastException if creation
        // returns any other result.
        val conv = (service.createConversation(
            CreateConversationRequest("ik-create", ConversationType.GROUP, "Recovery", listOf("agent-atlas")),
        ) as ServiceResult.Ok).value

        // m-1 is the idempotency key that is sent again after the restart, and the returned value
        // is checked against the stored message id.
        val msg1 = (service.postMessage(
            conv, PostMessageRequest("m-1", conv, "first"),
        ) as ServiceResult.Ok).value

        // ---- Host restart: same File, reopened. ----
        reopen()
        // These instances are bound to the reopened db, not to the closed connection the first
        // repo and service hold.
        val repo2 = ConversationRepository(db)
        val service2 = ConversationService(repo2, RealtimeBroadcaster()) { userId }

        // State written before the reopen is still readable on disk.
        val detail = repo2.getConversation(conv, userId)!!
        assertEquals("Recovery", detail.title)
        assertEquals(1, repo2.listMessages(conv).size)
        // The message posted before the restart comes back as the only row, under the same id.
        assertEquals(msg1, repo2.listMessages(conv).first().id)

        // Idempotency survives the restart: same idempotencyKey returns the SAME id / no dup.
        val convRetry = (service2.createConversation(
            CreateConversationRequest("ik-create", ConversationType.GROUP, "Recovery", listOf("agent-atlas")),
        ) as ServiceResult.Ok).value
        assertEquals(conv, convRetry, "idempotent create returns the same conversation after restart")

        // The count is taken before the retry, so the assertion below catches any extra row the
        // retry adds.
        val priorMessages = repo2.listMessages(conv).size
        val msgRetry = (service2.postMessage(
            conv, PostMessageRequest("m-1", conv, "first"),
        ) as ServiceResult.Ok).value
        assertEquals(msg1, msgRetry, "idempotent post returns the same message id after restart")
        assertEquals(priorMessages, repo2.listMessages(conv).size, "no duplicate message after idempotent retry")
    }

    /**
     * Runs the same idempotency check without a restart: three posts with key m-dup must leave
     * exactly one row.
     */
    @Test
    fun no_duplicate_messages_after_idempotent_post_retry() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-atlas")
        val service = ConversationService(repo, RealtimeBroadcaster()) { userId }
        val conv = (service.createConversation(
            CreateConversationRequest("ik-nm", ConversationType.GROUP, "NoDup", listOf("agent-atlas")),
        ) as ServiceResult.Ok).value
        // Retry the same post several times in one process lifetime.
        repeat(3) {
            // The results are ignored; only the stored row count is asserted.
            service.postMessage(conv, PostMessageRequest("m-dup", conv, "payload"))
        }
        assertEquals(1, repo.listMessages(conv).size, "idempotent key collapses retries to one row")
    }

    @Test
    fun approval_decision_persists_and_cannot_reappear_as_open() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-atlas")
        val approvals = app.host.persistence.ApprovalRequestRepository(db)

        val conv = (ConversationService(repo, RealtimeBroadcaster()) { userId }.createConversation(
            CreateConversationRequest("ik-appr", ConversationType.GROUP, "Approval", listOf("agent-atlas")),
        ) as ServiceResult.Ok).value
        // Appended directly through the repository, not through the service, so the approval has a
        // message to reference.
        val msg = repo.appendMessage(message(conv, "msg-appr", "run this command", MessageKind.HUMAN), 1)

        // Open a pending approval, then DECIDE it before the restart.
        approvals.insert("appr-1", "shell_exec", msg.toString(), null, "agent-atlas", "rm -rf /tmp/x")
        // The approval is decided before the restart, so the reopened database must report
        // APPROVED and must leave it out of listOpen.
        approvals.decide("appr-1", ApprovalStateDto.APPROVED, userId, "safe")

        // ---- Host restart ----
        reopen()
        val approvals2 = app.host.persistence.ApprovalRequestRepository(db)
        // find returns null for an unknown id, so the !! fails the test with a
        // NullPointerException if the row did not persist.
        val after = approvals2.find("appr-1")!!
        assertEquals(ApprovalStateDto.APPROVED, after.state)
        // It must NOT reappear as an open approval.
        assertEquals(0, approvals2.listOpen().size, "decided approval did not reappear as open after restart")
    }

    @Test
    fun interrupted_agent_run_recovered_exactly_once_partial_preserved() {
        val repo = ConversationRepository(db)
        val runRepo = AgentRunRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-atlas")
        val broadcaster = RealtimeBroadcaster()
        val conv = (ConversationService(repo, broadcaster) { userId }.createConversation(
            CreateConversationRequest("ik-run", ConversationType.GROUP, "Run", listOf("agent-atlas")),
        ) as ServiceResult.Ok).value
        val trigger = (ConversationService(repo, broadcaster) { userId }.postMessage(
            conv, PostMessageRequest("m-run", conv, "do the work"),
        ) as ServiceResult.Ok).value

        // Persist a run mid-stream with a partial output, then "crash" (restart without completion).
        val runId = "run-1"
        // Stores a run that is already STREAMING, with partial text and a start idempotency key
        // but no completion fields, standing for a crash mid-stream.
        runRepo.insert(
            AgentRunDto(
                runId, conv, "agent-atlas", "Atlas", "model-local", "local-dev", true,
                AgentRunStatusDto.STREAMING, trigger, null, 0.4,
                kotlinx.datetime.Clock.System.now(),
                null, null, null, null, null, null, null,
            ),
            "ik-run-start",
            "partial streaming output so far",
        )

        // ---- Host restart-like recovery: a fresh runtime instance reads persisted state ----
        reopen()
        val repo2 = ConversationRepository(db)
        val runRepo2 = AgentRunRepository(db)

        // Fresh runtime instance == a (re)started Host's recovery pass.
        val runtime2 = AgentResponseRuntime(
            repository = repo2, runRepository = runRepo2,
            broadcaster = RealtimeBroadcaster(), modelAdapter = FastAdapter(), currentUserId = { userId },
        )
        var interruptedEvents = 0
        // Recovery runs once and the runtime is then shut down. The assertions below check the
        // result: still one row, now INTERRUPTED.
        runtime2.recoverInterruptedRuns()
        runtime2.shutdown()

        // No second run row was created and no automatic resubmission happened.
        var runCount = 0
        // Counts every row in agent_run. A result of one means recovery kept run-1 and inserted no
        // new run.
        db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM agent_run").use { ps ->
                ps.executeQuery().use { rs -> if (rs.next()) runCount = rs.getInt(1) }
            }
        }
        assertEquals(1, runCount, "exactly one run row - no auto-resubmit created a second run")

        // The run is marked INTERRUPTED (not silently resubmitted) and its partial output survived.
        val recovered = runRepo2.byId(runId)!!
        assertEquals(AgentRunStatusDto.INTERRUPTED, recovered.status, "mid-flight run recovered as INTERRUPTED, not silently resubmitted")
        // A missing partial record becomes an empty string, which fails the contains check and
        // prints the body in the message.
        val partial = runRepo2.partial(runId)?.partialBody ?: ""
        assertTrue(partial.contains("partial streaming output"), "partial body survived: $partial")
    }
}
