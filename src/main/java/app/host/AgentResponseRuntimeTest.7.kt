package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.model.ModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.http.AgentRunStatusDto
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {

    private val repo = ConversationRepository(db)
    private val runRepo = AgentRunRepository(db)
    private val broadcaster = RealtimeBroadcaster()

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

        // The pause gives the gated adapter time to emit its first content before stop. This
        // leaves a partial body to preserve rather than an empty one.
        Thread.sleep(150)

        // Stop the attempt
        val stopResult = runtime.stop(conv, runId, idempotencyKey = "stop-1")
        val stopped = assertIs<AgentResponseRuntime.StopResult.Cancelled>(stopResult)

        // The run should be CANCELLED, not COMPLETED
        val run = runRepo.byId(runId)!!
        assertEquals(AgentRunStatusDto.CANCELLED, run.status, "run is CANCELLED, not COMPLETED")

        // Already-received content is preserved honestly
        val msg = repo.messageById(run.responseMessageId!!)!!
        // The partial may sit in the response message body or in the run's partial record, so
        // either one counts as preserved.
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
        // A different idempotency key makes this a new stop request rather than a replay. The
        // second stop must then see the run already terminal and report CANCELLED.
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
        // Capture every broadcast event so the stopped run's realtime output can be checked.
        broadcaster.setObserver { realtime.add(it) }
        val runtime = newResolvedRuntime { _, onDelta ->
            onDelta("[resolved] partial")
            // Completing with the current job hands the test the stream coroutine itself. The test
            // can then join it after stop.
            streaming.complete(currentCoroutineContext().job)
            // The stream never ends on its own, so only cancellation from stop can finish it.
            awaitCancellation()
        }

        try {
            val started = runtime.start(conv, triggerId, null, idempotencyKey = "start-resolved-stop")
            val runId = (started as AgentResponseRuntime.StartResult.Started).runId
            val worker = withTimeout(5_000) { streaming.await() }

            val stopped = runtime.stop(conv, runId, idempotencyKey = "stop-resolved")
            assertIs<AgentResponseRuntime.StopResult.Cancelled>(stopped)
            // Joining the stream's job proves the worker has exited before the run is checked. Any
            // status write made during worker exit must leave CANCELLED intact.
            withTimeout(5_000) { worker.join() }

            // Both the body emitted before stop and the cancelled status must survive the worker's
            // exit, and only the events captured in realtime are checked against them.
            assertStoppedRun(runId, conv, expectedPartial = "[resolved] partial", realtime)
        } finally {
            // Join on shutdown so no worker outlives the test and writes into the next one.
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

            // Nothing was emitted before the wrapped failure, so the preserved partial is empty.
            // The IOException must not turn into a failure on the run or in the realtime events.
            assertStoppedRun(runId, conv, expectedPartial = "", realtime)
        } finally {
            runtime.shutdownAndJoin()
        }
    }

}
