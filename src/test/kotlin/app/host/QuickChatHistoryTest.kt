/*
 * Exercises deletion, replay and automatic titling of quick-chat conversations against a real
 * database file created in a fresh temporary directory for each test instance. The helpers build a
 * conversation through ConversationService, post a user message, and append a model reply straight
 * through the repository, so each test starts from real rows. Streaming tests drive
 * QuickChatResponseRuntime with a scripted Flow of ModelStreamEvent and poll the run repository
 * until the run leaves its active states. Title tests call ConversationTitleService directly, then
 * read the raw title_origin column to see which path set the title.
 */
package app.host

import app.host.attachment.AttachmentService
import app.host.conversation.ConversationService
import app.host.conversation.ConversationTitleService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.conversation.postMessage
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind
import java.nio.file.Files
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class QuickChatHistoryTest {
    /**
     * JUnit builds a new instance per test method, so every test gets its own directory, database
     * and repositories, and close() removes them again.
     */
    private val directory = Files.createTempDirectory("colter-quick-history")
    private val database = Database.open(directory.resolve("app.db").toString())
    private val conversations = ConversationRepository(database)
    private val broadcaster = RealtimeBroadcaster()
    private val runs = QuickChatRunRepository(database)
    /**
     * The two-argument lambda always answers null and the user supplier always answers user-local,
     * the user that init registers below.
     */
    private val service = ConversationService(conversations, broadcaster, { _, _ -> null }, { "user-local" })
    private val attachments = AttachmentService(
        AttachmentRepository(database),
        conversations,
        broadcaster,
        directory.resolve("attachments").toString(),
    )
    /**
     * Filled by runtime(). Nothing removes an entry, so a runtime a test already shut down is shut
     * down a second time in close().
     */
    private val runtimes = mutableListOf<QuickChatResponseRuntime>()

    init {
        conversations.ensureWorkspace("ws-local", "Local", directory.toString())
        conversations.ensureUser("user-local", "Local user")
    }

    @AfterEach
    fun close() = runBlocking {
        // Runtimes are stopped and joined before the database closes, because their repositories
        // write through this same database handle.
        runtimes.forEach { it.shutdownAndJoin() }
        database.close()
        val store = directory.resolve("attachments")
        if (Files.exists(store)) {
            // The attachment store is expected to be flat: Files.delete would throw on a non-empty
            // subdirectory, and the use block closes the directory stream.
            Files.list(store).use { files -> files.forEach { Files.delete(it) } }
            Files.delete(store)
        }
        // The side files named after app.db may or may not exist, hence deleteIfExists. The final
        // Files.delete of the directory throws unless everything inside it is already gone.
        Files.deleteIfExists(directory.resolve("app.db-wal"))
        Files.deleteIfExists(directory.resolve("app.db-shm"))
        Files.deleteIfExists(directory.resolve("app.db"))
        Files.delete(directory)
    }

    /**
     * Every conversation in these tests is a one-to-one quick chat bound to the same model and
     * provider ids. Only the idempotency key and the optional title vary.
     */
    private fun request(key: String, title: String? = null) = CreateConversationRequest(
        idempotencyKey = key,
        type = ConversationType.ONE_TO_ONE,
        title = title,
        mode = ConversationMode.QUICK_CHAT,
        quickChatConfiguration = QuickChatConfigurationDto(modelId = "model-local", providerId = "provider-local"),
    )

    /**
     * Returns the new conversation id, or fails the test if the service returns a Failure. Reusing
     * a key replays the first result: the rollback test gets back the same id for the key chat.
     */
    private fun chat(key: String = "chat", title: String? = null): String =
        assertIs<ServiceResult.Ok<String>>(service.createConversation(request(key, title))).value

    /**
     * The conversation id doubles as agentId, and the default body is long enough to count as a
     * meaningful request in the title tests. Returns the id of the stored user message.
     */
    private fun message(
        id: String,
        key: String = "message",
        body: String = "Explain the synthetic project context",
    ): String = assertIs<ServiceResult.Ok<String>>(
        service.postMessage(
            id,
            PostMessageRequest(idempotencyKey = key, agentId = id, content = body),
        ),
    ).value

    /**
     * Bypasses the services to store a model reply at the next sequence number. Its id is derived
     * from the chat, so chat c1 gets response-c1, and the title tests pass that id on as the
     * response.
     */
    private fun response(id: String, body: String = "A meaningful synthetic response"): String {
        val messageId = "response-$id"
        conversations.appendMessage(
            MessageDto(
                id = messageId,
                conversationId = id,
                memberId = "model-local",
                memberKind = MemberKind.MODEL,
                member = "Test model",
                kind = MessageKind.MODEL,
                content = body,
                createdAt = Clock.System.now(),
            ),
            conversations.nextSeq(id),
        )
        return messageId
    }

    /**
     * Reads the raw title_origin column. rows.next() must succeed, so calling this for a missing
     * conversation fails the assertion. The values checked below are DEFAULT, AUTOMATIC, USER and
     * FALLBACK.
     */
    fun origin(id: String): String = database.withConnection { connection ->
        connection.prepareStatement("SELECT title_origin FROM conversation WHERE id = ?").use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rows ->
                assertTrue(rows.next())
                rows.getString(1)
            }
        }
    }

    // Every runtime created here is registered so that close() shuts it down.
    private fun runtime(
        titleService: ConversationTitleService,
        stream: suspend () -> Flow<ModelStreamEvent>,
    ): QuickChatResponseRuntime = QuickChatResponseRuntime(
        conversations = conversations,
        runs = runs,
        broadcaster = broadcaster,
        modelResolver = { id, _ ->
            QuickChatResponseRuntime.ModelResolution.Available(
                modelId = id,
                identifier = "test-model",
                displayName = "Test model",
                providerId = "provider-local",
                provider = "Test provider",
                executionLocation = ExecutionLocation.LOCAL,
                stream = { stream() },
            )
        },
        { null },
        userId = { "user-local" },
        titleService = titleService::afterSuccessfulResponse,
    ).also(runtimes::add)

    /**
     * Polls the stored run every 10 ms until its status is neither STARTING nor STREAMING.
     * withTimeout throws after 5 seconds, and the !! fails if the run row has already been
     * deleted.
     */
    private suspend fun awaitTerminal(run: QuickChatRunDto): QuickChatRunDto = withTimeout(5_000) {
        do {
            val stored = runs.byId(run.id)!!
            if (stored.status !in setOf(AgentRunStatusDto.STARTING, AgentRunStatusDto.STREAMING)) return@withTimeout stored
            delay(10)
        } while (true)
        // The loop exits only through return@withTimeout. The call below exists only to give the
        // block a value of the declared type.
        @Suppress("UNREACHABLE_CODE")
        error("unreachable: the loop only ends by returning")
    }

    /**
     * An unconfirmed delete fails with VALIDATION and does not use up the key: delete-a is then
     * accepted with confirm = true.
     */
    @Test
    fun deletion_requires_confirmation_and_removes_real_canonical_rows_without_affecting_another_chat() {
        val a = chat("a")
        val b = chat("b")
        message(a, "msg-a")
        message(b, "msg-b")

        val pending = service.deleteConversation(a, DeleteConversationRequest("delete-a"))
        assertIs<ServiceResult.Failure>(pending)
        assertEquals("VALIDATION", pending.code)
        assertTrue(conversations.conversationExists(a))

        val deleted = service.deleteConversation(a, DeleteConversationRequest("delete-a", confirm = true))
        assertIs<ServiceResult.Ok<Unit>>(deleted)
        assertFalse(conversations.conversationExists(a))
        assertTrue(conversations.listMessages(a).isEmpty())
        assertTrue(conversations.listMembers(a).isEmpty())
        assertTrue(conversations.conversationExists(b))
        assertEquals(1, conversations.listMessages(b).size)
        // The full-text index rows for the deleted chat must be gone as well, not only the message
        // table rows.
        database.withConnection { connection ->
            connection.prepareStatement("SELECT COUNT(*) FROM message_fts WHERE conversation_id = ?")
                .use { statement ->
                    statement.setString(1, a)
                    statement.executeQuery().use { rows ->
                        assertTrue(rows.next())
                        assertEquals(0, rows.getInt(1))
                    }
                }
        }
    }

    /**
     * A deleted chat's idempotency keys stay reserved. Replaying the identical delete answers Ok,
     * while reusing the create, message or delete key elsewhere is refused.
     */
    @Test
    fun deleted_create_and_message_keys_cannot_resurrect_history_and_delete_replay_is_exact() {
        val a = chat("create-a")
        message(a, "msg-a")
        val deletion = DeleteConversationRequest("delete-a", confirm = true)
        assertIs<ServiceResult.Ok<Unit>>(service.deleteConversation(a, deletion))
        // Replaying exactly the same confirmed request after the chat is gone still returns Ok
        // rather than a not-found failure.
        assertIs<ServiceResult.Ok<Unit>>(service.deleteConversation(a, deletion))

        val reusedCreate = service.createConversation(request("create-a"))
        assertIs<ServiceResult.Failure>(reusedCreate)
        assertEquals("CONFLICT", reusedCreate.code)

        val b = chat("create-b")
        // msg-a was first used in the deleted chat a. Posting with it in chat b is rejected with
        // VALIDATION.
        val reusedMessage = service.postMessage(
            b,
            PostMessageRequest("msg-a", b, "Explain the synthetic project context"),
        )
        assertIs<ServiceResult.Failure>(reusedMessage)
        assertEquals("VALIDATION", reusedMessage.code)

        // The delete-a key is bound to chat a, so using it for chat b is a CONFLICT and b
        // survives.
        val deleteSpawned = service.deleteConversation(b, deletion)
        assertIs<ServiceResult.Failure>(deleteSpawned)
        assertEquals("CONFLICT", deleteSpawned.code)
        assertTrue(conversations.conversationExists(b))
    }

    /**
     * Both chats upload identical bytes. The expectation is that the stored file named by its
     * sha256 outlives the deletion of chat a's metadata, while chat b's record is unchanged.
     */
    @Test
    fun deleting_attachment_metadata_preserves_shared_bytes_and_other_chat_references() {
        val a = chat("a")
        val b = chat("b")
        val bytes = "Synthetic shared attachment".toByteArray()
        val first = assertIs<AttachmentService.UploadResult.Ready>(attachments.upload(a, "notes.txt", "text/plain", bytes)).attachment
        val second = assertIs<AttachmentService.UploadResult.Ready>(attachments.upload(b, "notes.txt", "text/plain", bytes)).attachment
        val withAttachment = service.postMessage(
            a,
            PostMessageRequest(
                idempotencyKey = "with-file",
                agentId = a,
                content = "Keep the attachment reference",
                attachmentIds = listOf(first.id),
            ),
            attachments,
        )
        assertIs<ServiceResult.Ok<String>>(withAttachment)
        val deleted = service.deleteConversation(a, DeleteConversationRequest("delete-a", confirm = true))
        assertIs<ServiceResult.Ok<Unit>>(deleted)
        assertNull(attachments.get(first.id, a))
        assertEquals(second, attachments.get(second.id, b))
        // The bytes on disk are looked up by content hash, so the file referenced by second is the
        // same file as first.sha256.
        assertTrue(Files.exists(directory.resolve("attachments").resolve(first.sha256)))
    }

    /**
     * A BEFORE DELETE trigger on conversation forces the last delete step to abort. Everything
     * done earlier in the deletion must then be rolled back.
     */
    @Test
    fun deletion_rolls_back_all_rows_and_keys_when_the_final_delete_fails() {
        val a = chat()
        val trigger = message(a)
        database.withConnection { connection ->
            connection.createStatement().use { statement ->
                statement.execute(
                    "CREATE TRIGGER reject_test_delete BEFORE DELETE ON conversation " +
                        "BEGIN SELECT RAISE(ABORT,'synthetic deletion failure'); END",
                )
            }
        }

        // The failure surfaces as a thrown SQLException rather than a ServiceResult.Failure.
        assertFailsWith<SQLException> {
            service.deleteConversation(a, DeleteConversationRequest("delete-a", confirm = true))
        }
        assertTrue(conversations.conversationExists(a))
        assertEquals(trigger, conversations.listMessages(a).single().id)
        // The original create key chat still replays to the same id a, so the create key was not
        // released or rebound during the failed deletion.
        assertEquals(
            a,
            assertIs<ServiceResult.Ok<String>>(service.createConversation(request("chat"))).value,
        )
        // No conversation_deletion row may remain after the rollback.
        database.withConnection { connection ->
            connection.createStatement().executeQuery("SELECT COUNT(*) FROM conversation_deletion").use { rows ->
                assertTrue(rows.next())
                assertEquals(0, rows.getInt(1))
            }
        }
    }

    /**
     * A session row tied to the chat, inserted here with status COMPLETED, is enough to block
     * deletion. The expected failure message mentions archiving, and archiving the chat still
     * succeeds.
     */
    @Test
    fun a_governed_session_prevents_destructive_deletion_and_archive_remains_available() {
        val a = chat()
        database.withConnection { connection ->
            connection.prepareStatement(
                "INSERT INTO session(id,conversation_id,status,created_at,updated_at) " +
                    "VALUES('session-test',?,'COMPLETED',?,?)",
            ).use { statement ->
                statement.setString(1, a)
                statement.setString(2, Clock.System.now().toString())
                statement.setString(3, Clock.System.now().toString())
                statement.executeUpdate()
            }
        }

        val deletion = service.deleteConversation(a, DeleteConversationRequest("delete", confirm = true))
        assertIs<ServiceResult.Failure>(deletion)
        assertEquals("STATE_CONFLICT", deletion.code)
        assertTrue(deletion.message.contains("archive"))
        assertTrue(conversations.conversationExists(a))

        // Archiving goes through updateConversation, which the session row does not block.
        assertIs<ServiceResult.Ok<Unit>>(
            service.updateConversation(a, UpdateConversationRequest(archived = true)),
        )
    }

    /**
     * The stream signals entered, emits Started and then suspends until cancelled, so the run
     * stays active until stop is called.
     */
    @Test
    fun completed_model_run_is_deleted_but_an_active_stream_requires_stop() = runBlocking {
        val entered = CompletableDeferred<Unit>()
        val titles = ConversationTitleService(conversations, broadcaster)
        val runtime = runtime(titles) {
            flow {
                entered.complete(Unit)
                emit(ModelStreamEvent.Started("vendor-response-1"))
                awaitCancellation()
            }
        }
        val a = chat()
        val trigger = message(a)
        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "run")).value
        // Waits until the flow is actually being collected before trying to delete, so the run is
        // known to be active.
        withTimeout(5_000) { entered.await() }

        // Even when wrapped in whileInactive, deletion while the stream is active answers
        // STATE_CONFLICT. So does a direct call outside it.
        val spawned = runtime.whileInactive(a) {
            service.deleteConversation(a, DeleteConversationRequest("delete", confirm = true))
        }
        assertIs<ServiceResult.Failure>(spawned)
        assertEquals("STATE_CONFLICT", spawned.code)

        val notMember = service.deleteConversation(a, DeleteConversationRequest("delete", confirm = true))
        assertIs<ServiceResult.Failure>(notMember)
        assertEquals("STATE_CONFLICT", notMember.code)

        // After the stop, origin is still DEFAULT: a stopped run has produced no successful
        // response, so no automatic title is set.
        assertIs<ServiceResult.Ok<Unit>>(runtime.stop(a, run.id, "stop"))
        assertEquals("DEFAULT", origin(a))
        val afterStop = runtime.whileInactive(a) {
            service.deleteConversation(a, DeleteConversationRequest("delete", confirm = true))
        }
        assertIs<ServiceResult.Ok<Unit>>(afterStop)
        // The run row is checked only after a 50 ms pause. The test expects it to be removed
        // together with the conversation.
        delay(50)
        assertNull(runs.byId(run.id))
        assertFalse(conversations.conversationExists(a))
    }

    /**
     * A run's start key must stay consumed after its chat is deleted, even when a separate
     * database handle is used later.
     */
    @Test
    fun deleting_a_model_run_does_not_allow_its_start_key_to_execute_again_in_another_chat() = runBlocking {
        val calls = AtomicInteger()
        val titles = ConversationTitleService(conversations, broadcaster)
        val runtime = runtime(titles) {
            calls.incrementAndGet()
            flowOf(
                ModelStreamEvent.Started("vendor-response"),
                ModelStreamEvent.Delta("A meaningful synthetic response"),
                ModelStreamEvent.Finished("vendor-response"),
            )
        }
        val a = chat("a")
        val trigger = message(a, "message-a")
        val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "deleted-run-key")).value
        // The run has to reach a terminal state and the runtime has to be joined before deletion,
        // otherwise the active-stream conflict above would apply.
        awaitTerminal(run)
        // This runtime is also listed in runtimes, so close() shuts it down again.
        runtime.shutdownAndJoin()

        val deletion = service.deleteConversation(a, DeleteConversationRequest("delete-a", confirm = true))
        assertIs<ServiceResult.Ok<Unit>>(deletion)
        assertNull(runs.byId(run.id))

        val b = chat("b")
        val nextTrigger = message(b, "message-b")
        // A fresh database handle must still reject the key of the deleted run.
        val reopened = Database.open(directory.resolve("app.db").toString())
        try {
            // Built outside runtime(), so it is not in runtimes and is shut down by the inner
            // finally. No titleService is passed here.
            val nextRuntime = QuickChatResponseRuntime(
                conversations = ConversationRepository(reopened),
                runs = QuickChatRunRepository(reopened),
                broadcaster = broadcaster,
                modelResolver = { id, _ ->
                    QuickChatResponseRuntime.ModelResolution.Available(
                        modelId = id,
                        identifier = "test-model",
                        displayName = "Test model",
                        providerId = "provider-local",
                        provider = "Test provider",
                        executionLocation = ExecutionLocation.LOCAL,
                        stream = {
                            calls.incrementAndGet()
                            flowOf(ModelStreamEvent.Finished("vendor-response"))
                        },
                    )
                },
                { null },
                userId = { "user-local" },
            )
            try {
                val rejected = nextRuntime.start(b, nextTrigger, idempotencyKey = "deleted-run-key")
                assertIs<ServiceResult.Failure>(rejected)
                assertEquals("CONFLICT", rejected.code)
                // calls stays at 1: the rejected start never invoked the new stream, and only the
                // first runtime's single stream call was counted.
                assertEquals(1, calls.get())
                // Chat b holds only its trigger message, with no model reply appended by the
                // rejected run.
                assertEquals(listOf(nextTrigger), conversations.listMessages(b).map { it.id })
            } finally {
                nextRuntime.shutdownAndJoin()
            }
        } finally {
            reopened.close()
        }
    }

    /**
     * The generator echoes its input, so the expected automatic title is exactly the trigger
     * message body. A second call must not generate again.
     */
    @Test
    fun auto_title_uses_the_meaningful_request_once_without_a_cloud_model_and_survives_reopen() {
        val a = chat()
        val trigger = message(a)
        val response = response(a)
        val calls = AtomicInteger()
        val titles = ConversationTitleService(
            conversations,
            broadcaster,
            generator = { text ->
                calls.incrementAndGet()
                text
            },
        )

        titles.afterSuccessfulResponse(a, trigger, response)
        titles.afterSuccessfulResponse(a, trigger, response)
        // Two calls for the same trigger and response produce one generation, because once origin
        // is AUTOMATIC the chat is no longer eligible.
        assertEquals(1, calls.get())
        assertEquals("AUTOMATIC", origin(a))
        // A separate handle reads the title back to show that it was written to the database file.
        val reopened = Database.open(directory.resolve("app.db").toString())
        try {
            val stored: ConversationDetailDto? = ConversationRepository(reopened).getConversation(a, "user-local")
            assertEquals("Explain the synthetic project context", stored?.title)
        } finally {
            reopened.close()
        }
    }

    /**
     * The generator throws if called, so any attempt to auto-title a chat with an explicit or
     * user-set title fails the test.
     */
    @Test
    fun explicit_initial_name_and_rename_are_never_overwritten_and_history_is_immutable() {
        val a = chat(title = "Explicit original name")
        val trigger = message(a)
        val response = response(a)
        val before = conversations.listMessages(a)
        val titles = ConversationTitleService(
            conversations,
            broadcaster,
            generator = { error("explicit title must not invoke generation") },
        )

        // Titling runs once before and once after the manual rename, and neither run may replace
        // the explicit or renamed title.
        titles.afterSuccessfulResponse(a, trigger, response)
        assertIs<ServiceResult.Ok<Unit>>(
            service.updateConversation(a, UpdateConversationRequest(title = "Renamed manually")),
        )
        titles.afterSuccessfulResponse(a, trigger, response)

        assertEquals("Renamed manually", conversations.getConversation(a, "user-local")?.title)
        assertEquals("USER", origin(a))
        // The message list before and after must be equal, so titling and renaming never change
        // stored history.
        assertEquals(before, conversations.listMessages(a))
    }

    /**
     * The generator itself renames the chat before returning. This simulates a user rename that
     * lands while a claimed generation is still in progress.
     */
    @Test
    fun concurrent_user_rename_wins_over_an_already_claimed_title() {
        val a = chat()
        val trigger = message(a)
        val response = response(a)
        val titles = ConversationTitleService(
            conversations,
            broadcaster,
            generator = {
                assertIs<ServiceResult.Ok<Unit>>(
                    service.updateConversation(a, UpdateConversationRequest(title = "User wins")),
                )
                "Late generated title"
            },
        )
        // The late generated title must be discarded: the title stays User wins and origin stays
        // USER.
        titles.afterSuccessfulResponse(a, trigger, response)
        assertEquals("User wins", conversations.getConversation(a, "user-local")?.title)
        assertEquals("USER", origin(a))
    }

    /**
     * The generator counts its calls and then throws. afterSuccessfulResponse must not propagate
     * the exception, because the test goes on to check state.
     */
    @Test
    fun generator_failure_keeps_a_durable_fallback_and_is_not_retried() {
        val a = chat()
        val trigger = message(a)
        val response = response(a)
        val calls = AtomicInteger()
        val titles = ConversationTitleService(
            conversations,
            broadcaster,
            generator = {
                calls.incrementAndGet()
                throw IllegalStateException("synthetic title failure")
            },
        )

        titles.afterSuccessfulResponse(a, trigger, response)
        titles.afterSuccessfulResponse(a, trigger, response)
        assertEquals(1, calls.get())
        // After the failure the chat keeps the title New chat with origin FALLBACK, and the second
        // call does not retry.
        assertEquals("New chat", conversations.getConversation(a, "user-local")?.title)
        assertEquals("FALLBACK", origin(a))
    }

    /**
     * The claim is taken but never finished, which stands in for an interrupted title generation.
     */
    @Test
    fun interrupted_title_claim_is_recovered_without_regeneration() {
        val a = chat()
        // claimAutoTitle returns true for a chat that is still DEFAULT.
        assertTrue(conversations.claimAutoTitle(a))
        val titles = ConversationTitleService(conversations, broadcaster)

        // Recovery is called twice to show it settles on FALLBACK and New chat both times without
        // running a generator.
        titles.recoverInterruptedTitles()
        titles.recoverInterruptedTitles()

        assertEquals("FALLBACK", origin(a))
        assertEquals("New chat", conversations.getConversation(a, "user-local")?.title)
    }

    /**
     * A two-letter request with an empty reply is ineligible, and so is pairing chat a's message
     * with chat b's response. The generator throws if either case reaches it.
     */
    @Test
    fun short_or_unanswered_chat_is_not_auto_titled_and_cross_chat_messages_are_rejected() {
        val a = chat("a")
        val b = chat("b")
        val short = message(a, "short", "Hi")
        val aResponse = response(a, "")
        val bResponse = response(b)
        val titles = ConversationTitleService(
            conversations,
            broadcaster,
            generator = { error("ineligible chat must not generate a title") },
        )

        titles.afterSuccessfulResponse(a, short, aResponse)
        // message(a, "long") uses the default long body, so only the response from chat b makes
        // this call ineligible.
        titles.afterSuccessfulResponse(a, message(a, "long"), bResponse)
        assertEquals("DEFAULT", origin(a))
        assertEquals("DEFAULT", origin(b))
    }

    /**
     * Covers the whole path: runtime start, a completed stream, the title hook passed into
     * runtime(), and then deletion of the conversation together with its run row.
     */
    @Test
    fun successful_direct_execution_triggers_title_generation_and_completed_run_deletion() =
        runBlocking {
            val titles = ConversationTitleService(conversations, broadcaster)
            val runtime = runtime(titles) {
                flowOf(
                    ModelStreamEvent.Started("vendor-response"),
                    ModelStreamEvent.Delta("A meaningful synthetic response"),
                    ModelStreamEvent.Finished("vendor-response"),
                )
            }
            val a = chat()
            val trigger = message(a)
            val run = assertIs<ServiceResult.Ok<QuickChatRunDto>>(runtime.start(a, trigger, "run")).value
            val terminal = awaitTerminal(run)
            assertEquals(AgentRunStatusDto.COMPLETED, terminal.status)
            // The title is written after the run reaches COMPLETED, so it is polled every 10 ms
            // for up to 5 seconds instead of read once.
            withTimeout(5_000) {
                while (conversations.getConversation(a, "user-local")?.title != "Explain the synthetic project context") {
                    delay(10)
                }
            }
            assertEquals(
                "Explain the synthetic project context",
                conversations.getConversation(a, "user-local")?.title,
            )

            // The run is already terminal here, so deletion succeeds and must remove the run row
            // along with the chat.
            val deleted = service.deleteConversation(a, DeleteConversationRequest("delete", confirm = true))
            assertIs<ServiceResult.Ok<Unit>>(deleted)
            assertNull(runs.byId(run.id))
        }
}
