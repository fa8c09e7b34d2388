/*
 * Runs a cold-boot scenario in a Ktor test host where the account authority can't be reached. It
 * builds one database, an audit service, a lease store, an auth coordinator whose HTTP calls all
 * throw, and a principal resolver whose authority is switched to offline mode. Protected
 * conversation and local-AI routes are mounted on top of these. The single `execute` method then
 * checks several things in order: a quick-chat conversation works end to end on the local model,
 * the resolved offline principal carries no tenant or role memberships, an executive join is
 * refused, and the offline lease use is audited.
 */
package app.host.account

import app.host.account.OfflineCustomerAuthorityLeaseTest.SwitchableAuthority
import app.host.conversation.ConversationService
import app.host.conversation.ExecutiveChatService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.conversationRoutes
import app.host.executive.ExecutionStateService
import app.host.model.DevModelAdapter
import app.host.module.auth.SyntheticHttpExecutor
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.QuickChatRunRepository
import app.host.persistence.RemoteConversationRepository
import app.host.protectRoutes
import app.host.security.InMemoryCredentialStore
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.seed.LocalAiFirstRunService
import app.host.seed.LocalAiStatusDto
import app.host.seed.localAiFirstRunRoutes
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PostMessageResponse
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.domain.ActionClass
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

/**
 * Cold-boot scenario: the authority is unreachable and the resolver falls back to the offline customer lease.
 */
internal class OfflineCustomerAuthorityLeaseScenario(
  private val dbPath: Path,
  private val keychain: InMemoryCredentialStore,
  private val leaseFile: Path,
  private val nowMillis: AtomicLong,
  private val tempDir: Path,
  private val modelBytes: ByteArray,
  private val modelSha256: String,
  private val test: OfflineCustomerAuthorityLeaseTest,
  private val fakeBinary: Path,
  private val fakeModel: Path,
) {
  /**
   * Declared as an extension on `ApplicationTestBuilder`, so `application` and `client` refer to
   * the test host. Every service below is built before `application` is configured, and the
   * requests only run after the routes are mounted.
   */
  suspend fun ApplicationTestBuilder.execute() {
    val bootDb = Database.open(dbPath.toString())
    val audit = SecurityAuditService(bootDb)
    // The lease store reads time from the shared `nowMillis` counter, so the test controls what
    // counts as now for lease expiry.
    val leaseStore = OfflineCustomerAuthorityLeaseStore(
      keychain,
      leaseFile,
      { false },
      nowMillis::get,
    )
    // The mode is set before the coordinator, resolver and routes exist, so every resolution
    // during this run sees the authority as offline.
    val authority = SwitchableAuthority()
    authority.mode = SwitchableAuthority.Mode.OFFLINE_IO_EXCEPTION
    // The HTTP executor throws `IOException("offline")` on every request, so any step of the
    // coordinator that needs the network fails. The coordinator shares the same controlled clock.
    val coordinator = AccountAuthCoordinator(
      config = EntraHostConfig(
        authority = "https://login.host.example/tenant",
        clientId = "desktop-client",
        apiBaseUrl = "https://cp.host.example",
        controlPlaneScope = "api://control/access",
      ),
      credentialStore = keychain,
      http = SyntheticHttpExecutor { _, _ -> throw IOException("offline") },
      clock = nowMillis::get,
    )
    // With `isEntraConfigured` returning false and the authority offline, the resolver has the
    // offline lease store as its source. It writes to the same audit service that is queried near
    // the end.
    val resolver = NativeCustomerPrincipalResolver(
      authority = authority,
      coordinatorStatusSource = coordinator::currentStatus,
      audit = audit,
      retentionPolicyVersion = "sec-1.0",
      offlineLeaseStore = leaseStore,
      isEntraConfigured = { false },
      nowInstant = nowMillis::get,
    )
    // The workspace and user ids seeded here match the "user-local" id that every
    // `resolveLocalUserId` lambda below returns.
    val conversations = ConversationRepository(bootDb).apply {
      ensureWorkspace("ws-local", "Local", tempDir.toString())
      ensureUser("user-local", "Local user")
    }
    val broadcaster = RealtimeBroadcaster()
    val conversationService = ConversationService(
      conversations = conversations,
      broadcaster = broadcaster,
      resolveProcessExecutorId = { _, _ -> null },
      resolveLocalUserId = { "user-local" },
    )
    val quickRuns = QuickChatRunRepository(bootDb)
    val executives = ExecutiveRepository(bootDb)
    val joins = ExecutiveChatJoinRepository(bootDb)
    val customerScopes = RemoteConversationRepository(bootDb)
    // `lateinit` breaks a construction cycle. The executive service's `runWhileInactive` calls
    // `quickRuntime`, and `quickRuntime`'s execution handler calls the executive service. The
    // runtime is assigned before any request can invoke those lambdas; an earlier call would throw
    // `UninitializedPropertyAccessException`.
    lateinit var quickRuntime: QuickChatResponseRuntime
    // For every item, the mode-policy lambda builds a fresh ADVISE policy for the item's executive
    // and tenant, and evaluates it as an INTERNAL action.
    val executiveService = ExecutiveChatService(
      conversationRepository = conversations,
      joinRepository = joins,
      authority = authority,
      executiveRepository = executives,
      executionStateService = ExecutionStateService(executives),
      agentBrainService = null,
      evaluateModePolicy = { item, tenantId ->
        ExecutiveModeAuthority.evaluate(
          policy = ExecutiveOperatingModePolicy(
            tenantId = tenantId,
            executiveId = item.executiveId,
            mode = ExecutiveOperatingMode.ADVISE,
            setBy = "user-local",
            setAt = Clock.System.now(),
            reason = "Policy",
          ),
          executiveId = item.executiveId,
          actionClass = ActionClass.INTERNAL,
          targetId = null,
          itemId = "mode-${item.id}",
        )
      },
      resolveModel = { DevModelAdapter() },
      requireGovernance = {},
      runWhileInactive = { id, body ->
        quickRuntime.whileInactive(id, body)
      },
      broadcaster = broadcaster,
      resolveLocalUserId = { "user-local" },
      authorizeExecutiveStream = customerScopes::findCustomerScope,
    )
    // Model resolution always reports an available on-device model whose reply handler returns a
    // fixed string. The transcript check later looks for exactly that string.
    quickRuntime = QuickChatResponseRuntime(
      conversationRepository = conversations,
      quickChatRunRepository = quickRuns,
      broadcaster = broadcaster,
      resolveModel = { conversationId, _ ->
        QuickChatResponseRuntime.ModelResolution.Available(
          conversationId = conversationId,
          modelState = "qwen2.5-1.5b-instruct-q4_k_m",
          modelLabel = "Sample Local Qwen",
          providerId = "provider-colter-local-qwen",
          providerLabel = "Sample Local Qwen",
          executionLocation = ExecutionLocation.LOCAL,
          providerType = ProviderType.ON_DEVICE,
          replyHandler = { _ -> "Offline local Qwen reply" },
        )
      },
      resolveProcessExecutorId = { null },
      resolveLocalUserId = { "user-local" },
      executiveExecutionHandler = { id, runId, model ->
        executiveService.prepareExecution(id, runId, model)
      },
      executiveExecutionRecovery = { run -> executiveService.recoverInterrupted(run) },
    )
    // The supervisor gets its own directory under the temp dir, so its runtime files stay apart
    // from other scenarios.
    val supervisor = EnterpriseQwenProcessSupervisorShim.newIsolatedSupervisor(tempDir.resolve("qwen-runtime"))
    val providers = ProviderRepository(bootDb)
    // Expected size and checksum come from the test's model bytes. The free-space and memory
    // lambdas return values (50 GB, 100 GB, 16 GB) far above the 1,024-byte requirements, so the
    // resource checks in verify pass.
    val localAiService = LocalAiFirstRunService(
      providerRepository = providers,
      modelAssignments = ModelAssignmentRepository(bootDb),
      supervisor = supervisor,
      broadcaster = broadcaster,
      resolveBinaryPath = { fakeBinary.toString() },
      resolveModelPath = { fakeModel.toString() },
      expectedModelBytes = modelBytes.size.toLong(),
      expectedModelSha256 = modelSha256,
      requiredFreeStorageBytes = 1_024L,
      requiredFreeMemoryBytes = 1_024L,
      binaryFreeSpaceBytes = { 50_000_000_000L },
      modelFreeSpaceBytes = { 100_000_000_000L },
      systemMemoryBytes = { 16_000_000_000L },
      architectureProvider = { "aarch64" },
      clock = nowMillis::get,
    )
    application {
      install(ContentNegotiation) { json(test.json) }
      // A `NativeCustomerPrincipalResolutionException` reaching the pipeline becomes a 503 whose
      // body is the exception message, or empty if there is none. This is one of the two statuses
      // the join check below accepts.
      install(StatusPages) {
        exception<NativeCustomerPrincipalResolutionException> { call, cause ->
          call.respondText(cause.message ?: "", status = HttpStatusCode.ServiceUnavailable)
        }
      }
      routing {
        // The protection routes are set up with no tokens and without prepopulating the authority.
        // Requests are therefore authorised through the coordinator and the offline resolver.
        protectRoutes(
          tokens = null,
          audit = audit,
          retentionPolicyVersion = "sec-1.0",
          prepopulateAuthority = false,
          accountAuthCoordinator = coordinator,
          nativeCustomerPrincipalResolver = resolver,
        )
        conversationRoutes(
          service = conversationService,
          audit = null,
          quickChatRuntime = quickRuntime,
          agentBrainService = executiveService,
        )
        localAiFirstRunRoutes(localAiService)
      }
    }
    // Listing conversations first checks that the protected API answers 200 at all while the
    // authority is offline.
    val listRes = client.get("/api/conversations")
    assertEquals(HttpStatusCode.OK, listRes.status, listRes.bodyAsText())

    val verifyRes = client.post("/api/local-ai/verify")
    assertEquals(HttpStatusCode.OK, verifyRes.status, verifyRes.bodyAsText())
    val verifyDto = test.json.decodeFromString(LocalAiStatusDto.serializer(), verifyRes.bodyAsText())
    // Verification must end in the READY state, because the quick-chat reply below relies on the
    // local model being available.
    assertEquals("READY", verifyDto.state)

    // The conversation is created in quick-chat mode with the local provider id, the same id the
    // model resolution above reports.
    val createResp = client.post("/api/conversations") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          CreateConversationRequest.serializer(),
          CreateConversationRequest(
            id = "offline-create-1",
            type = ConversationType.ONE_TO_ONE,
            title = "Cold Offline Session",
            initialMode = ConversationMode.QUICK_CHAT,
            quickChat = QuickChatConfigurationDto(
              modelId = "model-colter-local-qwen",
              providerId = "provider-colter-local-qwen",
            ),
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, createResp.status, createResp.bodyAsText())
    val created = test.json.decodeFromString(CreateConversationResponse.serializer(), createResp.bodyAsText())

    // Posting a message returns as soon as the message is stored. The model reply is produced in
    // the background by the quick-chat runtime.
    val msgResp = client.post("/api/conversations/${created.conversationId}/messages") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          PostMessageRequest.serializer(),
          PostMessageRequest(
            id = "offline-msg-1",
            conversationId = created.conversationId,
            content = "Summarise Q4 priorities offline.",
          ),
        ),
      )
    }
    assertEquals(HttpStatusCode.OK, msgResp.status, msgResp.bodyAsText())
    val postMsg = test.json.decodeFromString(PostMessageResponse.serializer(), msgResp.bodyAsText())
    assertTrue(postMsg.messageId.isNotBlank())

    // Wait for the background quick-chat reply before reading the transcript.
    withTimeout(5_000) {
      // If the runtime is not idle within 5,000 ms, `withTimeout` throws and the scenario fails
      // here.
      quickRuntime.awaitIdle(created.conversationId)
    }
    val messagesResp = client.get("/api/conversations/${created.conversationId}/messages")
    assertEquals(HttpStatusCode.OK, messagesResp.status)
    val messagesJson = messagesResp.bodyAsText()
    // The fixed reply text appearing in the transcript shows that the background run finished and
    // stored its message.
    assertTrue(messagesJson.contains("Offline local Qwen reply"))

    // The resolver is called directly here, outside the routes. The cast requires the coordinator
    // to report a signed-in status despite the failing HTTP; any other status throws
    // `ClassCastException`.
    val offlinePrincipal = resolver.resolve(
      coordinator.applicationStatus() as AccountAuthStatus.SignedIn,
    )
    assertTrue(
      offlinePrincipal.human.tenantMemberships.isEmpty(),
      "Individual lease must carry zero business tenant IDs",
    )
    assertTrue(
      offlinePrincipal.human.roleMemberships.isEmpty(),
      "Individual lease must carry zero Executive roles",
    )
    // Checks the named business tenant explicitly, in addition to the emptiness checks above.
    assertFalse(
      offlinePrincipal.human.tenantMemberships.contains("tnt-unentitled-calder-biz"),
      "Unentitled business tenant must never be granted offline",
    )

    // The join names a personal tenant and an executive that the offline principal holds no
    // memberships for.
    val joinResp = client.post("/api/conversations/${created.conversationId}/executive-join") {
      contentType(ContentType.Application.Json)
      setBody(
        test.json.encodeToString(
          BringExecutiveRequest.serializer(),
          BringExecutiveRequest(
            id = "offline-calder-join-1",
            tenantId = "tnt-personal-offline-1",
            executiveId = "calder",
            confirmed = true,
          ),
        ),
      )
    }
    // A 403 rejection or a 503 from resolution both count as refusal; any other status fails the
    // scenario.
    assertTrue(
      joinResp.status.value in setOf(403, 503),
      "Unentitled calder join must never succeed offline, got ${joinResp.status}",
    )

    // Both the personal tenant and the "_default" bucket are read, and their results combined, so
    // the lease-use record is found under either one.
    val auditEntries = audit.listForTenant("tnt-personal-offline-1") + audit.listForTenant("_default")
    assertTrue(
      auditEntries.any {
        // `detail` may be null, so the `== true` comparison treats a missing detail as no match.
        it.type == SecurityAuditType.TENANT_ACCESS &&
          it.detail?.contains("offline_authority_lease_used") == true
      },
      "Expected TENANT_ACCESS offline_authority_lease_used audit record",
    )

    // The database is closed last, after the local-AI service that uses repositories built on it.
    localAiService.close()
    supervisor.close()
    bootDb.close()
  }
}
