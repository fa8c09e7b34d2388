package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.model.ModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.PostMessageRequest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AgentResponseRuntimeTest {
    val db = Database.open("${tempDir.absolutePath}/app.db")
    val repo = ConversationRepository(db)
    val runRepo = AgentRunRepository(db)
    val broadcaster = RealtimeBroadcaster()
    private val service = ConversationService(repo, broadcaster, userId = { "user-local" })
    val userId = "user-local"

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
                            // Renaming the table makes context loading fail after the model
                            // resolves, so the check must come after resolution and still before
                            // any run is admitted.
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
            // A rejected start leaves no run row behind, not even a failed one.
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
            // After the injected failure, later attempts succeed, so only the first run fails and
            // the retry completes.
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
            // Still one prompt, so the replay did not reach the stream callback.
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
            // A new command id for the same trigger starts a fresh run instead of replaying the
            // failed one.
            val retryAttempt = runtime.start(conv, trigger, null, "retry-response")
            val retryRun = assertIs<AgentResponseRuntime.StartResult.Started>(retryAttempt)
            awaitTerminal(retryRun.runId)

            assertEquals(
                AgentRunStatusDto.COMPLETED,
                runRepo.byId(retryRun.runId)?.status,
            )
            assertEquals(2, prompts.size)
            // Identical prompts show the retry rebuilds context as it stood at the trigger, not as
            // it stands after the first attempt.
            assertEquals(prompts.first(), prompts.last())
            assertTrue(prompts.last().contains("You: do the thing"))
            assertTrue(prompts.last().contains("You: Continue the saved decision"))
            // The failed attempt's partial tokens were streamed but must not become context for
            // the retry.
            assertFalse(prompts.last().contains("synthetic failed partial output"))
            // This message was posted after the trigger, so including it would leak state the
            // agent could not have seen.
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
        // Events are collected on a concurrent list because the observer is called from runtime
        // threads while the test reads it.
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
                    // The PREMIUM_REQUIRED prefix is what the failure reason is later checked
                    // against.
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
            val started = runtime.startForMessage(
                conv,
                trigger,
                agentIds,
                null,
                "fan-out-entitlement",
            )
            assertIs<AgentResponseRuntime.StartResult.Started>(started)

            // Runs finish asynchronously, so the test polls the derived turn state for up to 15
            // seconds instead of waiting on a run id.
            val deadline = System.currentTimeMillis() + 15_000
            while (
                turns.deriveTurn(trigger, runRepo.forTrigger(trigger))?.state !=
                app.shared.contracts.http.CoordinationTurnStateDto.PARTIAL_FAILURE &&
                System.currentTimeMillis() < deadline
            ) {
                // Polling every 20 ms keeps the wait short without a completion signal from the
                // runtime.
                Thread.sleep(20)
            }

            val turn = assertNotNull(
                turns.deriveTurn(trigger, runRepo.forTrigger(trigger)),
            )
            assertEquals(
                app.shared.contracts.http.CoordinationTurnStateDto.PARTIAL_FAILURE,
                turn.state,
            )
            // Participant order follows agentIds, so the list reads as first done, second failed,
            // third never attempted.
            assertEquals(
                listOf(
                    app.shared.contracts.http.CoordinationParticipantStatusDto.COMPLETED,
                    app.shared.contracts.http.CoordinationParticipantStatusDto.FAILED,
                    app.shared.contracts.http.CoordinationParticipantStatusDto.SKIPPED,
                ),
                turn.participants.map { it.status },
            )
            // single() also asserts that exactly one run exists for the agent that lost its
            // entitlement.
            val failed = runRepo.forTrigger(trigger).single {
                it.agentId == "agent-cloud"
            }
            assertTrue(requireNotNull(failed.failureReason).startsWith("PREMIUM_REQUIRED:"))
            // The failed participant streamed no response chunks.
            assertFalse(
                events.any {
                    // The failure happens during model resolution, before streaming, so no chunk
                    // may carry the failed run's id.
                    it.payload is EventPayload.AgentResponseChunk &&
                        (it.payload as EventPayload.AgentResponseChunk).agentRunId ==
                        failed.id
                },
            )
        } finally {
            runtime.shutdown()
        }
    }

}
