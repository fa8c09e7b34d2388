/*
 * Drives AgentResponseRuntime against a real on-disk SQLite database: each test seeds a workspace,
 * user, agents and a group conversation with one human trigger, starts a run through start or
 * startForMessage, polls the run repository until a status is reached, then checks the stored run,
 * response message, partial body and broadcast events. Model behaviour comes from adapters or
 * ModelResolver objects whose stream lambdas emit text, fail, block on a latch or wait for
 * cancellation, so stop, failure, shutdown and recovery can be timed exactly. Instruction tests
 * build an InstructionRunContext over a real git worktree and check that admission, cancellation,
 * recovery and the HTTP execution route settle run, instruction and session together. tearDown
 * closes the database and removes the directory after every test.
 */
package app.host

import app.host.account.PersonalExecutionGate
import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentResponseRuntime.StartResult.Started
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.model.ModelAdapter
import app.host.orchestration.InstructionExecutionService
import app.host.orchestration.InstructionRunContext
import app.host.orchestration.instructionExecutionRoutes
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.EvaluationRepository
import app.host.persistence.ImprovementRepository
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.host.persistence.InstructionRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.OrchestrationRepository
import app.host.persistence.ProviderRecord
import app.host.persistence.ProviderRepository
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.SessionRepository
import app.host.persistence.SkillAssignmentRepository
import app.host.persistence.SkillRepository
import app.host.persistence.SkillUsageEvidenceRepository
import app.host.persistence.ToolExecutionRepository
import app.host.persistence.WorktreeRepository
import app.host.provider.ModelProvider
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.BuiltinToolSecurityEnvelopes
import app.host.security.InMemoryCredentialStore
import app.host.security.PersonalWorkspaceReadAuthority
import app.host.security.ToolSecurityRegistry
import app.host.session.ApprovalService
import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.host.session.ToolRuntime
import app.host.skill.SkillService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.DependencyTypeDto
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.ExecuteToolRequest
import app.shared.contracts.http.ExecuteToolResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.InstructionExecutionResponse
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolInputDto
import app.shared.contracts.http.ToolOutputDto
import app.shared.contracts.http.UpdateAgentRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.contracts.http.WorktreeStatusDto
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.io.IOException
import java.sql.Connection
import java.sql.SQLException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.createTempDir
import kotlin.io.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * JUnit 5 creates a new instance for each test method by default, so every test gets its own temp
 * directory, database file, repositories and broadcaster from the field initialisers below.
 */
class AgentResponseRuntimeTest {
    /** Per-test temp dir holding its own database file. */
    internal val tempDir = createTempDir(prefix = "colter-agent-test")


    /**
     * Fields initialise in declaration order, so the database opens inside the directory created
     * just above, and the repositories, service and runtimes built later all share this one
     * database.
     */
    internal val db: Database = Database.open("${tempDir.absolutePath}/app.db")
    internal val repo: ConversationRepository = ConversationRepository(db)
    internal val runRepo: AgentRunRepository = AgentRunRepository(db)
    /**
     * Tests install an observer on this broadcaster to capture every event envelope the runtime
     * emits.
     */
    internal val broadcaster = RealtimeBroadcaster()
    /**
     * The service acts as user-local, the same id the runtimes' user provider returns, so
     * conversations it creates belong to the user the runtime checks against.
     */
    private val service = ConversationService(repo, broadcaster, userId = { "user-local" })

    internal val userId = "user-local"

    @Test
    fun archived_conversation_rejects_start() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // Archiving goes through an update patch, so the conversation still exists; start must
        // answer Rejected for it rather than NotFound.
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
        // The resolver ignores the agent and returns a prefixed adapter with its own model id,
        // name and local flag, so each of those values can be traced from the resolver to the
        // stored run and message.
        val resolver = AgentResponseRuntime.ModelResolver { agentId, _ ->
            AssignedModel(
                adapter = PrefixedAdapter("[resolved]", delayMs = 5),
                modelId = "mdl-assigned-99",
                modelName = "Assigned Coding Model",
                isLocal = true,
            )
        }
        // FastAdapter is passed only as the fallback; had it streamed the reply, the body would
        // lack the [resolved] prefix checked below.
        val runtime = AgentResponseRuntime(
            repository = repo, runRepository = runRepo, broadcaster = broadcaster,
            adapter = FastAdapter(), // placeholder fallback — must NOT be used
            currentUserIdProvider = { userId }, modelResolver = resolver,
        )
        val result = runtime.start(conv, triggerId, null, "start-resolved") as AgentResponseRuntime.StartResult.Started
        awaitTerminal(result.runId)

        // The run record keeps the resolved model's id, name and execution location, not the
        // fallback's.
        val run = runRepo.byId(result.runId)!!
        assertEquals("mdl-assigned-99", run.modelId, "run records the resolved assigned model id")
        assertEquals("Assigned Coding Model", run.modelName, "run records the resolved model name")
        assertTrue(run.isLocal, "run records the resolved execution location")
        val msg = repo.messageById(run.responseMessageId!!)!!
        assertTrue(msg.body.contains("[resolved]"), "response streamed through the resolved adapter: ${msg.body}")
        assertEquals("mdl-assigned-99", msg.modelId, "message records the resolved assigned model id")
        runtime.shutdown()
    }

    /**
     * Builds a runtime around the given adapter with no model resolver argument; tests that need
     * per-run model behaviour use newResolvedRuntime instead.
     */
    private fun newRuntime(adapter: ModelAdapter): AgentResponseRuntime =
        AgentResponseRuntime(repository = repo, runRepository = runRepo, broadcaster = broadcaster,
            adapter = adapter, currentUserIdProvider = { userId })
    /**
     * Checks what a user stop must leave behind: status CANCELLED with a completion time and no
     * failure reason, the stored partial and the response message both equal to expectedPartial,
     * no ERROR message in the conversation, exactly one AGENT_RESPONSE_FAILED event and no
     * completion event.
     */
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
        val state = runRepo.partial(runId)!!
        assertEquals(expectedPartial, state.partialBody)
        val message = repo.messageById(run.responseMessageId!!)!!
        assertEquals(expectedPartial, message.body)
        assertFalse(repo.listMessages(conversationId).any { it.kind == MessageKind.ERROR })
        // Exactly one: the stop notice itself. A second failed event, for example one raised by an
        // error the cancelled stream threw, makes the count 2 and fails the check.
        assertEquals(
            1,
            events.count { it.type == EventType.AGENT_RESPONSE_FAILED },
            "only the user-stop event is emitted",
        )
        assertFalse(events.any { it.type == EventType.AGENT_RESPONSE_COMPLETED })
    }

    /**
     * Counts rows straight from the agent_run table with SQL rather than through a repository
     * query, so the check does not depend on how the repository selects or filters runs.
     */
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
    private fun newResolvedRuntime(stream: suspend (String, (String) -> Unit) -> Any?): AgentResponseRuntime =
        AgentResponseRuntime(repository = repo, runRepository = runRepo, broadcaster = broadcaster,
            adapter = FastAdapter(), currentUserIdProvider = { userId },
            modelResolver = object : AgentResponseRuntime.ModelResolver {
                // Every run resolved here records modelId "mdl-adhoc" and the name "Ad-hoc". The
                // stream runs in the run's own coroutine, so a stop cancels it directly, and a
                // returned ModelAdapter.StreamResult reports the outcome.
                override suspend fun resolve(userId: String, agentId: String, skipEntitlementAndConsent: Boolean) =
                    AgentResponseRuntime.ModelResolver.ResolvedModel(
                        modelId = "mdl-adhoc", modelName = "Ad-hoc", stubMode = true,
                        stream = stream,
                    )
            })

    // ===================== helpers =====================

    private fun awaitTerminal(runId: String, timeoutMs: Long = 15_000) {
        // Polls every 20 ms until the run reads COMPLETED, FAILED, CANCELLED or INTERRUPTED; a run
        // not yet found reads as null and keeps polling. On timeout the last seen status goes into
        // the error, so a run stuck in STREAMING or STOPPING is visible in the failure.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val s = runRepo.byId(runId)?.status
            if (s == AgentRunStatusDto.COMPLETED || s == AgentRunStatusDto.FAILED ||
                s == AgentRunStatusDto.CANCELLED || s == AgentRunStatusDto.INTERRUPTED
            ) return
            Thread.sleep(20)
        }
        val s = runRepo.byId(runId)
        throw AssertionError("run $runId did not reach terminal status within ${timeoutMs}ms (last=${s?.status})")
    }

    /**
     * Waits for one exact status rather than any terminal one. It is used for STREAMING with gated
     * adapters, which hold the run there; a run that passed through a status between two 20 ms
     * polls would never match.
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
     * Seeds the workspace, user and each agent, creates a GROUP conversation with clientRequestKey
     * key, and posts the human message do the thing with command id m-key; it returns the
     * conversation id and that message's id as the trigger. The casts to ServiceResult.Ok throw if
     * the service refused either step, failing the test during setup. Tests that need two
     * conversations pass different keys.
     */
    internal fun seedConversationWithHumanMessage(
        agentIds: List<String>,
        key: String = "k",
    ): Pair<String, String> {
        seedWorkspaceAndUser()
        agentIds.forEach(::seedAgent)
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

    /**
     * Runs once per seeded conversation, so tests seeding two conversations call it twice.
     */
    private fun seedWorkspaceAndUser() {
        repo.ensureWorkspace("ws-local", "Local Workspace", "/tmp")
        repo.ensureUser(userId, "Test User")
    }

    /**
     * INSERT OR IGNORE lets an agent be seeded again for a second conversation without a key
     * conflict. The row belongs to ws-local with default model model-local, and its name is the id
     * without the agent- prefix, first letter upper-cased: agent-atlas becomes Atlas, agent-nova
     * becomes Nova.
     */
    private fun seedAgent(id: String) {
        val now = Clock.System.now().toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, "ws-local")
                ps.setString(3, id.removePrefix("agent-").replaceFirstChar { it.uppercase() })
                ps.setString(4, "#6366f1")
                ps.setString(5, "Coordinator")
                ps.setString(6, "Seed agent")
                ps.setString(7, "model-local")
                ps.setInt(8, 1)
                ps.setString(9, "ONLINE")
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Creates a SQLite trigger that makes any insert of a message tied to a run and having an
     * empty body fail with a synthetic storage error; RAISE(FAIL) ends that statement with the
     * error.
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

    /**
     * Settles the instruction by calling finish on the execution repository with the instruction
     * id and the cancelled flag.
     */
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




    @Test
    fun unavailable_saved_context_rejects_start_before_admitting_a_run_or_calling_the_provider() {
        val (conv, trigger) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val provider = FastAdapter()
        val runtime = AgentResponseRuntime(
            repo = repo,
            runRepo = runRepo,
            broadcaster = broadcaster,
            provider = provider,
            tokenForUser = { userId },
            modelResolver = object : AgentResponseRuntime.ModelResolver {
                override suspend fun resolve(
                    userId: String,
                    agentId: String,
                    skipEntitlementAndConsent: Boolean,
                ): AgentResponseRuntime.ModelResolver.ResolvedModel {
                    // Make the saved conversation context unreadable before
                    // the run could be admitted.
                    db.withConnection { connection ->
                        connection.createStatement().use {
                            // Renaming the message table inside resolve makes the saved context
                            // unreadable after the trigger was accepted but before the run is
                            // admitted. start must then reject without inserting a run, and the
                            // stream errors if it is ever called.
                            it.execute("ALTER TABLE message RENAME TO unavailable_message")
                        }
                    }
                    return ResolvedModel(
                        modelId = "test-model",
                        modelName = "Synthetic model",
                        stubMode = true,
                        stream = { _, _ -> error("provider must not be called") },
                    )
                }
            },
        )
        try {
            val result = runtime.start(conv, trigger, null, "unavailable-context")

            val rejection = assertIs<AgentResponseRuntime.StartResult.Rejected>(result)
            assertEquals(
                "saved conversation context is unavailable",
                rejection.reason,
            )
            // agent_run is untouched by the rename, so a direct count of zero shows no run was
            // admitted.
            assertEquals(0, countRunsForConversation(conv))
        } finally {
            runtime.shutdown()
        }
    }

    @Test
    fun explicit_response_retry_uses_saved_prior_context_but_not_failed_output_or_later_messages() {
        val (conv) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val createdTrigger = service.postMessage(
            conv,
            PostMessageRequest(
                commandId = "next-question",
                conversationId = conv,
                body = "Continue the saved decision",
            ),
        )
        val trigger = assertIs<ServiceResult.Ok<String>>(createdTrigger).value
        val prompts = CopyOnWriteArrayList<String>()
        val attempts = AtomicInteger()
        // The first call emits partial text and returns Error, so the first run fails with that
        // text on record; every later call succeeds. prompts records each prompt that reached the
        // provider.
        val runtime = newResolvedRuntime { streamedPrompt, onToken ->
            prompts.add(streamedPrompt)
            if (attempts.incrementAndGet() == 1) {
                onToken("synthetic failed partial output")
                ModelAdapter.StreamResult.Error("synthetic response failure")
            } else {
                onToken("synthetic successful retry")
                ModelAdapter.StreamResult.Success(emptyList())
            }
        }
        try {
            val firstAttempt = runtime.start(conv, trigger, null, "original-response")
            val firstRun = assertIs<AgentResponseRuntime.StartResult.Started>(firstAttempt)
            awaitTerminal(firstRun.runId)
            assertEquals(
                AgentRunStatusDto.FAILED,
                runRepo.byId(firstRun.runId)?.status,
            )

            // Repeating the original command id replays it without calling
            // the provider again.
            val replay = runtime.start(conv, trigger, null, "original-response")
            assertIs<AgentResponseRuntime.StartResult.AlreadyStarted>(replay)
            // Still one prompt: the replay under the first key did not reach the provider.
            assertEquals(1, prompts.size)

            // A later user message is state the agent could not have seen.
            val later = service.postMessage(
                conv,
                PostMessageRequest(
                    commandId = "later-question",
                    conversationId = conv,
                    body = "synthetic future customer message",
                ),
            )
            assertIs<ServiceResult.Ok<String>>(later)
            // A new key for the same trigger starts a fresh run even though an earlier run for
            // that trigger failed.
            val retryAttempt = runtime.start(conv, trigger, null, "retry-response")
            val retryRun = assertIs<AgentResponseRuntime.StartResult.Started>(retryAttempt)
            awaitTerminal(retryRun.runId)

            assertEquals(
                AgentRunStatusDto.COMPLETED,
                runRepo.byId(retryRun.runId)?.status,
            )
            assertEquals(2, prompts.size)
            // Identical prompts show the retry built its context only from messages up to the
            // trigger: both human messages are in it, but neither the failed partial output nor
            // the message posted later.
            assertEquals(prompts.first(), prompts.last())
            assertTrue(prompts.last().contains("You: do the thing"))
            assertTrue(prompts.last().contains("You: Continue the saved decision"))
            assertFalse(prompts.last().contains("synthetic failed partial output"))
            assertFalse(prompts.last().contains("synthetic future customer message"))
            // Both runs remain separate records for the same trigger.
            assertEquals(2, runRepo.forTrigger(trigger).size)
        } finally {
            runtime.shutdown()
        }
    }

    @Test
    fun entitlement_loss_in_a_later_fan_out_participant_fails_truthfully_and_skips_remaining_agents() {
        val agentIds = listOf("agent-atlas", "agent-cloud", "agent-next")
        val (conv, trigger) = seedConversationWithHumanMessage(agentIds)
        val turns = app.host.persistence.CoordinationTurnRepository(db)
        val events = CopyOnWriteArrayList<EventEnvelope>()
        // Every broadcast is captured so the failed participant's chunk events can be checked
        // afterwards.
        broadcaster.observer = { event ->
            events.add(event)
        }
        val adapter = FastAdapter()
        val entitlementResolver = object : AgentResponseRuntime.ModelResolver {
            override suspend fun resolve(
                userId: String,
                agentId: String,
                skipEntitlementAndConsent: Boolean,
            ): AgentResponseRuntime.ModelResolver.ResolvedModel {
                // The second participant has lost its premium entitlement.
                if (agentId == "agent-cloud") {
                    throw IllegalStateException("PREMIUM_REQUIRED: synthetic entitlement loss")
                }
                return ResolvedModel(
                    modelId = "test-model",
                    modelName = "Synthetic model",
                    stubMode = true,
                    stream = { _, onToken ->
                        onToken("ok")
                        ModelAdapter.StreamResult.Success(emptyList())
                    },
                )
            }
        }
        val runtime = AgentResponseRuntime(
            repo = repo,
            runRepo = runRepo,
            broadcaster = broadcaster,
            provider = adapter,
            tokenForUser = { userId },
            modelResolver = entitlementResolver,
            turns = turns,
        )
        try {
            // startForMessage runs the three agents in order; it reports Started even though the
            // second one will fail.
            val started = runtime.startForMessage(
                conv,
                trigger,
                agentIds,
                null,
                "fan-out-entitlement",
            )
            assertIs<AgentResponseRuntime.StartResult.Started>(started)

            // The turn is derived afresh from the trigger's runs on each pass, so this polls every
            // 20 ms until the derived state is PARTIAL_FAILURE or 15 seconds pass; the assertions
            // below then catch a timeout.
            val deadline = System.currentTimeMillis() + 15_000
            while (
                turns.deriveTurn(trigger, runRepo.forTrigger(trigger))?.state !=
                app.shared.contracts.http.CoordinationTurnStateDto.PARTIAL_FAILURE &&
                System.currentTimeMillis() < deadline
            ) {
                Thread.sleep(20)
            }

            val turn = assertNotNull(
                turns.deriveTurn(trigger, runRepo.forTrigger(trigger)),
            )
            assertEquals(
                app.shared.contracts.http.CoordinationTurnStateDto.PARTIAL_FAILURE,
                turn.state,
            )
            // Participants in order: atlas completed, cloud failed when its model was resolved,
            // and next was skipped instead of run, because the failure stops the remaining agents.
            assertEquals(
                listOf(
                    app.shared.contracts.http.CoordinationParticipantStatusDto.COMPLETED,
                    app.shared.contracts.http.CoordinationParticipantStatusDto.FAILED,
                    app.shared.contracts.http.CoordinationParticipantStatusDto.SKIPPED,
                ),
                turn.participants.map { it.status },
            )
            val failed = runRepo.forTrigger(trigger).single {
                it.agentId == "agent-cloud"
            }
            // The resolver's exception message is kept as the failure reason with its
            // PREMIUM_REQUIRED prefix, and no chunk event carries the failed run's id.
            assertTrue(requireNotNull(failed.failureReason).startsWith("PREMIUM_REQUIRED:"))
            // The failed participant streamed no response chunks.
            assertFalse(
                events.any {
                    it.payload is EventPayload.AgentResponseChunk &&
                        (it.payload as EventPayload.AgentResponseChunk).agentRunId ==
                        failed.id
                },
            )
        } finally {
            runtime.shutdown()
        }
    }




  @Test
  fun deletion_during_model_resolution_cannot_admit_an_orphaned_agent_run() {
    // The race runs twice, through start and through the fan-out entry startForMessage; the seed
    // key includes the flag so the two passes create separate conversations.
    for (fanOutEntry in listOf(false, true)) {
      val (conversation, trigger) =
        seedConversationWithHumanMessage(listOf("agent-atlas"), "deletion-race-$fanOutEntry")
      val adapter = FastAdapter()
      val runtime =
        AgentResponseRuntime(
          repo,
          runRepo,
          broadcaster,
          adapter,
          { userId },
          object : AgentResponseRuntime.ModelResolver {
            // Deletes the conversation inside resolve, after start has read the conversation but
            // before any run is admitted; the returned stream throws if it is ever reached.
            override suspend fun resolve(
              agentId: String,
              modelId: String,
              forced: Boolean,
            ): AgentResponseRuntime.ModelResolver.ResolvedModel {
              // The conversation disappears while the model is still being resolved.
              val deleted =
                service.deleteConversation(
                  conversation,
                  DeleteConversationRequest("delete-$conversation", skipConfirmation = true),
                )
              assertIs<ServiceResult.Ok<Unit>>(deleted)
              return AgentResponseRuntime.ModelResolver.ResolvedModel(
                adapter.modelId,
                adapter.modelName,
                true,
                { _, _ -> error("unreachable") },
              )
            }
          },
        )
      try {
        val result =
          if (fanOutEntry) {
            runtime.startForMessage(
              conversationId = conversation,
              triggerMessageId = trigger,
              mentionAgents = emptyList(),
              clientMessageId = null,
              idempotencyKey = "race-$conversation",
            )
          } else {
            runtime.start(
              conversation,
              trigger,
              null,
              "race-$conversation",
            )
          }
        // Both entries must notice the deletion at admission and return NotFound, leaving no run
        // for the trigger and no messages in the deleted conversation.
        assertIs<AgentResponseRuntime.StartResult.NotFound>(result)
        assertFalse(repo.conversationExists(conversation))
        assertTrue(runRepo.forTrigger(trigger).isEmpty())
        assertTrue(repo.listMessages(conversation).isEmpty())
      } finally {
        runtime.shutdown()
      }
    }
  }

  @Test
  fun deleted_agent_response_keys_cannot_be_reused_and_existing_keys_cannot_change_chat() {
    val (first, trigger) = seedConversationWithHumanMessage(listOf("agent-atlas"), "first")
    val (second, nextTrigger) = seedConversationWithHumanMessage(listOf("agent-atlas"), "second")
    val runtime =
      newRuntime(
        FastAdapter(),
      )
    try {
      // The key is used once in the first conversation and that run is allowed to finish.
      val started = runtime.start(first, trigger, null, "durable-agent-key")
      val run = assertIs<AgentResponseRuntime.StartResult.Started>(started)
      awaitTerminal(run.runId)

      // Reusing the key in another conversation is refused: a key stays bound to the chat it
      // started in.
      val cross = runtime.start(second, nextTrigger, null, "durable-agent-key")
      assertIs<AgentResponseRuntime.StartResult.Rejected>(cross)

      val deleted =
        service.deleteConversation(
          first,
          DeleteConversationRequest("delete-first", skipConfirmation = true),
        )
      assertIs<ServiceResult.Ok<Unit>>(deleted)
      // After the first conversation is deleted the repository still records the key as deleted,
      // so a second attempt is refused too, and the second chat keeps only its trigger message and
      // no run.
      assertTrue(runRepo.wasKeyDeleted("durable-agent-key"))
      val stillRemembered = runtime.start(second, nextTrigger, null, "durable-agent-key")
      assertIs<AgentResponseRuntime.StartResult.Rejected>(stillRemembered)
      assertEquals(0, countRunsForConversation(second))
      assertEquals(listOf(nextTrigger), repo.listMessages(second).map { it.id })
    } finally {
      runtime.shutdown()
    }
  }

  @Test
  fun start_streams_and_completes_with_persisted_response() {
    val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
    val adapter = FastAdapter()
    val runtime = newRuntime(adapter)

    val r = runtime.start(conv, triggerId, null, "start-1")
    // The cast throws if start returned anything but Started, failing the test here.
    val runId = (r as Started).runId
    awaitTerminal(runId)

    val run = runRepo.byId(runId)!!
    assertEquals(AgentRunStatusDto.COMPLETED, run.status)
    // Progress is exactly 1.0 once the run completes.
    assertEquals(1.0, run.progress)
    val responseMsg = repo.messageById(run.responseMessageId!!)!!
    assertTrue(
      responseMsg.body.contains("[dev-fast]"),
      "final body was persisted: ${responseMsg.body}",
    )
    // The response message is attributed to the run's agent and model, and the conversation then
    // holds the trigger plus this one reply.
    assertEquals(MessageKind.AGENT, responseMsg.kind)
    assertEquals(run.agentId, responseMsg.authorId)
    assertEquals(run.modelId, responseMsg.modelId)

    // human trigger + the single agent response = 2 durable messages.
    assertEquals(2, repo.listMessages(conv).size)
    runtime.shutdown()
  }

  @Test
  fun streaming_emits_ordered_unique_sequence_chunks() {
    val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
    val events = mutableListOf<EventEnvelope>()
    broadcaster.observer = { events.add(it) }

    val runtime = newRuntime(FastAdapter())
    val runId = (runtime.start(conv, triggerId, null, "start-seq") as Started).runId
    awaitTerminal(runId)

    // Sequence numbers are taken in arrival order; equal set and list sizes rule out duplicates,
    // and comparing with the sorted list rules out reordering. For example 0, 1, 2 passes, 0, 2, 1
    // fails the order check and 0, 1, 1 fails both.
    val seqs =
      events
        .filter { it.type == EventType.AGENT_RESPONSE_CHUNK }
        .map { (it.payload as EventPayload.AgentResponseChunk).chunkSeq }
    assertTrue(seqs.isNotEmpty(), "at least one chunk was emitted")
    assertEquals(seqs.toSet().size, seqs.size, "no duplicate sequence numbers")
    assertEquals(seqs.sorted(), seqs, "chunks are ordered")
    runtime.shutdown()
  }

  @Test
  fun partial_message_persists_during_streaming_and_survives_restart() {
    val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
    // The latch holds the gated adapter after its first text, keeping the run in STREAMING until
    // the test counts it down at the very end.
    val gate = CountDownLatch(1)
    val adapter = GatedAdapter(gate)
    val runtime = newRuntime(adapter)
    val r = runtime.start(conv, triggerId, null, "start-partial")
    val runId = (r as Started).runId

    awaitStatus(runId, AgentRunStatusDto.STREAMING)
    // Give the runtime time to persist the streamed text.
    Thread.sleep(150L)

    // Partial body is in the DB before any terminal state.
    val partialBefore = runRepo.partial(runId)?.partialBody.orEmpty()
    assertTrue(partialBefore.isNotEmpty(), "partial body was persisted mid-stream")
    // Shutting down without releasing the gate leaves the row in a non-terminal status, the state
    // an abrupt stop of the host would leave.
    runtime.shutdown()

    // Restart: recovery marks the in-flight run as interrupted.
    val runtime2 = newRuntime(FastAdapter())
    // A new runtime's recovery marks the left-over run INTERRUPTED and keeps the partial text in
    // its response message.
    runtime2.recoverInterruptedRuns()
    val afterRecovery = runRepo.byId(runId)!!
    assertEquals(AgentRunStatusDto.INTERRUPTED, afterRecovery.status, "left-mid-flight run is INTERRUPTED")
    val msg = repo.messageById(afterRecovery.responseMessageId!!)!!
    assertTrue(msg.body.contains(partialBefore), "partial body preserved after recovery")
    runtime2.shutdown()
    // Released last so the blocked adapter thread can return after the assertions are done.
    gate.countDown()
  }

  @Test
  fun start_is_idempotent_on_idempotency_key() {
    val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
    val runtime = newRuntime(FastAdapter())

    val first = runtime.start(conv, triggerId, null, "start-dup") as Started
    awaitTerminal(first.runId)

    val second = runtime.start(conv, triggerId, null, "start-dup")
    assertIs<AgentResponseRuntime.StartResult.AlreadyStarted>(second)
    // AlreadyStarted carries the first run's id, so a client repeating the key finds the original
    // run instead of a copy.
    assertEquals(first.runId, second.runId)
    assertEquals(1, countRunsForConversation(conv), "no duplicate run was created")
    runtime.shutdown()
  }





    // -------------------------------------------------------------------------
    // Stop cancels the attempt and preserves partial content honestly
    // -------------------------------------------------------------------------

    @Test
    fun stop_cancels_mid_stream_and_preserves_partial_honestly() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val gate = CountDownLatch(1)
        val runtime = newRuntime(GatedAdapter(gate))

        val result = runtime.start(conv, triggerId, null, idempotencyKey = "start-stop")
        val runId = (result as AgentResponseRuntime.StartResult.Started).runId

        // Wait for the stream to start
        awaitStatus(runId, AgentRunStatusDto.STREAMING)

        // The extra 150 ms after STREAMING lets the first streamed text be persisted before the
        // stop.
        Thread.sleep(150)

        // Stop the attempt
        val stopResult = runtime.stop(conv, runId, idempotencyKey = "stop-1")
        // The status read right after stop returns is CANCELLED, so stop has already written the
        // terminal status by the time it answers Cancelled.
        val stopped = assertIs<AgentResponseRuntime.StopResult.Cancelled>(stopResult)

        // The run should be CANCELLED, not COMPLETED
        val run = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.CANCELLED, run.status, "run is CANCELLED, not COMPLETED")

        // Already-received content is preserved honestly
        val msg = repo.messageById(run.responseMessageId!!)!!
        // The streamed text may be held by the message body or by the stored partial, so either
        // one being non-empty passes.
        assertTrue(
            msg.body.isNotEmpty() || runRepo.partial(runId)?.partialBody?.isNotEmpty() == true,
            "already-received content is preserved",
        )

        // Clean up the gated adapter
        gate.countDown()
        runtime.shutdown()
    }

    // -------------------------------------------------------------------------
    // Stop is idempotent
    // -------------------------------------------------------------------------

    @Test
    fun stop_is_idempotent() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val gate = CountDownLatch(1)
        val runtime = newRuntime(GatedAdapter(gate))

        val result = runtime.start(conv, triggerId, null, idempotencyKey = "start-stopidem")
        val runId = (result as AgentResponseRuntime.StartResult.Started).runId
        awaitStatus(runId, AgentRunStatusDto.STREAMING)
        Thread.sleep(150)

        val first = runtime.stop(conv, runId, idempotencyKey = "stop-a")
        // The two stops use different keys, so the second is not a key replay; it meets a run
        // already CANCELLED and answers AlreadyTerminal with that status.
        val second = runtime.stop(conv, runId, idempotencyKey = "stop-b")

        // First stop cancels
        assertIs<AgentResponseRuntime.StopResult.Cancelled>(first)
        // Second stop returns AlreadyTerminal
        val terminal = assertIs<AgentResponseRuntime.StopResult.AlreadyTerminal>(second)
        assertEquals(AgentRunStatusDto.CANCELLED, terminal.status)

        gate.countDown()
        runtime.shutdown()
    }

    @Test
    fun stopped_resolved_stream_stays_cancelled_after_worker_exit() = runBlocking {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // Completed with the stream's job once the stream is running
        val streaming = CompletableDeferred<Job>()
        val realtime = CopyOnWriteArrayList<EventEnvelope>()
        broadcaster.setObserver { realtime.add(it) }
        // The stream emits a partial, hands its own coroutine Job to the test and then waits
        // forever, so only cancellation by the stop ends it.
        val runtime = newResolvedRuntime { _, onDelta ->
            onDelta("[resolved] partial")
            streaming.complete(currentCoroutineContext().job)
            awaitCancellation()
        }

        try {
            val started = runtime.start(conv, triggerId, null, idempotencyKey = "start-resolved-stop")
            val runId = (started as AgentResponseRuntime.StartResult.Started).runId
            // Waiting for the job means the partial was emitted before the stop is sent.
            val worker = withTimeout(5_000) { streaming.await() }

            val stopped = runtime.stop(conv, runId, idempotencyKey = "stop-resolved")
            assertIs<AgentResponseRuntime.StopResult.Cancelled>(stopped)
            // Joining the worker before checking means whatever the ending stream writes has
            // already happened, so the run must still read CANCELLED afterwards, not be
            // overwritten by the worker's exit.
            withTimeout(5_000) { worker.join() }

            assertStoppedRun(runId, conv, expectedPartial = "[resolved] partial", realtime)
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun stopped_resolved_stream_does_not_report_wrapped_io_failure() = runBlocking {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // Completed with the stream's job once the stream is running
        val streaming = CompletableDeferred<Job>()
        val realtime = CopyOnWriteArrayList<EventEnvelope>()
        broadcaster.setObserver { realtime.add(it) }
        // The stream turns its cancellation into an IOException with the cancellation as cause;
        // the run must still be recorded as a user stop, not a provider failure.
        val runtime = newResolvedRuntime { _, _ ->
            streaming.complete(currentCoroutineContext().job)
            try {
                awaitCancellation()
            } catch (e: CancellationException) {
                // The stream surfaces the cancellation as a wrapped I/O failure
                throw IOException("stream closed", e)
            }
        }

        try {
            val started = runtime.start(conv, triggerId, null, idempotencyKey = "start-resolved-io-stop")
            val runId = (started as AgentResponseRuntime.StartResult.Started).runId
            val worker = withTimeout(5_000) { streaming.await() }

            val stopped = runtime.stop(conv, runId, idempotencyKey = "stop-resolved-io")
            assertIs<AgentResponseRuntime.StopResult.Cancelled>(stopped)
            withTimeout(5_000) { worker.join() }

            // Nothing was emitted, so the expected partial is empty, and the single failed-event
            // check rules out a second failure report for the I/O error.
            assertStoppedRun(runId, conv, expectedPartial = "", realtime)
        } finally {
            runtime.shutdownAndJoin()
        }
    }





    @Test
    fun provider_cancellation_exception_without_user_stop_is_an_honest_failure() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // A CancellationException thrown by the provider itself, with no stop requested, must
        // count as a failure: FAILED with the exception message as reason and an ERROR message in
        // the chat.
        val runtime = newResolvedRuntime { _, _ -> throw CancellationException("provider stream timed out") }

        try {
            val runId = (runtime.start(conv, triggerId, null, "start-provider-cancellation")
                as AgentResponseRuntime.StartResult.Started).runId
            awaitTerminal(runId)
            // Shutting down and joining before reading ensures the worker has finished its writes;
            // the finally block calls it again in case an assertion failed earlier.
            runtime.shutdownAndJoin()

            val run = runRepo.byId(runId)!!
            assertEquals(AgentRunStatusDto.FAILED, run.status)
            assertEquals("provider stream timed out", run.failureReason)
            assertTrue(
                repo.listMessages(conv).any { it.kind == MessageKind.ERROR && "provider stream timed out" in it.body },
            )
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun host_shutdown_leaves_blocking_stream_interruptible_instead_of_completed() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val gate = CountDownLatch(1)
        val adapter = GatedAdapter(gate)
        val runtime = newRuntime(adapter)
        try {
            val runId = (runtime.start(conv, triggerId, null, "start-shutdown")
                as AgentResponseRuntime.StartResult.Started).runId
            // The gated adapter opens this latch once it has streamed its first text and is
            // blocking, so shutdown lands mid-stream.
            assertTrue(adapter.streamEntered.await(5, TimeUnit.SECONDS), "provider entered after persisting a partial")

            // Shutdown comes before the gate opens, so when the adapter returns, the runtime is
            // already shutting down and must not finish the run as COMPLETED; the row is left
            // STREAMING.
            runtime.shutdown()
            gate.countDown()
            runtime.shutdownAndJoin(5000)

            assertEquals(
                AgentRunStatusDto.STREAMING,
                runRepo.byId(runId)!!.status,
            )

            // Recovery by a new runtime marks the run INTERRUPTED, keeps exactly the text streamed
            // before the gate, and adds no ERROR message, since a shutdown is not a provider
            // failure.
            val recoveredRuntime = newRuntime(FastAdapter())
            try {
                recoveredRuntime.recoverInterruptedRuns()
                val recovered = runRepo.byId(runId)!!
                assertEquals(AgentRunStatusDto.INTERRUPTED, recovered.status)
                assertEquals("[gated] starting ", repo.messageById(recovered.responseMessageId!!)!!.body)
                assertFalse(repo.listMessages(conv).any { it.kind == MessageKind.ERROR })
            } finally {
                recoveredRuntime.shutdownAndJoin()
            }
        } finally {
            gate.countDown()
            runtime.shutdownAndJoin(5000)
        }
    }

    @Test
    fun provider_failure_emits_honest_error_message_and_marks_run_failed() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))

        val events = mutableListOf<EventEnvelope>()
        broadcaster.setObserver { events += it }

        // FailingAdapter's message must reach three places: the run's failure reason, an
        // AGENT_RESPONSE_FAILED event and an ERROR message in the conversation.
        val runtime = newRuntime(FailingAdapter("provider timeout"))
        val runId = (runtime.start(conv, triggerId, null, "start-fail")
            as AgentResponseRuntime.StartResult.Started).runId
        awaitTerminal(runId)

        val run = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.FAILED, run.status)
        assertTrue(run.failureReason!!.contains("provider timeout"), "failure reason persisted: ${run.failureReason}")
        // Failure event emitted
        assertTrue(events.any { it.type == EventType.AGENT_RESPONSE_FAILED }, "AGENT_RESPONSE_FAILED emitted")
        // Honest failure message persisted in the conversation
        val msgs = repo.listMessages(conv)
        assertTrue(msgs.any { it.kind == MessageKind.ERROR && "provider timeout" in it.body }, "honest error message persisted")

        runtime.shutdown()
    }

    // -- Illegal transitions do not mutate state ----------------------------

    @Test
    fun illegal_transition_for_completed_run_does_not_mutate() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val runtime = newRuntime(FastAdapter())
        val runId = (runtime.start(conv, triggerId, null, "start-illegal")
            as AgentResponseRuntime.StartResult.Started).runId
        awaitTerminal(runId)

        val before = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.COMPLETED, before.status)

        // Stopping a terminal run is a no-op, not a state mutation.
        val stopResult = runtime.stop(conv, runId, "stop-late")
        assertIs<AgentResponseRuntime.StopResult.AlreadyTerminal>(stopResult)

        val after = runRepo.byId(runId)!!
        assertEquals(before.status, after.status)
        assertEquals(before.progress, after.progress)

        runtime.shutdown()
    }

    // -- Group routing -------------------------------------------------------

    @Test
    fun group_routes_to_single_mentioned_agent() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas", "agent-nova"))
        val runtime = newRuntime(FastAdapter())
        // Naming agent-nova as the mention routes the run to it although atlas is listed first.
        val runId = (runtime.start(conv, triggerId, "agent-nova", "start-group")
            as AgentResponseRuntime.StartResult.Started).runId
        awaitTerminal(runId)
        val run = runRepo.byId(runId)!!
        assertEquals("agent-nova", run.agentId, "routed to the explicitly assigned/mentioned agent")
        runtime.shutdown()
    }

    @Test
    fun unmentioned_in_multi_agent_group_is_not_auto_activated() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas", "agent-nova"))
        val runtime = newRuntime(FastAdapter())
        // With no mention in a two-agent group, start still admits exactly one run, not one per
        // agent; which agent gets it is not checked here.
        val r = runtime.start(conv, triggerId, null, "start-unmentioned")
        assertIs<AgentResponseRuntime.StartResult.Started>(r)
        val runId = r.runId
        awaitTerminal(runId)
        // Only one run created, not one per agent.
        assertEquals(1, countRunsForConversation(conv), "only one run, not one per agent")
        runtime.shutdown()
    }

    // -- Unknown / cross-conversation stop -----------------------------------

    @Test
    fun stop_on_unknown_run_is_not_found() {
        val runtime = newRuntime(FastAdapter())
        // Neither the conversation nor the run exists, and a run id unknown to the repository
        // gives NotFound.
        val r = runtime.stop("c-x", "run-does-not-exist", "stop-x")
        assertIs<AgentResponseRuntime.StopResult.NotFound>(r)
        runtime.shutdown()
    }

    @Test
    fun stop_on_run_from_other_conversation_is_rejected() {
        val (conv1, t1) = seedConversationWithHumanMessage(listOf("agent-atlas"), key = "k1")
        val (conv2, _) = seedConversationWithHumanMessage(listOf("agent-atlas"), key = "k2")
        // The latch is released before use, so the gated adapter never blocks and the run
        // completes.
        val gate = CountDownLatch(1); gate.countDown()
        val runtime = newRuntime(GatedAdapter(gate))
        val runId = (runtime.start(conv1, t1, null, "start-cross")
            as AgentResponseRuntime.StartResult.Started).runId
        awaitTerminal(runId)
        // The run exists but belongs to conv1, so a stop sent through conv2 is Rejected rather
        // than NotFound.
        val r = runtime.stop(conv2, runId, "stop-cross")
        assertIs<AgentResponseRuntime.StopResult.Rejected>(r)
        runtime.shutdown()
    }

    // -- Restart recovery ----------------------------------------------------

    @Test
    fun restart_recovers_runs_left_starting_and_does_not_resubmit() {
        // Simulate a host that crashed mid-stream (row left in STREAMING).
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // Manually insert a run + response message that is still STREAMING.
        val runId = "run-stuck"
        // The row is inserted directly as STREAMING with progress 0.3 and a partial body, as an
        // abrupt host stop would leave it; no runtime ever ran it.
        val now = Clock.System.now()
        val stuck = AgentRunDto(
            id = runId, conversationId = conv, agentId = "agent-atlas", agentName = "Atlas",
            model = "model-local", providerId = "local-dev", localOnly = true,
            status = AgentRunStatusDto.STREAMING, triggerMessageId = triggerId,
            responseMessageId = null, progress = 0.3, createdAt = now,
        )
        runRepo.insert(stuck, idempotencyKey = "start-stuck", responseMessageBody = "partial output so far")

        // "Restart": a fresh runtime runs recovery on startup.
        val runtime = newRuntime(FastAdapter())
        // Recovery only changes the status: the run count stays at one, so the stuck run was not
        // submitted again.
        runtime.recoverInterruptedRuns()

        val recovered = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.INTERRUPTED, recovered.status)
        // Recovery does not resubmit: the conversation still has a single run.
        assertEquals(1, countRunsForConversation(conv))

        runtime.shutdown()
    }

    // -- Active-run query ----------------------------------------------------

    @Test
    fun active_run_is_queryable_for_indicator() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val gate = CountDownLatch(1)
        val runtime = newRuntime(GatedAdapter(gate))
        val runId = (runtime.start(conv, triggerId, null, "start-active") as AgentResponseRuntime.StartResult.Started).runId
        awaitStatus(runId, AgentRunStatusDto.STREAMING)

        // activeRun returns the in-flight run while it streams and null once it reaches a terminal
        // status.
        val active = runtime.activeRun(conv)
        assertNotNull(active)
        assertEquals(runId, active.id)
        assertFalse(active.status == AgentRunStatusDto.COMPLETED, "still streaming while active")

        gate.countDown()
        awaitTerminal(runId)
        assertEquals(null, runtime.activeRun(conv))
        runtime.shutdown()
    }


    @AfterEach
    fun tearDown() {
        // Runs after every test; the database is closed before its directory is deleted.
        db.close()
        tempDir.deleteRecursively()
    }


    @Test
    fun admitted_instruction_initialization_failure_is_terminal_without_provider_dispatch() {
        val (conversationId, sourceMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val providerDispatches = AtomicInteger()
        // The model lambda counts every request for an adapter, so the test can prove the provider
        // was never reached.
        val failingContext = instructionContext(
            conversationId,
            sourceMessageId,
            model = { _, _ ->
                providerDispatches.incrementAndGet()
                FastAdapter()
            },
        )
        // A temporary SQLite trigger aborts any update that sets an instruction to RUNNING, so
        // activation fails after the run has been admitted.
        db.withConnection { connection ->
            connection.prepareStatement("CREATE TEMP TRIGGER fail_instruction_activation BEFORE UPDATE OF state ON instructions WHEN NEW.state = 'RUNNING' BEGIN SELECT RAISE(ABORT, 'forced instruction activation failure'); END").use { it.execute() }
        }
        val runtime = AgentResponseRuntime(repo, runRepo, broadcaster, FastAdapter())
        try {
            // start lets the SQLException through, but admission had already happened, so the
            // checks below require the run, the instruction and the session all to be FAILED
            // rather than left live.
            assertFailsWith<SQLException> {
                runtime.start(conversationId, sourceMessageId, "agent-atlas", failingContext.snapshot.request.idempotencyKey, failingContext)
            }
            val admission = assertNotNull(failingContext.repository.find(failingContext.snapshot.instructionId))
            assertEquals(AgentRunStatusDto.FAILED, runRepo.byId(admission.runId)?.status)
            assertEquals(InstructionStateDto.FAILED, InstructionRepository(db).byId(failingContext.snapshot.instructionId)?.state)
            assertEquals(SessionStatusDto.FAILED, SessionRepository(db).find(admission.sessionId)?.status)
            // No dispatch: the failure came before any stream began.
            assertEquals(0, providerDispatches.get())
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun instruction_context_runs_a_real_read_then_persists_one_replayable_run_and_survives_reopen() = runBlocking {
        val (conversationId, sourceMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val reads = AtomicInteger()
        val providerDispatches = AtomicInteger()
        // prepare counts reads and passes the evidence on unchanged; model counts adapter
        // requests.
        val instruction = instructionContext(
            conversationId,
            sourceMessageId,
            prepare = { prepared ->
                reads.incrementAndGet()
                prepared
            },
            model = { _, _ ->
                providerDispatches.incrementAndGet()
                FastAdapter()
            },
        )
        val runtime = AgentResponseRuntime(repo, runRepo, broadcaster, FastAdapter())
        try {
            val started = runtime.start(conversationId, sourceMessageId, "agent-atlas", "instruction-response", instruction)
            val admitted = assertIs<AgentResponseRuntime.StartResult.Started>(started)
            // Polls the stored instruction until it reads COMPLETED.
            awaitInstruction(instruction.snapshot.instructionId, InstructionStateDto.COMPLETED)

            // The same key and context replay as AlreadyStarted with the same run id, and both
            // counters staying at one prove neither the evidence read nor the provider ran again.
            val replay = assertIs<AgentResponseRuntime.StartResult.AlreadyStarted>(
                runtime.start(conversationId, sourceMessageId, "agent-atlas", "instruction-response", instruction),
            )
            assertEquals(admitted.runId, replay.runId)
            assertEquals(1, reads.get())
            assertEquals(1, providerDispatches.get())

            // The same key with a changed snapshot, a different expected head, must not start a
            // new run, whatever non-Started result it gets.
            val changedReplay = InstructionRunContext(
                repository = instruction.repository,
                snapshot = instruction.snapshot.copy(upstreamExpectedHeadId = "changed-head"),
                prepare = instruction.prepare,
                model = instruction.model,
                finish = instruction.finish,
            )
            assertFalse(runtime.start(conversationId, sourceMessageId, "agent-atlas", "instruction-response", changedReplay) is AgentResponseRuntime.StartResult.Started)
            // A second Database opened on the same file reads back the completed instruction, the
            // completed run and the evidence text in its partial, so all three were written to
            // disk.
            Database.open("${tempDir.absolutePath}/app.db").use { reopened ->
                assertEquals(InstructionStateDto.COMPLETED, InstructionRepository(reopened).byId(instruction.snapshot.instructionId)?.state)
                assertEquals(AgentRunStatusDto.COMPLETED, AgentRunRepository(reopened).byId(admitted.runId)?.status)
                assertTrue(AgentRunRepository(reopened).partial(admitted.runId)?.partialBody.orEmpty().contains("actual Git evidence"))
            }
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun instruction_cancellation_remains_stopping_until_worker_cleanup_has_actually_finished() = runBlocking {
        val (conversationId, sourceMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val cleanupEntered = CompletableDeferred<Unit>()
        val releaseCleanup = CompletableDeferred<Unit>()
        // prepare signals that it started, then waits for cancellation; its finally block waits on
        // releaseCleanup inside NonCancellable, so after the stop the worker stays busy until the
        // test releases it.
        val instruction = instructionContext(
            conversationId,
            sourceMessageId,
            prepare = { _ ->
                try {
                    cleanupEntered.complete(Unit)
                    awaitCancellation()
                } finally {
                    // Cleanup keeps the worker busy until the test releases it.
                    withContext(NonCancellable) { releaseCleanup.await() }
                }
            },
        )
        val runtime = AgentResponseRuntime(repo, runRepo, broadcaster, FastAdapter())
        try {
            val started = runtime.start(conversationId, sourceMessageId, "agent-atlas", "instruction-response", instruction)
            val admitted = assertIs<AgentResponseRuntime.StartResult.Started>(started)
            withTimeout(TEST_TIMEOUT_MS) { cleanupEntered.await() }
            // While cleanup is blocked, stop answers Stopping, the run reads STOPPING and the
            // instruction still RUNNING: nothing is marked cancelled before the worker has
            // actually ended.
            val stopResult = runtime.stop(conversationId, admitted.runId, "stop-instruction")
            assertIs<AgentResponseRuntime.StopResult.Stopping>(stopResult)
            assertEquals(AgentRunStatusDto.STOPPING, runRepo.byId(admitted.runId)?.status)
            assertEquals(InstructionStateDto.RUNNING, InstructionRepository(db).byId(instruction.snapshot.instructionId)?.state)

            // Releasing cleanup lets the worker finish; only then do the instruction and the run
            // reach CANCELLED.
            releaseCleanup.complete(Unit)
            awaitInstruction(instruction.snapshot.instructionId, InstructionStateDto.CANCELLED)
            assertEquals(AgentRunStatusDto.CANCELLED, runRepo.byId(admitted.runId)?.status)
        } finally {
            // Completing again here returns false if the test already did so, and unblocks the
            // worker if an assertion failed before the release.
            releaseCleanup.complete(Unit)
            runtime.shutdownAndJoin()
        }
    }


    @Test
    fun fresh_instruction_recovery_interrupts_an_admitted_run_without_replaying_provider_work() {
        val (conversation, message) = seedConversationWithHumanMessage(agentIds = listOf("agent-atlas"))
        val fixture = instructionContext(conversation = conversation, trigger = message)
        // The run is admitted straight through the repository, so no runtime worker or provider
        // ever ran for it.
        val run = instructionRun(fixture, id = "unstarted-run")
        val insertedRun = fixture.repository.admit(run, idempotencyKey = fixture.snapshot.request.idempotencyKey, instructionSnapshot = fixture.snapshot)
        assertIs<AgentRunRepository.ResponseAdmission.Inserted>(insertedRun)
        val session = assertNotNull(fixture.repository.find(fixture.snapshot.instructionId))
        // A git status tool execution is started for the admitted run's session before the
        // database is reopened.
        val toolRuntime = ToolRuntime(ToolExecutionRepository(db), broadcaster)
        assertIs<ToolRuntime.Result.Ok<ExecuteToolResponse>>(
            toolRuntime.execute(ExecuteToolRequest("tool.git.status", run.id, session.sessionId, fixture.snapshot.worktree.id, listOf(ToolInputDto("command", "[\"git\",\"status\"]"))))
        )
        // Reopening the file plays the part of a restart: fresh repositories and a fresh runtime
        // over the new connection.
        Database.open("${tempDir.absolutePath}/app.db").use { reopened ->
            val replayedRun = AgentRunRepository(reopened)
            val replayedInstruction = InstructionRepository(reopened)
            val replayedExecution = InstructionExecutionRepository(
                reopened,
                replayedInstruction,
                replayedRun,
                SessionRepository(reopened),
                AgentDefinitionRepository(reopened),
                WorktreeRepository(reopened)
            )
            val providerCalls = AtomicInteger()
            val runtime = AgentResponseRuntime(
                ConversationRepository(reopened),
                replayedRun,
                broadcaster,
                FastAdapter(),
                modelResolver = object : AgentResponseRuntime.ModelResolver {
                    // Any provider call here is both counted and made to fail, so recovery
                    // replaying provider work cannot go unnoticed.
                    override suspend fun resolve(run: AgentRunDto): AgentResponseRuntime.ModelResolver.ResolvedModel {
                        providerCalls.incrementAndGet()
                        error("unstarted recovery must not call provider")
                    }
                }
            )
            try {
                runtime.recoverInterruptedRuns()
                // recover runs twice, and the second pass must leave the same states as the first.
                replayedExecution.recover()
                replayedExecution.recover()
                // After recovery the run is INTERRUPTED, the instruction STALE, the session
                // INTERRUPTED, and the tool execution FAILED with a completion time, no exit code
                // and a host-restart note in its stderr.
                assertEquals(AgentRunStatusDto.INTERRUPTED, replayedRun.byId(run.id)?.status)
                assertEquals(InstructionStateDto.STALE, replayedInstruction.byId(fixture.snapshot.instructionId)?.state)
                assertEquals(SessionStatusDto.INTERRUPTED, SessionRepository(reopened).find(session.sessionId)?.status)
                val interruptedTool = ToolExecutionRepository(reopened).listForSession(session.sessionId).single()
                assertEquals(ToolExecutionStateDto.FAILED, interruptedTool.state)
                assertNotNull(interruptedTool.completedAt)
                assertNull(interruptedTool.output?.exitCode)
                assertTrue((interruptedTool.output?.stderrRedacted ?: "").contains("Host restarted"))
                assertEquals(0, providerCalls.get())
            } finally {
                runtime.shutdownAndJoin()
            }
        }
    }

    /**
     * Builds a STARTING run for the context's conversation, trigger and instruction with the given
     * id and the atlas agent; tests admit or insert it directly instead of starting it.
     */
    fun instructionRun(context: InstructionRunContext, id: String): AgentRunDto =
        AgentRunDto(
            id = id,
            conversationId = context.snapshot.conversationId,
            agentProfileId = "agent-atlas",
            agentDisplayName = "Atlas",
            modelSlug = "synthetic-model",
            modelLabel = "Synthetic",
            reasoningSupported = true,
            status = AgentRunStatusDto.STARTING,
            triggerMessageId = context.snapshot.triggerMessageId,
            null,
            0.0,
            createdAtEpochMs = Clock.System.now(),
            instructionId = context.snapshot.instructionId
        )

    /**
     * Builds a real fixture: a git repository initialised in the temp directory on branch
     * inspection with one untracked file, registered and exposed as the ACTIVE worktree
     * inspection-worktree; a queued instruction targeting atlas; and a snapshot binding key
     * instruction-response to that instruction's stored version, the agent's revision and the
     * worktree. The context streams through stream and settles through the execution repository's
     * finish.
     */
    internal fun instructionContext(
        conversation: String,
        trigger: String,
        prepare: suspend (AgentRunDto) -> String = { "Synthetic bounded evidence" },
        stream: suspend (String, (String) -> Unit) -> Unit = { _, emit ->
            emit("Synthetic response")
        }
    ): InstructionRunContext {
        val instructions = InstructionRepository(db)
        val worktrees = WorktreeRepository(db)
        val checkout = File(tempDir, "instruction-worktree").also { it.mkdirs() }
        // git init must exit 0, otherwise the directory cannot serve as the worktree.
        assertEquals(0, assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(ShellExecutionBoundary(broadcaster).runGit(checkout, "init", "-b", "inspection")).value.exitCode)
        File(checkout, "inspection-input.txt").writeText("Fixture input")
        val repo = RepositoryRegistryRepository(db).register("inspection-repository", checkout.canonicalPath, "Fixture repository")
        worktrees.insert("inspection-worktree", repo, "inspection", checkout.canonicalPath, baseRef = null, requester = null, expiresAt = null, retention = WorktreeRetentionDto.MANUAL_ONLY)
        worktrees.updateStatus("inspection-worktree", WorktreeStatusDto.ACTIVE)
        val instruction = instructions.insert(
            id = "inspection-instruction",
            conversationId = conversation,
            triggerMessageId = trigger,
            requestedBy = userId,
            title = "Inspect fixture",
            body = "Inspect the registered fixture without changing it",
            targetAgentIds = listOf("agent-atlas"),
            expiresAt = null
        )
        // The expected version is read back from the stored instruction, so the request matches
        // the instruction just inserted.
        val request = ExecuteInstructionRequest(
            idempotencyKey = "instruction-response",
            expectedInstructionVersion = checkNotNull(instructions.byId(instruction.instructionId)).version,
            agentProfileId = "agent-atlas",
            worktreeId = "inspection-worktree"
        )
        val snapshot = InstructionExecutionSnapshot(
            accountId = "synthetic-account",
            tenantId = "synthetic-personal-tenant",
            workspaceId = "ws-local",
            instructionId = instruction.instructionId,
            conversationId = conversation,
            triggerMessageId = trigger,
            request = request,
            agent = checkNotNull(AgentDefinitionRepository(db).profile("agent-atlas")).revision,
            worktree = checkNotNull(worktrees.find("inspection-worktree")),
            expectedWorkingDirectory = checkout.canonicalPath,
            expectedHead = "synthetic-head",
            cacheBinding = "synthetic-model-binding",
            prompt = "Inspect the fixture using the recorded read-only evidence",
            tools = emptyList(),
            timeoutSeconds = 60
        )
        val executions = InstructionExecutionRepository(
            db,
            instructions,
            runRepo,
            SessionRepository(db),
            AgentDefinitionRepository(db),
            worktrees
        )
        return InstructionRunContext(
            repository = executions,
            snapshot = snapshot,
            model = AgentResponseRuntime.ModelResolver.ResolvedModel(
                slug = "synthetic-model",
                label = "Synthetic",
                reasoningSupported = true,
                stream = stream
            ),
            prepareContext = prepare,
            validateEvidence = { _, cancelled -> executions.finish(snapshot, cancelled) }
        )
    }

    /**
     * The same fixture with the worktree's real porcelain `git status` as evidence: [prepare] sees
     * that evidence (labelled as actual Git evidence) and may pass it on or change it, and the adapter
     * from [model] is asked only once the worker streams, so a run that never gets that far never
     * reaches it. The instruction is settled through [finishInstructionExecution].
     */
    private fun instructionContext(
        conversation: String,
        trigger: String,
        prepare: suspend (String) -> String = { it },
        model: (String, String?) -> ModelAdapter,
    ): InstructionRunContext {
        // Reuses the base fixture's repository and snapshot, replacing only how evidence is
        // prepared, how the model streams and how the run is finished.
        val fixture = instructionContext(conversation, trigger)
        return InstructionRunContext(
            repository = fixture.repository,
            snapshot = fixture.snapshot,
            prepare = { run -> prepare("actual Git evidence:\n" + readInstructionContext(AtomicInteger(), run)) },
            model = AgentResponseRuntime.ModelResolver.ResolvedModel(
                slug = "synthetic-model",
                label = "Synthetic",
                reasoningSupported = true,
            ) { prompt, emit ->
                val adapter = model(fixture.snapshot.request.agentId, null)
                // runInterruptible on the IO dispatcher runs the blocking adapter call so that
                // cancelling the worker interrupts that thread instead of waiting for the adapter
                // to return.
                runInterruptible(Dispatchers.IO) { adapter.stream(prompt, emit) }
            },
            finish = { output, cancelled -> finishInstructionExecution(fixture.repository, fixture.snapshot, output, cancelled) },
        )
    }

    /**
     * Polls the stored instruction state every 25 ms with a fresh repository, leaving through
     * return@withTimeout once it matches and failing with a timeout after 15 seconds.
     */
    private fun awaitInstruction(id: String, state: InstructionStateDto) = runBlocking {
        withTimeout(15_000) {
            while (true) {
                if (InstructionRepository(db).byId(id)?.state == state) return@withTimeout
                delay(25)
            }
        }
    }



    @Test
    fun execution_http_readback_and_stop_enforce_actual_persisted_owner_and_workspace() = testApplication {
        // Hands this test instance to executionHttpReadbackAndStop, which uses its database,
        // repositories and seeding helpers.
        executionHttpReadbackAndStop(this@AgentResponseRuntimeTest)
    }

    @Test
    fun ordinary_chat_start_key_cannot_be_reused_for_an_instruction_execution() = runBlocking {
        val (conversationId, triggerMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val context = instructionContext(conversationId, triggerMessageId)
        val entered = CompletableDeferred<Unit>()
        // The stream emits and then waits for cancellation, so the ordinary run stays live and
        // keeps holding the key.
        val runtime = newResolvedRuntime(stream = { _, emit ->
            emit("legacy-")
            entered.complete(Unit)
            awaitCancellation()
        })
        try {
            val started = runtime.start(conversationId, triggerMessageId, "agent-atlas", context.snapshot.request.idempotencyKey)
            assertIs<AgentResponseRuntime.StartResult.Started>(started)
            withTimeout(TEST_TIMEOUT_MS) { entered.await() }

            val rejected = runtime.start(
                conversationId,
                triggerMessageId,
                "agent-atlas",
                context.snapshot.request.idempotencyKey,
                context,
            )

            // Reusing that key with an instruction context is Rejected: no execution record is
            // created and the instruction stays QUEUED.
            assertIs<AgentResponseRuntime.StartResult.Rejected>(rejected)
            assertNull(context.repository.find(context.snapshot.instructionId))
            val admission = InstructionRepository(db).byId(context.snapshot.instructionId)
            assertEquals(InstructionStateDto.QUEUED, admission?.state)
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun legacy_instruction_metadata_does_not_use_the_execution_completion_hook() = runBlocking {
        val (conversationId, triggerMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val context = instructionContext(conversationId, triggerMessageId)
        val entered = CompletableDeferred<Unit>()
        val runtime = newResolvedRuntime(stream = { _, emit ->
            emit("legacy-")
            entered.complete(Unit)
            awaitCancellation()
        })
        try {
            val started = runtime.start(conversationId, triggerMessageId, "agent-atlas", "legacy-instruction")
            assertIs<AgentResponseRuntime.StartResult.Started>(started)
            withTimeout(TEST_TIMEOUT_MS) { entered.await() }
            // The instruction id is stamped on the ordinary run after it started, as metadata
            // only; the stop must still finish it as CANCELLED.
            runRepo.updateOrchestration(
                started.runId,
                context.snapshot.instructionId,
                null,
                AgentRunRoleDto.PRIMARY,
                "Legacy metadata-only instruction",
            )

            assertIs<AgentResponseRuntime.StopResult.Cancelled>(
                runtime.stop(conversationId, started.runId, "stop-legacy"),
            )

            assertEquals(AgentRunStatusDto.CANCELLED, runRepo.byId(started.runId)?.status)
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun unresolved_persisted_dependency_blocks_atomic_instruction_admission() {
        val (conversationId, triggerMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val context = instructionContext(conversationId, triggerMessageId)
        // Two completed runs of the instruction are inserted directly and joined by an unresolved
        // REQUIRES_COMPLETION_OF edge.
        val prerequisite = instructionRun(context, "completed-prerequisite").copy(
            status = AgentRunStatusDto.COMPLETED,
            completedAt = Clock.System.now(),
        )
        val dependent = prerequisite.copy(
            id = "completed-dependent",
        )
        runRepo.insert(prerequisite, "prerequisite-key")
        runRepo.insert(dependent, "dependent-key")
        val orchestration = OrchestrationRepository(db)
        orchestration.insertDependencyEdge(
            id = "blocking-edge",
            instructionId = context.snapshot.instructionId,
            fromRunId = prerequisite.id,
            toRunId = dependent.id,
            type = DependencyTypeDto.REQUIRES_COMPLETION_OF,
        )
        val newRun = instructionRun(context, "blocked-new-run")

        val admission = context.repository.admit(newRun, context.snapshot.request.idempotencyKey, context.snapshot)

        // Admission sees the open edge and refuses with KeyConflict, leaving neither an execution
        // record nor a run row, so the refusal wrote nothing.
        assertIs<AgentRunRepository.ResponseAdmission.KeyConflict>(admission)
        assertNull(context.repository.find(context.snapshot.instructionId))
        assertNull(runRepo.byId(newRun.id))

        // Once the edge is resolved, the same admission with the same key succeeds, so the earlier
        // refusal came from the dependency and not from the key.
        orchestration.resolveDependencyEdge("blocking-edge")
        val later = context.repository.admit(newRun, context.snapshot.request.idempotencyKey, context.snapshot)
        assertIs<AgentRunRepository.ResponseAdmission.Inserted>(later)
    }

    private companion object {
        /**
         * Shared limit for waits on deferreds in the coroutine tests, the same 15 seconds the
         * polling helpers use.
         */
        const val TEST_TIMEOUT_MS: Long = 15_000
    }


    private val attRepo = AttachmentRepository(db)

    @Test
    fun execution_http_runs_real_scoped_git_and_assigned_provider_once_with_durable_replay() {
        testApplication {
            val (conversationId, instructionMessageId) =
                seedConversationWithHumanMessage(listOf("agent-atlas"))
            val context = instructionContext(conversationId, instructionMessageId)
            val worktreeRoot = File(context.snapshot.worktree.canonicalPath)
            // Committing a tracked file gives the worktree a real head, while git status still
            // lists the untracked fixture input.
            File(worktreeRoot, "tracked.txt").writeText("Committed synthetic fixture")
            val shell = ShellExecutionBoundary(broadcaster)
            // The commit passes identity, signing and hook settings as -c options, so it does not
            // depend on the machine's git configuration, and each command must exit 0.
            listOf(
                listOf("add", "tracked.txt"),
                listOf(
                    "-c",
                    "user.name=Instruction Fixture",
                    "-c",
                    "user.email=fixture@example.test",
                    "-c",
                    "commit.gpgsign=false",
                    "-c",
                    "core.hooksPath=/dev/null",
                    "commit",
                    "-m",
                    "Fixture",
                ),
            ).forEach { arguments ->
                val result = shell.runGit(worktreeRoot, *arguments.toTypedArray())
                assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                    result,
                )
                assertEquals(0, result.value.exitCode)
            }
            val promptsSeen = CopyOnWriteArrayList<String>()
            // Registers an enabled local Ollama provider and a model marked tested, verified and
            // ONLINE; the factory below builds the provider object for it, recording every prompt
            // and answering with a fixed text.
            val providers = ProviderRepository(db).apply {
                upsertProvider(
                    id = "inspection-provider",
                    type = ProviderType.OLLAMA,
                    displayName = "Synthetic",
                    endpoint = "http://127.0.0.1:9",
                    location = ExecutionLocation.LOCAL,
                    privacy = PrivacyClassification.LOCAL_ONLY,
                    enabled = true,
                    credentialRef = null,
                    timeoutSeconds = null,
                )
                updateHealth("inspection-provider", HealthStatus.ONLINE, null, Clock.System.now().toString())
                upsertModel(
                    ModelUpsert(
                        id = "inspection-model",
                        providerId = "inspection-provider",
                        type = ProviderType.OLLAMA,
                        displayName = "Synthetic",
                        modelIdentifier = "fixture",
                        description = "Synthetic inspection",
                        location = ExecutionLocation.LOCAL,
                        privacy = PrivacyClassification.LOCAL_ONLY,
                        enabled = true,
                        supportsTools = false,
                        supportsJsonMode = false,
                        supportsEmbeddings = false,
                        supportsImages = false,
                        supportsStreaming = true,
                        maxContextTokens = 8192,
                        costPolicyId = null,
                        rateLimitPolicyId = null,
                        tested = true,
                        verified = true,
                        healthStatus = HealthStatus.ONLINE,
                        healthCheckedAt = Clock.System.now(),
                        lastFailure = null,
                    ),
                )
            }
            val agents = AgentDefinitionRepository(db)
            // Assigns that model to atlas as its local model and allows only tool.git.status with
            // read scope, the tool this execution runs.
            assertNotNull(
                agents.update(
                    "agent-atlas",
                    UpdateAgentRequest(
                        modelAssignments = AgentModelAssignmentsDto(localModelId = "inspection-model"),
                        permissions = AgentPermissionsDto(
                            allowedTools = listOf("tool.git.status"),
                            allowedDataScopes = listOf("read"),
                        ),
                    ),
                ),
            )
            val credentials = InMemoryCredentialStore()
            // Records every prompt sent to the synthetic provider and answers with a fixed response.
            val factory =
                object : ModelProviderFactory(credentials) {
                    override fun create(provider: ProviderRecord): ModelProvider =
                        RecordingModelProvider(provider, credentials, promptsSeen, "Synthetic inspection response")
                }
            // The gate reports the snapshot's account, and its second lambda returns true for any
            // argument.
            val executionGate =
                PersonalExecutionGate(
                    { context.snapshot.accountId },
                    { _ -> true },
                )
            val modelRegistry =
                ModelRegistry(
                    providers,
                    ModelAssignmentRepository(db),
                    factory,
                    broadcaster,
                    executionGate::authorize,
                )
            val skills =
                SkillService(
                    db,
                    SkillRepository(db),
                    SkillAssignmentRepository(db),
                    EvaluationRepository(db),
                    ImprovementRepository(db),
                    SkillUsageEvidenceRepository(db),
                    modelRegistry,
                    broadcaster,
                    ApprovalService(ApprovalRequestRepository(db), broadcaster),
                ) { context.snapshot.workspaceId }
            // A read authority scoped to the snapshot's account, tenant and workspace, expiring
            // 3,600,000 ms (one hour) from now at session generation 1; generationActive below
            // accepts only that generation.
            val authority =
                PersonalWorkspaceReadAuthority(
                    accountId = context.snapshot.accountId,
                    tenantId = context.snapshot.tenantId,
                    workspaceId = context.snapshot.workspaceId,
                    expiresAt =
                        Instant.fromEpochMilliseconds(
                            Clock.System.now().toEpochMilliseconds() + 3_600_000L,
                        ),
                    sessionGeneration = 1L,
                )
            val fast = FastAdapter()
            val runtime = AgentResponseRuntime(repo, runRepo, broadcaster, fast)
            // The service is wired from repositories on the same database, the model registry and
            // the runtime, with gates that hand back this authority and report every workspace
            // active.
            val execution =
                InstructionExecutionService(
                    repository = context.repository,
                    instructions = InstructionRepository(db),
                    messages = repo,
                    agents = agents,
                    runs = runRepo,
                    worktrees = WorktreeRepository(db),
                    repositories = RepositoryRegistryRepository(db),
                    runtime = runtime,
                    models = modelRegistry,
                    skills = skills,
                    tools = ToolRuntime(ToolExecutionRepository(db), broadcaster),
                    toolSecurity =
                        ToolSecurityRegistry().also {
                            it.registerAll(BuiltinToolSecurityEnvelopes.all())
                        },
                    gitService = GitService(shell, broadcaster),
                    broadcaster = broadcaster,
                    executionGate = { authority },
                    generationActive = { it == authority.sessionGeneration },
                    workspaceActive = { _, _ -> true },
                    activeUserIdProvider = { userId },
                )
            // Serves only the instruction execution routes; encodeDefaults puts default-valued
            // fields into the JSON responses.
            application {
                install(ContentNegotiation) {
                    json(
                        Json {
                            encodeDefaults = true
                        },
                    )
                }
                routing {
                    instructionExecutionRoutes(execution)
                }
            }

            // Posts the snapshot's own request as JSON, so a second call repeats exactly the same
            // body and key.
            suspend fun ApplicationTestBuilder.submit(
                path: String,
                context: InstructionRunContext,
            ): HttpResponse =
                client.post {
                    url(path)
                    contentType(ContentType.Application.Json)
                    setBody(Json.encodeToString(ExecuteInstructionRequest.serializer(), context.snapshot.request))
                }

            val executionPath = "/api/instructions/${context.snapshot.instructionId}/execution"
            try {
                val accepted = submit(executionPath, context)
                // Full execution is expected only on macOS; elsewhere the route must answer
                // Conflict with EXECUTION_UNSUPPORTED, create no execution record and send no
                // prompt.
                if (System.getProperty("os.name").startsWith("Mac")) {
                    val acceptedBody = accepted.bodyAsText()
                    assertEquals(HttpStatusCode.Accepted, accepted.status, acceptedBody)
                    awaitInstruction(context.snapshot.instructionId, InstructionStateDto.COMPLETED)
                    val response = client.get { url(executionPath) }
                    assertEquals(HttpStatusCode.OK, response.status)
                    val payloadText = response.bodyAsText()
                    val payload = Json.decodeFromString<InstructionExecutionResponse>(payloadText)
                    // The run reports the model's identifier fixture, not its row id, and the
                    // output is the recording provider's fixed answer.
                    assertEquals("fixture", payload.run.modelId)
                    assertEquals(AgentRunStatusDto.COMPLETED, payload.run.status)
                    assertEquals(
                        expected = "Synthetic inspection response",
                        actual = payload.output,
                    )
                    val tool = payload.toolExecutions.single()
                    assertEquals(ToolExecutionStateDto.COMPLETED, tool.state)
                    assertEquals(0, tool.output?.exitCode)
                    // Porcelain status marks the untracked fixture file with ??, and the single
                    // prompt carries that line as persisted git-status evidence, so the real read
                    // reached the provider.
                    assertTrue(tool.output?.stdoutRedacted.orEmpty().contains("?? inspection-input.txt"))
                    assertNotNull(tool.completedAt)
                    assertTrue(promptsSeen.single().contains("Persisted git-status evidence"))
                    assertTrue(promptsSeen.single().contains("?? inspection-input.txt"))
                    // Repeating the request answers Accepted again with the same run, session and
                    // tool executions, and the provider has still seen one prompt.
                    val replay = submit(executionPath, context)
                    val replayBody = replay.bodyAsText()
                    assertEquals(HttpStatusCode.Accepted, replay.status, replayBody)
                    val replayed = Json.decodeFromString<InstructionExecutionResponse>(replay.bodyAsText())
                    assertEquals(payload.run.id, replayed.run.id)
                    assertEquals(payload.sessionId, replayed.sessionId)
                    assertEquals(payload.toolExecutions, replayed.toolExecutions)
                    assertEquals(1, promptsSeen.size)
                    // Reading through a new connection shows the execution record, its head and
                    // its git directory were stored on disk.
                    Database.open(tempDir.absolutePath + "/app.db").use {
                        val reopenedExecutionRepository =
                            InstructionExecutionRepository(
                                it,
                                InstructionRepository(it),
                                AgentRunRepository(it),
                                SessionRepository(it),
                                AgentDefinitionRepository(it),
                                WorktreeRepository(it),
                            )
                        val durable =
                            assertNotNull(reopenedExecutionRepository.find(context.snapshot.instructionId))
                        assertEquals(payload.run.id, durable.runId)
                        assertEquals(payload.worktree.currentHead, durable.snapshot.head)
                        assertTrue(File(durable.snapshot.commonGitDirectory).isDirectory)
                    }
                } else {
                    assertEquals(HttpStatusCode.Conflict, accepted.status)
                    val body = accepted.bodyAsText()
                    assertTrue(body.contains("EXECUTION_UNSUPPORTED"))
                    assertNull(context.repository.find(context.snapshot.instructionId))
                    assertTrue(promptsSeen.isEmpty())
                }
            } finally {
                runtime.shutdownAndJoin()
            }
        }
    }
}
