/*
 * Runs an end-to-end check against a real llama-server process serving a quantized Qwen model. The
 * supervisor starts the process, a provider row is seeded, and the conversation, attachment,
 * grounding and quick-chat services are wired over one temporary database. A CSV file and a
 * markdown file are uploaded and two questions are posted. Each reply is read back from the
 * conversation's message list and checked for exact values and a source-attribution line. Local
 * runs reach the model only through a stream transform that wraps the provider adapter's stream in
 * the grounding service, and every resource is released in a finally block whatever the outcome.
 */
package app.host.attachment

import app.host.account.EnterpriseQwenProcessSupervisor
import app.host.account.EnterpriseQwenRuntimeConfigSpec
import app.host.account.RealLlamaServerQwenRuntimeBackend
import app.host.conversation.ConversationExecutionService
import app.host.conversation.ConversationService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ProviderConfig
import app.host.seed.EnterpriseQwenModelProviderAdapter
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.domain.MemberKind
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assumptions
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * These are absolute locations of the executable and the model file; when either is absent, the
 * assumption below skips the run instead of failing it.
 */
internal const val LIVE_LLAMA_BINARY = "/opt/homebrew/bin/llama-server"
internal const val LIVE_QWEN_MODEL =
    "/Volumes/Harbor Drive/Harbor/Models/qwen2.5-1.5b-instruct-q4_k_m.gguf"
/**
 * LIVE_MODEL_ID serves as the runtime spec's model id and as the deployment name in both the
 * provider row and the model resolution, so these stay equal; LIVE_MODEL_REF is passed only as the
 * active model version.
 */
internal const val LIVE_MODEL_ID = "qwen2.5-1.5b-instruct-q4_k_m"
internal const val LIVE_MODEL_REF = "91cad51170dc-q4_k_m"

/**
 * Live Qwen 2.5 1.5B Instruct Q4_K_M: the supervisor starts a real llama-server and the
 * local replies must cite the uploaded CSV and markdown files.
 */
fun liveQwenLocalTextAttachmentGrounding() = runBlocking {
    val binary = Path.of(LIVE_LLAMA_BINARY)
    val model = Path.of(LIVE_QWEN_MODEL)
    // assumeTrue aborts the run as skipped rather than failed when the binary is not executable or
    // the model is not a regular file.
    Assumptions.assumeTrue(
        Files.isExecutable(binary) && Files.isRegularFile(model),
        "Live local llama-server + Qwen GGUF required on developer Mac",
    )

    // Every artifact lives under this fresh temp directory: the database file, the runtime
    // directory, the attachment storage root and the workspace path. Deleting the directory in
    // finally therefore removes them all.
    val dataDir = Files.createTempDirectory("harbor-live-qwen-grounding")
    val db = Database.open(dataDir.resolve("app.db").toString())
    val realBackend = RealLlamaServerQwenRuntimeBackend(stopTimeoutMs = 90_000)
    // Auto-restart and the watchdog are off, no GPU profile is supplied, and shutdown is never
    // reported as requested, so only the explicit calls below start and stop the process.
    val supervisor = EnterpriseQwenProcessSupervisor(
        backend = realBackend,
        runtimeDir = dataDir.resolve("qwen-live-runtime"),
        autoRestart = false,
        gpuProfileProvider = { null },
        isShutdownRequested = { false },
        enableWatchdog = false,
    )

    try {
        // The spec allows one concurrent request with a 4096 context size, the same 4096 the
        // grounding service is given as its context limit below.
        val runtimeSpec = EnterpriseQwenRuntimeConfigSpec(
            tenantId = "personal-desktop",
            modelId = LIVE_MODEL_ID,
            activeModelVersion = LIVE_MODEL_REF,
            contextSize = 4096,
            maxConcurrentRequests = 1,
            threads = 8,
            batchSize = 512,
            binaryPath = binary.toString(),
            modelPath = model.toString(),
        )
        // The following checks require a HEALTHY status, a serving pid and a positive port; a null
        // port is mapped to 0 so that it fails the port check.
        val telemetry = supervisor.ensureEnterpriseProcess(
            orgId = "personal-desktop",
            requestedSpec = runtimeSpec,
        )
        assertEquals(
            "HEALTHY",
            telemetry.liveHealthStatus,
            "Real llama-server process must be healthy on 127.0.0.1",
        )
        assertNotNull(telemetry.servingPid)
        assertTrue((telemetry.listenPort ?: 0) > 0)

        val providerRepo = ProviderRepository(db)
        // The provider is written to the database and then read back, so the adapter is configured
        // from the stored row rather than from these literal arguments.
        providerRepo.upsertProvider(
            id = "provider-harbor-local-qwen",
            type = ProviderType.ON_DEVICE,
            label = "Harbor Local Qwen",
            endpoint = "local://llama-server",
            executionLocation = ExecutionLocation.LOCAL,
            privacyClassification = PrivacyClassification.LOCAL_ONLY,
            enabled = true,
            credentialRef = null,
            deploymentName = LIVE_MODEL_ID,
        )
        val seededProvider = checkNotNull(providerRepo.provider("provider-harbor-local-qwen"))
        // The adapter streams through the same supervisor that owns the running process, and its
        // stream method becomes the upstream for local runs.
        val providerAdapter = EnterpriseQwenModelProviderAdapter(
            config = ProviderConfig(
                seededProvider.id,
                seededProvider.type,
                seededProvider.label,
                seededProvider.endpoint,
                seededProvider.executionLocation,
                seededProvider.privacyClassification,
                seededProvider.enabled,
                seededProvider.credentialRef,
                seededProvider.deploymentName,
            ),
            processSupervisor = supervisor,
        )

        val conversations = ConversationRepository(db)
        // These calls ensure the workspace and user rows the conversation is created under; the
        // user id matches what singleUserId returns in both services.
        conversations.ensureWorkspace("ws-local", "Local", dataDir.toString())
        conversations.ensureUser("user-local", "Local user")
        // One broadcaster instance is shared by the conversation, attachment and quick-chat
        // services.
        val realtime = RealtimeBroadcaster()
        val conversationService = ConversationService(
            conversations,
            realtime,
            connectorIdResolver = { _, _ -> null },
            singleUserId = { "user-local" },
        )
        val attachmentRepo = AttachmentRepository(db)
        val attachmentService = AttachmentService(
            attachments = attachmentRepo,
            conversations = conversations,
            realtime = realtime,
            storageRoot = dataDir.resolve("attachments").toString(),
        )
        // The grounding service reads attachments through both the service and the repository,
        // with a fixed 4096 context limit, and its maxConcurrentRequests lookup returns null.
        val liveGroundingService = LocalTextAttachmentGroundingService(
            attachmentService = attachmentService,
            attachmentRepository = attachmentRepo,
            contextLimit = { 4096 },
            maxConcurrentRequests = { null },
            runtimeBaseUrlProvider = { "http://127.0.0.1:11434/v1" },
        )

        // The run repository is also read by the stream transform below to find which message
        // triggered a run.
        val runRepo = QuickChatRunRepository(db)
        val quickChatRuntime = QuickChatResponseRuntime(
            conversations = conversations,
            runs = runRepo,
            realtime = realtime,
            resolveModel = { modelConfigurationId, _ ->
                QuickChatResponseRuntime.ModelResolution.Available(
                    modelConfigurationId = modelConfigurationId,
                    deploymentName = LIVE_MODEL_ID,
                    modelLabel = "Harbor Local Qwen (Qwen 2.5 1.5B Instruct)",
                    providerId = "provider-harbor-local-qwen",
                    providerLabel = "Harbor Local Qwen",
                    location = ExecutionLocation.LOCAL,
                    providerType = ProviderType.ON_DEVICE,
                    stream = providerAdapter::stream,
                )
            },
            loadMessageContent = { null },
            singleUserId = { "user-local" },
            runStreamTransform = { conversationId, runId, prepared ->
                if (prepared is QuickChatResponseRuntime.ModelResolution.Available &&
                    prepared.location == ExecutionLocation.LOCAL
                ) {
                    // The trigger message id is looked up once, when the transform runs rather
                    // than on each stream call; an unknown run id yields null.
                    val triggerMessageId = runRepo.byId(runId)?.triggerMessageId
                    // upstream holds the adapter stream that the grounding service wraps and
                    // calls.
                    val upstream = prepared.stream
                    // The copy keeps every other resolution field and replaces only stream, so
                    // each request's messages pass through the grounding service together with the
                    // conversation id, trigger message and original stream.
                    prepared.copy(
                        stream = { messages ->
                            liveGroundingService.stream(
                                conversationId = conversationId,
                                triggerMessageId = triggerMessageId,
                                prepared = prepared,
                                upstream = upstream,
                                clientMessages = messages,
                            )
                        },
                    )
                } else {
                    // Resolutions that are not Available, or not local, pass through unchanged.
                    prepared
                }
            },
        )
        // No replies component is supplied; the quick-chat runtime is the collaborator given for
        // producing the answer.
        val executionService = ConversationExecutionService(
            conversations = conversationService,
            replies = null,
            attachments = attachmentService,
            quickChatRuntime = quickChatRuntime,
        )
        // The conversation is in quick-chat mode and names the model configuration that
        // resolveModel maps to the local provider. Its system prompt asks for exact names and
        // numbers, which the assertions then check.
        val created = conversationService.createConversation(
            CreateConversationRequest(
                manifestId = "live-qwen-conv-1",
                type = ConversationType.ONE_TO_ONE,
                title = "Q4 Margin Review",
                mode = ConversationMode.QUICK_CHAT,
                quickChatConfiguration = QuickChatConfigurationDto(
                    roleName = "Financial Analyst",
                    systemPrompt = "Answer concisely using exact product names and exact numbers from attached files.",
                    modelConfigurationId = "model-harbor-local-qwen",
                    providerId = "provider-harbor-local-qwen",
                ),
            ),
        )
        // assertIs both checks for the Ok case and casts to it, so a failed creation stops the run
        // here.
        val convId = assertIs<ServiceResult.Ok<String>>(created).value

        // The CSV has five data rows: Cabinet Food is highest at 58% with 142000 revenue and
        // Merchandise lowest at 29%, the values the two turns look for. The last row uses append,
        // so the file has no trailing newline.
        val csvContent = buildString {
            appendLine("Product,Q4 Gross Margin,Revenue NZD")
            appendLine("Cabinet Food,58%,142000")
            appendLine("Artisan Pastry,41%,88000")
            appendLine("Bottled Cold Brew,34%,51000")
            appendLine("Seasonal Catering,47%,64000")
            append("Merchandise,29%,19000")
        }
        // The notes repeat the key figures and add the Q1 Cabinet Food action asked about in the
        // second turn.
        val mdContent = buildString {
            appendLine("# Q4 Board Margin Notes")
            appendLine("- Top margin driver: Cabinet Food at 58% gross margin on 142000 NZD revenue.")
            appendLine("- Approved Q1 action: expand chilled Cabinet Food display capacity across all stores.")
            append("- Lowest margin line: Merchandise at 29% gross margin.")
        }
        // Each upload must return Ready, and the ids of the returned attachments are what the
        // first message references.
        val csvAttachment = assertIs<AttachmentService.UploadResult.Ready>(
            attachmentService.upload(
                conversationId = convId,
                originalName = "q4-margins.csv",
                contentType = "text/csv",
                body = csvContent.toByteArray(StandardCharsets.UTF_8),
            ),
        ).attachment
        val mdAttachment = assertIs<AttachmentService.UploadResult.Ready>(
            attachmentService.upload(
                conversationId = convId,
                originalName = "q4-notes.md",
                contentType = "text/markdown",
                body = mdContent.toByteArray(StandardCharsets.UTF_8),
            ),
        ).attachment

        // The first message references both attachments, although its question targets only the
        // CSV.
        assertIs<ServiceResult.Ok<*>>(
            executionService.postMessage(
                convId,
                PostMessageRequest(
                    manifestId = "live-qwen-turn-1",
                    conversationId = convId,
                    body = "Which product had the highest Q4 gross margin in q4-margins.csv, what was its exact percentage, and what was its Revenue NZD?",
                    attachmentIds = listOf(csvAttachment.id, mdAttachment.id),
                ),
            ),
        )
        // Waiting for the first reply is bounded at 90,000 ms; a slower reply throws a timeout,
        // and the finally block still cleans up.
        withTimeout(90_000) {
            awaitFirstTurn(quickChatRuntime, convId)
        }

        val turn1Messages =
            assertIs<ServiceResult.Ok<List<MessageDto>>>(conversationService.listMessages(convId)).value
        // The newest message not written by the user is the model's reply.
        val turn1Reply = turn1Messages.last { it.authorKind != MemberKind.USER }.body
        // Prints the raw reply between marker lines so it is visible in test output.
        println("LIVE_QWEN_TURN_1_REPLY:\n$turn1Reply\n---")
        // The product name is matched ignoring case, but the percentage must appear exactly as
        // 58%.
        assertTrue(
            turn1Reply.contains("Cabinet Food", ignoreCase = true),
            "Live Qwen reply must cite Cabinet Food from q4-margins.csv, got: $turn1Reply",
        )
        assertTrue(
            turn1Reply.contains("58%"),
            "Live Qwen reply must cite exact 58% gross margin from q4-margins.csv, got: $turn1Reply",
        )
        // This rejects a generic answer that uses placeholder product names in place of the
        // attached data.
        assertFalse(
            turn1Reply.contains("Product A", ignoreCase = true),
            "Live Qwen reply must not fabricate Product A..E placeholders, got: $turn1Reply",
        )
        // The exact source heading must appear in the stored reply text itself.
        assertTrue(
            turn1Reply.contains("Sources (processed locally on this Mac):"),
            "Live Qwen reply must include customer-visible source attribution, got: $turn1Reply",
        )

        // The follow-up sends no attachment ids, so the markdown facts it asks about are expected
        // to come from the files attached in the first turn.
        assertIs<ServiceResult.Ok<*>>(
            executionService.postMessage(
                convId,
                PostMessageRequest(
                    manifestId = "live-qwen-turn-2",
                    conversationId = convId,
                    body = "According to q4-notes.md, which product had the lowest margin percentage and what is the approved Q1 action for Cabinet Food?",
                    attachmentIds = emptyList(),
                ),
            ),
        )
        // The second wait uses the same 90,000 ms bound as the first.
        withTimeout(90_000) {
            awaitSecondTurn(quickChatRuntime, convId)
        }

        val turn2Messages =
            assertIs<ServiceResult.Ok<List<MessageDto>>>(conversationService.listMessages(convId)).value
        // The same last-non-user selection now picks the second reply, because it is newer than
        // the first.
        val turn2Reply = turn2Messages.last { it.authorKind != MemberKind.USER }.body
        println("LIVE_QWEN_TURN_2_REPLY:\n$turn2Reply\n---")
        // Either the name or the percentage is enough here, a looser check than the first turn.
        assertTrue(
            turn2Reply.contains("Merchandise", ignoreCase = true) || turn2Reply.contains("29%"),
            "Live Qwen follow-up must cite Merchandise / 29% from grounded files, got: $turn2Reply",
        )
        assertTrue(
            turn2Reply.contains("Sources (processed locally on this Mac):"),
            "Live Qwen follow-up must retain local source attribution, got: $turn2Reply",
        )
    } finally {
        // The supervisor closes first so the server stops before the database is closed and the
        // directory holding its runtime files is deleted.
        supervisor.close()
        db.close()
        dataDir.toFile().deleteRecursively()
    }
}
