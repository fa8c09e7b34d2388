/*
 * Measures wall-clock baselines for conversation creation, message posting, full-text message
 * search and agent runs against a real SQLite database. Each test builds fresh repositories, a
 * service and a runtime in setUp over a database file in its temp directory, and seeds a workspace
 * and user before any agent row is inserted. Tests seed agents with direct SQL, make warm-up
 * calls, then time a loop with System.nanoTime and assert that the integer per-call average stays
 * under a budget. Agent runs use PerfFastAdapter, a canned in-process model, so run timings leave
 * out real model latency.
 */
package app.host.reliability

import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.model.ModelAdapter
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.domain.ModelProvider
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.sql.Connection
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Performance regression baselines.
 *
 * A real SQLite database is opened per test in a temp directory, and all
 * timings use System.nanoTime.
 */
class PerformanceBaselineTest {

    /**
     * This is a property initializer, and JUnit Jupiter creates a new test instance per test
     * method by default, so each test gets its own directory and database file.
     */
    private val tempDir: File = createTempDir("colter-perf-test")
    private lateinit var db: Database
    private lateinit var repo: ConversationRepository
    private lateinit var runRepo: AgentRunRepository
    private lateinit var broadcaster: RealtimeBroadcaster
    private lateinit var service: ConversationService
    private lateinit var runtime: AgentResponseRuntime
    private val userId = "user-local"

    @BeforeEach
    fun setUp() {
        // The database file sits inside tempDir, so deleting the directory in tearDown removes it
        // too.
        db = Database.open(tempDir.absolutePath + "/app.db")
        repo = ConversationRepository(db)
        runRepo = AgentRunRepository(db)
        broadcaster = RealtimeBroadcaster()
        service = ConversationService(repo, broadcaster)
        // userProvider always returns userId, so every run acts as the user that
        // seedWorkspaceAndUser creates.
        runtime = AgentResponseRuntime(repo, runRepo, broadcaster, PerfFastAdapter(), userProvider = { userId })
        seedWorkspaceAndUser()
    }

    @AfterEach
    fun tearDown() {
        // Shutdown errors are swallowed so the database still closes and the directory is still
        // deleted; the runtime is stopped before the database is closed.
        try { runtime.shutdown() } catch (e: Exception) {}
        db.close()
        tempDir.deleteRecursively()
    }

    private fun seedWorkspaceAndUser() {
        // Agents inserted by seedAgent reference the workspace id "ws-local" created here.
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Local User")
    }

    /**
     * Inserts an agent row directly. Its name is derived from the id, e.g. "agent-perf-1" loses
     * its prefix to "perf-1" and is capitalized to "Perf-1". default_model_id matches
     * PerfFastAdapter.modelId.
     */
    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona,
                   default_model_id, is_local, presence, created_at, updated_at)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, "ws-local"); ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1"); ps.setString(5, "Coordinator"); ps.setString(6, "Seed agent")
                ps.setString(7, "model-local"); ps.setInt(8, 1); ps.setString(9, "ONLINE")
                ps.setString(10, now); ps.setString(11, now); ps.executeUpdate()
            }
        }
    }

    /**
     * Polls the run every 10ms until the deadline. A missing run gives a null status and keeps
     * polling. COMPLETED, FAILED, CANCELLED and INTERRUPTED all count as terminal, so a run that
     * finished badly still returns normally.
     */
    private fun awaitTerminal(runId: String, timeoutMs: Long = 10_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val s = runRepo.byId(runId)?.status
            if (s == AgentRunStatusDto.COMPLETED || s == AgentRunStatusDto.FAILED ||
                s == AgentRunStatusDto.CANCELLED || s == AgentRunStatusDto.INTERRUPTED) return
            Thread.sleep(10)
        }
        throw AssertionError("run $runId never reached terminal status within ${timeoutMs}ms")
    }

    // ------------------------------------------------------------------
    // Baseline 1: conversation creation throughput.
    // ------------------------------------------------------------------
    @Test
    fun `conversation creation baseline is sub-50ms per call at scale`() {
        seedAgent("agent-perf-1")
        // The warm-up results are not checked, and the warm-up mutation ids ("warm-conv-i") differ
        // from the timed ones ("perf-conv-i").
        warmupConversations(count = 20, agentId = "agent-perf-1")

        val n = 250
        val start = System.nanoTime()
        repeat(n) { i ->
            val r = service.createConversation(
                CreateConversationRequest(
                    clientMutationId = "perf-conv-$i",
                    type = ConversationType.ONE_TO_ONE,
                    title = "Perf $i",
                    participantAgentIds = listOf("agent-perf-1"),
                )
            )
            assertTrue(r is ServiceResult.Ok, "createConversation $i failed: $r")
        }
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        // This uses integer division, so with 250 calls any total under 12,500ms gives at most
        // 49ms and passes; 3,000ms gives 12.
        val perCallMs = elapsedMs / n
        // 50ms/call budget.
        assertTrue(perCallMs < 50, "conversation creation baseline regressed: ${perCallMs}ms/call over $n calls (total ${elapsedMs}ms)")
    }

    // ------------------------------------------------------------------
    // Baseline 2: message posting throughput.
    // ------------------------------------------------------------------
    @Test
    fun `message posting baseline is sub-20ms per call at scale`() {
        seedAgent("agent-perf-1")
        val result = service.createConversation(
            CreateConversationRequest(
                clientMutationId = "perf-conv", type = ConversationType.ONE_TO_ONE,
                title = "Msgs", participantAgentIds = listOf("agent-perf-1"))
        )
        // The cast throws a ClassCastException if creation did not return Ok, which ends the test
        // before any timing.
        val conv = (result as ServiceResult.Ok).value

        // Warm up the prepared-statement cache + JIT.
        repeat(20) { i -> service.postMessage(conv, PostMessageRequest("warm-$i", conv, "warm $i")).also { assertTrue(it is ServiceResult.Ok, "warmup postMessage failed: $it") } }

        val n = 500
        val start = System.nanoTime()
        repeat(n) { i ->
            val r = service.postMessage(
                conv, PostMessageRequest("msg-perf-$i", conv, "message body $i ten Tokens")
            )
            assertTrue(r is ServiceResult.Ok, "postMessage $i failed: $r")
        }
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        // With 500 calls the budget is effectively a total under 10,000ms, because 9,999 / 500
        // truncates to 19.
        val perCallMs = elapsedMs / n
        // 20ms/call budget.
        assertTrue(perCallMs < 20, "message posting baseline regressed: ${perCallMs}ms/call over $n calls (total ${elapsedMs}ms)")
    }

    // ------------------------------------------------------------------
    // Baseline 3: FTS5 message search throughput.
    // ------------------------------------------------------------------
    @Test
    fun `fts message search baseline is sub-50ms per query at scale`() {
        seedAgent("agent-perf-1")
        val result = service.createConversation(
            CreateConversationRequest(
                clientMutationId = "perf-search", type = ConversationType.GROUP,
                title = "Search", participantAgentIds = listOf("agent-perf-1"))
        )
        val conv = (result as ServiceResult.Ok).value
        // Seed enough rows that the FTS5 index has real density.
        val seeded = 2000
        // Every hundredth index (0, 100, …, 1900) gets the rare body, giving 20 canary rows among
        // 1,980 filler rows. The seed results are not asserted.
        repeat(seeded) { i ->
            val body = if (i % 100 == 0) "rarecanary token special $i" else "common filler message number $i"
            service.postMessage(conv, PostMessageRequest("seed-$i", conv, body))
        }

        // Warm up the prepared statement + FTS5 page cache.
        repeat(20) { repo.searchMessages("common") }

        val n = 200
        val queries = listOf("common", "filler", "rarecanary", "special", "token")
        val start = System.nanoTime()
        // Queries cycle by i % 5, so each of the five terms runs 40 times. The results are
        // discarded and only the elapsed time is asserted.
        repeat(n) { i ->
            repo.searchMessages(queries[i % queries.size], limit = 50)
        }
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        // With 200 queries any total under 10,000ms passes.
        val perQueryMs = elapsedMs / n
        // 50ms/query budget over a 2k-row index.
        assertTrue(perQueryMs < 50, "FTS5 message search baseline regressed: ${perQueryMs}ms/query over $n queries (total ${elapsedMs}ms)")
    }

    // ------------------------------------------------------------------
    // Baseline 4: agent run throughput.
    // ------------------------------------------------------------------
    @Test
    fun `agent run throughput baseline is 50 runs in under 5 seconds`() {
        seedAgent("agent-perf-1")
        seedAgent("agent-perf-2")
        seedAgent("agent-perf-3")
        // Each run needs a trigger message in its conversation.
        val agents = listOf("agent-perf-1", "agent-perf-2", "agent-perf-3")
        // Agents are assigned round-robin by i % 3, so agent-perf-1 gets 17 of the 50
        // conversations and the other two get 16 each. Every conversation also gets exactly one
        // posted trigger message.
        val convIds = (0 until 50).map { i ->
            val agent = agents[i % agents.size]
            val result = service.createConversation(
                CreateConversationRequest(
                    clientMutationId = "thr-conv-$i", type = ConversationType.ONE_TO_ONE,
                    title = "Throughput $i", participantAgentIds = listOf(agent))
            )
            val conv = (result as ServiceResult.Ok).value
            // Add a trigger message.
            service.postMessage(
                conv, PostMessageRequest("thr-msg-$i", conv, "run the thing $i")
            ).also { assertTrue(it is ServiceResult.Ok, "trigger postMessage failed: $it") }
            conv to agent
        }

        // Creating conversations and posting triggers happen before the clock starts. Only the
        // trigger lookup, run start and completion wait are timed.
        val start = System.nanoTime()
        val runIds = mutableListOf<String>()
        convIds.forEachIndexed { round, (conv, agent) ->
            // Find the most recent message in the conversation to use as trigger.
            val trigger = db.withConnection { c: Connection ->
                c.prepareStatement("SELECT id FROM message WHERE conversation_id=? ORDER BY created_at DESC LIMIT 1").use { ps ->
                    ps.setString(1, conv)
                    // error throws an IllegalStateException if the conversation has no message
                    // row, failing the test inside the timed loop.
                    ps.executeQuery().use { rs -> if (rs.next()) rs.getString("id") else error("no trigger") }
                }
            }
            // Each round uses a distinct key "thr-run-<round>". AlreadyStarted still records its
            // runId, and the three other outcomes fail the test at once.
            when (val r = runtime.start(conv, trigger, agent, "thr-run-$round")) {
                is AgentResponseRuntime.StartResult.Started -> runIds.add(r.runId)
                is AgentResponseRuntime.StartResult.AlreadyStarted -> runIds.add(r.runId)
                is AgentResponseRuntime.StartResult.Rejected ->
                    throw AssertionError("run rejected: ${r.reason}")
                is AgentResponseRuntime.StartResult.AccessDenied ->
                    throw AssertionError("run denied: ${r.code}")
                is AgentResponseRuntime.StartResult.NotFound ->
                    throw AssertionError("run not found: ${r.reason}")
            }
            // Block until each run reaches a terminal state so the measured
            // time includes completion, not just dispatch.
            awaitTerminal(runIds.last())
        }
        // The elapsed time covers all 50 rounds, including every lookup, start and poll sleep.
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        // 5s budget for 50 sequential runs.
        assertTrue(elapsedMs < 5_000, "agent run throughput baseline regressed: 50 runs took ${elapsedMs}ms")

        // awaitTerminal also returns on FAILED, CANCELLED or INTERRUPTED, so this count is what
        // proves every run actually completed.
        val completed = runIds.count { runRepo.byId(it)?.status == AgentRunStatusDto.COMPLETED }
        assertEquals(runIds.size, completed, "not all runs completed; completed=$completed/${runIds.size}")
    }

    private fun warmupConversations(count: Int, agentId: String) {
        repeat(count) { i ->
            service.createConversation(
                CreateConversationRequest(
                    clientMutationId = "warm-conv-$i", type = ConversationType.ONE_TO_ONE,
                    title = "Warm $i", participantAgentIds = listOf(agentId))
            )
        }
    }

}

/**
 * A model adapter that does no I/O. generate returns "[perf] ok " followed by the first 40
 * characters of the prompt.
 */
private class PerfFastAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true; override val supportsVision = false; override val modelId = "model-local"; override val modelName = "local-dev"
    override fun generate(prompt: String) = "[perf] ok ${prompt.take(40)}"
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Splits on single spaces and puts a space back before every token but the first, so the
        // chunks join back into exactly what generate returns. For example, "[perf] ok hi" streams
        // as "[perf]", " ok", " hi".
        generate(prompt).split(" ").forEachIndexed { i, t -> onChunk(if (i == 0) t else " $t") }
    }
    /**
     * Returns an empty string without reading the image bytes or MIME type; supportsVision is
     * false.
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = ""
}
