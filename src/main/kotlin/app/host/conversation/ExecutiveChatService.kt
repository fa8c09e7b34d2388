package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ExecutionStateService
import app.host.model.ModelAdapter
import app.host.persistence.ConversationRepository
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.RemoteConversationScope
import app.host.provider.ModelStreamEvent
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.ExecutiveChatBusinessDto
import app.shared.contracts.http.ExecutiveChatChoiceDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveChatOptionsDto
import app.shared.contracts.http.ExecutiveProvenanceDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.RuntimeUsageEvent
import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.ExecutiveObjective
import app.shared.domain.Id
import app.shared.domain.MemberKind
import app.shared.domain.ObjectiveStatus
import app.shared.domain.TokenBudget
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Official executives in customer chats. Every step asks the account authority afresh (nothing
 * is cached): which Businesses the signed-in account may act for, and whether that Business may
 * consult an executive now. A join needs the customer's explicit consent and is prospective: the
 * executive answers only turns after it. Once joined, a chat's replies run only as governed
 * executive work ([prepareExecution]) on the quick-chat runtime: a work item under its own
 * objective, the operating mode and the authority checked again before any model call, the raw
 * output kept private until it completed.
 *
 * A chat bound to a customer scope ([customerConsumption]) is served only for that scope's
 * account and Business; [accessScope], when set, limits this service to chats of that scope.
 */
class ExecutiveChatService(
    private val conversations: ConversationRepository,
    private val joins: ExecutiveChatJoinRepository,
    private val authority: ExecutiveChatAuthority,
    private val executives: ExecutiveRepository,
    private val executionState: ExecutionStateService,
    private val accessScope: RemoteConversationScope? = null,
    private val modeAuthority: (item: WorkItem, tenantId: String) -> ExecutiveModeDecision,
    private val modelProvider: () -> ModelAdapter,
    /** Checked right before a governed model call; throws to refuse it (e.g. a kill switch). */
    private val streamPolicy: (conversationId: String) -> Unit = {},
    /** Runs the admission write while no reply can start in the chat. */
    private val whileActivationInactive: (conversationId: String, block: () -> ServiceResult<ExecutiveChatJoinDto>) -> ServiceResult<ExecutiveChatJoinDto>,
    private val broadcaster: RealtimeBroadcaster,
    private val currentUserId: () -> String,
    private val customerConsumption: (conversationId: String) -> RemoteConversationScope?,
) {
    /**
     * The executives [conversationId] may bring in, for the Business [tenantId] (the chat's bound
     * Business, or the account's first eligible one, when null). [accountId] is the account the
     * caller signed in as, when known; the authority's current account must be it.
     */
    suspend fun options(conversationId: String, tenantId: String? = null, accountId: String? = null): ServiceResult<ExecutiveChatOptionsDto> {
        // Existence is checked first, so an unknown chat never reaches the authority.
        if (!conversations.conversationExists(conversationId)) return notFound(conversationId)
        val scope = when (val bound = boundScope(conversationId)) {
            is Bound.Refused -> return bound.failure
            is Bound.Scope -> bound.scope
        }
        // An explicit Business must be the chat's bound one; otherwise the bound one is used.
        if (scope != null && tenantId != null && tenantId != scope.tenantId) return forbidden("This chat belongs to another Business")
        val memberships = when (val listed = authority.businesses()) {
            is AccountAuthControlPlaneResult.Failure -> return signInOrUnavailable(listed)
            is AccountAuthControlPlaneResult.Success -> listed.value
        }
        val eligible = memberships.filter { eligibleBusiness(it) && (scope == null || it.id == scope.tenantId) }
        // Selection order: the caller's Business, then the chat's bound one, then the first
        // eligible membership.
        val selected = tenantId ?: scope?.tenantId ?: eligible.firstOrNull()?.id
        val businesses = eligible.map { ExecutiveChatBusinessDto(it.id, it.displayName) }
        // A missing membership is an Ok answer carrying a reason code, so the caller can show it
        // instead of an error.
        if (selected == null || eligible.none { it.id == selected }) {
            return ServiceResult.Ok(ExecutiveChatOptionsDto(selected, businesses, reasonCode = MEMBERSHIP_REQUIRED))
        }
        val ids = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }
        // A fresh UUID gives each call its own correlation, so the decisions read below were made
        // for this call.
        val prefix = "executive-chat-options:$conversationId:${UUID.randomUUID()}"
        val snapshot = when (val answer = authority.authorise(selected, ids, prefix, null)) {
            is AccountAuthControlPlaneResult.Failure -> return signInOrUnavailable(answer)
            is AccountAuthControlPlaneResult.Success -> answer.value
        }
        // The expected account comes from the caller first, then the scope, then an earlier
        // admission.
        val expectedAccount = accountId ?: scope?.accountId ?: joins[conversationId]?.accountId
        if (expectedAccount != null && snapshot.accountId != expectedAccount) return forbidden("The signed-in account is not the account of this chat")
        // Checked even when the caller's [accountId] replaced the scope's account above.
        if (scope != null && snapshot.accountId != scope.accountId) return forbidden("The signed-in account is not the account of this chat")
        bindingFailure(snapshot, selected)?.let { return forbidden(it) }
        val choices = CanonicalExecutiveRuntimeRegistry.definitions.map { definition ->
            val id = definition.manifest.id
            // The mode is asked before the entitlement, so one reason is shown per executive.
            val reason = modeRefusal(id, selected) ?: entitlementRefusal(snapshot, selected, id, prefix)
            ExecutiveChatChoiceDto(id, definition.manifest.name, definition.manifest.title, reason == null, reason)
        }
        return ServiceResult.Ok(ExecutiveChatOptionsDto(selected, businesses, choices))
    }

    /**
     * The directory a customer scope sees before any chat exists: only the scope's own Business,
     * and only executives it may consult now (one needing approval or a security override is left
     * out). Reading it creates and runs nothing.
     */
    suspend fun customerDirectory(scope: RemoteConversationScope): ServiceResult<ExecutiveChatOptionsDto> {
        val memberships = when (val listed = authority.businesses()) {
            is AccountAuthControlPlaneResult.Failure -> return signInOrUnavailable(listed)
            is AccountAuthControlPlaneResult.Success -> listed.value
        }
        // A customer scope sees at most its own Business.
        val eligible = memberships.filter { eligibleBusiness(it) && it.id == scope.tenantId }
        if (eligible.isEmpty()) return ServiceResult.Ok(ExecutiveChatOptionsDto(scope.tenantId, reasonCode = MEMBERSHIP_REQUIRED))
        val ids = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }
        val prefix = "executive-chat-directory:${scope.accountId}:${UUID.randomUUID()}"
        val snapshot = when (val answer = authority.authorise(scope.tenantId, ids, prefix, null)) {
            is AccountAuthControlPlaneResult.Failure -> return signInOrUnavailable(answer)
            is AccountAuthControlPlaneResult.Success -> answer.value
        }
        if (snapshot.accountId != scope.accountId) return forbidden("The authority answered for another account")
        bindingFailure(snapshot, scope.tenantId)?.let { return forbidden(it) }
        // Unlike options, refused executives are left out entirely instead of listed as disabled.
        val choices = CanonicalExecutiveRuntimeRegistry.definitions.filter { definition ->
            val id = definition.manifest.id
            modeRefusal(id, scope.tenantId) == null && entitlementRefusal(snapshot, scope.tenantId, id, prefix) == null
        }.map { ExecutiveChatChoiceDto(it.manifest.id, it.manifest.name, it.manifest.title, true) }
        return ServiceResult.Ok(
            ExecutiveChatOptionsDto(
                scope.tenantId, eligible.map { ExecutiveChatBusinessDto(it.id, it.displayName) }, choices,
                reasonCode = if (choices.isEmpty()) ENTITLEMENT_REQUIRED else null,
            ),
        )
    }

    /**
     * Admits an official executive to [conversationId]. A chat bound to a customer first settles
     * that the caller is that customer (its Business and account); then consent and the executive's
     * identity are checked before anything else is asked, then the operating mode and the authority
     * (every time, a replay too). The admission, membership and notice are written together while
     * no reply streams. A replayed key answers with the admission it created, unchanged.
     */
    suspend fun join(conversationId: String, request: BringExecutiveRequest): ServiceResult<ExecutiveChatJoinDto> {
        // A null definition is reported only after the caller's scope is settled.
        val definition = CanonicalExecutiveRuntimeRegistry.definition(request.executiveId)
        val scope = if (conversations.conversationExists(conversationId)) {
            when (val bound = boundScope(conversationId)) {
                is Bound.Refused -> return bound.failure
                is Bound.Scope -> bound.scope
            }
        } else null
        if (scope != null && scope.tenantId != request.tenantId) return forbidden("This chat belongs to another Business")
        // The prefix derives from the key, so a replay asks under the same correlation,
        // "executive-chat-join:<key>:<executiveId>".
        val prefix = "executive-chat-join:${request.idempotencyKey}"
        // A chat bound to a customer is not addressable by another account at all: who asks is
        // settled before what they ask for.
        var snapshot: BusinessCommercialAuthorizationSnapshot? = null
        // Without a definition there is nothing to authorise yet. A bound chat then reaches the
        // VALIDATION answer at the definition check.
        if (scope != null && definition != null) {
            snapshot = when (val answer = authority.authorise(request.tenantId, listOf(definition.manifest.id), prefix, null)) {
                is AccountAuthControlPlaneResult.Failure -> return forbidden("${answer.code}: ${answer.message}")
                is AccountAuthControlPlaneResult.Success -> answer.value
            }
            if (snapshot.accountId != scope.accountId) return forbidden("The signed-in account is not the account of this chat")
        }
        if (!request.consented) return ServiceResult.Failure("VALIDATION", "Bringing an executive into a chat needs the customer's explicit consent")
        if (definition == null) return ServiceResult.Failure("VALIDATION", "${request.executiveId} is not an official executive")
        if (request.idempotencyKey.isBlank() || request.tenantId.isBlank()) return ServiceResult.Failure("VALIDATION", "A request key and a Business are required")
        // Checked again here because the scope lookup above is skipped for a chat that does not
        // exist.
        if (!conversations.conversationExists(conversationId)) return notFound(conversationId)
        // A key is tied to one chat, executive and Business; reusing it for anything else is a
        // CONFLICT.
        joins.byKey(request.idempotencyKey)?.let { stored ->
            if (stored.conversationId != conversationId || stored.executiveId != definition.manifest.id || stored.businessTenantId != request.tenantId) {
                return ServiceResult.Failure("CONFLICT", "This request key already admitted another executive or chat")
            }
        }
        val existing = joins[conversationId]
        // One executive per chat. The same key is a replay and continues, so it is authorised
        // afresh.
        if (existing != null && existing.idempotencyKey != request.idempotencyKey) {
            return ServiceResult.Failure("CONFLICT", "${existing.executiveName} already takes part in this chat")
        }
        val executiveId = definition.manifest.id
        modeRefusal(executiveId, request.tenantId)?.let { return forbidden("$it: ${definition.manifest.name} may not take part now") }
        // The early answer from the bound-chat check is reused instead of asking the authority
        // twice.
        val authorised = snapshot ?: when (val answer = authority.authorise(request.tenantId, listOf(executiveId), prefix, null)) {
            is AccountAuthControlPlaneResult.Failure -> return forbidden("${answer.code}: ${answer.message}")
            is AccountAuthControlPlaneResult.Success -> answer.value
        }
        // An existing admission's account wins over the scope's.
        val expectedAccount = existing?.accountId ?: scope?.accountId
        if (expectedAccount != null && authorised.accountId != expectedAccount) return forbidden("The signed-in account is not the account of this chat")
        (bindingFailure(authorised, request.tenantId) ?: entitlementRefusal(authorised, request.tenantId, executiveId, prefix))
            ?.let { return forbidden("$it: the Business may not consult ${definition.manifest.name}") }
        // A replay returns the stored admission once the checks pass; nothing is written.
        if (existing != null) return ServiceResult.Ok(existing)

        // The join and active-run checks are repeated inside the block, since a reply or another
        // join may have started after the checks above.
        return whileActivationInactive(conversationId) {
            if (conversations.hasActiveRun(conversationId)) {
                return@whileActivationInactive ServiceResult.Failure("STATE_CONFLICT", "A reply is streaming in this chat; stop it before an executive joins")
            }
            if (joins[conversationId] != null) return@whileActivationInactive ServiceResult.Failure("CONFLICT", "An executive already joined this chat")
            val now = Clock.System.now()
            val join = ExecutiveChatJoinDto(
                id = "exec-join-" + UUID.randomUUID(), conversationId = conversationId, executiveId = executiveId,
                executiveName = definition.manifest.name, executiveTitle = definition.manifest.title,
                accountId = authorised.accountId, businessTenantId = request.tenantId,
                idempotencyKey = request.idempotencyKey, joinedAt = now,
            )
            val notice = MessageDto(
                id = "msg-" + UUID.randomUUID(), conversationId = conversationId, authorId = executiveId, authorKind = MemberKind.EXECUTIVE,
                authorName = definition.manifest.name, kind = MessageKind.EXECUTIVE, createdAt = now,
                body = "${definition.manifest.name} (${definition.manifest.title}) joined this chat for ${authorised.business.displayName}.",
            )
            // The admission and its notice are written in one call.
            joins.admit(join, notice)
            // Sent after the write. The event names the signed-in user, while the notice is
            // authored by the executive.
            broadcaster.broadcast(EventEnvelope(EventType.MESSAGE_POSTED, now, EventPayload.MessagePosted(notice.id, conversationId, currentUserId())))
            ServiceResult.Ok(join)
        }
    }

    /**
     * Authorises governed work in [conversationId] for [accountId] and [tenantId], which must be
     * the chat's persisted scope and admission exactly; throws [ExecutiveChatAuthorityDeniedException]
     * otherwise or when the authority refuses.
     */
    suspend fun authoriseCurrentConversation(
        conversationId: String,
        userId: String,
        accountId: String,
        tenantId: String,
        provider: CommercialAuthorizationProviderRequirement? = null,
        correlationPrefix: String = "executive-chat-current:$conversationId:${UUID.randomUUID()}",
    ): BusinessCommercialAuthorizationSnapshot {
        // The customer scope is compared before the admission, so a scope change is reported as
        // such.
        val scope = customerConsumption(conversationId)
        if (scope != null && (scope.tenantId != tenantId || scope.accountId != accountId)) {
            throw ExecutiveChatAuthorityDeniedException("CONVERSATION_SCOPE_CHANGED: the chat's customer scope is not the one asked for by $userId")
        }
        val join = joins[conversationId] ?: throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_NOT_ADMITTED: no executive joined this chat")
        if (join.businessTenantId != tenantId || join.accountId != accountId) {
            throw ExecutiveChatAuthorityDeniedException("CONVERSATION_SCOPE_CHANGED: the chat's admission is for another account or Business")
        }
        val snapshot = when (val answer = authority.authorise(tenantId, listOf(join.executiveId), correlationPrefix, provider)) {
            is AccountAuthControlPlaneResult.Failure -> throw ExecutiveChatAuthorityDeniedException("${answer.code}: ${answer.message}")
            is AccountAuthControlPlaneResult.Success -> answer.value
        }
        val refusal = when {
            // The account that admitted the executive must still be the one the authority answers
            // for.
            snapshot.accountId != join.accountId -> "ACCOUNT_CHANGED: the signed-in account is not the account that admitted ${join.executiveName}"
            else -> bindingFailure(snapshot, tenantId) ?: entitlementRefusal(snapshot, tenantId, join.executiveId, correlationPrefix)
        }
        if (refusal != null) throw ExecutiveChatAuthorityDeniedException(refusal)
        return snapshot
    }

    /**
     * The governed execution hook of the quick-chat runtime: for a chat with an admitted executive
     * it returns the model the executive answers through, else [model] unchanged.
     */
    fun prepareExecution(
        conversationId: String,
        run: QuickChatRunDto,
        model: QuickChatResponseRuntime.ModelResolution.Available,
    ): QuickChatResponseRuntime.ModelResolution {
        // A chat without an admission keeps the ordinary model. Otherwise every field is copied
        // and only the stream is replaced.
        val join = joins[conversationId] ?: return model
        val provenance = ExecutiveProvenanceDto(join, workItemId(run.id), run.id)
        val governed = QuickChatResponseRuntime.ModelResolution.Available(
            model.modelId, model.identifier, model.displayName, model.providerId, model.provider, model.executionLocation,
            stream = { prompt -> governedReply(conversationId, run, join, model, prompt) },
        )
        // executive is set after construction, so the runtime can attribute the reply and its
        // provenance.
        governed.executive = QuickChatResponseRuntime.ExecutiveAnswer(join.executiveId, join.executiveName, provenance)
        return governed
    }

    /** Cancels the governed work of runs a stopped process left behind; it is never sent again. */
    fun recoverInterrupted(runs: List<QuickChatRunDto>) {
        // settle ignores missing or already final items, so recovering the same runs twice changes
        // nothing.
        runs.mapNotNull { it.executiveProvenance }.forEach { provenance ->
            settle(Id(provenance.workItemId), WorkItemStatus.CANCELLED, "The host stopped during the governed reply")
        }
    }

    /**
     * One governed reply: its work item is created, the mode and the authority are asked, and
     * only then the executive's model is called; its text stays private until it completed.
     */
    private fun governedReply(
        conversationId: String,
        run: QuickChatRunDto,
        join: ExecutiveChatJoinDto,
        model: QuickChatResponseRuntime.ModelResolution.Available,
        prompt: String,
    ): Flow<ModelStreamEvent> = flow {
        // Fails before a work item exists when the registry no longer knows the executive.
        val definition = checkNotNull(CanonicalExecutiveRuntimeRegistry.definition(join.executiveId)) { "${join.executiveId} is no official executive" }
        // The work item is created before any check, so every refusal below leaves a settled
        // record.
        val item = createWork(run, join)
        val mode = modeAuthority(item, join.businessTenantId)
        if (!mode.allowed) {
            settle(item.id, WorkItemStatus.BLOCKED, mode.reasonCode)
            throw ExecutiveChatAuthorityDeniedException("${mode.reasonCode}: ${join.executiveName} may not answer now")
        }
        // The prefix derives from the run id, and the usage correlation below reuses it, so the
        // authorised and recorded uses match.
        val prefix = "executive-chat-run:${run.id}"
        val requirement = CommercialAuthorizationProviderRequirement(model.providerId, model.providerType?.name, model.identifier)
        try {
            val snapshot = authoriseCurrentConversation(conversationId, currentUserId(), join.accountId, join.businessTenantId, requirement, prefix)
            // Both outcomes are recorded per run, with the decisions and gates the authority
            // returned.
            joins.recordAuthorization(run.id, conversationId, true, authorizationPayload(null, snapshot))
        } catch (denied: ExecutiveChatAuthorityDeniedException) {
            joins.recordAuthorization(run.id, conversationId, false, authorizationPayload(denied.message, null))
            settle(item.id, WorkItemStatus.FAILED, denied.message)
            throw denied
        }
        // Any exception from the policy blocks the item and reaches the caller unchanged.
        try {
            streamPolicy(conversationId)
        } catch (refused: Exception) {
            settle(item.id, WorkItemStatus.BLOCKED, refused.message ?: "Refused by policy")
            throw refused
        }
        // Work moves to IN_PROGRESS only after every check has passed.
        executionState.transition(item.id, WorkItemStatus.IN_PROGRESS)
        objective(item.objectiveId, item.executiveId, ObjectiveStatus.IN_PROGRESS)
        val text = try {
            val buffer = StringBuilder()
            val adapter = modelProvider()
            // The blocking adapter runs on IO and can be interrupted, so stopping the coroutine
            // interrupts the call. Chunks are buffered and shown to nobody yet.
            runInterruptible(Dispatchers.IO) { adapter.stream(governedPrompt(definition, join, prompt)) { chunk -> buffer.append(chunk) } }
            buffer.toString()
        } catch (cancelled: CancellationException) {
            settle(item.id, WorkItemStatus.CANCELLED, "The governed reply was stopped")
            throw cancelled
        } catch (failure: Exception) {
            settle(item.id, WorkItemStatus.FAILED, failure.message ?: failure.javaClass.simpleName)
            throw failure
        }
        if (text.isBlank()) {
            settle(item.id, WorkItemStatus.FAILED, "The executive's model returned no text")
            throw IllegalStateException("The executive's model returned no text")
        }
        // A governed reply is shown only once its use is recorded against the Business.
        val usage = RuntimeUsageEvent(join.businessTenantId, join.executiveId, "$prefix:${join.executiveId}", "executive-chat-usage:${run.id}")
        // When usage cannot be recorded, the item fails and the buffered text is discarded.
        if (authority.recordUsage(usage) is AccountAuthControlPlaneResult.Failure) {
            settle(item.id, WorkItemStatus.FAILED, "USAGE_NOT_RECORDED")
            throw ExecutiveChatAuthorityDeniedException("USAGE_NOT_RECORDED: the governed use could not be recorded")
        }
        // The item completes before the text is emitted as one event holding the whole reply.
        settle(item.id, WorkItemStatus.COMPLETED, null)
        emit(ModelStreamEvent.Text(text))
    }

    /** The work item (under an objective of its own) that one governed reply runs as. */
    private fun createWork(run: QuickChatRunDto, join: ExecutiveChatJoinDto): WorkItem {
        val now = Clock.System.now()
        // Both ids derive from the run id, which lets recovery find the item from the run's
        // provenance.
        val objectiveId = objectiveId(run.id)
        // The objective starts PROPOSED and moves to IN_PROGRESS only when the model call begins.
        executives.upsertObjective(
            ExecutiveObjective(
                objectiveId, join.executiveId, "Answer in chat ${run.conversationId}", "Advice for the chat message ${run.userMessageId}",
                listOf("A validated advisory reply"), ObjectiveStatus.PROPOSED, now, now, tenantId = join.businessTenantId,
            ),
        )
        // Budget: 32,000 input plus 4,000 output tokens gives a 36,000 total. The timeout is 120
        // s.
        val item = WorkItem(
            id = Id(workItemId(run.id)), executiveId = join.executiveId, objectiveId = objectiveId,
            title = "Executive chat reply", objectiveDescription = "Answer message ${run.userMessageId} of chat ${run.conversationId}",
            status = WorkItemStatus.QUEUED, priority = 1, kind = WorkItemKind.ANALYSIS,
            acceptanceCriteria = listOf("An advisory reply to the chat's latest message"),
            budget = TokenBudget(MAX_INPUT_TOKENS, MAX_OUTPUT_TOKENS, MAX_INPUT_TOKENS + MAX_OUTPUT_TOKENS),
            timeoutMs = TIMEOUT_MS, createdAt = now, modelId = run.modelDefinitionId, tenantId = join.businessTenantId,
        )
        executives.insertWorkItem(item)
        return item
    }

    /**
     * Ends a governed work item as [status] (from whatever open state it is in) with its
     * objective: a stopped or interrupted reply cancels both, a refused one blocks the objective.
     */
    private fun settle(id: Id, status: WorkItemStatus, reason: String?) {
        // A missing or final item is left alone, so a late settle cannot overwrite COMPLETED,
        // FAILED or CANCELLED.
        val item = executives.loadWorkItem(id) ?: return
        if (item.status in FINAL) return
        // The status just read is passed as the expected current status.
        executives.updateWorkItemStatus(id, item.status, status, reason)
        objective(
            item.objectiveId, item.executiveId,
            when (status) {
                // FAILED and BLOCKED items both leave the objective BLOCKED.
                WorkItemStatus.COMPLETED -> ObjectiveStatus.COMPLETED
                WorkItemStatus.CANCELLED -> ObjectiveStatus.CANCELLED
                else -> ObjectiveStatus.BLOCKED
            },
        )
    }

    private fun objective(id: String, executiveId: String, status: ObjectiveStatus) {
        // An objective not found for this executive is skipped without error.
        val current = executives.loadObjectives(executiveId).firstOrNull { it.id == id } ?: return
        executives.upsertObjective(current.copy(status = status, updatedAt = Clock.System.now()))
    }

    // Sections are joined by blank lines, and the chat text comes last.
    private fun governedPrompt(
        definition: CanonicalExecutiveRuntimeRegistry.Definition,
        join: ExecutiveChatJoinDto,
        chat: String,
    ): String = listOf(
        "You are ${definition.manifest.name}, ${definition.manifest.title}, taking part in a customer's chat.",
        "Mission: ${definition.charter.mission}.",
        "You advise only: you take no action and change nothing outside this reply.",
        "Business: ${join.businessTenantId}.",
        chat,
    ).joinToString("\n\n")

    // Decisions and gates are stored as "tenant:correlation:allowed:reason" strings; a refusal has
    // no snapshot and stores empty lists.
    private fun authorizationPayload(refusal: String?, snapshot: BusinessCommercialAuthorizationSnapshot?): String =
        storedJson.encodeToString(
            AuthorizationRecord(
                refusal = refusal,
                accountId = snapshot?.accountId,
                decisions = snapshot?.decisions?.map { "${it.tenantId}:${it.correlationId}:${it.allowed}:${it.reasonCode}" }.orEmpty(),
                gates = snapshot?.gates?.map { "${it.tenantId}:${it.correlationId}:${it.allowed}:${it.denialReason}" }.orEmpty(),
            ),
        )

    @Serializable
    private data class AuthorizationRecord(val refusal: String?, val accountId: String?, val decisions: List<String>, val gates: List<String>)

    /** Why [executiveId]'s operating mode refuses chat advice for [tenantId] now, or null. */
    private fun modeRefusal(executiveId: String, tenantId: String): String? {
        val now = Clock.System.now()
        // The probe is only shown to the mode authority and never stored; its fixed id and empty
        // objective mark it as not real work.
        val probe = WorkItem(
            id = Id("exec-chat-mode-probe"), executiveId = executiveId, objectiveId = "", title = "Executive chat advice",
            objectiveDescription = "Advice in a customer chat", status = WorkItemStatus.QUEUED, priority = 1, kind = WorkItemKind.ANALYSIS,
            acceptanceCriteria = emptyList(), budget = TokenBudget(MAX_INPUT_TOKENS, MAX_OUTPUT_TOKENS, MAX_INPUT_TOKENS + MAX_OUTPUT_TOKENS),
            timeoutMs = TIMEOUT_MS, createdAt = now, tenantId = tenantId,
        )
        val decision = modeAuthority(probe, tenantId)
        return if (decision.allowed) null else decision.reasonCode
    }

    /**
     * Why the snapshot does not describe [tenantId] as an active Business of its account (a
     * personal, suspended, role-less or other tenant, or entries naming another tenant or
     * account), or null when it does.
     */
    private fun bindingFailure(snapshot: BusinessCommercialAuthorizationSnapshot, tenantId: String): String? = when {
        // The Business is checked first, then its eligibility, then every entry's tenant and
        // account, including entries for other correlations.
        snapshot.business.id != tenantId -> "BUSINESS_MISMATCH"
        !eligibleBusiness(snapshot.business) -> "ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED"
        snapshot.decisions.any { it.tenantId != tenantId || it.accountId != snapshot.accountId } -> "AUTHORIZATION_SCOPE_MISMATCH"
        snapshot.gates.any { it.tenantId != tenantId || it.accountId != snapshot.accountId } -> "AUTHORIZATION_SCOPE_MISMATCH"
        else -> null
    }

    /**
     * Why the snapshot does not let the Business consult [executiveId] now, or null: exactly one
     * allowing decision and one allowing gate, bound to the executive, the correlation and active
     * commercial enforcement, neither needing approval nor a security override.
     */
    private fun entitlementRefusal(snapshot: BusinessCommercialAuthorizationSnapshot, tenantId: String, executiveId: String, prefix: String): String? {
        // Example: prefix "executive-chat-join:k1" and executive "exec-a" give
        // "executive-chat-join:k1:exec-a".
        val correlation = "$prefix:$executiveId"
        val decisions = snapshot.decisions.filter { it.correlationId == correlation }
        val gates = snapshot.gates.filter { it.correlationId == correlation }
        // No matching entries, or more than one, count as missing.
        val decision = decisions.singleOrNull() ?: return "AUTHORIZATION_MISSING"
        val gate = gates.singleOrNull() ?: return "AUTHORIZATION_MISSING"
        return when {
            // Denials are reported first, then approval and override requirements, then mismatched
            // subject, enforcement or tenant.
            !decision.allowed -> decision.reasonCode.name
            !gate.allowed -> gate.denialReason ?: "ENTITLEMENT_INACTIVE"
            decision.approvalRequired -> "APPROVAL_REQUIRED"
            gate.securityOverrideActive -> "SECURITY_OVERRIDE_REQUIRED"
            decision.capability != "$CAPABILITY_PREFIX$executiveId" || gate.subjectKey != executiveId -> "AUTHORIZATION_SUBJECT_MISMATCH"
            decision.enforcementMode != CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT ||
                gate.enforcementMode != CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT -> "COMMERCIAL_ENFORCEMENT_INACTIVE"
            decision.tenantId != tenantId || gate.tenantId != tenantId -> "AUTHORIZATION_SCOPE_MISMATCH"
            else -> null
        }
    }

    // The account must hold a role in the Business; kind and status must match exactly.
    private fun eligibleBusiness(tenant: AccountTenant) = tenant.kind == "BUSINESS" && tenant.status == "ACTIVE" && tenant.role != null

    private sealed interface Bound {
        data class Scope(val scope: RemoteConversationScope?) : Bound
        data class Refused(val failure: ServiceResult.Failure) : Bound
    }

    /** The chat's customer scope; a chat outside this service's [accessScope] is refused. */
    private fun boundScope(conversationId: String): Bound {
        val scope = customerConsumption(conversationId)
        // Scopes are compared by equality. With [accessScope] set, a chat with no customer scope
        // is refused too.
        if (accessScope != null && scope != accessScope) return Bound.Refused(forbidden("This chat is outside the customer scope served here"))
        return Bound.Scope(scope)
    }

    // A 401 is answered as Ok with requiresSignIn, so the caller can prompt a sign-in instead of
    // showing an error.
    private fun signInOrUnavailable(failure: AccountAuthControlPlaneResult.Failure): ServiceResult<ExecutiveChatOptionsDto> =
        if (failure.status == 401) ServiceResult.Ok(ExecutiveChatOptionsDto(requiresSignIn = true, reasonCode = "UNAUTHENTICATED"))
        else ServiceResult.Failure("UNAVAILABLE", "Account authority unavailable: ${failure.code}")

    private fun forbidden(message: String) = ServiceResult.Failure("FORBIDDEN", message)

    private fun notFound(conversationId: String) = ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")

    private companion object {
        const val MEMBERSHIP_REQUIRED = "ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED"
        const val ENTITLEMENT_REQUIRED = "ENTITLEMENT_REQUIRED"
        const val CAPABILITY_PREFIX = "executive-chat-advice:"
        const val MAX_INPUT_TOKENS = 32_000L
        const val MAX_OUTPUT_TOKENS = 4_000L
        const val TIMEOUT_MS = 120_000L
        val FINAL = setOf(WorkItemStatus.COMPLETED, WorkItemStatus.FAILED, WorkItemStatus.CANCELLED)
        // encodeDefaults writes null and empty fields, so every stored record has the same keys.
        val storedJson = Json { encodeDefaults = true }

        // Derived from the run id alone, so recovery needs only the run's provenance.
        fun workItemId(runId: String) = "exec-chat-work-$runId"
        fun objectiveId(runId: String) = "exec-chat-objective-$runId"
    }
}
