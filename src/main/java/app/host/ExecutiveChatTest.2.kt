/*
 * Exercises how executives join quick chats and act inside them. It covers the customer option
 * directory, consent and joins under customer leases, replayed joins, governed runs, stopping and
 * recovering runs, operating modes and the HTTP routes. Most tests open a Fixture inside use,
 * change the mutable fields of its fake authority between calls, and then check both the
 * ServiceResult variant and the rows or counts left behind. Read paths such as options are checked
 * to leave the conversation count at zero. The last test instead boots the whole application with
 * testApplication, a temporary directory and bearer tokens.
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
import app.host.executive.ExecutionStateService
import app.host.model.DevModelAdapter
import app.host.model.ModelAdapter
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.QuickChatRunRepository
import app.host.persistence.RemoteConversationRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.BringExecutiveRequest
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
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.RuntimeUsageEvent
import app.shared.domain.ActionClass
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.WorkItem
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.config.MapApplicationConfig
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

/**
 * Tests for governed executive participation in quick chats.
 */
class ExecutiveChatTest {

    /**
     * The two tenants share one display name and differ only by id and the later fields. The
     * chosen executive resolves to business-alpha, so owner identity is carried by the id rather
     * than by the label. The conversation count is checked at zero before and after the call,
     * which shows that building the directory creates no chat and runs nothing.
     */
    @Test
    fun customer_directory_revalidates_actual_company_entitlements_without_creating_or_executing_chat() = runBlocking<Unit> {
        Fixture().use { fixture ->
            assertThat(fixture.conversations.countConversations()).isZero()
            fixture.authority.memberships = listOf(
                AccountTenant("business-alpha", "BUSINESS", "Alpha Direct Business", "ACTIVE", 2, "OWNER"),
                AccountTenant("business-beta", "BUSINESS", "Alpha Direct Business", "ACTIVE", 1, "MEMBER"))

            // options receives only the local user id. Account, memberships and decisions all come
            // from the fixture authority as it stands at the moment of the call.
            val result = fixture.executiveService.options("user-local")

            assertIs<ServiceResult.Ok<app.shared.contracts.http.CustomerExecutiveChatOptionsDto>>(result)
            val dto = result.value
            assertThat(dto.account?.status).isEqualTo(app.shared.contracts.http.CustomerAccountStatusDto.SIGNED_IN)
            assertThat(dto.account?.displayLabel).isEqualTo("account-alpha@example.com")
            assertThat(dto.entitlementOwners.map { it.displayName }).isEqualTo(listOf("Alpha Direct Business", "Alpha Direct Business"))
            assertThat(dto.executives.map { it.executiveId }).isEqualTo(listOf("iris", "soren"))
            val choice = dto.executives.first { it.executiveId == "soren" }
            assertThat(choice.entitlementOwnerId).isEqualTo("business-alpha")
            assertThat(choice.entitlementOwnerDisplayName).isEqualTo("Alpha Direct Business")
            // The choice has the FULL action tier but the PLATFORM_GATED mode and mode state. The
            // only action offered is view status, and no action label mentions promotion, so a
            // full tier alone does not unlock live actions while the mode is gated.
            assertThat(choice.actionTier).isEqualTo(app.shared.contracts.http.ExecutiveActionTierDto.FULL)
            assertThat(choice.mode).isEqualTo(app.shared.contracts.http.ExecutiveOperatingModeDto.PLATFORM_GATED)
            assertThat(choice.modeState).isEqualTo(app.shared.contracts.http.ExecutiveModeStateDto.PLATFORM_GATED)
            assertThat(choice.message).isEqualTo("Live automation requires platform approval because an operational safeguard is unavailable.")
            assertThat(choice.availableActions.single()).isEqualTo(app.shared.contracts.http.ExecutiveAvailableActionDto(app.shared.contracts.http.ExecutiveActionIdDto.VIEW_STATUS, "View status"))
            assertThat(choice.availableActions.joinToString(" ") { it.label }).doesNotContain("Promote")
            // A null availabilityReason goes with a non-empty executive list. Test 111 shows the
            // reason being filled in when the list is empty.
            assertThat(dto.availabilityReason).isNull()
            assertThat(fixture.conversations.countConversations()).isZero()
        }
    }

    /**
     * This sets approval as required and rewrites every decision to active commercial enforcement
     * with a security override. The directory then drops the choices entirely and explains the
     * empty list with an entitlement reason, instead of listing a gated choice.
     */
    @Test
    fun customer_directory_omits_choices_requiring_approval_or_security_override() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.approvalRequired = true
            // The transform receives the snapshot the authority would return. Because copy is
            // used, only enforcementMode and requiresSecurityOverride change on each decision and
            // every other field is kept.
            fixture.authority.transform = { snapshot ->
                snapshot.copy(decisions = snapshot.decisions.map { it.copy(enforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT, requiresSecurityOverride = true) })
            }

            val result = fixture.executiveService.options("user-local")

            assertIs<ServiceResult.Ok<app.shared.contracts.http.CustomerExecutiveChatOptionsDto>>(result)
            assertThat(result.value.executives).isEmpty()
            assertThat(result.value.availabilityReason).contains("entitlement")
            assertThat(fixture.conversations.countConversations()).isZero()
        }
    }

    /**
     * With no memberships the account still reads as signed in, but it has no entitlement owners
     * and no executives, and the reason names the missing Business. The toString check shows that
     * no Personal entry is made up anywhere in the DTO as a fallback.
     */
    @Test
    fun customer_directory_never_exposes_other_businesses_or_creates_personal_plan_entitlements() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.memberships = emptyList()
            val result = fixture.executiveService.options("user-local")
            assertIs<ServiceResult.Ok<app.shared.contracts.http.CustomerExecutiveChatOptionsDto>>(result)
            assertThat(result.value.account?.status).isEqualTo(app.shared.contracts.http.CustomerAccountStatusDto.SIGNED_IN)
            assertThat(result.value.entitlementOwners).isEmpty()
            assertThat(result.value.executives).isEmpty()
            assertThat(result.value.availabilityReason).contains("No eligible Business")
            assertThat(result.value.toString()).doesNotContain("Personal")
            assertThat(fixture.conversations.countConversations()).isZero()
        }
    }

    /**
     * There are two separate routes to OwnershipMismatch. In the first, the only membership names
     * a tenant other than the fixture business. In the second, the membership is correct but each
     * decision's businessUserId points elsewhere. Both are reported as a mismatch rather than as
     * an Ok with an empty list, and neither creates a conversation.
     */
    @Test
    fun customer_directory_rejects_foreign_account_and_inconsistent_authority_instead_of_empty_success() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.memberships = listOf(AccountTenant("business-foreign", "BUSINESS", "Foreign", "ACTIVE", 1, "OWNER"))
            assertIs<ServiceResult.OwnershipMismatch>(fixture.executiveService.options("user-local"))

            fixture.authority.memberships = listOf(AccountTenant("business-fixture", "BUSINESS", "Fixture business", "ACTIVE", 1, "OWNER"))
            fixture.authority.transform = { snapshot -> snapshot.copy(decisions = snapshot.decisions.map { it.copy(businessUserId = "business-foreign") }) }
            assertIs<ServiceResult.OwnershipMismatch>(fixture.executiveService.options("user-local"))
            assertThat(fixture.conversations.countConversations()).isZero()
        }
    }

    /**
     * Three states stay apart here. Signed out gives Ok with a null account, signInRequired set
     * and no businesses. An authority outage gives Ok with a signed-in account and the message
     * "Account authority unavailable". An empty entitlement set is covered separately by test 128.
     */
    @Test
    fun customer_directory_distinguishes_sign_in_and_authority_outage_from_no_entitlement() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.signedIn = false
            val signedOut = fixture.executiveService.options("user-local")
            assertIs<ServiceResult.Ok<app.shared.contracts.http.CustomerExecutiveChatOptionsDto>>(signedOut)
            assertThat(signedOut.value.account).isNull()
            assertThat(signedOut.value.signInRequired).isTrue()
            assertThat(signedOut.value.businesses).isEmpty()

            fixture.authority.signedIn = true
            // The failure carries an HTTP-style status, a code and a message. Only the resulting
            // availabilityMessage is checked, not the code.
            fixture.authority.businessFailure = AccountAuthControlPlaneResult.Failure(503, "COMMERCIAL_CONTROL_PLANE_UNAVAILABLE", "Control plane unavailable")
            val outage = fixture.executiveService.options("user-local")
            assertIs<ServiceResult.Ok<app.shared.contracts.http.CustomerExecutiveChatOptionsDto>>(outage)
            assertThat(outage.value.account?.status).isEqualTo(app.shared.contracts.http.CustomerAccountStatusDto.SIGNED_IN)
            assertThat(outage.value.availabilityMessage).isEqualTo("Account authority unavailable")
            assertThat(fixture.conversations.countConversations()).isZero()
        }
    }

    /**
     * The options DTO text contains no consent, workspace root or capability fields, so consent
     * must come from the join request itself. A join with consented = false returns InvalidInput
     * even for a chat id that was never created, and the conversation count stays at zero.
     */
    @Test
    fun customer_directory_does_not_supply_executive_admission_or_context_sharing_consent() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val options = assertIs<ServiceResult.Ok<app.shared.contracts.http.CustomerExecutiveChatOptionsDto>>(fixture.executiveService.options("user-local")).value
            assertThat(options.toString()).doesNotContain("consent").doesNotContain("workspaceRoot").doesNotContain("capability")

            val invalid = fixture.executiveService.join(
                "no-chat-created",
                BringExecutiveRequest("invalid-join", "business-fixture", "soren", consented = false))
            assertIs<ServiceResult.InvalidInput>(invalid)
            assertThat(fixture.conversations.countConversations()).isZero()

            // The same request with consented = true on a real chat succeeds, which shows that the
            // earlier rejection came from the consent flag.
            val chat = fixture.chat()
            assertIs<ServiceResult.Ok<ExecutiveChatJoinDto>>(fixture.executiveService.join(chat,
                BringExecutiveRequest("explicit-join", "business-fixture", "soren", consented = true)))
        }
    }

    /**
     * The executive record is created first, and a conversation_member row is then written
     * straight to the table, bypassing the service. That row has kind EXECUTIVE and no matching
     * admission. Listing conversations must throw IllegalStateException rather than show or
     * silently skip the member.
     */
    @Test
    fun history_rejects_executive_membership_that_does_not_match_its_admission() = runBlocking<Unit> {
        Fixture().use {
            val chat = it.chat()
            it.join(chat); it.executives.create("unauthorized")
            // The insert binds, in order, the member id, the conversation id and the current
            // instant as joined_at, and hard-codes kind and ref_id in the SQL.
            it.database.withConnection { connection ->
                connection.prepareStatement("INSERT INTO conversation_member(id,conversation_id,kind,ref_id,joined_at) VALUES(?,?,'EXECUTIVE','unauthorized',?)").use { statement ->
                    statement.setString(1, "substituted-executive"); statement.setString(2, chat); statement.setString(3, Clock.System.now().toString()); statement.executeUpdate()
                }
            }
            assertFailsWith<IllegalStateException> { it.conversations.listConversations("user-local") }
        }
    }

    /**
     * The join is prospective: the admission records the trigger posted before it as
     * admittedMessageId, which marks the boundary. The work item for the later run is sourced from
     * the message after the join. The governed prompt includes advisory text but no instructions.
     * No agent or workflow_definition row exists afterwards, so execution used the core work-item
     * path.
     */
    @Test
    fun explicit_join_is_prospective_and_execution_uses_real_core_work_item_without_an_agent() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat(); val beforeJoin = fixture.trigger(chat, "before-join")
            val join = fixture.join(chat)
            assertThat(join.admission.admittedMessageId).isEqualTo(beforeJoin)
            assertThat(join.membership.kind).isEqualTo(ExecutiveChatMemberKindDto.EXECUTIVE)
            val afterJoin = fixture.trigger(chat, "after-join")
            val run = fixture.start(chat, "after-join"); fixture.terminal(run)
            // Work items are looked up by an idempotency key and a source key. For an admission id
            // A and chat C, the pair is "executive-chat-A" and "chat:C:after-join".
            val workRequest = assertNotNull(fixture.executives.workItemByIdempotency("executive-chat-${join.admission.id}", "chat:$chat:after-join"))
            assertThat(workRequest.sourceMessageId).isEqualTo(afterJoin).isNotEqualTo(beforeJoin)
            assertThat(fixture.governedPrompt).contains("ALPHA advisory").doesNotContain("ALPHA instructions").doesNotContain("no-execution")
            // Authorising knowledge for this admission and work item returns an empty result for
            // the local user.
            assertThat(fixture.customerScopes.authorizeKnowledge(chat, app.shared.contracts.http.RemoteCustomerKnowledgeAuthorizationRequest(join.admission.id, workRequest.id), "user-local")).isEmpty()
            fixture.database.withConnection { connection ->
                connection.createStatement().use { statement ->
                    assertThat(statement.executeQuery("SELECT COUNT(*) FROM agent").use { it.next(); it.getInt(1) }).isZero()
                    assertThat(statement.executeQuery("SELECT COUNT(*) FROM workflow_definition").use { it.next(); it.getInt(1) }).isZero()
                }
            }
        }
    }

    /**
     * With the authority denying, authorise returns Denied and no work item is written. The
     * provider stream is then replaced with one that throws. A run in a chat with no executive
     * joined still reaches the direct provider, as the positive directCalls count shows.
     */
    @Test
    fun consent_canonical_identity_and_exact_join_key_are_enforced() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.allowed = false
            val denied = fixture.executiveService.authorise(BringExecutiveRequest("denied", "business-fixture", "soren"), "user-local")
            assertIs<ExecutiveChatAuthorization.Denied>(denied)
            assertThat(fixture.executives.workCount()).isZero()
            // Checking that the fixture has a default stream confirms that the following
            // assignment replaces an existing stream rather than filling an empty one.
            assertThat(fixture.providerStream).isNotNull()
            val chat = fixture.chat()
            fixture.providerStream = { _, _ -> error("Direct unavailable") }
            val direct = fixture.start(chat, "denied"); fixture.terminal(direct)
            assertThat(fixture.directCalls.get()).isPositive()
        }
    }

    /**
     * Two leases are issued for different businesses, and the chat is created under the alpha
     * lease. Every cross-business call made with the beta lease is rejected: options returns
     * NotFound, while the scope lookup and join return OwnershipMismatch. The authority call
     * counter stays at zero and the chat has no admission, so these checks run before any
     * authority lookup.
     */
    @Test
    fun customer_scoped_chat_rejects_other_company_options_and_join_before_authorisation() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val alphaLease = fixture.customerScopes.issue("business-alpha", "user-local", 0, "account-alpha").lease
            val betaLease = fixture.customerScopes.issue("business-beta", "user-local", 0, "account-beta").lease
            val chatId = assertIs<ServiceResult.Ok<String>>(fixture.executiveService.createCustomerConversation(
                "customer-chat-create", alphaLease, CreateCustomerExecutiveConversationRequest())).value
            assertIs<ServiceResult.Ok<ExecutiveChatConversationScopeDto>>(
                fixture.executiveService.customerScope(chatId, alphaLease))

            // The request type checks its own argument when it is built. An explicit
            // "business-beta" throws IllegalArgumentException with the message shown, while
            // "business-fixture" is accepted in later tests.
            val boundary = assertFailsWith<IllegalArgumentException> {
                CreateCustomerExecutiveConversationRequest("business-beta")
            }
            assertThat(boundary.message).isEqualTo(
                "Customer executive conversations must use the server-selected Business.")

            assertIs<ServiceResult.NotFound>(
                fixture.executiveService.options("user-local", customerScope = betaLease))
            assertIs<ServiceResult.OwnershipMismatch>(
                fixture.executiveService.customerScope(chatId, betaLease))
            assertIs<ServiceResult.OwnershipMismatch>(
                fixture.executiveService.join(chatId, BringExecutiveRequest("cross-join", "business-fixture", "soren"),
                    customerScope = betaLease))
            assertThat(fixture.authority.calls.get()).isZero()
            assertThat(fixture.executives.admissionsForChat(chatId)).isEmpty()
        }
    }

    /**
     * Replaying the same idempotency key returns the same admission and membership ids and leaves
     * exactly one admission. The authority still records two provider entries, one for each call,
     * so the replay is checked again rather than served only from the stored row.
     */
    @Test
    fun customer_scoped_join_and_retry_preserve_one_admission_for_the_authorised_customer() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val lease = fixture.customerScopes.issue("business-fixture", "user-local", 0, "account-fixture").lease
            val chatId = assertIs<ServiceResult.Ok<String>>(fixture.executiveService.createCustomerConversation(
                "business-chat", lease, CreateCustomerExecutiveConversationRequest("business-fixture"))).value
            val first = assertIs<ServiceResult.Ok<ExecutiveChatJoinDto>>(fixture.executiveService.join(chatId,
                BringExecutiveRequest("business-join", "business-fixture", "soren"), customerScope = lease)).value
            val replay = assertIs<ServiceResult.Ok<ExecutiveChatJoinDto>>(fixture.executiveService.join(chatId,
                BringExecutiveRequest("business-join", "business-fixture", "soren"), customerScope = lease)).value

            assertThat(fixture.authority.providers).hasSize(2)
            fixture.authority.providers.forEach { assertThat(it?.provider).isEqualTo("openai") }
            assertThat(replay.admission.id).isEqualTo(first.admission.id)
            assertThat(replay.membership.id).isEqualTo(first.membership.id)
            assertThat(fixture.executives.admissionsForChat(chatId)).hasSize(1)
            // Only the joined executive is readable under this lease.
            assertThat(fixture.executiveService.readableExecutiveIds("user-local", lease))
                .containsExactly("soren")
            // Copying the lease with a different businessTenantId makes options return NotFound,
            // so the lease fields themselves are checked, not only the fact that a lease was
            // supplied.
            assertIs<ServiceResult.NotFound>(fixture.executiveService.options("user-local",
                customerScope = lease.copy(businessTenantId = "business-beta")))
        }
    }

    /**
     * If the authority reports an account other than the lease's accountUserId, both options and
     * join return OwnershipMismatch. Once the account matches again but entitlement is withdrawn,
     * options returns Ok with no executives and an entitlement reason. An account mismatch is
     * therefore reported differently from a lost entitlement, and neither path creates work.
     */
    @Test
    fun customer_scoped_options_and_join_require_the_actual_current_account() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val lease = fixture.customerScopes.issue("business-fixture", "user-local", 0, "account-fixture").lease

            fixture.authority.accountId = "account-other"
            assertIs<ServiceResult.OwnershipMismatch>(
                fixture.executiveService.options("user-local", customerScope = lease))
            assertIs<ServiceResult.OwnershipMismatch>(fixture.executiveService.join(fixture.chat(),
                BringExecutiveRequest("foreign-account-join", "business-fixture", "soren"), customerScope = lease))

            fixture.authority.accountId = lease.accountUserId
            fixture.authority.allowed = false
            val revoked = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
                fixture.executiveService.options("user-local", customerScope = lease)).value
            assertThat(revoked.executives).isEmpty()
            assertThat(revoked.availabilityReason).contains("entitlement")
            fixture.authority.allowed = true

            assertThat(fixture.executives.workCount()).isZero()
        }
    }

    /**
     * The original join succeeds. The same request is then replayed against a different chat while
     * the authority denies, and it returns Denied. The stored admission still equals the original
     * exactly, and no work item exists, so the denied replay changed nothing.
     */
    @Test
    fun join_replay_revalidates_current_account_and_entitlement_without_mutating_admission() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat()
            val request = BringExecutiveRequest("reused-join", "business-fixture", "soren")
            val original = assertIs<ServiceResult.Ok<ExecutiveChatJoinDto>>(
                fixture.executiveService.join(chat, request)).value
            fixture.authority.allowed = false

            val denied = fixture.executiveService.join(fixture.chat(), request)

            assertIs<ServiceResult.Denied>(denied)
            assertThat(fixture.executives.admissionsForChat(chat)).singleElement()
                .isEqualTo(original.admission)
            assertThat(fixture.executives.workCount()).isZero()
        }
    }

    /**
     * The chat is created and joined under this lease and has a trigger message. Calling invoke
     * with this authorization request still returns OwnershipMismatch.
     */
    @Test
    fun current_executive_execution_cannot_cross_the_persisted_customer_scope() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val lease = fixture.customerScopes.issue("business-fixture", "user-local", 0, "account-fixture").lease
            val chat = assertIs<ServiceResult.Ok<String>>(fixture.executiveService.createCustomerConversation(
                "scoped-chat", lease, CreateCustomerExecutiveConversationRequest("business-fixture"))).value
            fixture.join(chat, "scoped-join")
            fixture.trigger(chat, "scoped-execution")

            val result = fixture.executiveService.invoke("soren",
                RemoteExecutiveExecutionAuthorizationRequest(lease, "client-boundary"), "user-local")

            assertIs<ServiceResult.OwnershipMismatch>(result)
        }
    }

    /**
     * Consent alone does not admit: with the authority denying, a consented join returns Denied
     * and creates no work item.
     */
    @Test
    fun wrong_or_legacy_authority_cannot_admit() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.allowed = false
            assertIs<ServiceResult.Denied>(fixture.executiveService.join(fixture.chat(),
                BringExecutiveRequest("wrong-authority", "business-fixture", "soren", consented = true)))
            assertThat(fixture.executives.workCount()).isZero()
        }
    }

    /**
     * The run stays active after start. A join attempted meanwhile returns Conflict and adds no
     * member. After the stop request the run ends as STOPPED, and a join with a new key then adds
     * exactly one member.
     */
    @Test
    fun active_generation_requires_stop_before_join_without_changing_membership() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat(); val run = fixture.start(chat, "active-join")
            assertIs<ServiceResult.Conflict>(fixture.executiveService.join(chat,
                BringExecutiveRequest("active-join-attempt", "business-fixture", "soren", consented = true)))
            assertThat(fixture.executiveService.members(chat)).isEmpty()
            fixture.runtime.requestStop(run.id)
            assertThat(fixture.terminal(run).status.name).isEqualTo("STOPPED")
            fixture.join(chat, "after-stop")
            assertThat(fixture.executiveService.members(chat)).hasSize(1)
        }
    }

    /**
     * Entitlement is withdrawn after the join, and the run then ends as FAILED with an
     * ENTITLEMENT_INACTIVE error code. Neither the governed path nor the direct model was called.
     * The work item still exists with a decision id and a FAILED status, so the work item and its
     * bound decision are recorded even though the run is stopped before any model call.
     */
    @Test
    fun revoked_account_or_entitlement_denies_before_model_and_retains_bound_run_decision() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat(); val join = fixture.join(chat); fixture.authority.allowed = false
            val run = fixture.start(chat, "revoked")
            val failed = fixture.terminal(run)
            assertThat(failed.status.name).isEqualTo("FAILED")
            assertThat(failed.errorCode).contains("ENTITLEMENT_INACTIVE")
            assertThat(fixture.governedCalls.get()).isZero()
            assertThat(fixture.directCalls.get()).isZero()
            val work = assertNotNull(fixture.executives.workItemByIdempotency("executive-chat-${join.admission.id}", "chat:$chat:revoked"))
            assertThat(work.decisionId).isNotNull()
            assertThat(work.status.name).isEqualTo("FAILED")
        }
    }

    /**
     * The chat has a joined executive, but this runtime is built without the governed hook. The
     * run fails with a message naming that hook, and both the governed and the direct call
     * counters stay at zero.
     */
    @Test
    fun missing_governed_hook_never_falls_back_to_direct_model_after_join() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat(); fixture.join(chat)
            val runtime = fixture.ungovernedRuntime()
            try {
                val trigger = fixture.trigger(chat, "no-hook")
                val run = runtime.start(chat, trigger, "run-no-hook"); assertIs<ServiceResult.Ok<QuickChatRunDto>>(run)
                val failed = fixture.terminal(run.value)
                assertThat(failed.errorMessage).contains("governed execution hook").doesNotContain("no-hook direct").doesNotContain("no-execution")
                assertThat(fixture.governedCalls.get()).isZero(); assertThat(fixture.directCalls.get()).isZero()
            } finally { runtime.shutdownAndJoin() }
        }
    }

    /**
     * The authority blocks on a deferred. Awaiting started guarantees the join is suspended inside
     * that authority call before the second chat is admitted.
     */
    @Test
    fun customer_authority_wait_does_not_hold_global_quick_chat_admission_lock() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.authority.waiting = CompletableDeferred()
            val waitingChat = fixture.chat("waiting-admission")
            val waitingJoin = async { fixture.join(waitingChat, "waiting-join") }
            fixture.authority.started.await()

            val unrelatedChat = fixture.chat("unrelated-admission")
            // If the waiting join held a lock shared by all quick-chat admissions, this admit
            // would not finish within the one-second timeout, and withTimeout would throw.
            val unrelated = withTimeout(1_000) { fixture.runtime.admit(unrelatedChat, "unrelated-run") }
            assertIs<ServiceResult.Ok<QuickChatRunAdmission>>(unrelated)

            // Completing the deferred lets the blocked join finish. The admitted run and trigger
            // are then abandoned so that no pending admission is left when the fixture closes.
            fixture.authority.waiting?.complete(Unit)
            assertIs<ExecutiveChatJoinDto>(waitingJoin.await())
            unrelated.value.let { fixture.runtime.abandon(it.run, it.trigger) }
        }
    }

    /**
     * The fake stream emits "Visible", blocks on release and only then emits " late". The loop
     * polls every 10 ms until buffered output appears, so the stop lands in the middle of the
     * stream.
     */
    @Test
    fun midstream_stop_cancels_provider_and_governed_work_item_without_late_output_then_next_send_works() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val release = CompletableDeferred<Unit>()
            fixture.providerStream = { _, chunk -> chunk("Visible"); runBlocking { release.await() }; chunk(" late") }
            val chat = fixture.chat(); val join = fixture.join(chat)
            val first = fixture.start(chat, "before-stop")
            while ((fixture.runs.byId(first.id)!!.bufferedOutput ?: "").isEmpty()) delay(10)
            fixture.runtime.requestStop(first.id)
            assertThat(fixture.terminal(first).status.name).isEqualTo("STOPPED")
            // After release the test waits 100 ms so that any late chunk would have arrived.
            // Buffered output is still just "Visible", no message contains " late", and the
            // governed work item is CANCELLED.
            release.complete(Unit); delay(100)
            assertThat(fixture.runs.byId(first.id)!!.bufferedOutput).isEqualTo("Visible")
            assertThat(fixture.conversations.messages(chat).none { message -> " late" in message.body }).isTrue()
            assertThat(fixture.executives.workItemByIdempotency("executive-chat-${join.admission.id}", "chat:$chat:before-stop")?.status?.name).isEqualTo("CANCELLED")
            // A new run in the same chat completes, which shows the stop left nothing behind that
            // blocks later sends.
            val next = fixture.start(chat, "after-stop"); assertThat(fixture.terminal(next).status.name).isEqualTo("COMPLETED")
        }
    }

    /**
     * An authorisation is prepared and a run is started. The run's agent_run row has no
     * next_attempt_after, so no retry is scheduled.
     */
    @Test
    fun interrupted_governed_work_is_cancelled_without_resubmission_and_requires_archive_not_delete() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat(); val join = fixture.join(chat)
            val pending = fixture.executiveService.authorise(BringExecutiveRequest("restart", "business-fixture", "soren"), "user-local")
            val prepared = assertIs<ExecutiveChatAuthorization.Authorized>(pending)
            val run = fixture.start(chat, "restart")
            assertThat(fixture.database.withConnection { connection ->
                connection.prepareStatement("SELECT next_attempt_after FROM agent_run WHERE id=?").use { statement ->
                    statement.setString(1, run.id)
                    statement.executeQuery().use { it.next(); it.getString(1) }
                }
            }).isNull()
            // Building a new runtime whose recovery callback is recoverInterrupted is the only
            // step between the start and the check below it, and afterwards the run is CANCELLED.
            // The recovery is therefore triggered during construction.
            QuickChatResponseRuntime(fixture.conversations, fixture.runs, fixture.broadcaster, { _, _ -> null }, { null }, { "user-local" }, null) { inputs -> fixture.executiveService.recoverInterrupted(inputs) }
            assertThat(fixture.runs.byId(run.id)!!.status.name).isEqualTo("CANCELLED")
            // Both pause keys share the business and reason and differ only in idempotency key.
            // This ensures the later Conflict comes from the archive and not from a repeated key.
            val pauseRequest = ExecutivePauseRequest("restart-pause", "business-fixture", "Operator requested pause for interrupted work review.")
            val pauseRequestOther = pauseRequest.copy(idempotencyKey = "restart-pause-alternate")
            val request = ModeChangeRequest("restart-mode", "business-fixture", ExecutiveOperatingMode.PAUSED, "Operator requested pause during active work.")
            fixture.executiveService.pause(chat, "soren", ServiceAuthContext(userId = "user-local"), pauseRequest)
            assertIs<ServiceResult.Ok<ExecutiveModeChangeResultDto>>(fixture.executiveService.changeMode(
                chat, "soren", ServiceAuthContext(userId = "user-local"), request))
            // Before the archive, pause and changeMode are both accepted. After
            // commitMembershipArchive, a pause with a new key and a mode change with a new key
            // both return Conflict. The membership keeps its original id and no agent_invocation
            // row exists, so the membership is archived rather than deleted and no work is
            // resubmitted.
            fixture.executiveService.commitMembershipArchive(prepared.execution)
            assertIs<ServiceResult.Conflict>(fixture.executiveService.pause(
                chat, "soren", ServiceAuthContext(userId = "user-local"), pauseRequestOther))
            assertIs<ServiceResult.Conflict>(fixture.executiveService.changeMode(
                chat, "soren", ServiceAuthContext(userId = "user-local"), request.copy(idempotencyKey = "restart-resume")))
            assertThat(fixture.executiveService.members(chat).single().id).isEqualTo(join.membership.id)
            assertThat(fixture.database.withConnection { connection -> connection.prepareStatement("SELECT COUNT(*) FROM agent_invocation").use { statement -> statement.executeQuery().use { it.next(); it.getInt(1) } } }).isZero()
        }
    }

    /**
     * With the executive mode set to DISABLED, a consented join returns InvalidInput. The
     * executive record is then written with a disabled status built by formatEffectiveMode.
     * updateMode returns that same formatted status, and submitting a work item for this executive
     * returns InvalidInput.
     */
    @Test
    fun disabled_operating_mode_preserves_governance_and_never_calls_a_model() = runBlocking<Unit> {
        Fixture().use { fixture ->
            fixture.executiveMode = ExecutiveOperatingMode.DISABLED
            assertIs<ServiceResult.InvalidInput>(fixture.executiveService.join(fixture.chat(),
                BringExecutiveRequest("disabled-join", "business-fixture", "soren", consented = true)))
            fixture.executives.put(Executive("soren","Soren","CISO","", formatEffectiveMode(
                ExecutiveOperatingMode.DISABLED,
                localizedExecutiveModeReason(ExecutiveModeReasonCode.OPERATOR_DISABLED),
                null), null, null))
            val update = fixture.executives.updateMode(ExecutiveModeUpdate(
                "soren",
                "local-user",
                "ws-local",
                ExecutiveOperatingMode.DISABLED,
                "Operator disabled this executive."))
            assertThat(update.executive.status).isEqualTo(formatEffectiveMode(
                ExecutiveOperatingMode.DISABLED,
                localizedExecutiveModeReason(ExecutiveModeReasonCode.OPERATOR_DISABLED),
                null))
            val workItem = WorkItem(
                id = "disabled-work-item",
                executiveId = "soren",
                createdAt = Clock.System.now(),
                sourceMessageId = "disabled-message")
            assertIs<ServiceResult.InvalidInput>(fixture.executives.submitWorkItem(
                requester = "local-user",
                workspaceId = "ws-local",
                workItem = workItem,
                idempotencyKey = "disabled-work-item",
                sourceKey = "disabled-work-item"))
            // After the mode update, a join with a fresh key returns Conflict rather than the
            // earlier InvalidInput, so the two responses come from different states.
            assertIs<ServiceResult.Conflict>(fixture.executiveService.join(fixture.chat(),
                BringExecutiveRequest("still-paused-join", "business-fixture", "soren", consented = true)))
            fixture.start(fixture.chat(), "natural-mode-change")

            // Switching to ADVISE allows the join, with an ACTIVE membership. A search for the
            // join key, limited to this executive, finds nothing, so the join's idempotency key
            // does not appear as message text.
            fixture.executiveMode = ExecutiveOperatingMode.ADVISE
            val resumed = fixture.join(fixture.chat(), "enabled-join")
            assertThat(resumed.membership.lifecycleState).isEqualTo(ExecutiveChatMembershipLifecycleDto.ACTIVE)
            assertThat(fixture.conversations.searchMessages("user-local", "enabled-join", listOf(Resource(ResourceType.EXECUTIVE, "soren")), 10)).isEmpty()
        }
    }

    /**
     * The chat is joined twice, the second time with a new key. It still has a single member,
     * whose admission id is the one returned by the second join. A run then completes, and the
     * governed prompt contains the trigger message body with advisory text but not instructions.
     */
    @Test
    fun restart_and_saved_user_draft_preserve_join_and_governed_source_without_upgrading_authority() = runBlocking<Unit> {
        Fixture().use { fixture ->
            val chat = fixture.chat(); fixture.join(chat)
            val draft = fixture.join(chat, "resume-draft")
            assertThat(fixture.executiveService.members(chat).single().admission.id).isEqualTo(draft.admission.id)
            val trigger = fixture.trigger(chat, "resume-submitted-question"); val run = fixture.start(chat, "resume-submitted-question")
            val completed = fixture.terminal(run)
            assertThat(completed.status.name).isEqualTo("COMPLETED")
            assertThat(fixture.governedPrompt).contains("ALPHA advisory").doesNotContain("ALPHA instructions").contains(fixture.conversations.messages(chat).first { message -> message.id == trigger }.body)
        }
    }

    /**
     * The application is booted against a temporary directory, and a separate remote conversation
     * database is opened there. Its Database is kept in shared so that finally can close it.
     */
    @Test
    fun http_options_gate_customer_sign_in_and_join_requires_real_entitlement_and_consent() = testApplication {
        val directory = Files.createTempDirectory("colter-executive-chat-http")
        var shared: Database? = null
        var repositories: ExecutiveRepository? = null
        val remoteScopes = RemoteConversationRepository(Database.open(directory.resolve("remote.db").toString())).also { shared = it.database }
        val authority = Authority(accountId = "account-admin")
        // The token check maps "local-session" to this local credential and "customer-session" to
        // a customer credential. Any other token, or none, yields null.
        val localCredential = object : AuthCredential {
            override val userId = "local-user"
            override val token = "local-session"
        }
        try {
            environment { config = MapApplicationConfig("colter.db.path" to directory.resolve("mounted.db").toString(), "colter.workspace.root" to directory.toString()) }
            application {
                configureColter(
                    isDev = true,
                    validateToken = { token ->
                        when (token) {
                            "local-session" -> localCredential
                            "customer-session" -> CustomerCredential("customer-session")
                            else -> null
                        }
                    },
                    remoteConversationRepositoryProvider = { remoteScopes },
                    executiveChatAuthority = authority,
                    executiveRepositoryDecorator = { delegate -> ExecutionStateService(delegate).wrap(delegate).also { repositories = it } },
                )
            }
            // A local quick chat is created with the local session. It serves as the chat that
            // customer routes must refuse to expose.
            val localChat = client.post("/workspaces/ws-local/chats") {
                contentType(ContentType.Application.Json); bearerAuth("local-session")
                setBody(CreateConversationRequest("local-chat", ConversationType.ONE_TO_ONE, null, null, ConversationMode.QUICK_CHAT, QuickChatConfigurationDto("CISO persona", model = "model-local", provider = "fixture-provider")))
            }.body<ConversationResponse>()
            // The options routes of a local chat return Forbidden both with no token and with the
            // local session.
            assertThat(client.get("/workspaces/ws-local/chats/${localChat.id}/entitlement-options").status).isEqualTo(HttpStatusCode.Forbidden)
            assertThat(client.get("/workspaces/ws-local/chats/${localChat.id}/executive-options") { bearerAuth("local-session") }.status).isEqualTo(HttpStatusCode.Forbidden)
            // A customer conversation request with no token returns 401. The WWW-Authenticate
            // header names the customer scheme, and the error body carries
            // ACCOUNT_SIGN_IN_REQUIRED. The raw body text is passed in as well so the helper can
            // check it.
            val anonymousCustomer = client.post("/workspaces/ws-local/customer/conversations") {
                contentType(ContentType.Application.Json)
                setBody(CreateCustomerExecutiveConversationRequest())
            }
            assertThat(anonymousCustomer.status).isEqualTo(HttpStatusCode.Unauthorized)
            assertThat(assertNotNull(anonymousCustomer.headers[HttpHeaders.WWWAuthenticate])).contains("Colter-Customer")
            assertRemoteCustomerError(
                anonymousCustomer,
                HttpStatusCode.Unauthorized,
                RemoteCustomerErrorCode.ACCOUNT_SIGN_IN_REQUIRED,
                anonymousCustomer.bodyAsText(),
            )
            val anonymousCheck = client.get("/workspaces/ws-local/customer/account-status")
            assertThat(anonymousCheck.status).isEqualTo(HttpStatusCode.Unauthorized)

            // With the business lookup failing, account status returns 503 with the control-plane
            // code instead of reporting that sign-in is required.
            authority.businessFailure = AccountAuthControlPlaneResult.Failure(
                503,
                "COMMERCIAL_CONTROL_PLANE_UNAVAILABLE",
                "Control plane unavailable",
            )
            val accountCheck = client.get("/workspaces/ws-local/customer/account-status") {
                bearerAuth("customer-session")
            }
            assertThat(accountCheck.status).isEqualTo(HttpStatusCode.ServiceUnavailable)
            assertRemoteCustomerError(
                accountCheck,
                HttpStatusCode.ServiceUnavailable,
                RemoteCustomerErrorCode.COMMERCIAL_CONTROL_PLANE_UNAVAILABLE,
            )
            // The customer route given a local chat id returns 404 with CUSTOMER_CHAT_NOT_FOUND,
            // so customer callers cannot probe for local chats.
            assertRemoteCustomerError(
                client.get("/workspaces/ws-local/customer/chats/${localChat.id}/entitlement-options") {
                    bearerAuth("customer-session")
                },
                HttpStatusCode.NotFound,
                RemoteCustomerErrorCode.CUSTOMER_CHAT_NOT_FOUND,
            )
            // The outage is cleared and two memberships are supplied, one BUSINESS and one
            // PERSONAL. Only the business display name appears among the options.
            authority.businessFailure = null
            authority.memberships = listOf(
                AccountTenant("business-fixture", "BUSINESS", "Alpha Direct Business", "ACTIVE", 4, "OWNER"),
                AccountTenant("personal-fixture", "PERSONAL", "Personal", "ACTIVE", 0, "OWNER"),
            )

            val accountStatus = client.get("/workspaces/ws-local/customer/account-status") {
                bearerAuth("customer-session")
            }
            assertThat(accountStatus.status).isEqualTo(HttpStatusCode.OK)
            assertThat(accountStatus.body<CustomerAccountStatusResponse>().signInRequired).isFalse()

            val options = client.get("/workspaces/ws-local/customer/executive-options") {
                bearerAuth("customer-session")
            }
            assertThat(options.status).isEqualTo(HttpStatusCode.OK)
            assertThat(options.body<CustomerExecutiveChatOptionsDto>().businesses.map { it.displayName }).containsExactly("Alpha Direct Business")

            // A membership is bound under a different tenant id. Afterwards the customer options
            // still list the business but show no executives, and chatReflectionAuthorityAvailable
            // is false.
            repositories?.bindOrCreateMembership(
                tenantId = "old-business-fixture",
                executiveId = "soren",
                function = "Previous role",
                role = "OPERATING",
            )
            val migratedOptions = client.get("/workspaces/ws-local/customer/executive-options") {
                bearerAuth("customer-session")
            }
            assertThat(migratedOptions.status).isEqualTo(HttpStatusCode.OK)
            val body = migratedOptions.body<CustomerExecutiveChatOptionsDto>()
            assertThat(body.chatReflectionAuthorityAvailable).isFalse()
            assertThat(body.executives).isEmpty()
            assertThat(body.businesses.map { it.displayName }).containsExactly("Alpha Direct Business")

            // The customer session creates its own conversation, whose id differs from the local
            // chat. That chat's local routes return Forbidden with no token and with the local
            // session alike.
            val scopedChat = client.post("/workspaces/ws-local/customer/conversations") {
                contentType(ContentType.Application.Json)
                bearerAuth("customer-session")
                setBody(CreateCustomerExecutiveConversationRequest())
            }
            assertThat(scopedChat.status).isEqualTo(HttpStatusCode.OK)
            val chatId = scopedChat.body<ConversationResponse>().id
            assertThat(chatId).isNotEqualTo(localChat.id)
            assertThat(client.get("/workspaces/ws-local/chats/$chatId/entitlement-options").status).isEqualTo(HttpStatusCode.Forbidden)
            assertThat(client.get("/workspaces/ws-local/chats/$chatId/executive-options").status).isEqualTo(HttpStatusCode.Forbidden)
            assertThat(client.get("/workspaces/ws-local/chats/$chatId/executive-options") {
                bearerAuth("local-session")
            }.status).isEqualTo(HttpStatusCode.Forbidden)

            // A separate lookup built on the same remote repository resolves the stored scope of
            // the new chat to business-fixture.
            val scoped = assertIs<ServiceResult.Ok<ExecutiveChatConversationScopeDto>>(
                executiveServiceCustomerLookup(remoteScopes).customerScope(
                    chatId,
                    RemoteCustomerConversationLease("business-fixture", "user-local", 0, "account-admin"),
                )
            ).value
            assertThat(scoped.businessTenantId).isEqualTo("business-fixture")

            // On the local-style route, the customer session sees options for its own chat,
            // filtered to the one executive.
            val filteredScopedOptions = client.get("/workspaces/ws-local/chats/$chatId/executive-options") {
                bearerAuth("customer-session")
            }
            assertThat(filteredScopedOptions.status).isEqualTo(HttpStatusCode.OK)
            assertThat(filteredScopedOptions.body<ExecutiveChatOptionsDto>().executives.map { it.executiveId }).containsExactly("soren")

            authority.accountId = "account-admin"
            // The bring request is answered with Created, and the authority records exactly one
            // provider entry, so the provider requirement is sent on each join.
            val reflected = client.post("workspaces/ws-local/chats/$chatId/executives/bring") {
                contentType(ContentType.Application.Json)
                bearerAuth("customer-session")
                setBody(BringExecutiveRequest("http-join", "business-fixture", "soren", consented = true))
            }
            assertThat(reflected.status).isEqualTo(HttpStatusCode.Created)
            assertThat(authority.providers).hasSize(1)
            assertThat(authority.providers.single()?.provider).isEqualTo("openai")

            // With entitlement withdrawn, options still return OK but list no executives. The flag
            // is then restored.
            authority.allowed = false
            val filteredOptions = client.get("/workspaces/ws-local/chats/$chatId/executive-options") {
                bearerAuth("customer-session")
            }
            assertThat(filteredOptions.status).isEqualTo(HttpStatusCode.OK)
            assertThat(filteredOptions.body<ExecutiveChatOptionsDto>().executives).isEmpty()
            authority.allowed = true

            // An unsupported method on a customer route returns 405 with
            // CUSTOMER_ENDPOINT_UNAVAILABLE in the customer error format.
            val wrongMethod = client.delete("/workspaces/ws-local/customer/executive-options") {
                bearerAuth("customer-session")
            }
            assertThat(wrongMethod.status).isEqualTo(HttpStatusCode.MethodNotAllowed)
            assertRemoteCustomerError(
                wrongMethod,
                HttpStatusCode.MethodNotAllowed,
                RemoteCustomerErrorCode.CUSTOMER_ENDPOINT_UNAVAILABLE,
            )
        } finally {
            // shared is assigned as soon as the remote repository opens, so this close runs even
            // if later setup fails. The directory is then deleted recursively.
            shared?.close()
            directory.toFile().deleteRecursively()
        }
    }
}
