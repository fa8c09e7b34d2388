/*
 * Runs one end-to-end acceptance scenario against an in-process Ktor test application. It opens a
 * database, builds repositories and services that share one broadcaster and one user id, and
 * registers the conversation, attachment and document routes. It then drives them over HTTP in a
 * fixed order: create a quick-chat conversation, upload a CSV and a markdown file, post a grounded
 * turn, force the local model to crash, recover, save and export the answer as a document, and
 * finally expect an executive join to be refused. Each turn waits for the previous one to settle
 * before the next is posted, and the conversation and document ids are written into
 * caller-supplied Ref holders.
 */
package app.host.acceptance

import app.host.attachment.AttachmentService
import app.host.attachment.LocalTextAttachmentGroundingService
import app.host.attachment.attachmentRoutes
import app.host.conversation.ConversationService
import app.host.conversation.ExecutiveChatService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.conversationRoutes
import app.host.document.ChatDocumentService
import app.host.document.chatDocumentRoutes
import app.host.executive.ExecutionStateService
import app.host.model.DevModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.ChatDocumentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.QuickChatRunRepository
import app.host.persistence.RemoteConversationRepository
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.ChatDocumentFormat
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.SaveChatDocumentRequest
import app.shared.domain.ActionClass
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.MemberKind
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer

/**
 * The Ref holders let the outer test read ids produced here. simulateLocalRuntimeCrash is handed
 * to CrashingModelStream, and toggling it between posts is how the scenario switches the local
 * model between crashing and working.
 */
private class CustomerValueAcceptanceTestScenario(
  private val dbFile: Path,
  private val tempDir: Path,
  private val attachmentsDir: Path,
  private val savedConversationId: Ref.ObjectRef<String>,
  private val test: CustomerValueAcceptanceTest,
  private val simulateLocalRuntimeCrash: AtomicBoolean,
  private val savedDocumentId: Ref.ObjectRef<String>,
) {
  /**
   * Declared as a member extension on ApplicationTestBuilder, so it runs with the builder as
   * receiver and can call application and client directly.
   */
  suspend operator fun ApplicationTestBuilder.invoke() {
    val db = Database.open(dbFile.toString())
    // Every repository below is constructed on this same database handle.
    val app = db
    val conversations = ConversationRepository(app)
    // The workspace and user are seeded before any request, so the "user-local" id returned by
    // each provider below names an existing user.
    conversations.ensureWorkspace("ws-local", "Local", tempDir.toString())
    conversations.ensureUser("user-local", "Individual Core Customer")
    // A single broadcaster instance is shared by the conversation, attachment, executive and
    // quick-chat services.
    val broadcaster = RealtimeBroadcaster()
    val conversationService = ConversationService(
      conversations,
      broadcaster,
      publishToFeed = { _, _ -> null },
      currentUserIdProvider = { "user-local" },
    )
    val attachments = AttachmentRepository(app)
    val attachmentService = AttachmentService(attachments, conversations, broadcaster, attachmentsDir.toString())
    val grounding = LocalTextAttachmentGroundingService(
      attachmentService = attachmentService,
      attachmentRepository = attachments,
      maxCharsPerAttachmentProvider = { 4_096 },
    )
    val quickRuns = QuickChatRunRepository(app)
    // Declared lateinit because of a construction cycle: the executive service's leaseAcquirer
    // needs quickRuntime, and quickRuntime's collaborationModel needs the executive service. The
    // lambda reads quickRuntime only when it is invoked, after the assignment further down; an
    // earlier read would throw UninitializedPropertyAccessException.
    lateinit var quickRuntime: QuickChatResponseRuntime
    val agentRuns = AgentRunRepository(app)
    val chatDocumentService = ChatDocumentService(
      repository = ChatDocumentRepository(app),
      conversationRepository = conversations,
      quickChatRunRepository = quickRuns,
      agentRunRepository = agentRuns,
      currentUserIdProvider = { "user-local" },
    )
    // Serves as the authorization engine; the final executive-join request is expected to be
    // denied.
    val executiveModeAuthority = CustomerValueAcceptanceTest.IndividualOnlyAuthority()
    val executives = ExecutiveRepository(app)
    val joins = ExecutiveChatJoinRepository(app)
    val customerScopes = RemoteConversationRepository(app)
    val executiveService = ExecutiveChatService(
      repository = conversations,
      joinRepository = joins,
      authorizationEngine = executiveModeAuthority,
      executiveRepository = executives,
      executionStateService = ExecutionStateService(executives),
      modeApi = null,
      modeAuthority = { item, tenant ->
        ExecutiveModeAuthority.evaluate(
          mode = ExecutiveOperatingModePolicy(
            tenantId = tenant,
            executiveId = item.executiveId,
            mode = ExecutiveOperatingMode.ADVISE,
            changedByUserId = "user-local",
            changedAt = Clock.System.now(),
            changeReason = "Policy",
          ),
          executiveId = item.executiveId,
          actionClass = ActionClass.INTERNAL,
          targetService = null,
          requestId = "mode-${item.id}",
        )
      },
      modelAdmission = { DevModelAdapter() },
      memoryClearer = { Unit },
      leaseAcquirer = { modelId, block -> quickRuntime.whileInactive(modelId, block) },
      changeBroadcaster = broadcaster,
      currentPrincipal = { "user-local" },
      scopeLookup = CustomerScopeLookup(customerScopes),
    )
    quickRuntime = QuickChatResponseRuntime(
      conversations = conversations,
      quickRuns = quickRuns,
      broadcaster = broadcaster,
      modelResolver = { conversationId, _ ->
        QuickChatResponseRuntime.ModelResolution.Available(
          conversationId = conversationId,
          modelId = "qwen2.5-1.5b-instruct-q4_k_m",
          modelDisplayName = "Colter Local Qwen",
          providerId = "provider-colter-local-qwen",
          providerDisplayName = "Colter Local Qwen",
          location = ExecutionLocation.LOCAL,
          providerType = ProviderType.ON_DEVICE,
          stream = CrashingModelStream(simulateLocalRuntimeCrash),
        )
      },
      relayResolver = { null },
      currentUserIdProvider = { "user-local" },
      collaborationModel = { conversationId, runId, model ->
        when (val checked = executiveService.prepareExecution(conversationId, runId, model)) {
          is QuickChatResponseRuntime.ModelResolution.Available -> {
            if (checked.location == ExecutionLocation.LOCAL) {
              // Supplies the id of the message that started the run, so grounding can be tied to
              // that turn. The id is null if the run record is not found.
              val trigger = quickRuns.byId(runId)?.triggerMessageId
              checked.copy(
                stream = GroundedStream(
                  grounding = grounding,
                  conversationId = conversationId,
                  triggerMessageId = trigger,
                  model = checked,
                  delegate = checked.stream,
                ),
              )
            } else {
              checked
            }
          }
          else -> checked
        }
      },
      recoveryStatus = { executiveService.recoverInterrupted(it) },
    )

    application {
      // The server uses the same Json instance that the client calls below use to encode and
      // decode, so both sides agree on the format.
      install(ContentNegotiation) { json(test.json) }
      routing {
        conversationRoutes(
          conversationService,
          null,
          attachmentService,
          quickRuntime,
          executiveService,
        )
        attachmentRoutes(attachmentService)
        chatDocumentRoutes(chatDocumentService)
      }
    }

    val createResponse = client.post("/api/conversations") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          CreateConversationRequest.serializer(),
          CreateConversationRequest(
            localId = "accept-conv-1",
            type = ConversationType.ONE_TO_ONE,
            title = "Store Margin Review",
            mode = ConversationMode.QUICK_CHAT,
            quickChat = QuickChatConfigurationDto(
              workspaceName = "Retail Operations Analyst",
              selectedActivityId = "model-colter-local-qwen",
              selectedProviderId = "provider-colter-local-qwen",
            ),
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, createResponse.status)
    // Stored in the Ref so that every later URL and the outer test use the server-assigned id.
    savedConversationId.element = test.json.decodeFromString(CreateConversationResponse.serializer(), createResponse.bodyAsText()).conversationId

    val csvAttachment = client.post("/api/attachments?conversationId=${savedConversationId.element}") {
      setBody(
        MultiPartFormDataContent(
          formData {
            append(
              key = "file",
              value = "Product,Q4 Gross Margin,Revenue NZD\nCabinet Food,58%,142000\nArtisan Pastry,41%,88000\n".toByteArray(StandardCharsets.UTF_8),
              headers = Headers.build {
                append(HttpHeaders.ContentType, "text/csv")
                // This filename, and the markdown one below, must appear verbatim in the recovered
                // answer's Sources line.
                append(HttpHeaders.ContentDisposition, "filename=\"q4-margins.csv\"")
              },
            )
          },
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, csvAttachment.status)
    val csv = test.json.decodeFromString(AttachmentDto.serializer(), csvAttachment.bodyAsText())

    val markdownAttachment = client.post("/api/attachments?conversationId=${savedConversationId.element}") {
      setBody(
        MultiPartFormDataContent(
          formData {
            append(
              key = "file",
              value = "# Q1 Store Plan\n- Approved action: expand chilled shelf space by 25%.\n".toByteArray(StandardCharsets.UTF_8),
              headers = Headers.build {
                append(HttpHeaders.ContentType, "text/markdown")
                append(HttpHeaders.ContentDisposition, "filename=\"q1-plan.md\"")
              },
            )
          },
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, markdownAttachment.status)
    val markdown = test.json.decodeFromString(AttachmentDto.serializer(), markdownAttachment.bodyAsText())

    // Both attachment ids are sent with this first turn.
    val firstTurn = client.post("/api/conversations/${savedConversationId.element}/messages") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          PostMessageRequest.serializer(),
          PostMessageRequest(
            localId = "accept-turn-1",
            conversationId = savedConversationId.element,
            body = "Analyse Q4 margins and list the Q1 board action.",
            attachmentIds = listOf(csv.id, markdown.id),
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, firstTurn.status)
    // Each wait is bounded at 5,000 ms, so a run that never settles fails the test instead of
    // hanging it.
    withTimeout(5_000L) { test.awaitFirstTurnSettled(quickRuntime, savedConversationId) }

    // The flag is set before posting, so the run started by this turn reaches the crashing stream.
    simulateLocalRuntimeCrash.set(true)
    val crashingTurn = client.post("/api/conversations/${savedConversationId.element}/messages") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          PostMessageRequest.serializer(),
          PostMessageRequest(
            localId = "accept-turn-2-crash",
            conversationId = savedConversationId.element,
            body = "Draft executive memo while runtime crashes.",
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, crashingTurn.status)
    withTimeout(5_000L) { test.awaitCrashedTurnSettled(quickRuntime, savedConversationId) }
    // Either signal is enough: a FAILED response state on a message, or a FAILED quick run reached
    // through the message's provenance. The ?: false handles messages with no provenance or a
    // missing run.
    assertTrue(
      conversations.listMessages(savedConversationId.element).any { message ->
        message.modelResponseState?.status == AgentRunStatusDto.FAILED ||
          (message.modelResponseProvenance?.let { quickRuns.byId(it.runId)?.status == AgentRunStatusDto.FAILED } ?: false)
      },
      "Crashed local runtime turn must transition deterministically to FAILED",
    )

    // The flag is cleared before the third turn so that its run can complete normally.
    simulateLocalRuntimeCrash.set(false)
    val recovery = client.post("/api/conversations/${savedConversationId.element}/messages") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          PostMessageRequest.serializer(),
          PostMessageRequest(
            localId = "accept-turn-3-recovered",
            conversationId = savedConversationId.element,
            body = "Runtime recovered: restate the Cabinet Food margin and Q1 action.",
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, recovery.status)
    withTimeout(5_000L) { test.awaitRecoveredTurnSettled(quickRuntime, savedConversationId) }

    val messages = test.json.decodeFromString(
      ListSerializer(MessageDto.serializer()),
      client.get("/api/conversations/${savedConversationId.element}/messages").bodyAsText(),
    )
    // Takes the last non-user message as the recovered answer, which relies on the listing ending
    // with the third turn's reply.
    val recoveredAnswer = messages.last { it.authorKind != MemberKind.USER }
    assertTrue(recoveredAnswer.body.contains("Cabinet Food"))
    assertTrue(recoveredAnswer.body.contains("58%"))
    assertTrue(recoveredAnswer.body.contains("Sources (processed locally on this Mac): q4-margins.csv (2 rows), q1-plan.md"))

    // Saves the recovered answer as a markdown document linked to its source message.
    val saveResponse = client.post("/api/conversations/${savedConversationId.element}/documents") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          SaveChatDocumentRequest.serializer(),
          SaveChatDocumentRequest(
            localId = "save-doc-1",
            sourceMessageIds = listOf(recoveredAnswer.id),
            title = "Q4 Margin Board Memo",
            format = ChatDocumentFormat.MARKDOWN,
            body = recoveredAnswer.body,
          ),
        ),
      )
    }
    // The response body is passed as the assertion message so that a failure shows the server's
    // reason.
    assertEquals(HttpStatusCode.OK, saveResponse.status, saveResponse.bodyAsText())
    val document = test.json.decodeFromString(ChatDocumentDto.serializer(), saveResponse.bodyAsText())
    savedDocumentId.element = document.id

    val exportResponse = client.get("/api/documents/${savedDocumentId.element}/export")
    assertEquals(HttpStatusCode.OK, exportResponse.status)
    // Derived from the title and format: "Q4 Margin Board Memo" becomes "Q4_Margin_Board_Memo" and
    // gets the .md suffix for MARKDOWN.
    assertEquals("attachment; filename=\"Q4_Margin_Board_Memo.md\"", exportResponse.headers[HttpHeaders.ContentDisposition])
    // Checked with startsWith because a charset parameter may follow the media type; orEmpty turns
    // a missing header into a plain assertion failure.
    assertTrue(exportResponse.headers[HttpHeaders.ContentType].orEmpty().startsWith("text/markdown"))
    // The raw bytes are decoded explicitly as UTF-8 rather than left to the response's charset
    // handling.
    val exportedText = String(exportResponse.bodyAsBytes(), StandardCharsets.UTF_8)
    assertTrue(exportedText.contains("Cabinet Food") && exportedText.contains("58%"))

    // The join is sent with consentToRelay set to true, so the expected Forbidden must come from
    // the entitlement check, not from missing consent.
    val planBoundExecutiveJoin = client.post("/api/conversations/${savedConversationId.element}/executive-join") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          BringExecutiveRequest.serializer(),
          BringExecutiveRequest(
            localId = "unentitled-calder-1",
            tenantId = "tnt-personal-core-1",
            executiveId = "calder",
            consentToRelay = true,
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.Forbidden, planBoundExecutiveJoin.status, planBoundExecutiveJoin.bodyAsText())
    // Accepts either word, case-insensitively, so the check does not depend on the exact wording
    // of the denial.
    assertTrue(
      planBoundExecutiveJoin.bodyAsText().contains("ENTITLEMENT", ignoreCase = true) ||
        planBoundExecutiveJoin.bodyAsText().contains("FORBIDDEN", ignoreCase = true),
      "Expected entitlement denial message, got: ${planBoundExecutiveJoin.bodyAsText()}",
    )

    // The database is closed only after every assertion has passed.
    db.close()
  }
}
