/*
 * Runs the quick-chat HTTP routes inside a Ktor test application, backed by a real database file
 * in a fresh temporary directory and a scripted model in place of a real provider. Each test goes
 * through `routes`, which builds a new `Fixture`, mounts `conversationRoutes` with the fixture's
 * service, run repository and runtime, and always closes the fixture in `finally`. The fixture's
 * mutable fields `available`, `response` and `prompt` let a test choose whether the model
 * resolves, what it streams, and then read back the exact prompt the runtime sent. Tests create
 * chats over HTTP, post messages, poll `completed` until a run leaves `STREAMING`, and then check
 * both the HTTP responses and the repository state.
 */
package app.host

import app.host.conversation.ConversationService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.conversation.conversationRoutes
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMessageRole
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PostMessageResponse
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatMessagePage
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.SendConversationMessageRequest
import app.shared.contracts.http.SendConversationMessageResponse
import app.shared.contracts.http.StartQuickChatResponseRequest
import app.shared.contracts.http.UpdateQuickChatConfigurationRequest
import app.shared.contracts.http.UpdateQuickChatConfigurationResponse
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import app.shared.domain.MemberKind
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.server.websocket.WebSockets
import java.nio.file.Files
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class QuickChatRoutesTest {
    /**
     * Holds one test's database, repositories, broadcaster, service and runtime; the runtime owns
     * coroutines, so `close` must run before the database file is removed.
     */
    private class Fixture {
        /**
         * Each fixture gets its own directory, so chats, keys and revisions never carry over
         * between tests.
         */
        val directory = Files.createTempDirectory("colter-quick-routes")
        val database = Database.open(directory.resolve("app.db").toString())
        val conversations = ConversationRepository(database)
        val runs = QuickChatRunRepository(database)
        val broadcaster = RealtimeBroadcaster()
        /**
         * Read by the model resolver on every send; a test sets it to false before sending to get
         * the `Unavailable` branch.
         */
        var available = true
        /**
         * `streamChat` writes this from the runtime's coroutine while the test thread reads it, so
         * the write must be visible across threads.
         */
        @Volatile
        var prompt: String = ""
        /**
         * Called anew on every stream, so a test can swap in its own flow, such as the shared flow
         * in the stop test, before sending.
         */
        var response: () -> Flow<ModelStreamEvent> = { flow { emit(ModelStreamEvent.Text("Test provider response")) } }
        /**
         * Used by `chat` for every creation request, so prompt assertions can look for its name
         * and instruction.
         */
        val configuration = QuickChatConfigurationDto(
            name = "Independent adviser",
            instruction = "Begin with ALPHA.",
            modelInstanceId = "model-local",
            providerInstanceId = "provider-local",
        )
        /**
         * The last lambda always yields "user-local", the same user that `init` creates and that
         * the repository lookups below pass in.
         */
        val service = ConversationService(conversations, broadcaster, { _, _ -> null }) { "user-local" }
        /**
         * The model resolver ignores its second argument and echoes the requested model id as
         * `instanceId`; `streamChat` records the prompt and then delegates to `response`.
         */
        val runtime = QuickChatResponseRuntime(
            conversations,
            chatRuns = runs,
            broadcaster = broadcaster,
            modelResolver = { modelId, _ ->
                if (!available) {
                    QuickChatResponseRuntime.ModelResolution.Unavailable("selected model is unavailable")
                } else {
                    QuickChatResponseRuntime.ModelResolution.Available(
                        instanceId = modelId,
                        modelId = "test-model",
                        name = "Test local model",
                        providerInstanceId = "provider-local",
                        providerName = "Test provider",
                        executionLocation = ExecutionLocation.LOCAL,
                        streamChat = {
                            prompt = it
                            response()
                        },
                    )
                }
            },
            { null },
            { "user-local" },
        )

        /**
         * The workspace and user rows must exist before the first chat is created over HTTP.
         */
        init {
            conversations.ensureWorkspace("ws-local", "Local", directory.toString())
            conversations.ensureUser("user-local", "Local user")
        }

        /**
         * Creates a one-to-one quick chat with `configuration`, asserts 200 and returns the new
         * id; within one test, reusing a `key` is what the replay checks rely on.
         */
        suspend fun chat(client: HttpClient, key: String): String {
            val response = client.post("/api/conversations") {
                contentType(ContentType.Application.Json)
                setBody(CreateConversationRequest(clientRequestKey = key, conversationType = ConversationType.ONE_TO_ONE, mode = ConversationMode.QUICK_CHAT, quickChatConfiguration = configuration))
            }
            assertEquals(HttpStatusCode.OK, response.status)
            return response.body<CreateConversationResponse>().conversationId
        }

        /**
         * Polls the stored run every 10 ms until its status is anything other than `STREAMING`.
         * After 5 seconds `withTimeout` throws and fails the test, and `!!` fails at once if no
         * run exists for the id.
         */
        suspend fun completed(runId: String): QuickChatRunDto = withTimeout(5000L) {
            var run = runs.byId(runId)!!
            while (run.status == AgentRunStatusDto.STREAMING) { delay(10L); run = runs.byId(runId)!! }
            run
        }

        /**
         * Shuts down the runtime and joins it first so that no run writes to a closed database.
         * The WAL and SHM sidecar files are deleted next, because `Files.delete` on the directory
         * throws if any file is left in it.
         */
        fun close() {
            runBlocking { runtime.shutdownAndJoin() }
            database.close()
            Files.deleteIfExists(directory.resolve("app.db-wal"))
            Files.deleteIfExists(directory.resolve("app.db-shm"))
            Files.deleteIfExists(directory.resolve("app.db"))
            Files.delete(directory)
        }
    }

    /**
     * With `withRuntime = false`, the routes get a null `quickChatRuntime`, which is how the
     * missing-runtime test runs. The fixture is created before the application and closed in
     * `finally`, even when an assertion throws.
     */
    private fun routes(withRuntime: Boolean = true, block: suspend Fixture.(HttpClient) -> Unit) {
        testApplication {
            val fixture = Fixture()
            try {
                application {
                    install(WebSockets)
                    install(ContentNegotiation) { json(JsonProtocol.json) }
                    routing { conversationRoutes(fixture.service, chatRuns = fixture.runs, quickChatRuntime = fixture.runtime.takeIf { withRuntime }) }
                }
                val client = createClient {
                    install(ClientContentNegotiation) { json(JsonProtocol.json) }
                    install(ClientWebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(JsonProtocol.json) }
                }
                fixture.block(client)
            } finally { fixture.close() }
        }
    }

    @Test
    fun http_delete_requires_explicit_confirmation_and_is_persistent_with_exact_replay() = routes { client ->
        val id = chat(client, "quick-delete")
        // Without `confirm=true` the delete is rejected, and the replay below shows the chat was
        // still there to delete.
        assertEquals(HttpStatusCode.BadRequest, client.delete("/api/conversations/$id").status)

        val deleted = client.delete("/api/conversations/$id?confirm=true&clientRequestKey=quick-delete-request")
        assertEquals(HttpStatusCode.OK, deleted.status)
        // The same `clientRequestKey` on the second delete must give back the same status and the
        // same body text rather than a not-found.
        val replay = client.delete("/api/conversations/$id?confirm=true&clientRequestKey=quick-delete-request")
        assertEquals(HttpStatusCode.OK, replay.status)
        assertEquals(deleted.bodyAsText(), replay.bodyAsText())
        // After deletion the run repository no longer returns quick-chat data for the id.
        assertEquals(null, runs.chat(id))
        checkDeleteRequiresConfirmationAndReplay(this, client)
    }

    @Test
    fun http_creation_and_settings_update_require_no_agent_and_preserve_canonical_configuration() = routes { client ->
        val id = chat(client, "quick-create")
        // Changes both the name and the tool groups; the asserts expect the stored configuration
        // to be exactly this value, not a normalised one.
        val uppercase = configuration.copy(name = "System operator", toolGroups = listOf("full_control"))
        val update = client.patch("/api/conversations/$id/quick-chat-configuration") { contentType(ContentType.Application.Json); setBody(UpdateQuickChatConfigurationRequest("quick-settings", uppercase)) }.body<UpdateQuickChatConfigurationResponse>()

        assertEquals(id, update.conversation.id)
        assertEquals(uppercase, update.configuration)
        assertEquals(uppercase, runs.chat(id)!!.configuration)
        httpCreationAndSettingsUpdateRequireNoAgentAndPreserveCanonicalConfiguration(client)
    }

    @Test
    fun message_path_is_authoritative_and_actual_execution_receives_persisted_settings() = routes { client ->
        val id = chat(client, "quick-send")
        // Cleared so the assertions below can only pass on the prompt written by this send's
        // stream.
        prompt = ""
        val reply = client.post("/api/conversations/$id/messages") { contentType(ContentType.Application.Json); setBody(SendConversationMessageRequest("quick-turn", "Answer from this independent chat only")) }.body<SendConversationMessageResponse>()

        // A quick-chat send starts a quick-chat run and returns no workflow.
        assertEquals(null, reply.workflow)
        assertEquals("Answer from this independent chat only", reply.message.content)
        val run = completed(reply.quickChatRun!!.id)
        assertEquals(reply.message.id, run.userMessageId)
        // The snapshot holds the instruction and the user turn joined by one blank line, so
        // splitting on "\n\n" gives exactly these two parts in this order.
        assertEquals(listOf("Begin with ALPHA.", "USER: Answer from this independent chat only"), run.promptSnapshot.split("\n\n"))
        assertContains(prompt, "USER: Answer from this independent chat only")
        assertContains(prompt, configuration.instruction!!)
        `message path is authoritative and actual execution receives persisted settings`(client)
    }

    @Test
    fun unavailable_execution_returns_explicit_error_and_does_not_claim_a_response_started() = routes { client ->
        available = false
        val id = chat(client, "quick-unavailable")
        val failed = client.post("/api/conversations/$id/messages") { contentType(ContentType.Application.Json); setBody(SendConversationMessageRequest("quick-unavailable-turn", "Do not pass as stopped")) }
        assertEquals(HttpStatusCode.Conflict, failed.status)
        // The 409 must not leave an assistant message behind that would look like a response that
        // started and then stopped.
        assertFalse(runs.messagePageAfterCursor(id, null, 20).any { it.role == ConversationMessageRole.ASSISTANT })
    }

    @Test
    fun missing_runtime_rejects_quick_chat_creation_and_send_before_persisting() = routes(withRuntime = false) { client ->
        val create = client.post("/api/conversations") { contentType(ContentType.Application.Json); setBody(CreateConversationRequest("quick-missing-create", ConversationType.ONE_TO_ONE, mode = ConversationMode.QUICK_CHAT, quickChatConfiguration = configuration)) }
        assertEquals(HttpStatusCode.Conflict, create.status)

        // Sets up a root chat through the service, not as a quick chat, so the send below targets
        // an existing conversation rather than a missing one.
        service.openOrCreateRootChat("workspace-only", "workspace", "user-local", 10)
        val send = client.post("/api/conversations/workspace-only/messages") { contentType(ContentType.Application.Json); setBody(SendConversationMessageRequest("quick-missing-send", "No response may start")) }
        assertEquals(HttpStatusCode.Conflict, send.status)
        // An empty page shows the rejected send did not store even the user's message.
        assertEquals(0, conversations.messagePageBeforeCursor("workspace-only", null, 10).items.size)
    }

    @Test
    fun unknown_chat_and_cross_chat_run_queries_are_not_success_shaped_empty_states() = routes { client ->
        val id = chat(client, "quick-run-query")
        service.openOrCreateRootChat("workspace-only", "workspace", "user-local", 80)

        // Unknown chats and unknown runs give 404, while a known chat with no messages gives a
        // normal empty page with `hasOlder` false.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/conversations/missing/quick-chat-messages").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/api/conversations/$id/runs/missing").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/api/conversations/workspace-only/runs/missing").status)
        assertEquals(QuickChatMessagePage(emptyList(), hasOlder = false), client.get("/api/conversations/$id/quick-chat-messages?beforeSequence=9223372036854775806").body())
        unknownChatAndCrossChatRunQueriesAreNotSuccessShapedEmptyStates(this, client)
    }

    @Test
    fun http_stop_after_multiple_chunks_preserves_partial_and_suppresses_later_output() = routes { client ->
        val id = chat(client, "quick-stop")
        // The buffer lets the three `emit` calls go ahead without suspending while the runtime's
        // collector lags. The delay gives the runtime time to take "first" and " second" before
        // the stop request.
        val source = MutableSharedFlow<ModelStreamEvent>(extraBufferCapacity = 3)
        response = { source }
        val started = client.post("/api/conversations/$id/messages") { contentType(ContentType.Application.Json); setBody(SendConversationMessageRequest("quick-stop-turn", "Stop before the final answer")) }.body<SendConversationMessageResponse>()
        source.emit(ModelStreamEvent.Text("first")); source.emit(ModelStreamEvent.Text(" second")); delay(100.milliseconds)

        // The response status is not checked; the outcome is judged from the stored run below.
        client.deleteString("/api/workflows/${started.quickChatRun!!.id}/stop")
        source.emit(ModelStreamEvent.Text(" suppressed"))
        // The partial text is the two chunks joined, "first" + " second" = "first second". "
        // suppressed" was emitted after the stop and must not appear.
        val run = completed(started.quickChatRun!!.id)
        assertEquals(AgentRunStatusDto.STOPPED, run.status)
        assertEquals("first second", run.finalResponse)
        // Exactly two messages remain: the user turn and the single assistant message holding the
        // partial text.
        assertEquals(listOf(started.message.id, run.assistantMessageId), runs.messagePageAfterCursor(id, null, 20).map { it.id })
    }

    /**
     * Adds checks through the `model-response` routes: a run belongs to the chat it was started
     * in, and a trigger message from another chat is refused.
     */
    private suspend fun unknownChatAndCrossChatRunQueriesAreNotSuccessShapedEmptyStates(
        fixture: Fixture,
        http: HttpClient,
    ) {
        val missing = http.get("/api/conversations/missing/model-response")
        assertEquals(HttpStatusCode.NotFound, missing.status)

        val a = fixture.chat(http, "a")
        val b = fixture.chat(http, "b")
        // Posts the trigger through the service directly, so the run start below is the only HTTP
        // step that involves the model.
        val request = fixture.service.postMessage(a, PostMessageRequest("msg-a", a, "Synthetic request"))
        assertIs<ServiceResult.Ok<String>>(request)
        val trigger = request.value

        val start = http.post("/api/conversations/$a/model-response/start") {
            contentType(ContentType.Application.Json)
            setBody(StartQuickChatResponseRequest("run-a", trigger))
        }
        assertEquals(HttpStatusCode.OK, start.status)
        val run = start.body<QuickChatRunDto>()
        // Waits for the run to finish so that the lookups below never see it mid-stream.
        fixture.completed(run.id)

        // The run exists but belongs to `a`, so asking for it through `b` is a 404.
        val mismatch = http.get("/api/conversations/$b/model-response/${run.id}")
        assertEquals(HttpStatusCode.NotFound, mismatch.status)

        val crossChat = http.post("/api/conversations/$b/model-response/start") {
            contentType(ContentType.Application.Json)
            setBody(StartQuickChatResponseRequest("crossed", trigger))
        }
        // The trigger message lives in `a`, so starting a response in `b` with it is a 400 rather
        // than a 404.
        assertEquals(HttpStatusCode.BadRequest, crossChat.status)
    }

    /**
     * Checks that a quick chat created over HTTP has no agent member and creates no agent, and
     * that the settings route bumps the revision.
     */
    private suspend fun Fixture.httpCreationAndSettingsUpdateRequireNoAgentAndPreserveCanonicalConfiguration(http: HttpClient) {
        val id = chat(http, "agentless-http")
        val detail = conversations.getConversation(id, "user-local")!!
        assertEquals(ConversationMode.QUICK_CHAT, detail.mode)
        assertTrue(detail.members.none { it.kind == MemberKind.AGENT })
        assertTrue(conversations.listAgents().isEmpty())

        val changed = configuration.copy(
            personaName = "Persona BRAVO",
            startingSystemPrompt = "Begin with BRAVO."
        )
        val response = http.patch("/api/conversations/$id/quick-chat-settings") {
            contentType(ContentType.Application.Json)
            // A freshly created chat starts at revision 1; a successful update with that expected
            // revision returns revision 2.
            setBody(UpdateQuickChatSettingsRequest(expectedRevision = 1, configuration = changed))
        }
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals(QuickChatSettingsDto(2, changed), response.body<QuickChatSettingsDto>())
        assertEquals(changed, conversations.getConversation(id, "user-local")?.quickChatSettings?.configuration)
    }

    /**
     * Sends with a 200-character key and a body naming another conversation, then follows the
     * stored model message's provenance to its run.
     */
    private suspend fun Fixture.`message path is authoritative and actual execution receives persisted settings`(http: HttpClient) {
            val id = chat(http, "send")
            val r = http.post("/api/conversations/$id/messages") {
                contentType(ContentType.Application.Json)
                // The body names a different conversation; the path must win.
                setBody(PostMessageRequest("k".repeat(200), "not-the-path-conversation", "Synthetic request"))
            }
            assertEquals(HttpStatusCode.OK, r.status)
            val message = r.body<PostMessageResponse>()
            assertEquals(id, conversations.messageById(message.messageId)?.conversationId)
            // `single` fails if the chat holds zero or several model-authored messages.
            val model = conversations.listMessages(id).single { it.authorKind == MemberKind.MODEL }
            val proof = model.modelResponseProvenance!!
            assertEquals(AgentRunStatusDto.COMPLETED, completed(proof.runId).status)
            // `prompt` is the last one streamed in this fixture, and `completed` has already
            // waited for this run, so it belongs to this send.
            assertTrue(prompt.contains("Independent adviser"))
            assertTrue(prompt.contains("Begin with ALPHA."))
            val history = http.get("/api/conversations/$id/model-response/${proof.runId}")
            assertEquals(HttpStatusCode.OK, history.status)
            assertEquals(proof.runId, history.body<QuickChatRunDto>().id)
            // The chat is answered by the model alone, so sending must not have created any agent.
            assertFalse(conversations.listAgents().isNotEmpty())
        }

    /**
     * Issues the DELETE and discards the response.
     */
    private suspend fun HttpClient.deleteString(url: String) { delete(url) }

    /**
     * Repeats the delete rules with the confirmation and key in a JSON body; this form answers 204
     * instead of the 200 of the query-parameter form.
     */
    private suspend fun checkDeleteRequiresConfirmationAndReplay(f: QuickChatRoutesTest.Fixture, http: HttpClient) {
        val id = f.chat(http, "delete-chat")

        val unconfirmed = http.delete("/api/conversations/$id") {
            contentType(ContentType.Application.Json)
            setBody(DeleteConversationRequest(idempotencyKey = "delete-key"))
        }
        // Without `confirm = true` the request is refused, and the GET below shows the chat still
        // exists.
        assertEquals(HttpStatusCode.BadRequest, unconfirmed.status)
        assertEquals(HttpStatusCode.OK, http.get("/api/conversations/$id").status)

        // Both calls use the same idempotency key, so the second must replay the 204 instead of
        // failing on a chat that is already gone.
        repeat(2) {
            val deleted = http.delete("/api/conversations/$id") {
                contentType(ContentType.Application.Json)
                setBody(DeleteConversationRequest(idempotencyKey = "delete-key", confirm = true))
            }
            assertEquals(HttpStatusCode.NoContent, deleted.status)
        }
        assertEquals(HttpStatusCode.NotFound, http.get("/api/conversations/$id").status)
        // Both chats this test created have been deleted by now, so the user's list is empty.
        assertTrue(f.conversations.listConversations("user-local").isEmpty())

        // Reusing the creation idempotency key after deletion is rejected.
        val replay = http.post("/api/conversations") {
            contentType(ContentType.Application.Json)
            setBody(
                CreateConversationRequest(
                    clientRequestKey = "delete-chat",
                    conversationType = ConversationType.ONE_TO_ONE,
                    mode = ConversationMode.QUICK_CHAT,
                    quickChatConfiguration = f.configuration,
                )
            )
        }
        // The creation key "delete-chat" was used by `chat` above; reusing it after the chat is
        // deleted is refused with 409 and does not recreate the chat.
        assertEquals(HttpStatusCode.Conflict, replay.status)
    }
}
