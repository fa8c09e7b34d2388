/*
 * Exercises the quick-chat response runtime against a real database file in a temporary directory,
 * with conversations, messages and settings created through ConversationService. The model
 * resolver, budget check and default-model provider given to the runtime are lambdas that read
 * this class's mutable fields at call time, so each test steers availability, budget denial,
 * reported usage and streamed output by assigning those fields before calling start. Runs finish
 * asynchronously after start returns, so tests wait through the terminal helper, which polls the
 * run repository. close shuts the runtime down before it closes and deletes the database.
 */
package app.host

import app.host.conversation.ConversationService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.QuickChatRunRepository
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import app.shared.domain.MemberKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class QuickChatResponseRuntimeTest {
    /**
     * JUnit creates a new instance of the test class for each test by default, so every test gets
     * its own directory, database, repositories and runtime.
     */
    private val directory = Files.createTempDirectory("colter-quick-runtime")
    private val database = Database.open(directory.resolve("app.db").toString())
    private val conversations = ConversationRepository(database)
    private val runs = QuickChatRunRepository(database)
    private val broadcaster = RealtimeBroadcaster()
    /**
     * Records every prompt handed to the provider, in call order; tests use an empty list as proof
     * that the provider was never invoked. A copy-on-write list tolerates adds from the runtime's
     * coroutines while the test thread reads it.
     */
    private val prompts = CopyOnWriteArrayList<String>()
    /**
     * When false, the resolver reports every requested model id as unavailable, whatever
     * unavailableModels holds.
     */
    private var available = true
    /**
     * Supplied to the runtime as the application default model id; general chats without an
     * explicit model use it, and null is expected to make start fail with UNAVAILABLE.
     */
    private var defaultModel: String? = null
    /**
     * Model ids the resolver refuses even while available is true, so a test can make only the
     * explicit model or only the default unusable.
     */
    private var unavailableModels = emptySet<String>()
    /**
     * Any non-null text makes the budget lambda deny the call; the budget test expects this exact
     * text back as the failure message.
     */
    private var budgetFailure: String? = null
    /**
     * Usage attached to every ProviderOutput; left null, the retry test expects no usage stored on
     * the run.
     */
    private var reportedUsage: ModelUsageDto? = null
    /**
     * Builds the streamed chunks for each prompt; tests swap it for flows that emit nothing,
     * throw, suspend on a deferred or never end.
     */
    private var response: (String) -> Flow<String> = { flow { emit("Synthetic response") } }
    /**
     * Used only to create conversations, post trigger messages and update settings; the acting
     * user "user-local" matches the user created in init.
     */
    private val service = ConversationService(conversations, broadcaster, { _, _ -> null }) { "user-local" }
    /**
     * The resolver ignores its second argument and decides from the flags at call time, so
     * flipping available after a chat exists, as the revocation test does, still changes the
     * outcome of the next start.
     */
    private val runtime = QuickChatResponseRuntime(
        conversations,
        runs,
        broadcaster,
        resolver = { id, _ ->
            if (!available || id in unavailableModels) {
                // This message text is never asserted; tests check only the UNAVAILABLE failure
                // code.
                QuickChatResponseRuntime.ModelResolution.Unavailable("selected model unavailable")
            } else {
                // The requested id is echoed as the model definition id, so run.modelDefinitionId
                // shows which id the runtime asked for, for example model-general-default for a
                // general chat and model-local for a chat with an explicit choice.
                QuickChatResponseRuntime.ModelResolution.Available(
                    id,
                    "test-local-model",
                    "Local test model",
                    "provider-local",
                    "Local provider",
                    ExecutionLocation.LOCAL,
                ) { prompt ->
                    prompts.add(prompt)
                    // response and reportedUsage are read when the provider is called, so
                    // reassigning them between two starts affects only the later run.
                    QuickChatResponseRuntime.ProviderOutput(response(prompt), reportedUsage)
                }
            }
        },
        budget = { budgetFailure },
        { "user-local" },
        defaultModelIdProvider = { defaultModel },
    )

    init {
        // The workspace and user must exist before the service can create conversations owned by
        // "user-local".
        conversations.ensureWorkspace("ws-local", "Local", directory.toString())
        conversations.ensureUser("user-local", "Local user")
    }

    @AfterEach
    fun close(): Unit = runBlocking {
        // The runtime is shut down first so no streaming coroutine writes after the database is
        // closed; the companion files are deleted with deleteIfExists because they may be absent,
        // and Files.delete on the directory fails if anything is left in it.
        runtime.shutdownAndJoin()
        database.close()
        Files.deleteIfExists(directory.resolve("app.db-wal"))
        Files.deleteIfExists(directory.resolve("app.db-shm"))
        Files.deleteIfExists(directory.resolve("app.db"))
        Files.delete(directory)
    }

    /**
     * Only persona and instructions vary; the fixed fields are later checked to appear in every
     * prompt, and preferredModelDefinitionId "model-local" is the explicit model choice that the
     * fallback tests depend on.
     */
    private fun configuration(persona: String, instructions: String) = QuickChatConfigurationDto(
        persona = persona,
        responsibility = "Independent adviser",
        instructions = instructions,
        communicationStyle = "Calm",
        answerStyle = "Concise",
        formatInstructions = "Plain text",
        safetyInstructions = "Synthetic runtime validation",
        preferredModelDefinitionId = "model-local",
        preferredProviderId = "provider-local",
    )

    /**
     * Creates a one-to-one quick chat with an explicit configuration and returns its id; assertIs
     * fails the test on any non-Ok result.
     */
    private fun chat(key: String, persona: String, instructions: String): String =
        assertIs<ServiceResult.Ok<String>>(
            service.createConversation(
                CreateConversationRequest(
                    key,
                    ConversationType.ONE_TO_ONE,
                    mode = ConversationMode.QUICK_CHAT,
                    quickChatConfiguration = configuration(persona, instructions),
                ),
            ),
        ).value

    /**
     * Posts a message into the given chat and returns its id, which tests pass to start as the
     * trigger.
     */
    private fun message(
        chat: String,
        key: String,
        text: String,
    ): String = assertIs<ServiceResult.Ok<String>>(
        service.postMessage(
            chat,
            PostMessageRequest(key, chat, text),
        ),
    ).value

    /**
     * Creates a quick chat without any configuration, so a run in it must take its model from
     * defaultModelIdProvider.
     */
    private fun generalChat(key: String): String = assertIs<ServiceResult.Ok<String>>(
        service.createConversation(
            CreateConversationRequest(
                key,
                ConversationType.ONE_TO_ONE,
                mode = ConversationMode.QUICK_CHAT,
            ),
        ),
    ).value

    @Test
    fun general_chat_uses_selected_default_without_creating_an_agent_or_mutating_chat_settings(): Unit = runBlocking {
        // Set before the chat is created; the assertions below show the runtime reads it for the
        // run and never copies it into the chat settings.
        defaultModel = "model-general-default"
        val id = generalChat("default-chat")
        val trigger = message(id, "default-message", "Use the selected General default.")

        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(id, trigger, "default-run")).value

        // terminal is awaited so the run has finished before the stored chat settings and agent
        // list are inspected.
        assertEquals(AgentRunStatusDto.COMPLETED, terminal(run.id).status)
        assertEquals("model-general-default", run.modelDefinitionId)
        assertEquals(
            "model-general-default",
            run.configurationSnapshot.configuration.preferredModelDefinitionId,
        )
        // The provider id comes from the resolver's Available result, not from any chat
        // configuration, since this chat has none.
        assertEquals("provider-local", run.configurationSnapshot.configuration.preferredProviderId)
        // The run's configuration snapshot names the default model while the chat's stored
        // settings still name none.
        assertEquals(
            null,
            conversations.getConversation(id, "user-local")
                ?.quickChatSettings
                ?.configuration
                ?.preferredModelDefinitionId,
        )
        assertTrue(conversations.listAgents().isEmpty())
    }

    @Test
    fun explicit_chat_model_wins_even_when_application_default_is_unavailable(): Unit = runBlocking {
        // The default model is made unavailable, yet the explicit chat completes with model-local,
        // so starting a run with an explicit model does not depend on the default resolving.
        defaultModel = "model-unavailable-default"
        unavailableModels = setOf(defaultModel!!)
        val id = chat("explicit-chat", "Persona", "Instruction")
        val trigger = message(id, "explicit-message", "Use the explicit model.")

        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(id, trigger, "explicit-run")).value

        assertEquals(AgentRunStatusDto.COMPLETED, terminal(run.id).status)
        assertEquals("model-local", run.modelDefinitionId)
    }

    @Test
    fun unavailable_explicit_model_cannot_silently_fall_back_to_the_general_default() {
        // The reverse of the previous test: the explicit model-local is refused while the default
        // would resolve, and start must fail instead of substituting the default.
        defaultModel = "model-available-default"
        unavailableModels = setOf("model-local")
        val id = chat("no-fallback", "Persona", "Instruction")
        val trigger = message(id, "no-fallback-message", "Keep the explicit choice.")

        val rejected = runtime.start(id, trigger, "no-fallback-run")

        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(rejected).code)
        // No active run and no prompt means the failure happens before a run is created or the
        // provider is called; this test needs no runBlocking because it never waits on a run.
        assertEquals(0, runs.activeCount())
        assertTrue(prompts.isEmpty())
    }

    @Test
    fun general_default_revocation_and_missing_default_fail_before_provider_execution(): Unit = runBlocking {
        defaultModel = "model-general-default"
        val id = generalChat("revoked-default")
        val trigger = message(id, "revoked-default-message", "Request")
        // Three denials are checked in order with the same trigger, which works because none of
        // them creates a run: resolver switched off, no default model at all, then budget denial
        // with the default restored.
        available = false
        val unavailable = runtime.start(id, trigger, "revoked-default-run")
        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(unavailable).code)

        defaultModel = null
        available = true
        val missingDefault = runtime.start(id, trigger, "missing-default-run")
        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(missingDefault).code)
        assertEquals(0, runs.activeCount())
        assertTrue(prompts.isEmpty())

        defaultModel = "model-general-default"
        budgetFailure = "model-call budget exhausted"
        val denied = runtime.start(id, trigger, "default-budget-run")
        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(denied).code)
        assertTrue(prompts.isEmpty())
    }

    // Polls the stored run until it reaches a terminal status.
    private suspend fun terminal(id: String): QuickChatRunDto = withTimeout(5_000) {
        // withTimeout bounds the wait to 5000 ms, which at the 10 ms poll interval is roughly 500
        // reads; byId with !! fails the test at once if the run row is missing.
        var run = runs.byId(id)!!
        while (run.status !in setOf(
                AgentRunStatusDto.COMPLETED,
                AgentRunStatusDto.CANCELLED,
                AgentRunStatusDto.FAILED,
                AgentRunStatusDto.INTERRUPTED,
            )
        ) {
            delay(10)
            run = runs.byId(id)!!
        }
        run
    }

    @Test
    fun empty_provider_completion_is_failure_and_does_not_prevent_a_real_retry(): Unit = runBlocking {
        // A flow that completes without emitting is expected to end the run as FAILED rather than
        // COMPLETED with an empty body.
        response = { flow { } }
        val a = chat("empty", "Persona", "Instruction.")
        val trigger = message(a, "empty-msg", "Request a real response.")

        val empty = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "empty-run")).value
        val failed = terminal(empty.id)
        assertEquals(AgentRunStatusDto.FAILED, failed.status)

        response = { flow { emit("Real response") } }
        // The same trigger is started again under a new key and completes, so the failed run does
        // not block later runs for that message.
        val retry = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "nonempty-run")).value
        assertEquals(AgentRunStatusDto.COMPLETED, terminal(retry.id).status)
    }

    @Test
    fun model_call_budget_denial_rejects_execution_before_creating_a_run_or_calling_the_provider() {
        val a = chat("budget", "Persona", "Instruction.")
        val trigger = message(a, "budget-msg", "Request.")
        // Set after the chat and trigger exist, so only the start call itself meets the denial.
        budgetFailure = "model-call budget exhausted"

        val denied = runtime.start(a, trigger, "budget-run")

        val failure = assertIs<ServiceResult.Failure>(denied)
        assertEquals("UNAVAILABLE", failure.code)
        assertEquals(budgetFailure, failure.message)
        assertTrue(prompts.isEmpty())
        assertEquals(0, runs.activeCount())
        // One message means only the trigger is stored; a denied start leaves no response message
        // behind.
        assertEquals(
            1,
            conversations.listMessages(a).size,
        )
    }

    @Test
    fun provider_counts_persist_without_becoming_chunk_counts_or_character_estimates(): Unit = runBlocking {
        // 97 + 23 is 120 while totalTokens is 64, so a runtime that summed or estimated counts
        // would not store a value equal to this reported usage.
        reportedUsage = ModelUsageDto(inputTokens = 97, outputTokens = 23, totalTokens = 64)
        val a = chat("usage", "Persona", "Instruction.")
        val trigger = message(a, "usage-msg", "Measure provider-reported usage.")

        val started = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "usage-run")).value
        val completed = terminal(started.id)

        assertEquals(reportedUsage, completed.usage)
        // The provider emits one chunk, so chunkSeq is 1, a count of chunks unrelated to the 23
        // reported output tokens.
        assertEquals(1L, completed.chunkSeq)
        val stored = conversations.messageById(completed.responseMessageId)!!
        // The response message's stored state mirrors the run's chunk sequence, status and usage.
        assertEquals(completed.chunkSeq, stored.modelResponseState?.chunkSeq)
        assertEquals(completed.status, stored.modelResponseState?.status)
        assertEquals(reportedUsage, stored.modelResponseState?.usage)
        assertEquals(
            reportedUsage,
            assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.getRun(a, started.id)).value.usage,
        )
        // getRun is scoped to the conversation: asking for the same run id under another chat id
        // returns NOT_FOUND.
        assertEquals(
            "NOT_FOUND",
            assertIs<ServiceResult.Failure>(runtime.getRun("another-chat", started.id)).code,
        )
    }

    @Test
    fun provider_cancellation_without_stop_is_failure_and_explicit_retry_is_usable(): Unit = runBlocking {
        response = {
            flow {
                emit("Partial before provider failure")
                // A CancellationException raised inside the provider flow, with no stop requested,
                // is expected to end the run as FAILED while keeping the text already emitted.
                throw CancellationException("provider cancelled")
            }
        }
        val a = chat("cancel", "Persona", "Instruction.")
        val trigger = message(a, "cancel-msg", "Request.")

        val failed = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "cancel-run")).value
        assertEquals(AgentRunStatusDto.FAILED, terminal(failed.id).status)
        assertEquals(
            "Partial before provider failure",
            conversations.messageById(failed.responseMessageId)?.body,
        )
        // An active count of zero shows the failed run released its slot, so the retry below is
        // not blocked by it.
        assertEquals(0, runtime.activeRunCount())

        response = { flow { emit("Retry response") } }
        val retry = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "retry-run")).value
        assertEquals(AgentRunStatusDto.COMPLETED, terminal(retry.id).status)
        // reportedUsage was never set in this test, so the stored usage stays null instead of
        // being derived from the response.
        assertEquals(null, runs.byId(retry.id)?.usage)
    }

    @Test
    fun every_chunk_snapshot_pairs_body_sequence_and_terminal_state_under_the_database_lock(): Unit = runBlocking {
        val chunkEntered = CompletableDeferred<Unit>()
        val releaseChunk = CompletableDeferred<Unit>()
        // Two deferreds pause the provider after two chunks so the test can read the persisted
        // state mid-stream.
        response = {
            flow {
                emit("First")
                emit(" second")
                // A flow's emit returns only after the collector has handled the value, so when
                // this deferred completes the runtime has already processed both earlier chunks;
                // the assertions below rely on that.
                chunkEntered.complete(Unit)
                releaseChunk.await()
                emit(" third")
            }
        }
        val id = chat("snapshot", "Persona", "Instruction.")
        val trigger = message(id, "snapshot-msg", "Request.")

        val started = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(id, trigger, "snapshot-run")).value
        try {
            withTimeout(5_000) { chunkEntered.await() }
            val inFlight = conversations.listMessages(id)
                .single { it.id == started.responseMessageId }
            // Mid-stream, body text, chunk sequence 2 and STREAMING status are expected together
            // on the same message row.
            assertEquals("First second", inFlight.body)
            assertEquals(2L, inFlight.modelResponseState?.chunkSeq)
            assertEquals(AgentRunStatusDto.STREAMING, inFlight.modelResponseState?.status)

            releaseChunk.complete(Unit)
            val completed = terminal(started.id)
            val persisted = conversations.messageById(started.responseMessageId)!!
            assertEquals("First second third", persisted.body)
            assertEquals(3L, persisted.modelResponseState?.chunkSeq)
            assertEquals(completed.status, persisted.modelResponseState?.status)
        } finally {
            // Completing the deferred again in finally is harmless and keeps the provider flow
            // from staying suspended if an assertion fails first.
            releaseChunk.complete(Unit)
        }
    }

    @Test
    fun shutdown_is_bounded_persists_interruption_and_suppresses_late_provider_output(): Unit = runBlocking {
        val started = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // The flow emits one chunk, then suspends on release, so the run is still streaming when
        // shutdown begins.
        response = {
            flow {
                emit("Persisted partial")
                started.complete(Unit)
                release.await()
                emit(" late output")
            }
        }
        val a = chat("shutdown", "Persona", "Instruction.")
        val trigger = message(a, "shutdown-msg", "Request.")

        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "shutdown-run")).value
        try {
            withTimeout(5_000) { started.await() }
            // The one-second bound shows shutdownAndJoin does not wait for the provider, which
            // stays suspended until release completes further down.
            withTimeout(1_000) { runtime.shutdownAndJoin() }
            val interrupted = terminal(run.id)
            assertEquals(AgentRunStatusDto.INTERRUPTED, interrupted.status)
            assertEquals("Persisted partial", conversations.messageById(run.responseMessageId)?.body)

            // A runtime that has been shut down refuses new runs with UNAVAILABLE.
            val rejected = runtime.start(a, trigger, "after-shutdown")
            assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(rejected).code)

            // The provider is released and given 50 ms to emit its late chunk; the stored run and
            // body must still equal the interrupted snapshot.
            release.complete(Unit)
            delay(50)
            assertEquals(interrupted, runs.byId(run.id))
            assertEquals("Persisted partial", conversations.messageById(run.responseMessageId)?.body)
        } finally {
            release.complete(Unit)
        }
    }

    @Test
    fun reopening_database_recovers_interrupted_runs_without_resubmitting_provider_work(): Unit = runBlocking {
        val a = chat("restart", "Persona", "Instruction.")
        val trigger = message(a, "restart-msg", "Request.")
        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "restart-run")).value
        val completed = terminal(run.id)
        // Rewriting the finished run back to STREAMING, with no completion time and a partial
        // body, leaves the stored state a run would have if the process stopped mid-stream.
        runs.update(
            completed.copy(status = AgentRunStatusDto.STREAMING, completedAt = null),
            "Retained partial",
        )

        // A second database and runtime are opened on the same file, standing in for a restart of
        // the host.
        val reopenedDatabase = Database.open(directory.resolve("app.db").toString())
        val reopenedRuns = QuickChatRunRepository(reopenedDatabase)
        // The resolver and budget lambdas throw, so any attempt by recovery to resolve a model or
        // spend budget would fail the test; defaultModelIdProvider is not passed.
        val recovered = QuickChatResponseRuntime(
            ConversationRepository(reopenedDatabase),
            reopenedRuns,
            RealtimeBroadcaster(),
            resolver = { _, _ -> error("recovery must not resolve a provider") },
            budget = { error("recovery must not spend a model-call budget") },
            { "user-local" },
        )
        try {
            // Called twice so the test also checks that a second recovery pass leaves the same
            // INTERRUPTED status and retained partial text.
            recovered.recoverInterruptedRuns()
            recovered.recoverInterruptedRuns()
            assertEquals(
                AgentRunStatusDto.INTERRUPTED,
                reopenedRuns.byId(run.id)?.status,
            )
            assertEquals("Retained partial", reopenedRuns.partial(run.id))
            // One prompt, from the original run, confirms recovery resubmitted nothing to the
            // provider.
            assertEquals(1, prompts.size)
        } finally {
            recovered.shutdownAndJoin()
            reopenedDatabase.close()
        }
    }

    @Test
    fun effective_provider_context_contains_persisted_chat_settings_without_cross_chat_leakage(): Unit = runBlocking {
        // Each chat carries unique marker words, so any word from one chat found in the other
        // chat's prompt shows leaked context.
        val a = chat("a", "Persona ALPHA", "Begin every response with ALPHA.")
        val b = chat("b", "Persona BRAVO", "Begin every response with BRAVO.")
        val aMessage = message(a, "a-msg", "The synthetic token for A is AMBER.")
        val bMessage = message(b, "b-msg", "The synthetic token for B is COBALT.")

        // The runs are started and awaited one after another, so prompts[0] belongs to chat A and
        // prompts[1] to chat B.
        val aRun = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, aMessage, "a-run")).value
        terminal(aRun.id)
        val bRun = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(b, bMessage, "b-run")).value
        terminal(bRun.id)

        assertEquals(2, prompts.size)
        assertTrue("Persona ALPHA" in prompts[0])
        assertTrue("Begin every response with ALPHA." in prompts[0])
        assertTrue("BRAVO" !in prompts[0] && "COBALT" !in prompts[0])
        assertTrue("Persona BRAVO" in prompts[1])
        assertTrue("Begin every response with BRAVO." in prompts[1])
        assertTrue("ALPHA" !in prompts[1] && "AMBER" !in prompts[1])
        // The configuration fields shared by both chats are expected in every prompt, not just
        // persona and instructions.
        listOf(
            "Independent adviser",
            "Calm",
            "Concise",
            "Plain text",
            "Synthetic runtime validation",
        ).forEach { value -> assertTrue(prompts.all { value in it }) }
        assertTrue(conversations.listAgents().isEmpty())
        assertTrue(
            conversations.getConversation(a, "user-local")!!.members
                .none { it.kind == MemberKind.AGENT },
        )
        // The response is authored as MODEL, not by an agent, and its provenance records the
        // resolved provider and model with configuration revision 1, the revision of a newly
        // created chat.
        val persisted = conversations.messageById(aRun.responseMessageId)!!
        assertEquals(MemberKind.MODEL, persisted.authorKind)
        assertEquals("provider-local", persisted.modelResponseProvenance?.providerId)
        assertEquals("model-local", persisted.modelResponseProvenance?.modelDefinitionId)
        assertEquals(1L, persisted.modelResponseProvenance?.configurationRevision)
    }

    @Test
    fun changing_settings_affects_future_execution_without_rewriting_prior_context_or_messages(): Unit =
        runBlocking {
            val a = chat("a", "Original persona", "Original instruction.")
            val first = message(a, "first", "First request.")
            val old = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, first, "old")).value
            terminal(old.id)
            val before = conversations.messageById(old.responseMessageId)

            // The update names expectedRevision 1, the revision from creation, and the later
            // snapshot assertions expect it to produce revision 2.
            val changed = configuration("Act like a CISO", "Revised instruction.")
            assertIs<ServiceResult.Ok<*>>(
                service.updateQuickChatSettings(
                    a,
                    UpdateQuickChatSettingsRequest(expectedRevision = 1, configuration = changed),
                ),
            )

            val second = message(a, "second", "Second request.")
            val next = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, second, "new")).value
            terminal(next.id)

            // The earlier response message and the earlier run's snapshot are unchanged after the
            // settings update, while the new prompt carries the revised persona and instruction.
            assertEquals(before, conversations.messageById(old.responseMessageId))
            assertEquals(
                "Original persona",
                runs.byId(old.id)?.configurationSnapshot?.configuration?.persona,
            )
            assertEquals(1L, runs.byId(old.id)?.configurationSnapshot?.revision)
            assertEquals(2L, runs.byId(next.id)?.configurationSnapshot?.revision)
            assertTrue("Act like a CISO" in prompts.last())
            assertTrue("Revised instruction." in prompts.last())
            assertTrue(conversations.listAgents().isEmpty())
            assertEquals(
                MemberKind.MODEL,
                conversations.messageById(next.responseMessageId)?.authorKind,
            )
        }

    @Test
    fun stop_after_multiple_chunks_preserves_partial_text_blocks_later_chunks_and_allows_another_response(): Unit =
        runBlocking {
            val streamedEnough = CompletableDeferred<Unit>()
            // The flow never ends on its own; only stop or shutdown ends it, and the 10 ms delay
            // between chunks gives stop a point to take effect.
            response = {
                flow {
                    var emitted = 0
                    while (true) {
                        emit("Synthetic chunk ")
                        emitted++
                        if (emitted == 5) streamedEnough.complete(Unit)
                        delay(10)
                    }
                }
            }
            val a = chat("a", "Streaming persona", "Use clear English.")
            val trigger = message(a, "long", "Produce a long synthetic response.")

            val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "stream")).value
            withTimeout(5_000) { streamedEnough.await() }

            assertIs<ServiceResult.Ok<Unit>>(runtime.stop(a, run.id, "stop"))
            // Read right after stop returns, so stop is expected to have persisted CANCELLED and
            // the partial text before it returns.
            val stopped = runs.byId(run.id)!!
            val partial = runs.partial(run.id)
            assertEquals(AgentRunStatusDto.CANCELLED, stopped.status)
            // At least 5 rather than exactly 5, because further chunks can be emitted between the
            // signal and the stop.
            assertTrue(stopped.chunkSeq >= 5L)
            assertTrue(partial.isNotBlank())

            // At one chunk per 10 ms, about twenty more chunks would be produced in 200 ms if the
            // flow kept running; unchanged run, partial and message body show none were stored.
            delay(200)
            assertEquals(stopped, runs.byId(run.id))
            assertEquals(partial, runs.partial(run.id))
            assertEquals(
                partial,
                conversations.messageById(run.responseMessageId)?.body,
            )

            // Stopping an already stopped run still succeeds.
            assertIs<ServiceResult.Ok<Unit>>(runtime.stop(a, run.id, "stop-again"))
            // A new trigger in the same chat starts a run with a different id that completes
            // normally, so a cancelled run does not block the chat.
            response = { flow { emit("Next response after Stop") } }
            val next = message(a, "next", "Reply after Stop.")
            val nextRun = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, next, "next-run")).value
            assertNotEquals(run.id, nextRun.id)
            assertEquals(AgentRunStatusDto.COMPLETED, terminal(nextRun.id).status)
            assertEquals(
                "Next response after Stop",
                conversations.messageById(nextRun.responseMessageId)?.body,
            )
        }

    @Test
    fun unavailable_model_fails_closed_without_substitution_or_provider_invocation() {
        val a = chat("a", "Persona", "Instruction.")
        val trigger = message(a, "msg", "Request.")
        // Set after the chat and trigger exist, so the failure comes from resolving at start, and
        // no other model is substituted.
        available = false

        val failed = runtime.start(a, trigger, "unavailable")

        assertEquals("UNAVAILABLE", assertIs<ServiceResult.Failure>(failed).code)
        assertTrue(prompts.isEmpty())
        assertEquals(0, runs.activeCount())
        // One message means only the trigger is stored; no response message is created for the
        // failed start.
        assertEquals(1, conversations.listMessages(a).size)
    }

    @Test
    fun start_and_stop_cannot_cross_conversations_and_creation_replay_does_not_duplicate_a_run(): Unit = runBlocking {
        response = {
            flow {
                // awaitCancellation keeps the run streaming after its first chunk until it is
                // stopped, so the replay below finds it still active.
                emit("Response for A")
                awaitCancellation()
            }
        }
        val a = chat("a", "A", "A instruction.")
        val b = chat("b", "B", "B instruction.")
        val trigger = message(a, "msg", "Request for A.")

        // The trigger belongs to chat A, so starting it under chat B is rejected as VALIDATION
        // before any run exists.
        val crossStart = runtime.start(b, trigger, "bad")
        assertEquals("VALIDATION", assertIs<ServiceResult.Failure>(crossStart).code)

        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "good")).value
        // Repeating start with the same trigger and key "good" returns the existing run id rather
        // than creating a second run.
        val replay = runtime.start(a, trigger, "good")
        assertEquals(run.id, assertIs<ServiceResult.Ok<QuickChatRunDto>>(replay).value.id)

        // Stopping A's run through chat B is rejected, while stopping it through its own chat
        // succeeds and ends it as CANCELLED.
        val crossStop = runtime.stop(b, run.id, "cross")
        assertEquals("VALIDATION", assertIs<ServiceResult.Failure>(crossStop).code)
        assertIs<ServiceResult.Ok<Unit>>(runtime.stop(a, run.id, "own"))
        assertEquals(AgentRunStatusDto.CANCELLED, terminal(run.id).status)
    }
}
