package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.MessageKind
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {

    private val repo = ConversationRepository(db)
    private val runRepo = AgentRunRepository(db)
    private val broadcaster = RealtimeBroadcaster()

    @Test
    fun provider_cancellation_exception_without_user_stop_is_an_honest_failure() {
        val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
        // A CancellationException thrown by the provider, with no stop request, has to be recorded
        // as a failure with its message, not treated as a cooperative cancel that ends the run
        // silently.
        val runtime = newResolvedRuntime { _, _ -> throw CancellationException("provider stream timed out") }

        try {
            val runId = (runtime.start(conv, triggerId, null, "start-provider-cancellation")
                as AgentResponseRuntime.StartResult.Started).runId
            awaitTerminal(runId)
            // Joining before the assertions makes sure the worker has finished writing; calling it
            // again in the finally block must be harmless.
            runtime.shutdownAndJoin()

            val run = runRepo.byId(runId)!!
            assertEquals(AgentRunStatusDto.FAILED, run.status)
            assertEquals("provider stream timed out", run.failureReason)
            assertTrue(
                repo.listMessages(conv).any { it.kind == MessageKind.ERROR && "provider stream timed out" in it.body },
            )
        } finally {
            // Runs even when an assertion fails, so no worker thread outlives the test.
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
            assertTrue(adapter.streamEntered.await(5, TimeUnit.SECONDS), "provider entered after persisting a partial")

            // Order matters: shutdown is requested while the adapter is still parked on the gate,
            // so the stream is cut off mid-flight; releasing the gate afterwards lets the worker
            // thread exit so the join can return within the timeout.
            runtime.shutdown()
            gate.countDown()
            runtime.shutdownAndJoin(5000)

            // After shutdown the run is left in STREAMING rather than being marked completed or
            // failed, so that restart recovery, not the dying host, decides its final state.
            assertEquals(
                AgentRunStatusDto.STREAMING,
                runRepo.byId(runId)!!.status,
            )

            val recoveredRuntime = newRuntime(FastAdapter())
            try {
                // A fresh runtime stands in for a restarted host; recovery turns the leftover
                // STREAMING row into INTERRUPTED and keeps the partial text written before the
                // gate.
                recoveredRuntime.recoverInterruptedRuns()
                val recovered = runRepo.byId(runId)!!
                assertEquals(AgentRunStatusDto.INTERRUPTED, recovered.status)
                assertEquals("[gated] starting ", repo.messageById(recovered.responseMessageId!!)!!.body)
                // An interrupted run is not a provider failure, so recovery must not add an ERROR
                // message to the conversation.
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
        // The observer is set before start so that events published during the run are captured.
        broadcaster.setObserver { events += it }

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
        // No agent is named in a group with two agents; exactly one run must still start, not one
        // run per member.
        val r = runtime.start(conv, triggerId, null, "start-unmentioned")
        assertIs<AgentResponseRuntime.StartResult.Started>(r)
        val runId = (r as AgentResponseRuntime.StartResult.Started).runId
        awaitTerminal(runId)
        // Only one run created, not one per agent.
        assertEquals(1, countRunsForConversation(conv), "only one run, not one per agent")
        runtime.shutdown()
    }

    // -- Unknown / cross-conversation stop -----------------------------------

    @Test
    fun stop_on_unknown_run_is_not_found() {
        val runtime = newRuntime(FastAdapter())
        val r = runtime.stop("c-x", "run-does-not-exist", "stop-x")
        assertIs<AgentResponseRuntime.StopResult.NotFound>(r)
        runtime.shutdown()
    }

    @Test
    fun stop_on_run_from_other_conversation_is_rejected() {
        val (conv1, t1) = seedConversationWithHumanMessage(listOf("agent-atlas"), key = "k1")
        val (conv2, _) = seedConversationWithHumanMessage(listOf("agent-atlas"), key = "k2")
        // The gate is opened before start, so the run finishes at once and the stop below is
        // judged only on conversation ownership.
        val gate = CountDownLatch(1); gate.countDown()
        val runtime = newRuntime(GatedAdapter(gate))
        val runId = (runtime.start(conv1, t1, null, "start-cross")
            as AgentResponseRuntime.StartResult.Started).runId
        awaitTerminal(runId)
        // The run belongs to conv1; a stop sent through conv2 must be rejected even though the run
        // id exists.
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
        val now = Clock.System.now()
        // Progress 0.3 with no response message id stands for a crash partway through streaming;
        // the body passed to insert gives it the partial output.
        val stuck = AgentRunDto(
            id = runId, conversationId = conv, agentId = "agent-atlas", agentName = "Atlas",
            model = "model-local", providerId = "local-dev", localOnly = true,
            status = AgentRunStatusDto.STREAMING, triggerMessageId = triggerId,
            responseMessageId = null, progress = 0.3, createdAt = now,
        )
        runRepo.insert(stuck, idempotencyKey = "start-stuck", responseMessageBody = "partial output so far")

        // "Restart": a fresh runtime runs recovery on startup.
        val runtime = newRuntime(FastAdapter())
        // Recovery only changes the state of existing rows; the run count below proves no new run
        // was submitted.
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
        // Waiting for STREAMING, not just for start, makes sure the run is mid-flight while the
        // gate holds the provider.
        awaitStatus(runId, AgentRunStatusDto.STREAMING)

        val active = runtime.activeRun(conv)
        assertNotNull(active)
        assertEquals(runId, active.id)
        assertFalse(active.status == AgentRunStatusDto.COMPLETED, "still streaming while active")

        // Opening the gate lets the stream finish; once the run is terminal, activeRun must return
        // null so the indicator clears.
        gate.countDown()
        awaitTerminal(runId)
        assertEquals(null, runtime.activeRun(conv))
        runtime.shutdown()
    }

}
