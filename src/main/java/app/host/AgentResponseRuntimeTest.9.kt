package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.model.ModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.UpdateConversationRequest
import java.sql.Connection
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {

    /**
     * Every test instance opens the same file path under tempDir, so rows persist between tests;
     * seeding therefore relies on ensure calls and INSERT OR IGNORE.
     */
    private val db: Database = Database.open("${tempDir.absolutePath}/app.db")
    private val repo: ConversationRepository = ConversationRepository(db)
    private val runRepo: AgentRunRepository = AgentRunRepository(db)
    private val broadcaster = RealtimeBroadcaster()
    private val service =
        ConversationService(repo, broadcaster, currentUserIdProvider = { "user-local" })

    private val userId = "user-local"

    @Test
    fun archived_conversation_rejects_start() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // Archiving happens after the trigger message is posted, so the rejection comes from the
        // archived state and not from a missing message.
        repo.updateConversation(
            conversationId = conv,
            userId = userId,
            patch = UpdateConversationRequest(archive = true),
        )
        val runtime = newRuntime(FastAdapter())
        val r = runtime.start(conv, triggerId, null, "start-archived")
        assertIs<AgentResponseRuntime.StartResult.Rejected>(r)
        runtime.shutdown()
    }

    // ===================== agent-response-streaming ======================

    @Test
    fun runtime_uses_assigned_model_from_resolver_and_records_it_on_run() {
        // streaming-and-persistence: the adapter is chosen by the ASSIGNED-MODEL RESOLVER,
        // not the fixed placeholder. The resolver returns a DIFFERENT adapter whose message
        // we then assert landed on the run + message, proving the assigned model is honored.
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // Ignores both arguments and always returns the same assigned model, so any agent resolves
        // to the prefixed adapter.
        val resolver = AgentResponseRuntime.ModelResolver { agentId, _ ->
            AssignedModel(
                adapter = PrefixedAdapter("[resolved]", delayMs = 5),
                modelId = "mdl-assigned-99",
                modelName = "Assigned Coding Model",
                isLocal = true,
            )
        }
        val runtime = AgentResponseRuntime(
            repository = repo, runRepository = runRepo, broadcaster = broadcaster,
            adapter = FastAdapter(), // placeholder fallback — must NOT be used
            currentUserIdProvider = { userId }, modelResolver = resolver,
        )
        val result = runtime.start(conv, triggerId, null, "start-resolved") as AgentResponseRuntime.StartResult.Started
        awaitTerminal(result.runId)

        val run = runRepo.byId(result.runId)!!
        assertEquals("mdl-assigned-99", run.modelId, "run records the resolved assigned model id")
        assertEquals("Assigned Coding Model", run.modelName, "run records the resolved model name")
        assertTrue(run.isLocal, "run records the resolved execution location")
        val msg = repo.messageById(run.responseMessageId!!)!!
        assertTrue(msg.body.contains("[resolved]"), "response streamed through the resolved adapter: ${msg.body}")
        assertEquals("mdl-assigned-99", msg.modelId, "message records the resolved assigned model id")
        runtime.shutdown()
    }

    private fun newRuntime(adapter: ModelAdapter): AgentResponseRuntime =
        AgentResponseRuntime(repository = repo, runRepository = runRepo, broadcaster = broadcaster,
            adapter = adapter, currentUserIdProvider = { userId })
    private fun assertStoppedRun(
        runId: String,
        conversationId: String,
        expectedPartial: String,
        events: List<EventEnvelope>,
    ) {
        val run = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.CANCELLED, run.status)
        assertEquals(null, run.failureReason)
        assertNotNull(run.completedAt)
        // The stored partial body and the response message body must both equal the text streamed
        // before the stop, so the two records stay in step.
        val state = runRepo.partial(runId)!!
        assertEquals(expectedPartial, state.partialBody)
        val message = repo.messageById(run.responseMessageId!!)!!
        assertEquals(expectedPartial, message.body)
        // A user stop must not be recorded as an error: no ERROR-kind message may exist in the
        // conversation afterwards.
        assertFalse(repo.listMessages(conversationId).any { it.kind == MessageKind.ERROR })
        // A stop is reported through exactly one AGENT_RESPONSE_FAILED event and never a COMPLETED
        // event, so listeners see one terminal signal per run.
        assertEquals(
            1,
            events.count { it.type == EventType.AGENT_RESPONSE_FAILED },
            "only the user-stop event is emitted",
        )
        assertFalse(events.any { it.type == EventType.AGENT_RESPONSE_COMPLETED })
    }

    private fun countRunsForConversation(conv: String): Int {
        var n = 0
        db.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) FROM agent_run WHERE conversation_id = ?").use { ps ->
                ps.setString(1, conv)
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        n = rs.getInt(1)
                    }
                }
            }
        }
        return n
    }

    /** Test double: an [AgentResponseRuntime.ModelResolver] backed by an arbitrary lambda that streams text. */
    private fun newResolvedRuntime(stream: suspend String.(((String) -> Unit)) -> Unit): AgentResponseRuntime =
        AgentResponseRuntime(repository = repo, runRepository = runRepo, broadcaster = broadcaster,
            adapter = FastAdapter(), currentUserIdProvider = { userId },
            modelResolver = object : AgentResponseRuntime.ModelResolver {
                // Every run resolved here records modelId "mdl-adhoc", while the adapter's own
                // modelName "ad-hoc" differs from the recorded name "Ad-hoc".
                override fun resolve(agentId: String, defaultModelId: String?) = AssignedModel(
                    adapter = object : ModelAdapter {
                        override val modelName: String = "ad-hoc"
                        override val isLocal: Boolean = true
                        override suspend fun stream(prompt: String, emit: (String) -> Unit) { prompt.stream(emit) }
                    },
                    modelId = "mdl-adhoc", modelName = "Ad-hoc", isLocal = true,
                )
            })

    // ===================== helpers =====================

    private fun awaitTerminal(runId: String, timeoutMs: Long = 15_000) {
        // Polls the stored run rather than events, so it waits on what is persisted; any of the
        // four terminal statuses ends the wait, and the 20 ms sleep keeps the loop from hammering
        // the database.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val s = runRepo.byId(runId)?.status
            if (s == AgentRunStatusDto.COMPLETED || s == AgentRunStatusDto.FAILED ||
                s == AgentRunStatusDto.CANCELLED || s == AgentRunStatusDto.INTERRUPTED
            ) return
            Thread.sleep(20)
        }
        // Re-reads the run once more after the deadline so the failure message reports the last
        // status actually seen, or null if the run row never appeared.
        val s = runRepo.byId(runId)
        throw AssertionError("run $runId did not reach terminal status within ${timeoutMs}ms (last=${s?.status})")
    }

    /**
     * Unlike awaitTerminal, this waits for one exact status, so a run that passes through it and
     * moves on before a poll is taken will time out.
     */
    private fun awaitStatus(runId: String, status: AgentRunStatusDto, timeoutMs: Long = 15_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (runRepo.byId(runId)?.status == status) return
            Thread.sleep(20)
        }
        val s = runRepo.byId(runId)?.status
        throw AssertionError("run $runId did not reach $status within ${timeoutMs}ms (last=$s)")
    }

    /**
     * The key drives both the conversation request key and the message id "m-<key>", so seeding
     * twice in one test needs distinct keys.
     */
    private fun seedConversationWithHumanMessage(
        agentIds: List<String>,
        key: String = "k",
    ): Pair<String, String> {
        // Workspace and user rows must exist before agents and the conversation that refer to them
        // are inserted.
        seedWorkspaceAndUser()
        agentIds.forEach(::seedAgent)
        // The casts throw ClassCastException if the service returns anything but Ok, which fails
        // the test at seeding time.
        val conv = (service.createConversation(
            CreateConversationRequest(
                clientRequestKey = key,
                type = ConversationType.GROUP,
                title = "Test",
                agentIds = agentIds,
            ),
        ) as ServiceResult.Ok<String>).value
        val triggerId = (service.postMessage(
            conv, PostMessageRequest("m-$key", conv, "do the thing"),
        ) as ServiceResult.Ok<String>).value
        return conv to triggerId
    }

    private fun seedWorkspaceAndUser() {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Test User")
    }

    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, "ws-local")
                // Derives a display name, e.g. "agent-atlas" becomes "Atlas".
                ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1")
                ps.setString(5, "Coordinator")
                ps.setString(6, "Seed agent")
                ps.setString(7, "model-local")
                // is_local is stored as the integer 1, not a boolean.
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    /**
     * The trigger fires only for message inserts that carry an agent_run_id and an empty body, so
     * ordinary human messages still insert while those rows fail with RAISE(FAIL).
     */
    private fun createRejectingTrigger(connection: Connection): Boolean = connection.createStatement().use {
        it.execute(
            """
            CREATE TRIGGER reject_instruction_shell BEFORE INSERT ON message
            WHEN NEW.agent_run_id IS NOT NULL AND NEW.body = ''
            BEGIN SELECT RAISE(FAIL, 'synthetic instruction storage failure'); END
            """.trimIndent(),
        )
    }

    private fun finishInstructionExecution(
        executions: InstructionExecutionRepository,
        snapshot: InstructionExecutionSnapshot,
        unused: String,
        cancelled: Boolean,
    ) {
        executions.finish(snapshot.instructionId, cancelled)
    }

    private fun collectEntitlementEvent(
        events: CopyOnWriteArrayList<EventEnvelope>,
        event: EventEnvelope,
    ) { events += event }

    private fun collectStreamingEvent(events: MutableList<EventEnvelope>, event: EventEnvelope) {
        events += event
    }

    private fun collectProviderFailureEvent(events: MutableList<EventEnvelope>, event: EventEnvelope) {
        events += event
    }

}
