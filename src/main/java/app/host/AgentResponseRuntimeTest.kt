package app.host

import app.host.account.PersonalExecutionGate
import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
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
import app.host.persistence.InstructionRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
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
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.InstructionExecutionResponse
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolOutputDto
import app.shared.contracts.http.UpdateAgentRequest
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
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {
    /** Per-test temp dir holding its own database file. */
    private val tempDir = createTempDir(prefix = "colter-agent-test")
    private val db = Database.open(tempDir.absolutePath + "/app.db")

    private val repo = ConversationRepository(db)

    private val runRepo = AgentRunRepository(db)

    private val attRepo = AttachmentRepository(db)
    private val broadcaster = RealtimeBroadcaster()
    private val service = ConversationService(repo, broadcaster, activeUserIdProvider = { "user-local" })

    private val userId = "user-local"

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun execution_http_runs_real_scoped_git_and_assigned_provider_once_with_durable_replay() {
        testApplication {
            val (conversationId, instructionMessageId) =
                seedConversationWithHumanMessage(listOf("agent-atlas"))
            val context = instructionContext(conversationId, instructionMessageId)
            val worktreeRoot = File(context.snapshot.worktree.canonicalPath)
            File(worktreeRoot, "tracked.txt").writeText("Committed synthetic fixture")
            val shell = ShellExecutionBoundary(broadcaster)
            // Commits tracked.txt so the worktree has a clean HEAD; the inline config pins an
            // identity, disables signing and points hooks at /dev/null so the commit cannot depend
            // on the host git setup.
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
                // A non-zero exit means the fixture commit failed and later status output would
                // not match.
                assertEquals(0, result.value.exitCode)
            }
            val promptsSeen = CopyOnWriteArrayList<String>()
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
                // The provider is marked online with a current timestamp so the registry treats it
                // as usable; the endpoint on port 9 is never contacted because the factory below
                // replaces the real client.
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
            // A null result means the seeded agent was not found; the update assigns the local
            // inspection model and limits tools to git status with read scope.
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
                object : ModelProviderFactory {
                    override fun create(provider: ProviderRecord): ModelProvider =
                        RecordingModelProvider(provider, credentials, promptsSeen, "Synthetic inspection response")
                }
            // The gate resolves to the context account and approves every request, so model
            // authorization never blocks the run.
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
            application {
                install(ContentNegotiation) {
                    json(
                        Json {
                            // Defaults are encoded so response fields with default values still
                            // reach the client, which decodes the full
                            // InstructionExecutionResponse.
                            encodeDefaults = true
                        },
                    )
                }
                routing {
                    instructionExecutionRoutes(execution)
                }
            }

            suspend fun ApplicationTestBuilder.submit(
                path: String,
                context: InstructionRunContext,
            ): HttpResponse =
                client.post {
                    url(path)
                    contentType(ContentType.Application.Json)
                    // The body is the exact request stored in the context snapshot, so the first
                    // submission and the replay send identical requests.
                    setBody(Json.encodeToString(ExecuteInstructionRequest.serializer(), context.snapshot.request))
                }

            val executionPath = "/api/instructions/${context.snapshot.instructionId}/execution"
            try {
                val accepted = submit(executionPath, context)
                // Execution is only accepted on macOS hosts; every other OS must answer Conflict
                // with EXECUTION_UNSUPPORTED and leave no execution record and no provider prompt
                // behind.
                if (System.getProperty("os.name").startsWith("Mac")) {
                    val acceptedBody = accepted.bodyAsText()
                    assertEquals(HttpStatusCode.Accepted, accepted.status, acceptedBody)
                    // Execution runs after the Accepted response, so the test waits for the
                    // COMPLETED state before reading results.
                    awaitInstruction(context.snapshot.instructionId, InstructionStateDto.COMPLETED)
                    val response = client.get { url(executionPath) }
                    assertEquals(HttpStatusCode.OK, response.status)
                    val payloadText = response.bodyAsText()
                    val payload = Json.decodeFromString<InstructionExecutionResponse>(payloadText)
                    // The run reports the model identifier "fixture", not the registry id
                    // "inspection-model".
                    assertEquals("fixture", payload.run.modelId)
                    assertEquals(AgentRunStatusDto.COMPLETED, payload.run.status)
                    assertEquals(
                        expected = "Synthetic inspection response",
                        actual = payload.output,
                    )
                    // Only tool.git.status is allowed for the agent, so exactly one tool execution
                    // is expected; single() fails on zero or several.
                    val tool = payload.toolExecutions.single()
                    assertEquals(ToolExecutionStateDto.COMPLETED, tool.state)
                    assertEquals(0, tool.output?.exitCode)
                    // The worktree snapshot is expected to contain an untracked
                    // inspection-input.txt, while tracked.txt was committed above and so does not
                    // appear in the status.
                    assertTrue(tool.output?.stdoutRedacted.orEmpty().contains("?? inspection-input.txt"))
                    assertNotNull(tool.completedAt)
                    // The prompt must carry the persisted git status output, so the model answer
                    // is grounded in the tool evidence rather than produced without it.
                    assertTrue(promptsSeen.single().contains("Persisted git-status evidence"))
                    assertTrue(promptsSeen.single().contains("?? inspection-input.txt"))
                    // Resubmitting the same request must replay the stored execution rather than
                    // run again: same run id, session id and tool executions, and the provider
                    // still sees exactly one prompt.
                    val replay = submit(executionPath, context)
                    val replayBody = replay.bodyAsText()
                    assertEquals(HttpStatusCode.Accepted, replay.status, replayBody)
                    val replayed = Json.decodeFromString<InstructionExecutionResponse>(replay.bodyAsText())
                    assertEquals(payload.run.id, replayed.run.id)
                    assertEquals(payload.sessionId, replayed.sessionId)
                    assertEquals(payload.toolExecutions, replayed.toolExecutions)
                    // The single prompt proves the replay never reached the model provider a
                    // second time.
                    assertEquals(1, promptsSeen.size)
                    // Reopening the database file with a fresh connection checks that the
                    // execution record survived on disk, not only in the repositories used by the
                    // running service.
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
                        // The stored common git directory must still exist on disk after the run.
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
                // Runs in finally so background agent work is stopped and joined before tearDown
                // closes the database, even when an assertion above fails.
                runtime.shutdownAndJoin()
            }
        }
    }
}
