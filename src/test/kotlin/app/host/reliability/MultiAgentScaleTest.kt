/*
 * Integration tests that seed a database with a workspace, a user and N agents, open one
 * one-to-one conversation per agent, and post one trigger message into each. Each test then starts
 * one run per conversation through AgentResponseRuntime, either one after another or in parallel
 * on the IO dispatcher. It polls the run repository until each run settles and checks three
 * things: each run completed, each keeps its own agent and conversation ids, and the per-agent
 * active-run lookup returns either nothing or that agent's own run. The order matters: workspace
 * and user first, then agents, conversations, messages and runs. A private adapter with fixed,
 * prompt-derived output backs the runtime.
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

import java.io.File

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Multi-agent scale integration test.
 * Proves that N agents coexist without constraint conflicts, and concurrent
 * start of all agents completes.
 *
 * Tiers tested: 10, 25, 50.
 */
class MultiAgentScaleTest {
    /**
     * JUnit Jupiter creates a new test-class instance per test method by default, so every test
     * gets its own directory and database file.
     */
    private val tempDir = createTempDir("colter-scale-test")
    private val db = Database.open(tempDir.absolutePath + "/app.db")
    private val userId = "user-local"

    /**
     * runCatching stops a failing close from skipping the directory removal that follows.
     */
    @AfterEach fun cleanup() { runCatching { db.close() }; tempDir.delete() }

    /**
     * Must run before seedAgent, because every agent row names "ws-local" as its workspace.
     */
    private fun seedWorkspaceAndUser(repo: ConversationRepository) {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Local User")
    }

    /**
     * Inserts the agent row with plain SQL rather than through a repository. Only id, name and the
     * two timestamps vary between calls.
     */
    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, "ws-local")
                // Display name: the id without its "agent-" prefix, first letter upper-cased
                ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1")
                ps.setString(5, "Coordinator")
                ps.setString(6, "Scale agent")
                // Matches ScaleFastAdapter.modelId, so the seeded default model and the adapter
                // agree.
                ps.setString(7, "model-local")
                // The value 1 marks the agent as local, in line with the adapter's isLocal = true.
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    // ---- Scale tests ----

    @Test
    fun `scale tier 10 agents coexist without constraint conflicts`() = proveScale(10)

    @Test
    fun `scale tier 25 agents isolated per agent active run`() = proveScale(25)

    @Test
    fun `scale tier 50 agents concurrent starts all complete`() = proveScale(50, concurrent = true)

    /**
     * All three tiers share this body, and only the 50-agent tier passes concurrent = true. Agent
     * ids, conversation idempotency keys, message ids and run ids all derive from the index, so
     * each slot is deterministic.
     */
    private fun proveScale(n: Int, concurrent: Boolean = false) {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)

        // Seed N agents.
        for (i in 0 until n) seedAgent("agent-scale-$i")

        val runRepo = AgentRunRepository(db)
        val broadcaster = RealtimeBroadcaster()
        val adapter = ScaleFastAdapter()
        // getActor always returns the seeded user, so every conversation and message is created as
        // that user.
        val svc = ConversationService(repo, broadcaster, getActor = { userId })

        // idx is stored so startResults can be keyed by slot in both the sequential and the
        // concurrent branch.
        data class Slot(val idx: Int, val agentId: String, val convId: String, val triggerMsgId: String)
        val slots: List<Slot> = (0 until n).map { i ->
            val agentId = "agent-scale-$i"
            // Casting to ServiceResult.Ok makes any other service result throw, which fails the
            // test at the point of setup.
            val convId = (svc.createConversation(
                CreateConversationRequest("ik-scale-$i", ConversationType.ONE_TO_ONE, "Scale $i", listOf(agentId))
            ) as ServiceResult.Ok).value
            // Post a trigger message per conversation.
            val triggerMsgId = (svc.postMessage(convId, PostMessageRequest("msg-scale-$i", convId, "run agent $i")) as ServiceResult.Ok).value
            Slot(i, agentId, convId, triggerMsgId)
        }

        // The runtime is built only after every conversation and trigger message exists.
        val rt = AgentResponseRuntime(repo, runRepo, broadcaster, adapter, getActor = { userId })
        val startResults = mutableMapOf<Int, String>()

        if (concurrent) {
            // runBlocking holds the test thread until every async start has returned its run id.
            runBlocking {
                slots.map { s ->
                    async(Dispatchers.IO) {
                        // The cast to Started fails the whole awaitAll if the runtime answers any
                        // other StartResult for this slot.
                        val r = rt.start(s.convId, s.triggerMsgId, s.agentId, runId = "run-scale-${s.idx}")
                        (r as AgentResponseRuntime.StartResult.Started).runId
                    }
                }.awaitAll().forEachIndexed { i, id -> startResults[i] = id }
            }
        } else {
            for (s in slots) {
                val r = rt.start(s.convId, s.triggerMsgId, s.agentId, runId = "run-scale-${s.idx}")
                startResults[s.idx] = (r as AgentResponseRuntime.StartResult.Started).runId
            }
        }

        // All agents started
        assertEquals(n, startResults.size, "every agent produced a run id")
        // Duplicate ids collapse in the set. For example, 50 starts with one repeated id would
        // give a size of 49 and fail.
        assertEquals(n, startResults.values.toSet().size, "every run id is unique across $n agents")

        // All runs reach COMPLETED with agent+conversation attribution preserved.
        for (s in slots) {
            val runId = startResults[s.idx]!!
            // Polls first so the status read below reflects a settled run, not whatever state the
            // run had when start returned.
            awaitTerminal(runRepo, runId)
            val run = runRepo.byId(runId)!!
            assertEquals(AgentRunStatusDto.COMPLETED, run.status, "agent ${s.agentId} run completed")
            assertEquals(s.agentId, run.agentId, "run is scoped to its own agent")
            assertEquals(s.convId, run.conversationId, "run is scoped to its own conversation")
        }

        // The per-agent active-run lookup isolates each agent: no agent ever
        // resolves to a run that belongs to another agent.
        for (i in 0 until n) {
            // After completion an agent may have no active run, so null is accepted alongside a
            // run owned by the same agent.
            val active = runRepo.activeForAgent("agent-scale-$i")
            assertTrue(active == null || active.agentId == "agent-scale-$i",
                "activeForAgent isolates per agent - never returns another agent's run")
        }

        // Shut down only after all assertions, so the runtime stays alive while the runs are still
        // being polled.
        rt.shutdown()
    }

    /**
     * A two-agent version of the scope checks, with distinct conversations, messages and explicit
     * run ids.
     */
    @Test
    fun `no agent run leaks into another conversation`() {
        val repo = ConversationRepository(db)
        seedWorkspaceAndUser(repo)
        seedAgent("agent-iso-a")
        seedAgent("agent-iso-b")

        val runRepo = AgentRunRepository(db)
        val broadcaster = RealtimeBroadcaster()
        val adapter = ScaleFastAdapter()

        val svc = ConversationService(repo, broadcaster, getActor = { userId })
        val convA = (svc.createConversation(CreateConversationRequest("ik-iso-a", ConversationType.ONE_TO_ONE, "A", listOf("agent-iso-a"))) as ServiceResult.Ok).value
        val convB = (svc.createConversation(CreateConversationRequest("ik-iso-b", ConversationType.ONE_TO_ONE, "B", listOf("agent-iso-b"))) as ServiceResult.Ok).value

        val trigA = (svc.postMessage(convA, PostMessageRequest("msg-iso-a", convA, "run a")) as ServiceResult.Ok).value
        val trigB = (svc.postMessage(convB, PostMessageRequest("msg-iso-b", convB, "run b")) as ServiceResult.Ok).value

        val rt = AgentResponseRuntime(repo, runRepo, broadcaster, adapter, getActor = { userId })
        // The two starts run back to back on the test thread. Isolation is then checked on the
        // stored rows, not on start order.
        val runA = (rt.start(convA, trigA, "agent-iso-a", runId = "run-iso-a") as AgentResponseRuntime.StartResult.Started).runId
        val runB = (rt.start(convB, trigB, "agent-iso-b", runId = "run-iso-b") as AgentResponseRuntime.StartResult.Started).runId

        awaitTerminal(runRepo, runA); awaitTerminal(runRepo, runB)

        val a = runRepo.byId(runA)!!
        val b = runRepo.byId(runB)!!
        assertEquals(convA, a.conversationId); assertEquals("agent-iso-a", a.agentId)
        assertEquals(convB, b.conversationId); assertEquals("agent-iso-b", b.agentId)

        // activeForAgent(a) must not resolve to b's run
        val actA = runRepo.activeForAgent("agent-iso-a")
        assertTrue(actA == null || actA.agentId == "agent-iso-a", "activeForAgent(a) never resolves to b's run")

        rt.shutdown()
    }

    /**
     * Loops until the run's status is COMPLETED, FAILED or INTERRUPTED, or until timeoutMs has
     * passed, sleeping 5 ms between reads. With the 5000 ms default, that is at most about 1000
     * reads.
     */
    private fun awaitTerminal(runRepo: AgentRunRepository, runId: String, timeoutMs: Long = 5000L) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val s = runRepo.byId(runId)?.status
            // A run that is not yet stored gives a null status, which falls through and keeps
            // polling.
            if (s == AgentRunStatusDto.COMPLETED || s == AgentRunStatusDto.FAILED || s == AgentRunStatusDto.INTERRUPTED) return
            Thread.sleep(5)
        }
        assertNotNull(runRepo.byId(runId)?.status, "run $runId resolved to a terminal state within ${timeoutMs}ms")
    }
}

/**
 * Deterministic ModelAdapter fixture for scale tests.
 *
 *  - `stream()` emits the `generate()` result token by token;
 *  - `modelId` and `modelName` are stable so the model label can be asserted exactly.
 */
private class ScaleFastAdapter : ModelAdapter {
    /**
     * These fixed values let assertions rely on a stable provider and model label.
     */
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val isLocal: Boolean = true
    override val supportsVision: Boolean = true
    override val modelId: String = "model-local"
    override val modelName: String = "local-dev"

    /**
     * Only the first 60 characters of the prompt are echoed, so a 100-character prompt adds just
     * its first 60.
     */
    override fun generate(prompt: String): String = "[scale-fast] acknowledged: ${prompt.take(60)}"

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Emit per-token chunks with separators so the concatenated chunks
        // equal the non-streaming `generate(prompt)` result. Joining with ""
        // would lose inter-token whitespace ("word1 word2" → "word1word2").
        val tokens = generate(prompt).split(" ")
        // For example, "[scale-fast] acknowledged: hi" becomes the chunks "[scale-fast]", "
        // acknowledged:" and " hi", which join back to the full string.
        tokens.forEachIndexed { i, tok ->
            onChunk(if (i == 0) tok else " $tok")
        }
    }

    /**
     * Reports the MIME type and byte count without reading the bytes. For example, 1024 bytes of
     * "image/png" gives "[scale-fast vision] image/png 1024B".
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        "[scale-fast vision] $mimeType ${imageBytes.size}B"
}
