/*
 * Tests that an executive can join a quick chat only under the current account's commercial
 * authority, and that once joined, the chat's later replies run through the executive service's
 * governed path instead of the direct model stream. Fixture builds one temporary database, the
 * repositories, a ConversationService, an ExecutiveChatService and a QuickChatResponseRuntime, and
 * counts direct and governed model calls. Authority answers authority calls from mutable fields,
 * so a test can switch sign-in, entitlement, account and enforcement mode. A typical test creates
 * a chat, posts a trigger message, starts a run and polls until it ends, then checks the stored
 * messages, joins, work items and membership. The extension functions at the end let other test
 * code change the fixture's streams and the authority's settings.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.host.conversation.ConversationService
import app.host.conversation.ExecutiveChatAuthority
import app.host.conversation.ExecutiveChatService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.document.ChatDocumentService
import app.host.executive.ExecutionStateService
import app.host.model.DevModelAdapter
import app.host.model.ModelAdapter
import app.host.persistence.AgentRunRepository
import app.host.persistence.ChatDocumentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.QuickChatRunRepository
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatOptionsDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.RuntimeUsageEvent
import app.shared.contracts.http.SaveChatDocumentRequest
import app.shared.domain.ActionClass
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.Id
import app.shared.domain.MemberKind
import app.shared.domain.ObjectiveStatus
import app.shared.domain.WorkItemStatus
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

/**
 * Tests for governed executive participation in quick chats.
 */
class ExecutiveChatTest {

    /**
     * Owns every service for one test and must be used with use, so that close stops the runtime
     * and removes the database files. The executiveService and runtime depend on each other
     * through lambdas: runtime's safeguard calls executiveService.prepareExecution, and
     * executiveService's whileActivationInactive calls runtime.whileInactive. Both are lazy, so
     * neither needs the other at construction and the cycle resolves on first use.
     */
    class Fixture : AutoCloseable {
        /**
         * close deletes only app.db and its WAL and SHM files before Files.delete on this
         * directory, and Files.delete throws DirectoryNotEmptyException if anything else was
         * written here.
         */
        val directory: Path = Files.createTempDirectory("colter-executive-chat")
        val database: Database = Database.open(directory.resolve("app.db").toString())
        val conversations = ConversationRepository(database)
        val joins = ExecutiveChatJoinRepository(database)
        val customerScopes = RemoteConversationRepository(database)
        val runs = QuickChatRunRepository(database)
        val executives = ExecutiveRepository(database)
        val authority = Authority()
        val broadcaster = RealtimeBroadcaster()
        /**
         * The current user is fixed as "user-local", the same id that init ensures and that the
         * executive service and runtime use.
         */
        val service = ConversationService(conversations, broadcaster, { _, _ -> null }, { "user-local" })
        /**
         * Incremented each time the resolver's stream lambda runs, that is, once per run that
         * takes the direct model path.
         */
        val directCalls = AtomicInteger()
        /**
         * Incremented in the adapter's stream, so it counts governed model calls. The join test
         * expects one of each after one run before the join and one run after it.
         */
        val governedCalls = AtomicInteger()
        /**
         * Read at the moment the direct stream is requested, so a replacement applies to streams
         * requested after the change. The default emits two deltas and then Completed with their
         * joined text.
         */
        var directResponse: () -> Flow<ModelStreamEvent> = {
            flow { emit(ModelStreamEvent.Delta("Direct ")); emit(ModelStreamEvent.Delta("response")); emit(ModelStreamEvent.Completed("Direct response")) }
        }
        /**
         * Takes the governed prompt and a chunk callback. The default delivers two chunks
         * synchronously before returning.
         */
        var providerStream: (String, (String) -> Unit) -> Unit = { _, chunk -> chunk("Governed "); chunk("advisory response") }
        /**
         * Holds the most recent governed prompt, so the tests can check that the executive persona
         * and the chat's own instructions reached the model.
         */
        var governedPrompt = ""

        /**
         * Forwards every ModelAdapter member to DevModelAdapter except stream. stream records the
         * prompt, counts the call, then hands off to whatever providerStream holds at call time.
         */
        val adapter = object : ModelAdapter by DevModelAdapter() {
            override fun stream(prompt: String, onChunk: (String) -> Unit) {
                governedPrompt = prompt
                governedCalls.incrementAndGet()
                providerStream(prompt, onChunk)
            }
        }
        /**
         * Read inside modeAuthority at every evaluation, so changing it affects later evaluations
         * only. Each evaluation builds a fresh policy stamped with the current time, for action
         * class INTERNAL, with correlation "fixture-mode-" plus the item id.
         */
        var executiveMode = ExecutiveOperatingMode.ADVISE
        val executiveService: ExecutiveChatService by lazy { ExecutiveChatService(
            conversations = conversations, joins = joins, authority = authority, executives = executives,
            executionState = ExecutionStateService(executives), accessScope = null,
            modeAuthority = { item, tenant ->
                ExecutiveModeAuthority.evaluate(
                    ExecutiveOperatingModePolicy(tenant, item.executiveId, executiveMode, "fixture-user", Clock.System.now(), "Fixture policy"),
                    item.executiveId, ActionClass.INTERNAL, null, "fixture-mode-${item.id}")
            },
            modelProvider = { adapter }, streamPolicy = { }, whileActivationInactive = { id, block -> runtime.whileInactive(id, block) },
            broadcaster = broadcaster, currentUserId = { "user-local" },
            customerConsumption = customerScopes::customerConsumption) }
        /**
         * The shared runtime is the governed one. ungovernedRuntime builds a separate instance
         * whose safeguard passes the model through unchanged.
         */
        val runtime by lazy { newRuntime(governed = true) }

        /**
         * The model resolver returns Available for whatever id it is asked for, as a local model
         * with fixed fixture names. Only the safeguard differs between the two variants; both hand
         * interrupted-run recovery to executiveService.
         */
        private fun newRuntime(governed: Boolean): QuickChatResponseRuntime = QuickChatResponseRuntime(
            conversations = conversations, runs = runs, broadcaster = broadcaster,
            modelResolver = { id, _ ->
                QuickChatResponseRuntime.ModelResolution.Available(
                    id, "fixture-model", "Fixture local model", "fixture-provider",
                    "Fixture provider", ExecutionLocation.LOCAL, ProviderType.OLLAMA,
                    stream = { directCalls.incrementAndGet(); directResponse() })
            },
            defaultModelIdProvider = { null }, userId = { "user-local" },
            safeguard = { id, run, model -> if (governed) executiveService.prepareExecution(id, run, model) else model },
            recoverInterrupted = { executiveService.recoverInterrupted(it) })

        /**
         * The workspace and user must exist before chat() can create a conversation. The temporary
         * directory doubles as the workspace path.
         */
        init {
            conversations.ensureWorkspace("ws-local", "Local", directory.toString())
            conversations.ensureUser("user-local", "Local user")
        }

        /**
         * The key becomes the idempotency key, so tests that need separate chats pass distinct
         * keys. The configured instructions text is what the join test later expects to find in
         * the governed prompt.
         */
        fun chat(key: String = "fixture-chat"): String {
            val created = service.createConversation(CreateConversationRequest(
                idempotencyKey = key, type = ConversationType.ONE_TO_ONE,
                mode = ConversationMode.QUICK_CHAT,
                quickChatConfiguration = QuickChatConfigurationDto("CISO persona", instructions = "Keep ALPHA instructions.", preferredModelDefinitionId = "model-local", preferredProviderId = "fixture-provider")))
            assertIs<ServiceResult.Ok<String>>(created)
            return created.value
        }

        /**
         * The key serves as the message's idempotency key and appears in its text. The returned
         * message id is what start uses as the run's trigger.
         */
        fun trigger(chat: String, key: String): String {
            val posted = service.postMessage(chat, PostMessageRequest(key, chat, "Meaningful fixture context $key"))
            assertIs<ServiceResult.Ok<String>>(posted)
            return posted.value
        }

        /**
         * The run id is "run-" plus the key, so each distinct key gives a distinct run id within
         * one fixture.
         */
        fun start(chat: String, key: String): QuickChatRunDto {
            val started = runtime.start(chat, trigger(chat, key), "run-$key")
            assertIs<ServiceResult.Ok<QuickChatRunDto>>(started)
            return started.value
        }

        /**
         * Polls every 10 ms while the stored status is STREAMING or STOPPING, for at most 5,000 ms
         * (about 500 polls), before withTimeout throws. The !! fails if the run row is missing.
         * The row is read again after the loop so the returned copy is the final one.
         */
        suspend fun terminal(run: QuickChatRunDto): QuickChatRunDto = withTimeout(5_000) {
            while (true) {
                if (runs.byId(run.id)!!.status !in setOf(AgentRunStatusDto.STREAMING, AgentRunStatusDto.STOPPING)) break
                delay(10)
            }
            runs.byId(run.id)!!
        }

        /**
         * Joins with consent given, for the tenant "business-fixture" that Authority's default
         * membership carries, and the fixture executive id that the tests later find as the
         * response author.
         */
        suspend fun join(chat: String, key: String = "fixture-join"): ExecutiveChatJoinDto {
            val joined = executiveService.join(chat,
                BringExecutiveRequest(key, "business-fixture", "soren", consented = true))
            assertIs<ServiceResult.Ok<ExecutiveChatJoinDto>>(joined)
            return joined.value
        }

        fun ungovernedRuntime(): QuickChatResponseRuntime = newRuntime(governed = false)
        /**
         * The runtime is stopped and joined before the database it writes through is closed.
         * Reading runtime here creates it, and with it executiveService, if the test never touched
         * them.
         */
        override fun close() {
            runBlocking { runtime.shutdownAndJoin() }
            database.close(); listOf("app.db-wal", "app.db-shm", "app.db").forEach { Files.deleteIfExists(directory.resolve(it)) }
            Files.delete(directory)
        }
    }

    /**
     * Answers ExecutiveChatAuthority calls from mutable fields read at call time, so a test can
     * change them between calls.
     */
    class Authority(accountId: String = "account-fixture", tenantId: String = "business-fixture") : ExecutiveChatAuthority {
        var signedIn = true
        var allowed = true
        var approvalRequired = false
        var accountId: String = accountId
        var mode: CommercialEnforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT
        /**
         * The only business in the default membership list. Every authorise snapshot reports it,
         * whatever tenant id is passed in.
         */
        val business = AccountTenant(tenantId, "BUSINESS", "Fixture business", "ACTIVE", 0, "OWNER")
        var memberships = listOf(business)
        /**
         * When set, businesses() returns this failure whatever signedIn says. authorise does not
         * read it.
         */
        var businessFailure: AccountAuthControlPlaneResult.Failure? = null
        /**
         * Applied to every successful snapshot just before it is returned, so a test can make the
         * authority answer inconsistently.
         */
        var transform: (BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot = { it }
        /**
         * When set, each authorise call completes started and then suspends until this deferred
         * completes. A test can then see that authorisation is in flight and control when it
         * finishes.
         */
        var waiting: CompletableDeferred<Unit>? = null
        /**
         * Completes on the first gated call only; later complete calls on an already completed
         * deferred have no effect.
         */
        val started = CompletableDeferred<Unit>()
        /**
         * Both recorders update before the sign-in check, so signed-out calls are counted too.
         * providers holds null for calls made without a provider requirement.
         */
        val calls = AtomicInteger()
        val providers = mutableListOf<CommercialAuthorizationProviderRequirement?>()

        /**
         * Precedence is businessFailure first, then the signed-out 401, then success with the
         * current memberships.
         */
        override suspend fun businesses() = businessFailure ?: if (signedIn) AccountAuthControlPlaneResult.Success(memberships) else AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "Sign in required")
        override suspend fun authorise(
            tenantId: String, executiveIds: List<String>, correlationPrefix: String, provider: CommercialAuthorizationProviderRequirement?,
        ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> {
            // Recording comes before the gate, and the gate before the sign-in check, so a
            // signed-out call still waits at the gate before it fails.
            calls.incrementAndGet(); providers += provider; waiting?.let { started.complete(Unit); it.await() }
            if (!signedIn) return AccountAuthControlPlaneResult.Failure(401, "UNAUTHENTICATED", "Sign in required")
            // Builds one evaluation per executive id. allowed selects ALLOW or
            // ENTITLEMENT_INACTIVE, and each correlation id is the prefix, a colon and the id, so
            // prefix "p" with ids [x] gives "p:x". The capability string embeds the id the same
            // way.
            val authorizations = executiveIds.map { executiveId -> CommercialAuthorizationEvaluateResponse(allowed, approvalRequired, if (allowed) CommercialAuthorizationReasonCode.ALLOW else CommercialAuthorizationReasonCode.ENTITLEMENT_INACTIVE, tenantId, "$correlationPrefix:$executiveId", accountId = accountId, capability = "executive-chat-advice:$executiveId", enforcementMode = mode) }
            // Decisions mirror the evaluations with the same correlation ids, and carry a reason
            // only when access is denied.
            val decisions = executiveIds.map { id -> EntitlementGateDecision(allowed, if (allowed) null else "ENTITLEMENT_INACTIVE", tenantId, id, "FULL", false, "$correlationPrefix:$id", accountId = accountId, enforcementMode = mode) }
            // The snapshot carries the current accountId, so changing accountId makes the
            // authority report a different account, as the first test does.
            return AccountAuthControlPlaneResult.Success(transform(BusinessCommercialAuthorizationSnapshot(accountId, business, authorizations, decisions)))
        }
        /**
         * Usage recording always succeeds and echoes the event's correlation id and idempotency
         * key.
         */
        override suspend fun recordUsage(event: RuntimeUsageEvent) = AccountAuthControlPlaneResult.Success(EntitlementGateUsageResponse(true, event.correlationId, event.idempotencyKey))
    }

    /**
     * Binds the chat to a customer scope whose account id matches Authority's default, then
     * changes the authority's account and expects options and join to be refused.
     */
    @Test
    fun customer_scoped_options_and_join_require_the_actual_current_account() = runBlocking {
        Fixture().use { fixture ->
            val currentUserId = "account-fixture"
            val chatId = fixture.chat()
            fixture.customerScopes.bind(
                conversationId = chatId,
                scope = RemoteConversationScope(
                    accountId = currentUserId,
                    tenantId = "business-fixture",
                    hostId = "host-fixture",
                    workspaceId = "ws-local",
                ),
            )

            // No account id is passed here or in the refresh, so the refused refresh shows that
            // the check follows the authority's reported account and not a value the caller
            // supplies.
            val seeded = fixture.executiveService.options(chatId, accountId = null)
            val available = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(seeded).value
            assertEquals("business-fixture", available.selectedTenantId)
            assertEquals(listOf("business-fixture"), available.businesses.map { it.tenantId })
            assertTrue(available.executives.isNotEmpty())

            fixture.authority.accountId = "replacement-account"
            val refreshedForDifferentAccount = fixture.executiveService.options(chatId, accountId = null)
            assertEquals(
                "FORBIDDEN",
                assertIs<ServiceResult.Failure>(refreshedForDifferentAccount).code,
            )

            val rejectedJoin = fixture.executiveService.join(
                chatId,
                BringExecutiveRequest(
                    "cross-account",
                    "business-fixture",
                    executiveId = "soren",
                    openWarRoom = true,
                ),
            )
            // A refused join must leave nothing behind: no stored join and no chat messages.
            assertEquals("FORBIDDEN", assertIs<ServiceResult.Failure>(rejectedJoin).code)
            assertNull(fixture.joins[chatId])
            assertTrue(fixture.conversations.listMessages(chatId).isEmpty())
        }
    }

    /**
     * The run before the join takes the direct path; the run after it must come from the executive
     * through a governed work item, with no agent created and the earlier reply left untouched.
     */
    @Test
    fun explicit_join_is_prospective_and_execution_uses_real_core_work_item_without_an_agent() = runBlocking {
        Fixture().use { f ->
            val a = f.chat("a"); val b = f.chat("b")
            val before = f.terminal(f.start(a, "before"))
            val original = f.conversations.messageById(before.responseMessageId)!!
            val join = f.join(a)
            val after = f.terminal(f.start(a, "after"))
            assertEquals(AgentRunStatusDto.COMPLETED, after.status)
            // The earlier model reply must compare equal to itself after the join, so the join
            // does not rewrite past messages.
            assertEquals(original, f.conversations.messageById(original.id))
            assertEquals(MessageKind.MODEL, original.kind); assertNull(original.executiveProvenance)
            val response = f.conversations.messageById(after.responseMessageId)!!
            assertEquals(MessageKind.EXECUTIVE, response.kind); assertEquals(MemberKind.EXECUTIVE, response.authorKind); assertEquals("soren", response.authorId)
            assertEquals(join, response.executiveProvenance?.join); assertEquals(join, after.executiveProvenance?.join)
            assertEquals(WorkItemStatus.COMPLETED, f.executives.loadWorkItem(Id(response.executiveProvenance!!.workItemId))?.status)
            assertTrue(f.governedPrompt.contains("You are SOREN")); assertTrue(f.governedPrompt.contains("Keep ALPHA instructions."))
            // One governed and one direct call in total: the governed run did not also take the
            // direct stream.
            assertEquals(1, f.governedCalls.get()); assertEquals(1, f.directCalls.get())
            // The official executive is a governed-runner participant, not an ephemeral agent.
            assertTrue(f.conversations.listAgents().isEmpty())
            val history = f.conversations.listConversations("user-local").first { it.id == a }
            val summary = history.memberSummary.single { it.kind == MemberKind.EXECUTIVE }
            assertEquals(join.executiveId, summary.id); assertEquals(join.executiveName, summary.name); assertEquals(join.executiveTitle, summary.role)
            assertEquals(0, history.activeAgentCount); assertEquals(ModelStateDto.UNKNOWN, history.modelState)
            val snapshot = f.conversations.getConversation(a, "user-local")!!
            assertTrue(snapshot.members.none { it.kind == MemberKind.AGENT })
            assertNull(f.conversations.getConversation(b, "user-local")!!.executiveJoin)
            assertEquals(AgentRunStatusDto.COMPLETED, f.terminal(f.start(b, "isolated")).status)
            // Chat b's run takes the direct path, raising the direct count from 1 to 2.
            assertEquals(2, f.directCalls.get())
            // The provider requirement sent to the authority carries the provider type and model
            // id that the fixture resolver reports.
            assertEquals("OLLAMA", f.authority.providers.last { it != null }!!.providerType)
            assertEquals("fixture-model", f.authority.providers.last { it != null }!!.modelId)
            assertEquals(listOf(ObjectiveStatus.COMPLETED), f.executives.loadObjectivesForTenant("soren", "business-fixture").map { it.status })
        }
    }

    /**
     * Most tests below run a same-named top-level function in app.host inside runBlocking. The
     * app.host prefix is needed where the function has the same name as the test method, since an
     * unqualified call would resolve to the member itself and recurse.
     */
    @Test
    fun customer_directory_revalidates_actual_company_entitlements_without_creating_or_executing_chat() = runBlocking {
        app.host.customer_directory_revalidates_actual_company_entitlements_without_creating_or_executing_chat()
    }

    @Test
    fun customer_directory_omits_choices_requiring_approval_or_security_override() = runBlocking {
        customerDirectoryOmitsChoicesRequiringApprovalOrSecurityOverride()
    }

    @Test
    fun customer_directory_never_exposes_other_businesses_or_creates_personal_plan_entitlements() = runBlocking {
        customerDirectoryNeverExposesOtherBusinessesOrCreatesPersonalPlanEntitlements()
    }

    @Test
    fun customer_directory_rejects_foreign_account_and_inconsistent_authority_instead_of_empty_success() = runBlocking {
        app.host.customer_directory_rejects_foreign_account_and_inconsistent_authority_instead_of_empty_success()
    }

    @Test
    fun customer_directory_distinguishes_sign_in_and_authority_outage_from_no_entitlement() = runBlocking {
        customerDirectoryDistinguishesSignInAndAuthorityOutageFromNoEntitlement()
    }

    @Test
    fun customer_directory_does_not_supply_executive_admission_or_context_sharing_consent() = runBlocking {
        customerDirectoryDoesNotSupplyExecutiveAdmissionOrContextSharingConsent()
    }

    @Test
    fun history_rejects_executive_membership_that_does_not_match_its_admission() = runBlocking {
        historyRejectsExecutiveMembershipThatDoesNotMatchItsAdmission()
    }

    @Test
    fun history_rejects_executive_membership_without_persisted_admission() {
        Fixture().use {
            val chat = it.chat()
            // Writes an EXECUTIVE member row straight into the table with no matching join record,
            // so listing conversations is expected to throw rather than show that member.
            it.database.withConnection { connection ->
                connection.prepareStatement("INSERT INTO conversation_member(id,conversation_id,kind,ref_id,joined_at) VALUES(? ,?,'EXECUTIVE','soren',?)").use {
                    statement -> statement.setString(1, "unadmitted-executive"); statement.setString(2, chat); statement.setString(3, Clock.System.now().toString()); statement.executeUpdate()
                }
            }
            assertFailsWith<IllegalStateException> { it.conversations.listConversations("user-local") }
        }
    }

    @Test
    fun consent_canonical_identity_and_exact_join_key_are_enforced() = runBlocking {
        app.host.consent_canonical_identity_and_exact_join_key_are_enforced()
    }

    @Test
    fun customer_scoped_chat_rejects_other_company_options_and_join_before_authorisation() = runBlocking {
        customerScopedChatRejectsOtherCompanyOptionsAndJoinBeforeAuthorisation()
    }

    @Test
    fun customer_scoped_join_and_retry_preserve_one_admission_for_the_authorised_customer() = runBlocking {
        customerScopedJoinAndRetryPreserveOneAdmissionForTheAuthorisedCustomer()
    }

    @Test
    fun join_replay_revalidates_current_account_and_entitlement_without_mutating_admission() = runBlocking {
        joinReplayRevalidatesCurrentAccountAndEntitlementWithoutMutatingAdmission()
    }

    @Test
    fun current_executive_execution_cannot_cross_the_persisted_customer_scope() = runBlocking {
        app.host.current_executive_execution_cannot_cross_the_persisted_customer_scope()
    }

    @Test
    fun wrong_or_legacy_authority_cannot_admit() {
        app.host.wrong_or_legacy_authority_cannot_admit()
    }

    /**
     * The explicit Unit type argument makes runBlocking return Unit whatever the called function
     * returns, as a test method's return type must be.
     */
    @Test
    fun active_generation_requires_stop_before_join_without_changing_membership() = runBlocking<Unit> {
        app.host.active_generation_requires_stop_before_join_without_changing_membership()
    }

    @Test
    fun revoked_account_or_entitlement_denies_before_model_and_retains_bound_run_decision() = runBlocking {
        revokedAccountOrEntitlementDeniesBeforeModelAndRetainsBoundRunDecision()
    }

    @Test
    fun missing_governed_hook_never_falls_back_to_direct_model_after_join() = runBlocking {
        app.host.missing_governed_hook_never_falls_back_to_direct_model_after_join()
    }

    @Test
    fun customer_authority_wait_does_not_hold_global_quick_chat_admission_lock() = runBlocking {
        app.host.customer_authority_wait_does_not_hold_global_quick_chat_admission_lock()
    }



    @Test
    fun midstream_stop_cancels_provider_and_governed_work_item_without_late_output_then_next_send_works() = runBlocking {
        app.host.midstream_stop_cancels_provider_and_governed_work_item_without_late_output_then_next_send_works()
    }

    @Test
    fun disabled_operating_mode_preserves_governance_and_never_calls_a_model() = runBlocking {
        app.host.disabled_operating_mode_preserves_governance_and_never_calls_a_model()
    }


    @Test
    fun restart_and_saved_user_draft_preserve_join_and_governed_source_without_upgrading_authority() = runBlocking {
        restartAndSavedUserDraftPreserveJoinAndGovernedSourceWithoutUpgradingAuthority()
    }

    @Test
    fun a_saved_document_is_shown_only_to_a_member_of_its_chat() = Fixture().use { f ->
        val chat = f.chat()
        // Builds a document service for a given user id, so the same saved document can be read as
        // a member and as a user outside the chat.
        val documents = { user: String ->
            ChatDocumentService(ChatDocumentRepository(f.database), f.conversations, f.runs, AgentRunRepository(f.database)) { user }
        }
        // The document is saved from one trigger message of the chat, with "document-member" as
        // its idempotency key.
        val saved = assertIs<ServiceResult.Ok<ChatDocumentDto>>(
            documents("user-local").save(chat, SaveChatDocumentRequest("document-member", listOf(f.trigger(chat, "document-source")))),
        ).value
        assertEquals(saved.id, documents("user-local").document(saved.id)?.id)
        // "user-other" was never added to the chat, so the lookup must return null instead of the
        // document.
        assertNull(documents("user-other").document(saved.id))
    }

    @Test
    fun http_options_gate_customer_sign_in_and_join_requires_real_entitlement_and_consent() = testApplication {
        // Runs inside Ktor's testApplication, so the options and join checks go through the HTTP
        // routes.
        httpOptionsGateCustomerSignInAndJoinRequiresRealEntitlementAndConsent()
    }
}

/** Replaces what the direct quick-chat model streams for the following runs. */
internal fun ExecutiveChatTest.Fixture.setDirectResponse(response: () -> Flow<ModelStreamEvent>) {
    // The resolver reads directResponse only when a stream is requested, so this applies to
    // streams requested after it.
    directResponse = response
}

/** Replaces what the governed executive's provider streams for the following runs. */
internal fun ExecutiveChatTest.Fixture.setProviderStream(stream: (String, (String) -> Unit) -> Unit) {
    // The adapter reads providerStream on each governed stream call, so this applies to governed
    // calls made after it.
    providerStream = stream
}

/**
 * Waits until [run] is being produced by the fixture's runtime: from then on only its end or a
 * stop terminates it.
 */
internal suspend fun ExecutiveChatTest.Fixture.awaitRunTermination(run: QuickChatRunDto) {
    // Polls every 10 ms until the runtime's active run for the conversation has this run's id. The
    // loop has no timeout of its own, so a caller that wants a bound wraps it, as terminal does
    // with withTimeout.
    while (runtime.activeRun(run.conversationId)?.id != run.id) delay(10)
}

internal fun ExecutiveChatTest.Authority.setTransform(change: (BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot) {
    // Later authorise calls pass their snapshot through this function before returning it.
    transform = change
}

internal fun ExecutiveChatTest.Authority.setMode(enforcement: CommercialEnforcementMode) {
    // Later authorise calls stamp this enforcement mode on every evaluation and decision.
    mode = enforcement
}

internal fun ExecutiveChatTest.Authority.setSignedIn(value: Boolean) {
    // Affects both businesses() and authorise. A businessFailure set with setBusinessFailure still
    // takes precedence in businesses().
    signedIn = value
}

internal fun ExecutiveChatTest.Authority.setBusinessFailure(failure: AccountAuthControlPlaneResult.Failure?) {
    // Passing null restores the sign-in-based answer in businesses().
    businessFailure = failure
}
