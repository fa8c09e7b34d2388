package app.host.conversation

import app.host.attachment.AttachmentService
import app.host.persistence.ConversationIdempotencyConflict
import app.host.persistence.ConversationRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessagePageDto
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import kotlinx.datetime.Clock

/**
 * Creates, changes and deletes conversations and stores the user's messages, validating every
 * request before anything is written. [modelAvailability] answers why a chosen model (and
 * provider) cannot be used, or null when it can; [userId] is the signed-in user.
 */
class ConversationService(
    private val conversations: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val modelAvailability: (modelId: String, providerId: String?) -> String? = { _, _ -> null },
    private val userId: () -> String = { "user-local" },
) {
    // Checks run before any write: the title, then the mode's member rule, then a quick chat's
    // settings. A repository idempotency conflict becomes a CONFLICT result rather than an
    // exception.
    fun createConversation(request: CreateConversationRequest): ServiceResult<String> {
        validTitle(request.title)?.let { return it }
        if (request.mode == ConversationMode.QUICK_CHAT) {
            if (request.memberAgentIds.isNotEmpty()) return validation("A quick chat is answered by a model directly and takes no agent members")
            // A missing configuration is checked as the default one. The repository still receives
            // the request's own null.
            checkConfiguration(request.quickChatConfiguration ?: QuickChatConfigurationDto())?.let { return it }
        } else if (request.memberAgentIds.isEmpty()) {
            return validation("An agent conversation needs at least one agent member")
        }
        // The title is stored trimmed, matching validTitle, which measures the trimmed length.
        return try {
            ServiceResult.Ok(
                conversations.createConversation(
                    request.idempotencyKey, request.type, request.title?.trim(), request.memberAgentIds, userId(),
                    request.mode, request.quickChatConfiguration,
                ),
            )
        } catch (conflict: ConversationIdempotencyConflict) {
            // The exception's message may be null, so a fixed text stands in.
            ServiceResult.Failure("CONFLICT", conflict.message ?: "Request key conflict")
        }
    }

    /**
     * Opens the workspace's root chat [conversationId], creating it on first use, and returns its
     * newest [historyLimit] messages.
     */
    fun openOrCreateRootChat(conversationId: String, workspaceId: String, userId: String, historyLimit: Int): MessagePageDto {
        // The chat is ensured before it is read, so the first open returns a page instead of
        // failing. historyLimit is passed as given, not clamped to 1..200 as in messages().
        conversations.ensureRootConversation(conversationId, workspaceId, userId)
        return conversations.messagePageBeforeCursor(conversationId, null, historyLimit)
    }

    // userId() is read on every call, so the listing follows whoever is signed in at that moment.
    fun listConversations(): List<ConversationDto> = conversations.listConversations(userId())

    /** The chat as the signed-in user sees it; null when it does not exist or they are not a member. */
    fun getConversation(conversationId: String): ConversationDetailDto? = conversations.getConversation(conversationId, userId())

    /** Up to [limit] messages before sequence [beforeSeq], oldest first; null for a chat the user cannot see. */
    fun messages(conversationId: String, beforeSeq: Long?, limit: Int): MessagePageDto? =
        getConversation(conversationId)?.let { conversations.messagePageBeforeCursor(conversationId, beforeSeq, limit.coerceIn(1, 200)) }

    fun message(messageId: String): MessageDto? = conversations.messageById(messageId)

    /** Every message of [conversationId], oldest first. */
    fun listMessages(conversationId: String): ServiceResult<List<MessageDto>> =
        if (getConversation(conversationId) != null) ServiceResult.Ok(conversations.listMessages(conversationId))
        else ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")

    /** Stores the user's message in [conversationId]; the path's chat wins over any id in the request. */
    fun postMessage(conversationId: String, request: PostMessageRequest): ServiceResult<String> =
        post(conversationId, request, null)

    // Request checks that need no storage come first, then the chat's existence, then attachments.
    // With a null [attachments], any attachment id is refused, so postMessage(conversationId,
    // request) can only store text.
    internal fun post(conversationId: String, request: PostMessageRequest, attachments: AttachmentService?): ServiceResult<String> {
        // Lengths count UTF-16 characters. A whitespace-only key counts as blank.
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > MAX_KEY) return validation("A request key of 1 to $MAX_KEY characters is required")
        if (request.content.isBlank()) return validation("A message needs text")
        // The limit applies to the untrimmed text, so surrounding whitespace counts toward
        // 100,000.
        if (request.content.length > MAX_MESSAGE) return validation("A message may hold at most $MAX_MESSAGE characters")
        if (!conversations.conversationExists(conversationId)) {
            // A key already used in a chat that has since gone must not look like a fresh request.
            return if (conversations.request(ConversationRepository.MESSAGE, request.idempotencyKey) != null) {
                validation("This request key belongs to another conversation")
            } else {
                ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")
            }
        }
        if (request.attachmentIds.isNotEmpty()) {
            // One attachment not found in this chat refuses the whole message; nothing is stored.
            if (attachments == null || request.attachmentIds.any { attachments.get(it, conversationId) == null }) {
                return validation("Every attachment must belong to this conversation")
            }
        }
        // Read once, so the stored author and the broadcast author are the same user even if the
        // lambda's answer changes.
        val user = userId()
        return when (val outcome = conversations.postUserMessage(conversationId, request.idempotencyKey, user, request.content, request.attachmentIds)) {
            is ConversationRepository.PostOutcome.Stored -> {
                // A replayed key returns the original message id without a second MESSAGE_POSTED
                // event.
                if (!outcome.replayed) {
                    broadcaster.broadcast(
                        EventEnvelope(EventType.MESSAGE_POSTED, Clock.System.now(), EventPayload.MessagePosted(outcome.messageId, conversationId, user)),
                    )
                }
                ServiceResult.Ok(outcome.messageId)
            }
            // This gives the same answer as a key seen for a chat that no longer exists.
            ConversationRepository.PostOutcome.OtherChat -> validation("This request key belongs to another conversation")
            ConversationRepository.PostOutcome.Conflict -> ServiceResult.Failure("CONFLICT", "This request key was used for a different message")
        }
    }

    /**
     * Destroys the chat with its messages, members, runs and attachment records. It needs explicit
     * confirmation, is refused while a reply streams or when governed sessions made the chat an
     * audit record, and replays exactly for a repeated key.
     */
    fun deleteConversation(conversationId: String, request: DeleteConversationRequest): ServiceResult<Unit> {
        // Confirmation is checked before the key, so an unconfirmed request never reaches storage.
        if (!request.confirm) return validation("Deleting a conversation is permanent: confirm it explicitly")
        if (request.idempotencyKey.isBlank()) return validation("A request key is required")
        // The replay lookup runs before the existence check. After a successful delete the chat is
        // gone, so a retry with the same key must be answered here, not with NOT_FOUND.
        conversations.request(ConversationRepository.DELETE, request.idempotencyKey)?.let { stored ->
            return if (stored.conversationId == conversationId) ServiceResult.Ok(Unit)
            else ServiceResult.Failure("CONFLICT", "This request key already deleted another conversation")
        }
        if (!conversations.conversationExists(conversationId)) return ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")
        // The governed-session refusal wins over the streaming one, because waiting for the run to
        // stop would not make the chat deletable.
        if (conversations.hasGovernedSession(conversationId)) {
            return ServiceResult.Failure("STATE_CONFLICT", "This conversation holds governed sessions and cannot be destroyed; archive it instead")
        }
        if (conversations.hasActiveRun(conversationId)) {
            return ServiceResult.Failure("STATE_CONFLICT", "A response is still streaming in this conversation; stop it first")
        }
        // The key goes with the delete; the DELETE key lookup above reads it back by that key.
        conversations.deleteConversation(conversationId, request.idempotencyKey)
        return ServiceResult.Ok(Unit)
    }

    fun updateConversation(conversationId: String, request: UpdateConversationRequest): ServiceResult<Unit> {
        validTitle(request.title)?.let { return it }
        // A false result from the repository is reported as NOT_FOUND. Only the title is
        // normalised; the other fields go as sent.
        return if (conversations.updateConversation(conversationId, userId(), request.copy(title = request.title?.trim()))) ServiceResult.Ok(Unit)
        else ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")
    }

    /** Saves new chat settings (and optionally a name) atomically, only against the current revision. */
    fun updateQuickChatSettings(conversationId: String, request: UpdateQuickChatSettingsRequest): ServiceResult<QuickChatSettingsDto> {
        // Validation runs first, so an invalid request is VALIDATION even for a chat that is not a
        // quick chat.
        validTitle(request.title)?.let { return it }
        checkConfiguration(request.configuration)?.let { return it }
        conversations.quickChatSettings(conversationId)
            ?: return ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId is not a quick chat")
        // A null revision means [expectedRevision] is no longer current; nothing is saved and the
        // client must reload.
        val revision = conversations.updateQuickChatSettings(conversationId, request.expectedRevision, request.configuration, request.title?.trim())
            ?: return ServiceResult.Failure("CONFLICT", "The settings changed since revision ${request.expectedRevision}; reload them")
        // The answer carries the new revision with the configuration as submitted.
        return ServiceResult.Ok(QuickChatSettingsDto(revision, request.configuration))
    }

    // Returns the first failure: a provider without a model, then text lengths, then model
    // availability (code UNAVAILABLE), or null.
    private fun checkConfiguration(configuration: QuickChatConfigurationDto): ServiceResult.Failure? {
        val model = configuration.preferredModelDefinitionId
        if (model == null && configuration.preferredProviderId != null) return validation("A provider can only be chosen together with a model")
        val texts = listOf(
            configuration.persona, configuration.responsibility, configuration.instructions, configuration.communicationStyle,
            configuration.answerStyle, configuration.formatInstructions, configuration.safetyInstructions,
        )
        // Each of the seven texts is limited on its own; a null text counts as 0 characters.
        if (texts.any { (it?.length ?: 0) > MAX_INSTRUCTION }) return validation("Chat settings texts may hold at most $MAX_INSTRUCTION characters")
        // Availability is asked only when a model is chosen. The default answer is always null,
        // which accepts every model.
        if (model != null) modelAvailability(model, configuration.preferredProviderId)?.let { return ServiceResult.Failure("UNAVAILABLE", it) }
        return null
    }

    // A null title passes, since it means no name was given. A blank title fails. The limit
    // applies after trimming: 125 characters with 5 surrounding spaces pass as 120.
    private fun validTitle(title: String?): ServiceResult.Failure? =
        if (title != null && (title.isBlank() || title.trim().length > MAX_TITLE)) validation("A chat name needs 1 to $MAX_TITLE characters") else null

    private fun validation(message: String) = ServiceResult.Failure("VALIDATION", message)

    // The second overload's lambda types erase to the same JVM signature as the first; its
    // @JvmName keeps the two apart on the JVM.
    companion object {
        /** The service as the upload-validation test names its collaborators. */
        operator fun invoke(
            repository: ConversationRepository,
            broadcaster: RealtimeBroadcaster,
            resolvePeer: (String, String?) -> String?,
            currentUserId: () -> String,
        ) = ConversationService(repository, broadcaster, resolvePeer, currentUserId)

        /** The service as the live grounding run names its collaborators; a host with no user yet cannot write. */
        @JvmName("bySingleUser")
        operator fun invoke(
            conversations: ConversationRepository,
            realtime: RealtimeBroadcaster,
            connectorIdResolver: (String, String?) -> String?,
            singleUserId: () -> String?,
        ) = ConversationService(conversations, realtime, connectorIdResolver) { checkNotNull(singleUserId()) { "No user is signed in on this host" } }

        /**
         * The service for one signed-in user, as the reliability harnesses name the user's lookup;
         * the local user acts when none is given.
         */
        operator fun invoke(
            conversations: ConversationRepository,
            broadcaster: RealtimeBroadcaster,
            userIdResolver: (() -> String)? = null,
            getActor: (() -> String)? = null,
            allowedUserId: (() -> String)? = null,
        ) = ConversationService(conversations, broadcaster, userId = userIdResolver ?: getActor ?: allowedUserId ?: { "user-local" })

        // All limits count UTF-16 characters.
        const val MAX_TITLE = 120
        const val MAX_INSTRUCTION = 16_000
        const val MAX_MESSAGE = 100_000
        const val MAX_KEY = 400
    }
}

/** Stores the user's message with [attachments] (which must already belong to the chat). */
fun ConversationService.postMessage(
    conversationId: String,
    request: PostMessageRequest,
    attachments: AttachmentService?,
): ServiceResult<String> = post(conversationId, request, attachments)

