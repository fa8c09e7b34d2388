package app.host.attachment

import app.host.conversation.ConversationExecutionService
import app.host.conversation.ConversationService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.domain.MemberKind
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Waits for the reply of the first turn. */
internal suspend fun awaitFirstTurn(runtime: QuickChatResponseRuntime, conversationId: String) = runtime.awaitRunIdle(conversationId)

/** Waits for the reply of the follow-up turn. */
internal suspend fun awaitSecondTurn(runtime: QuickChatResponseRuntime, conversationId: String) = waitForRunEnd(runtime, conversationId)

/** The live llama-server run; it skips itself where no local runtime and model are installed. */
internal fun liveLocalLlamaScenario() = liveQwenLocalTextAttachmentGrounding()

/**
 * Two quick-chat turns against a local model that records its prompts: the first sends an RFC 4180
 * CSV (quoted commas, doubled quotes, a line break inside a field, CRLF) and a Markdown note, the
 * second sends nothing and must still be grounded on both. Secrets in the files never reach the
 * prompt, a large file is cut to the 4k-token context, files are withheld from models that are not
 * local or not on loopback, and the reply is the model's with the files it used named.
 */
internal suspend fun multiTurnContinuityScenario() {
    val dir = Files.createTempDirectory("grounding-continuity")
    val db = Database.open(dir.resolve("app.db").toString())
    try {
        val conversations = ConversationRepository(db)
        conversations.ensureWorkspace("ws-local", "Local", dir.toString())
        conversations.ensureUser("user-local", "Local user")
        val realtime = RealtimeBroadcaster()
        val conversationService = ConversationService(conversations, realtime, connectorIdResolver = { _, _ -> null }, singleUserId = { "user-local" })
        val attachmentRepo = AttachmentRepository(db)
        val attachments = AttachmentService(attachments = attachmentRepo, conversations = conversations, realtime = realtime, storageRoot = dir.resolve("files").toString())
        val grounding = LocalTextAttachmentGroundingService(
            attachmentService = attachments,
            attachmentRepository = attachmentRepo,
            contextLimit = { 4096 },
            maxConcurrentRequests = { 1 },
            runtimeBaseUrlProvider = { "http://127.0.0.1:8080/v1" },
        )
        val prompts = CopyOnWriteArrayList<String>()
        val runs = QuickChatRunRepository(db)
        val runtime = QuickChatResponseRuntime(
            conversations = conversations,
            runs = runs,
            realtime = realtime,
            resolveModel = { modelId, _ ->
                QuickChatResponseRuntime.ModelResolution.Available(
                    modelConfigurationId = modelId, deploymentName = "qwen2.5-1.5b-instruct-q4_k_m", modelLabel = "Colter Local Qwen",
                    providerId = "provider-local-qwen", providerLabel = "Colter Local Qwen", location = ExecutionLocation.LOCAL,
                    providerType = ProviderType.ON_DEVICE,
                    stream = { prompt -> prompts += prompt; flowOf(ModelStreamEvent.Text("Cabinet Food leads at 58%.")) },
                )
            },
            loadMessageContent = { null },
            singleUserId = { "user-local" },
            runStreamTransform = { conversationId, runId, prepared ->
                val trigger = runs.byId(runId)?.triggerMessageId
                if (prepared !is QuickChatResponseRuntime.ModelResolution.Available || trigger == null) prepared
                else prepared.copy(stream = { prompt -> groundAndStream(grounding, conversationId, trigger, prepared, prepared.stream, prompt) })
            },
        )
        val execution = ConversationExecutionService(conversationService, replies = null, attachments = attachments, quickChatRuntime = runtime)
        val convId = assertIs<ServiceResult.Ok<String>>(
            conversationService.createConversation(
                CreateConversationRequest(
                    manifestId = "continuity-1", type = ConversationType.ONE_TO_ONE, title = "Margins", mode = ConversationMode.QUICK_CHAT,
                    quickChatConfiguration = QuickChatConfigurationDto(roleName = "Analyst", systemPrompt = "Use exact numbers.", modelConfigurationId = "model-local-qwen", providerId = "provider-local-qwen"),
                ),
            ),
        ).value

        val csv = "Product,Q4 Gross Margin,Notes,api_key\r\n" +
            "\"Cabinet Food, Chilled\",58%,\"Staff said \"\"best\"\" line\",sk-live-0123456789abcdefABCD\r\n" +
            "Artisan Pastry,41%,\"two\nlines\",\r\n" +
            "Merchandise,29%,plain,\r\n"
        val md = "# Q4 Notes\n- Approved Q1 action: expand chilled display.\n- password: hunter2\n- Vendor token ghp_abcdefghijklmnopqrstuvwxyz0123456789\n"
        val csvId = upload(attachments, convId, "q4-margins.csv", "text/csv", csv)
        val mdId = upload(attachments, convId, "q4-notes.md", "text/markdown", md)

        // Turn 1 sends both files.
        assertIs<ServiceResult.Ok<*>>(execution.postMessage(convId, PostMessageRequest("turn-1", convId, "Which product leads Q4?", listOf(csvId, mdId))))
        withTimeout(10_000) { awaitFirstTurn(runtime, convId) }
        val first = prompts.singleOrNull() ?: error("no prompt: " + runs.latestForConversation(convId))
        assertTrue(first.contains("| Cabinet Food, Chilled | 58% | Staff said \"best\" line |"), first)
        assertTrue(first.contains("| Artisan Pastry | 41% | two lines |"), first)
        assertTrue(first.contains("q4-margins.csv (CSV, 3 rows)") && first.contains("Approved Q1 action: expand chilled display."), first)
        assertTrue(first.indexOf("Attached files") < first.indexOf("USER: Which product leads Q4?"), "files come before the question")
        for (secret in listOf("sk-live-0123456789abcdefABCD", "hunter2", "ghp_abcdefghijklmnopqrstuvwxyz0123456789")) assertFalse(first.contains(secret), secret)
        assertTrue(first.contains("password: [REDACTED]"), first)
        val sources = "Sources (processed locally on this Mac): q4-margins.csv (3 rows), q4-notes.md"
        val reply1 = lastReply(conversationService, convId)
        assertEquals(MemberKind.MODEL, reply1.authorKind)
        assertEquals("Colter Local Qwen", reply1.authorName)
        assertEquals("Cabinet Food leads at 58%.\n\n$sources", reply1.body)

        // Turn 2 sends nothing: the earlier files and the earlier answer still ground it.
        assertIs<ServiceResult.Ok<*>>(execution.postMessage(convId, PostMessageRequest("turn-2", convId, "And the lowest?", null)))
        withTimeout(10_000) { awaitSecondTurn(runtime, convId) }
        val second = prompts.last()
        assertEquals(2, prompts.size)
        assertTrue(second.contains("| Merchandise | 29% | plain |") && second.contains("Approved Q1 action"), second)
        assertTrue(second.contains("ASSISTANT: Cabinet Food leads at 58%."), second)
        assertTrue(lastReply(conversationService, convId).body.endsWith(sources))

        // A file far beyond the 4k-token context is cut at whole rows and the cut is reported.
        val big = "Row,Value\n" + (1..3000).joinToString("\n") { "row-$it,${it * 7}" }
        val bigId = upload(attachments, convId, "ledger.csv", "text/csv", big)
        assertIs<ServiceResult.Ok<*>>(execution.postMessage(convId, PostMessageRequest("turn-3", convId, "Totals?", listOf(bigId))))
        withTimeout(10_000) { runtime.awaitRunIdle(convId) }
        val trigger3 = lastUserMessage(conversationService, convId).id
        val truncated = grounding.groundForLocalTurn(convId, trigger3, ExecutionLocation.LOCAL, "local://llama-server")
        assertTrue(truncated.truncated)
        assertTrue(truncated.context.length <= 4096 * 4, "grounding stays within the 4k-token context: ${truncated.context.length}")
        assertTrue(truncated.context.contains("| row-1 | 7 |") && !truncated.context.contains("row-3000"))
        assertTrue(truncated.context.contains("more lines omitted"))
        assertTrue(lastReply(conversationService, convId).body.contains("(truncated to fit the local model's context)"))

        // Files never go to a cloud model or to a runtime off loopback.
        val cloud = grounding.groundForLocalTurn(convId, trigger3, ExecutionLocation.CLOUD, "https://api.example.com/v1")
        assertEquals("", cloud.context)
        assertNotNull(cloud.refusal)
        assertEquals(grounding.injectIntoQuickChatPrompt("base", cloud), "base")
        assertNotNull(grounding.groundForLocalTurn(convId, trigger3, ExecutionLocation.LOCAL, "http://192.168.1.20:8080/v1").refusal)
        assertNull(grounding.groundForLocalTurn(convId, trigger3, ExecutionLocation.LOCAL, "http://[::1]:8080/v1").refusal)
        val offLoopback = LocalTextAttachmentGroundingService(attachments, attachmentRepo, runtimeBaseUrlProvider = { "http://10.0.0.7:11434/v1" })
        assertNotNull(offLoopback.groundForLocalTurn(convId, trigger3, ExecutionLocation.LOCAL, "local://llama-server").refusal)
        val refusedReply = grounding.wrapModelStreamWithAttribution(flowOf(ModelStreamEvent.Text("ok")), cloud).toList()
        assertTrue((refusedReply.last() as ModelStreamEvent.Text).text.contains("not sent to this model"))

        // An agent's reply stream gets the same attribution as a quick-chat reply.
        val agentTurn = grounding.groundForLocalTurn(convId, lastUserMessage(conversationService, convId, before = trigger3).id, ExecutionLocation.LOCAL, "local://llama-server")
        val agentReply = grounding.wrapModelStreamWithAttribution(flowOf(ModelStreamEvent.Delta("Merchandise at 29%.")), agentTurn).toList()
        assertEquals(listOf(ModelStreamEvent.Delta("Merchandise at 29%."), ModelStreamEvent.Text("\n\n$sources")), agentReply)
    } finally {
        db.close()
        dir.toFile().deleteRecursively()
    }
}

private fun upload(attachments: AttachmentService, convId: String, name: String, type: String, text: String): String =
    assertIs<AttachmentService.UploadResult.Ready>(attachments.upload(convId, name, type, text.toByteArray())).attachment.id

private fun messages(service: ConversationService, convId: String): List<MessageDto> =
    assertIs<ServiceResult.Ok<List<MessageDto>>>(service.listMessages(convId)).value

private fun lastReply(service: ConversationService, convId: String) = messages(service, convId).last { it.authorKind != MemberKind.USER }

private fun lastUserMessage(service: ConversationService, convId: String, before: String? = null): MessageDto {
    val all = messages(service, convId).filter { it.authorKind == MemberKind.USER }
    return if (before == null) all.last() else all.takeWhile { it.id != before }.last()
}
