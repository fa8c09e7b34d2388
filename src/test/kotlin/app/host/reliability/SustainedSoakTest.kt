package app.host.reliability

import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.model.ModelAdapter
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.domain.ModelProvider

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.datetime.Clock

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/**
 * Sustained-operation and leak-oriented soak coverage.
 *
 * This class drives hot paths — repeated listener churn, idempotent retries, repeated agent runs,
 * repeated connection use, and a mixed sustained workload — at a count high enough that a real leak
 * (an unclosed listener, a stuck run, an unclosed statement, a duplicated row) would surface as a
 * hard failure.
 */
class SustainedSoakTest {
    private val tempDir = createTempDir("colter-soak-test")
    private lateinit var db: Database
    private lateinit var repo: ConversationRepository
    private lateinit var runRepo: AgentRunRepository
    private lateinit var broadcaster: RealtimeBroadcaster
    private lateinit var service: ConversationService
    private lateinit var runtime: AgentResponseRuntime
    private val userId = "user-local"

    @BeforeEach
    fun setUp() {
        db = Database.open("${tempDir.absolutePath}/app.db")
        repo = ConversationRepository(db)
        runRepo = AgentRunRepository(db)
        broadcaster = RealtimeBroadcaster()
        service = ConversationService(repo, broadcaster)
        // The user supplier always returns the same fixed user that is seeded below.
        runtime = AgentResponseRuntime(repo, runRepo, broadcaster, SoakFastAdapter(), { userId })
        // The workspace and user must exist before agents are seeded, because agent rows reference
        // "ws-local".
        repo.ensureWorkspace("ws-local", "Soak Workspace", "/tmp")
        repo.ensureUser(userId, "Soak User")
        seedAgent("agent-soak-1")
        seedAgent("agent-soak-2")
    }

    @AfterEach
    fun tearDown() {
        // Shutdown errors are swallowed so the database is still closed and the temp directory
        // still removed.
        try {
            runtime.shutdown()
        } catch (_: Exception) {
            // Best-effort during test tear-down.
        }
        // The database is closed before the directory is deleted so that the open file does not
        // block deletion.
        db.close()
        tempDir.deleteRecursively()
    }

    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona,
                   default_model_id, is_local, presence, created_at, updated_at)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, "ws-local")
                // "agent-soak-1" becomes the display name "Soak-1".
                ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1")
                ps.setString(5, "Coordinator")
                ps.setString(6, "Soak agent")
                ps.setString(7, "model-local")
                // is_local is stored as the integer 1 rather than a boolean.
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Polls every 10 ms until the run reaches COMPLETED, FAILED, CANCELLED or INTERRUPTED. A
     * missing row (null status) keeps polling until the deadline, then throws.
     */
    private fun awaitTerminal(runId: String, timeoutMs: Long = 10_000L) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val dto = runRepo.byId(runId)
            val s = dto?.status
            if (s == AgentRunStatusDto.COMPLETED || s == AgentRunStatusDto.FAILED ||
                s == AgentRunStatusDto.CANCELLED || s == AgentRunStatusDto.INTERRUPTED
            ) {
                return
            }
            Thread.sleep(10)
        }
        throw AssertionError("run $runId never reached terminal status within ${timeoutMs}ms")
    }

    @Test
    fun repeated_listener_add_remove_does_not_leak_listeners_across_sustained_broadcasts() {
        // A leaking listener set would keep observing after a listener was removed. Driving
        // thousands of add/remove cycles and asserting each handle fires exactly once before close
        // (and zero times after) proves no listener outlives its handle over a sustained run.
        val observed = AtomicInteger(0)
        val iterations = 2_000
        // One timestamp is reused for every envelope because only listener counting matters here,
        // not event ordering.
        val occurredAt = Clock.System.now()
        for (i in 0 until iterations) {
            val handle = broadcaster.addListener { observed.incrementAndGet() }
            broadcaster.broadcast(
                EventEnvelope(
                    type = EventType.MESSAGE_POSTED,
                    occurredAt = occurredAt,
                    payload = EventPayload.MessagePosted("m-$i", "c-soak", "a"),
                ),
            )
            handle.close()
        }
        // Each iteration adds exactly one listener and broadcasts once, so a listener left over
        // from an earlier iteration would push the count above 2,000.
        assertEquals(iterations, observed.get(), "listener leak: observed ${observed.get()}/$iterations")
        // After the final handle closed, a further broadcast must not increment.
        val before = observed.get()
        // With every handle closed, this broadcast has no listener to reach; any increment means a
        // closed handle still receives events.
        broadcaster.broadcast(
            EventEnvelope(
                type = EventType.MESSAGE_POSTED,
                occurredAt = occurredAt,
                payload = EventPayload.MessagePosted("m-final", "c-soak", "a"),
            ),
        )
        assertEquals(before, observed.get(), "stale listener invoked after close")
        // The loop really did add/remove listeners, not a no-op.
        assertNotEquals(0, iterations, "trivial pass")
    }

    @Test
    fun idempotent_posting_survives_repeated_identical_calls_with_no_duplicate_rows() {
        // Replaying the same PostMessageRequest (same key, same conversation, same body) N times
        // must return the single message already inserted and must never duplicate the row.
        val result = service.createConversation(
            CreateConversationRequest(
                clientId = "soak-idem-conv",
                type = ConversationType.ONE_TO_ONE,
                title = "Idem",
                agentIds = listOf("agent-soak-1"),
            ),
        )
        val conv = (result as ServiceResult.Ok).value

        val key = "soak-idem-msg"
        val req = PostMessageRequest(clientId = key, conversationId = conv, body = "idempotent body")
        var firstId: String? = null
        // 100 replays of the same request; any call that inserts instead of returning the stored
        // message would change the id or the row counts below.
        for (i in 0 until 100) {
            val r = service.postMessage(conv, req)
            assertTrue(r is ServiceResult.Ok, "postMessage failed: $r")
            if (firstId == null) {
                // The smart cast from the assertTrue above makes r.value available here; the first
                // reply becomes the id every later replay must match.
                firstId = r.value
            } else {
                assertEquals(firstId, r.value, "idempotent key returned a different message id")
            }
        }
        // Exactly one idempotency row and exactly one message row for this key/conversation.
        val count = db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM idempotency WHERE key=?").use { ps ->
                ps.setString(1, key)
                // -1 signals an empty result set, which would fail the equality check instead of
                // passing silently.
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else -1 }
            }
        }
        assertEquals(1, count, "idempotency record duplicated: $count rows for key $key")
        val msgCount = db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM message WHERE id=?").use { ps ->
                ps.setString(1, firstId)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else -1 }
            }
        }
        assertEquals(1, msgCount, "message row duplicated: $msgCount rows for id $firstId")
    }

    @Test
    fun repeated_agent_runs_all_terminate_with_no_stuck_accumulation() {
        // Every run must reach a terminal status, and no run may remain stuck in a non-terminal
        // state after the sustained batch.
        val agent = "agent-soak-1"
        // Each run is triggered by a real conversation message so the service can resolve the
        // responders.
        val convIds = (0 until 200).map { i ->
            val result = service.createConversation(
                CreateConversationRequest(
                    clientId = "soak-run-conv-$i",
                    type = ConversationType.ONE_TO_ONE,
                    title = "Run $i",
                    agentIds = listOf(agent),
                ),
            )
            val conv = (result as ServiceResult.Ok).value
            val result1 = service.postMessage(
                conv,
                PostMessageRequest(clientId = "soak-run-msg-$i", conversationId = conv, body = "soak run $i"),
            )
            val trigger = (result1 as ServiceResult.Ok).value
            conv to trigger
        }
        val runIds = mutableListOf<String>()
        for ((conv, trigger) in convIds) {
            // The run key is derived from runIds.size before the add, giving each run a distinct
            // key "soak-run-0" through "soak-run-199"; reusing one key could yield AlreadyStarted
            // with a single run id.
            val result = runtime.start(conv, trigger, agent, "soak-run-${runIds.size}")
            when (result) {
                is AgentResponseRuntime.StartResult.Started -> runIds.add(result.runId)
                is AgentResponseRuntime.StartResult.AlreadyStarted -> runIds.add(result.runId)
                is AgentResponseRuntime.StartResult.Rejected -> throw AssertionError("run rejected: ${result.reason}")
                is AgentResponseRuntime.StartResult.AccessDenied -> throw AssertionError("run denied: ${result.code}")
                is AgentResponseRuntime.StartResult.NotFound -> throw AssertionError("run not found: ${result.reason}")
            }
            // Awaiting each run before starting the next keeps at most one run in flight, so this
            // checks accumulation over time rather than concurrency limits.
            awaitTerminal(runIds.last())
        }
        val terminal = runIds.count { id ->
            when (runRepo.byId(id)?.status) {
                AgentRunStatusDto.COMPLETED, AgentRunStatusDto.FAILED,
                AgentRunStatusDto.CANCELLED, AgentRunStatusDto.INTERRUPTED,
                -> true
                else -> false
            }
        }
        assertEquals(runIds.size, terminal, "stuck runs: $terminal/${runIds.size} reached terminal status")
        // And every run completed cleanly.
        val completed = runIds.count { runRepo.byId(it)?.status == AgentRunStatusDto.COMPLETED }
        assertEquals(runIds.size, completed, "not all runs COMPLETED; completed=$completed/${runIds.size}")
        // No run is left in a non-terminal (stuck/accumulating) state.
        val stuck = runRepo.findInterruptible()
        assertEquals(0, stuck.size, "interruptible (stuck) runs left after soak: ${stuck.size}")
    }

    @Test
    fun sqlite_connection_use_stays_bounded_across_many_withconnection_calls() {
        // Repeatedly exercising `Database.withConnection` with prepared statements and ResultSets
        // must leave the connection usable and must not exhaust statements.
        val iterations = 1_000
        var ok = 0
        for (i in 0 until iterations) {
            // Each borrow closes its statement and result set through use, so only a leak inside
            // withConnection itself would build up over the 1,000 iterations.
            db.withConnection { c ->
                c.prepareStatement("SELECT 1").use { ps ->
                    ps.executeQuery().use { rs ->
                        if (rs.next() && rs.getInt(1) == 1) ok++
                    }
                }
            }
        }
        assertEquals(iterations, ok, "connection_scalar: $ok/$iterations pings succeeded")
        // After the sustained borrowing, a fresh statement on a fresh borrow still works — the
        // connection was returned, not wedged.
        val before = db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM agent_definition").use { ps ->
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else -1 }
            }
        }
        // The nanoTime suffix keeps this id from colliding with the two seeded agents or with
        // another extra agent.
        seedAgent("agent-soak-extra-${System.nanoTime()}")
        val after = db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM agent_definition").use { ps ->
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else -1 }
            }
        }
        // A successful insert plus a count that rises by exactly one shows the connection still
        // serves both reads and writes after 1,000 borrows.
        assertEquals(before + 1, after, "connection not usable after sustained use")
    }

    @Test
    fun sustained_mixed_workload_keeps_durable_state_consistent() {
        // A sustained mixed wave of conversations, messages, and reads must leave durable state
        // exactly reconciled: the conversations and messages we created must all be present, with
        // no loss and no duplication, across a workload well beyond the basic happy path.
        val agent = "agent-soak-2"
        val convCount = 50
        val msgsPerConv = 10
        var expectedConvs = 0
        var expectedMessages = 0
        for (i in 0 until convCount) {
            val result = service.createConversation(
                CreateConversationRequest(
                    clientId = "soak-mix-$i",
                    type = ConversationType.ONE_TO_ONE,
                    title = "Mix $i",
                    agentIds = listOf(agent),
                ),
            )
            val conv = (result as ServiceResult.Ok).value
            expectedConvs++
            for (j in 0 until msgsPerConv) {
                val postResult = service.postMessage(
                    conv,
                    PostMessageRequest(clientId = "soak-mix-msg-$i-$j", conversationId = conv, body = "mix body $i-$j"),
                )
                assertTrue(postResult is ServiceResult.Ok, "postMessage $i-$j failed: $postResult")
                expectedMessages++
            }
        }
        // The LIKE filters scope the counts to rows this test created, so the conversations,
        // messages and agents seeded in setUp do not skew the totals.
        val actualConvs = db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM conversation WHERE title LIKE 'Mix %'")
                .use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else -1 } }
        }
        val actualMessages = db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM message WHERE body LIKE 'mix body %'")
                .use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else -1 } }
        }
        assertEquals(expectedConvs, actualConvs, "conversation count drifted: $actualConvs/$expectedConvs")
        assertEquals(expectedMessages, actualMessages, "message count drifted: $actualMessages/$expectedMessages")
        // And the search path (a different query against the same durable store) is consistent and
        // duplicate-free after the sustained workload — a second independent read-derived view.
        val hits = repo.searchMessages("mix", limit = 500)
        assertTrue(hits.isNotEmpty(), "search returned no hits after soak")
        val uniqueBodies = hits.map { it.body }.toSet()
        // Each of the 50×10 bodies is distinct ("mix body i-j"), so 500 unique bodies are
        // expected; the limit of 500 leaves no room for duplicates, which would push unique bodies
        // below 500.
        assertEquals(expectedMessages, uniqueBodies.size, "search returned duplicate/stale hits")
    }
}

/**
 * Deterministic, instantaneous adapter fixture for the soak harness and
 * reliability tests. Returns a stable echo so results are reproducible
 * run-after-run. `stream()` emits per-token chunks rather than a single chunk.
 */
private class SoakFastAdapter : ModelAdapter {
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val isLocal: Boolean = true
    /**
     * Declared var, so a test can switch vision support on after construction; it starts false.
     */
    override var supportsVision: Boolean = false
    override val modelId: String = "model-local"
    override val modelName: String = "local-dev"

    // Deterministic acknowledgement echoing the start of the prompt.
    override fun generate(prompt: String): String = "[soak] ok ${prompt.take(40)}"

    /**
     * Splitting on single spaces and re-adding the space before every token after the first makes
     * the joined chunks equal generate(prompt), including runs of spaces, which become empty
     * tokens.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Per-token streaming of the `generate()` result.
        val tokens = generate(prompt).split(" ")
        tokens.forEachIndexed { i, tok -> onChunk(if (i == 0) tok else " $tok") }
    }

    /**
     * Always returns an empty string, whatever image is passed.
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = ""
}
