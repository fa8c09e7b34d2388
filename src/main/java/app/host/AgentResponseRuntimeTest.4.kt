package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.orchestration.InstructionRunContext
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.host.persistence.InstructionRepository
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.SessionRepository
import app.host.persistence.ToolExecutionRepository
import app.host.persistence.WorktreeRepository
import app.host.session.ShellExecutionBoundary
import app.host.session.ToolRuntime
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.ExecuteToolRequest
import app.shared.contracts.http.ExecuteToolResponse
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolInputDto
import app.shared.contracts.http.ToolOutputDto
import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.contracts.http.WorktreeStatusDto
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.createTempDir
import kotlin.io.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {
    private val tempDir = createTempDir("colter-agent-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val runRepo = AgentRunRepository(db)
    private val broadcaster = RealtimeBroadcaster()
    private lateinit var userId: String

    @Test
    fun fresh_instruction_recovery_interrupts_an_admitted_run_without_replaying_provider_work() {
        val (conversation, message) = seedConversationWithHumanMessage(agentIds = listOf("agent-atlas"))
        val fixture = instructionContext(conversation = conversation, trigger = message)
        // The run is built in STARTING state and admitted without being started, so recovery must
        // treat it as unstarted work rather than replay it.
        val run = instructionRun(fixture, id = "unstarted-run")
        val insertedRun = fixture.repository.admit(run, idempotencyKey = fixture.snapshot.request.idempotencyKey, instructionSnapshot = fixture.snapshot)
        assertIs<AgentRunRepository.ResponseAdmission.Inserted>(insertedRun)
        val session = assertNotNull(fixture.repository.find(fixture.snapshot.instructionId))
        val toolRuntime = ToolRuntime(ToolExecutionRepository(db), broadcaster)
        assertIs<ToolRuntime.Result.Ok<ExecuteToolResponse>>(
            toolRuntime.execute(ExecuteToolRequest("tool.git.status", run.id, session.sessionId, fixture.snapshot.worktree.id, listOf(ToolInputDto("command", "[\"git\",\"status\"]"))))
        )
        // Opening a second connection on the same file stands in for a host restart: every
        // repository below reads only what was persisted, with no in-memory state carried over.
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
                    override suspend fun resolve(run: AgentRunDto): AgentResponseRuntime.ModelResolver.ResolvedModel {
                        providerCalls.incrementAndGet()
                        // Failing loudly here means any recovery path that tries to resume
                        // provider work breaks the test, on top of the call counter checked below.
                        error("unstarted recovery must not call provider")
                    }
                }
            )
            try {
                // Run recovery goes first so the run is already INTERRUPTED when instruction
                // recovery marks the instruction STALE and the session INTERRUPTED.
                runtime.recoverInterruptedRuns()
                replayedExecution.recover()
                // The second call checks that recovery is idempotent: repeating it must leave the
                // same states and still a single tool execution.
                replayedExecution.recover()
                assertEquals(AgentRunStatusDto.INTERRUPTED, replayedRun.byId(run.id)?.status)
                assertEquals(InstructionStateDto.STALE, replayedInstruction.byId(fixture.snapshot.instructionId)?.state)
                assertEquals(SessionStatusDto.INTERRUPTED, SessionRepository(reopened).find(session.sessionId)?.status)
                // single() also asserts that recovery added no extra tool executions for the
                // session.
                val interruptedTool = ToolExecutionRepository(reopened).listForSession(session.sessionId).single()
                assertEquals(ToolExecutionStateDto.FAILED, interruptedTool.state)
                assertNotNull(interruptedTool.completedAt)
                // A tool cut off by the restart has no process exit, so exitCode stays null and
                // the reason is carried in the redacted stderr instead.
                assertNull(interruptedTool.output?.exitCode)
                assertTrue((interruptedTool.output?.stderrRedacted ?: "").contains("Host restarted"))
                assertEquals(0, providerCalls.get())
            } finally {
                // Runs even when an assertion fails, so coroutines started by the runtime do not
                // outlive the test.
                runtime.shutdownAndJoin()
            }
        }
    }

    /**
     * Builds the run that the fixture admits; conversation, trigger and instruction ids come from
     * the snapshot so that admission and recovery can match the run to its instruction.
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
     * Sets up a real git checkout, a registered repository, an active worktree and an instruction,
     * then bundles them into the context an instruction run executes with. prepare and stream
     * default to fixed text so no model is involved.
     */
    private fun instructionContext(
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
        // Real git init so the checkout is a working repository; a nonzero exit fails setup here
        // instead of later in the test.
        assertEquals(0, assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(ShellExecutionBoundary(broadcaster).runGit(checkout, "init", "-b", "inspection")).value.exitCode)
        File(checkout, "inspection-input.txt").writeText("Fixture input")
        val repo = RepositoryRegistryRepository(db).register("inspection-repository", checkout.canonicalPath, "Fixture repository")
        worktrees.insert("inspection-worktree", repo, "inspection", checkout.canonicalPath, baseRef = null, requester = null, expiresAt = null, retention = WorktreeRetentionDto.MANUAL_ONLY)
        // Inserted worktrees are activated explicitly, since the snapshot below records the
        // worktree as found after this update.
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
     * Polls every 25 ms for up to 15 s; withTimeout throws if the state is never reached, which
     * fails the caller. A fresh repository is built each pass so every check reads the database
     * directly.
     */
    private fun awaitInstruction(id: String, state: InstructionStateDto) = runBlocking {
        withTimeout(15_000) {
            while (true) {
                if (InstructionRepository(db).byId(id)?.state == state) return@withTimeout
                delay(25)
            }
        }
    }

}
