package app.host

import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentResponseRuntime.StartResult.Started
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.MessageKind
import java.util.concurrent.CountDownLatch
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class AgentResponseRuntimeTest {
  val repo = ConversationRepository(db)
  val runRepo = AgentRunRepository(db)
  val broadcaster = RealtimeBroadcaster()
  private val service =
    ConversationService(
      repository = repo,
      realtime = broadcaster,
      resolveUser = { "user-local" },
    )
  val userId: String

  @Test
  fun deletion_during_model_resolution_cannot_admit_an_orphaned_agent_run() {
    // Each case is run twice so that both entry points, the fan-out startForMessage and the direct
    // start, are held to the same deletion race.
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
            // The resolver deletes the conversation and then still hands back a usable model, so
            // the runtime has to notice the deletion after resolution rather than trusting that
            // resolution succeeded.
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
        // A conversation deleted mid-start must report NotFound, leave no run for the trigger and
        // leave no response message behind.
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
      val started = runtime.start(first, trigger, null, "durable-agent-key")
      val run = assertIs<AgentResponseRuntime.StartResult.Started>(started)
      awaitTerminal(run.runId)

      // An idempotency key is bound to the conversation that first used it, so reusing it for
      // another chat is rejected rather than treated as a duplicate.
      val cross = runtime.start(second, nextTrigger, null, "durable-agent-key")
      assertIs<AgentResponseRuntime.StartResult.Rejected>(cross)

      val deleted =
        service.deleteConversation(
          first,
          DeleteConversationRequest("delete-first", skipConfirmation = true),
        )
      assertIs<ServiceResult.Ok<Unit>>(deleted)
      // Deleting the conversation records its keys as deleted instead of freeing them.
      assertTrue(runRepo.wasKeyDeleted("durable-agent-key"))
      // Even after its owner is gone, the key stays rejected, so a retry cannot start a response
      // in a different chat.
      val stillRemembered = runtime.start(second, nextTrigger, null, "durable-agent-key")
      assertIs<AgentResponseRuntime.StartResult.Rejected>(stillRemembered)
      // The rejected starts must not create a run or add any message beyond the seeded trigger.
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
    val runId = (r as Started).runId
    awaitTerminal(runId)

    val run = runRepo.byId(runId)!!
    assertEquals(AgentRunStatusDto.COMPLETED, run.status)
    // A completed run reports progress as exactly 1.0.
    assertEquals(1.0, run.progress)
    val responseMsg = repo.messageById(run.responseMessageId!!)!!
    assertTrue(
      responseMsg.body.contains("[dev-fast]"),
      "final body was persisted: ${responseMsg.body}",
    )
    assertEquals(MessageKind.AGENT, responseMsg.kind)
    // The response message takes its author and model from the run record, not from the trigger.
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

    val seqs =
      events
        .filter { it.type == EventType.AGENT_RESPONSE_CHUNK }
        .map { (it.payload as EventPayload.AgentResponseChunk).chunkSeq }
    assertTrue(seqs.isNotEmpty(), "at least one chunk was emitted")
    // Comparing the set size with the list size catches duplicate chunk sequence numbers;
    // comparing with the sorted list catches out-of-order delivery.
    assertEquals(seqs.toSet().size, seqs.size, "no duplicate sequence numbers")
    assertEquals(seqs.sorted(), seqs, "chunks are ordered")
    runtime.shutdown()
  }

  @Test
  fun partial_message_persists_during_streaming_and_survives_restart() {
    val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
    val gate = CountDownLatch(1)
    // The gated adapter keeps the run in STREAMING until the latch is released, so the partial
    // body can be inspected before any terminal state.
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
    // Shutting down while the gate is still closed leaves the run in flight, which is the state
    // recovery must handle.
    runtime.shutdown()

    // Restart: recovery marks the in-flight run as interrupted.
    val runtime2 = newRuntime(FastAdapter())
    // A fresh runtime on the same repositories stands in for a process restart.
    runtime2.recoverInterruptedRuns()
    val afterRecovery = runRepo.byId(runId)!!
    assertEquals(AgentRunStatusDto.INTERRUPTED, afterRecovery.status, "left-mid-flight run is INTERRUPTED")
    val msg = repo.messageById(afterRecovery.responseMessageId!!)!!
    // Recovery keeps the text streamed so far in the response message rather than discarding it.
    assertTrue(msg.body.contains(partialBefore), "partial body preserved after recovery")
    runtime2.shutdown()
    // The latch is released only after the assertions so that the first runtime's adapter cannot
    // finish the run early.
    gate.countDown()
  }

  @Test
  fun start_is_idempotent_on_idempotency_key() {
    val (conv, triggerId) = seedConversationWithHumanMessage(listOf("agent-atlas"))
    val runtime = newRuntime(FastAdapter())

    val first = runtime.start(conv, triggerId, null, "start-dup") as Started
    awaitTerminal(first.runId)

    // Reusing the key for the same conversation and trigger returns the original run id instead of
    // being rejected or creating a second run.
    val second = runtime.start(conv, triggerId, null, "start-dup")
    assertIs<AgentResponseRuntime.StartResult.AlreadyStarted>(second)
    assertEquals(first.runId, (second as AgentResponseRuntime.StartResult.AlreadyStarted).runId)
    assertEquals(1, countRunsForConversation(conv), "no duplicate run was created")
    runtime.shutdown()
  }

}
