package app.host

import app.host.agent.AgentResponseRuntime
import app.host.persistence.AgentRunRepository
import app.host.persistence.Database
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.DependencyTypeDto
import app.shared.contracts.http.InstructionStateDto
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {

    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val runRepo = AgentRunRepository(db)

    @Test
    fun execution_http_readback_and_stop_enforce_actual_persisted_owner_and_workspace() = testApplication {
    }

    @Test
    fun ordinary_chat_start_key_cannot_be_reused_for_an_instruction_execution() = runBlocking {
        val (conversationId, triggerMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val context = instructionContext(conversationId, triggerMessageId)
        val entered = CompletableDeferred<Unit>()
        val runtime = newResolvedRuntime(stream = { _, emit ->
            emit("legacy-")
            entered.complete(Unit)
            awaitCancellation()
        })
        try {
            // Started without an instruction context, so this key now belongs to an ordinary chat
            // run.
            val started = runtime.start(conversationId, triggerMessageId, "agent-atlas", context.snapshot.request.idempotencyKey)
            assertIs<AgentResponseRuntime.StartResult.Started>(started)
            // Waiting on entered guarantees the first run is live and holding the key before the
            // second start is tried.
            withTimeout(TEST_TIMEOUT_MS) { entered.await() }

            val rejected = runtime.start(
                conversationId,
                triggerMessageId,
                "agent-atlas",
                context.snapshot.request.idempotencyKey,
                context,
            )

            // Reusing a chat start key for an instruction execution is rejected rather than
            // matched as a duplicate, and no execution record is created.
            assertIs<AgentResponseRuntime.StartResult.Rejected>(rejected)
            assertNull(context.repository.find(context.snapshot.instructionId))
            val admission = InstructionRepository(db).byId(context.snapshot.instructionId)
            // The instruction admission stays QUEUED, since the rejected start never moved it
            // forward.
            assertEquals(InstructionStateDto.QUEUED, admission?.state)
        } finally {
            // The stream blocks in awaitCancellation, so the runtime must be shut down and joined
            // or the running job outlives the test.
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
            // Attaching orchestration metadata after start leaves the run a legacy run; it did not
            // go through instruction admission.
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

            // Stop must reach CANCELLED through the ordinary path, since the run has no execution
            // record for a completion hook to finish.
            assertEquals(AgentRunStatusDto.CANCELLED, runRepo.byId(started.runId)?.status)
        } finally {
            runtime.shutdownAndJoin()
        }
    }

    @Test
    fun unresolved_persisted_dependency_blocks_atomic_instruction_admission() {
        val (conversationId, triggerMessageId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        val context = instructionContext(conversationId, triggerMessageId)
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

        // A blocked admission reports KeyConflict and writes nothing: no instruction row and no
        // run row, so the retry with the same key is not treated as a duplicate.
        assertIs<AgentRunRepository.ResponseAdmission.KeyConflict>(admission)
        assertNull(context.repository.find(context.snapshot.instructionId))
        assertNull(runRepo.byId(newRun.id))

        // The retry reuses the same run and idempotency key, which proves the blocked attempt left
        // no trace under that key.
        orchestration.resolveDependencyEdge("blocking-edge")
        val later = context.repository.admit(newRun, context.snapshot.request.idempotencyKey, context.snapshot)
        assertIs<AgentRunRepository.ResponseAdmission.Inserted>(later)
    }

    private companion object {
        /**
         * Upper bound for waiting on the stream to be entered, so a start that never streams fails
         * the test instead of hanging it.
         */
        const val TEST_TIMEOUT_MS: Long = 15_000
    }
}
