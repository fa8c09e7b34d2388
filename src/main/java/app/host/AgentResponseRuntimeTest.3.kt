package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.orchestration.InstructionRunContext
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.InstructionRepository
import app.host.persistence.SessionRepository
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SessionStatusDto
import java.io.File
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {
    private val tempDir: File = createTempDir(prefix = "colter-agent-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ConversationRepository(db)
    private val runRepo = AgentRunRepository(db)
    private val broadcaster = RealtimeBroadcaster()

    @Test
    fun admitted_instruction_initialization_failure_is_terminal_without_provider_dispatch() {
        val (conversationId, sourceMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val providerDispatches = AtomicInteger()
        val failingContext = instructionContext(
            conversationId,
            sourceMessageId,
            model = { _, _ ->
                providerDispatches.incrementAndGet()
                FastAdapter()
            },
        )
        // The temp trigger aborts only the update that moves an instruction to RUNNING, so
        // admission rows get written but activation fails before any provider call.
        db.withConnection { connection ->
            connection.prepareStatement("CREATE TEMP TRIGGER fail_instruction_activation BEFORE UPDATE OF state ON instructions WHEN NEW.state = 'RUNNING' BEGIN SELECT RAISE(ABORT, 'forced instruction activation failure'); END").use { it.execute() }
        }
        val runtime = AgentResponseRuntime(repo, runRepo, broadcaster, FastAdapter())
        try {
            assertFailsWith<SQLException> {
                runtime.start(conversationId, sourceMessageId, "agent-atlas", failingContext.snapshot.request.idempotencyKey, failingContext)
            }
            // Admission survives the failed activation: the instruction row, its run and its
            // session exist and must all be marked FAILED rather than left pending.
            val admission = assertNotNull(failingContext.repository.find(failingContext.snapshot.instructionId))
            assertEquals(AgentRunStatusDto.FAILED, runRepo.byId(admission.runId)?.status)
            assertEquals(InstructionStateDto.FAILED, InstructionRepository(db).byId(failingContext.snapshot.instructionId)?.state)
            assertEquals(SessionStatusDto.FAILED, SessionRepository(db).find(admission.sessionId)?.status)
            // Zero dispatches proves the failure is terminal before the model factory is ever
            // invoked.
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
            awaitInstruction(instruction.snapshot.instructionId, InstructionStateDto.COMPLETED)

            val replay = assertIs<AgentResponseRuntime.StartResult.AlreadyStarted>(
                runtime.start(conversationId, sourceMessageId, "agent-atlas", "instruction-response", instruction),
            )
            assertEquals(admitted.runId, replay.runId)
            // One read and one dispatch after a replay show that AlreadyStarted returns the
            // existing run id without re-running prepare or model.
            assertEquals(1, reads.get())
            assertEquals(1, providerDispatches.get())

            // Same instruction id with a different expected head must not start a second run;
            // replay is keyed on the admitted instruction, not re-validated as new work.
            val changedReplay = InstructionRunContext(
                repository = instruction.repository,
                snapshot = instruction.snapshot.copy(upstreamExpectedHeadId = "changed-head"),
                prepare = instruction.prepare,
                model = instruction.model,
                finish = instruction.finish,
            )
            assertFalse(runtime.start(conversationId, sourceMessageId, "agent-atlas", "instruction-response", changedReplay) is AgentResponseRuntime.StartResult.Started)
            // A fresh connection to the same file checks that the terminal states and partial body
            // were committed, not just held on the live connection.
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
            // The timeout bounds the wait so a worker that never enters prepare fails the test
            // instead of hanging it.
            withTimeout(15_000) { cleanupEntered.await() }
            val stopResult = runtime.stop(conversationId, admitted.runId, "stop-instruction")
            assertIs<AgentResponseRuntime.StopResult.Stopping>(stopResult)
            // While cleanup is still blocked the run must report STOPPING and the instruction stay
            // RUNNING; neither may go terminal before the worker finishes.
            assertEquals(AgentRunStatusDto.STOPPING, runRepo.byId(admitted.runId)?.status)
            assertEquals(InstructionStateDto.RUNNING, InstructionRepository(db).byId(instruction.snapshot.instructionId)?.state)

            releaseCleanup.complete(Unit)
            // CANCELLED is only expected once cleanup is released and the worker has actually
            // exited.
            awaitInstruction(instruction.snapshot.instructionId, InstructionStateDto.CANCELLED)
            assertEquals(AgentRunStatusDto.CANCELLED, runRepo.byId(admitted.runId)?.status)
        } finally {
            // Completing again is harmless if already done and ensures a failed assertion cannot
            // leave the worker blocked so that shutdownAndJoin never returns.
            releaseCleanup.complete(Unit)
            runtime.shutdownAndJoin()
        }
    }
}
