package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The shape of membership. It is chosen at creation, separately from the ConversationMode.
 */
@Serializable
enum class ConversationType { ONE_TO_ONE, GROUP }

/** AGENT conversations are answered by agent members; QUICK_CHAT ones by a model directly, with chat-owned settings. */
@Serializable
enum class ConversationMode { AGENT, QUICK_CHAT }

/**
 * What produced a message. It is stored next to authorKind, so a reader needs both to place a
 * message.
 */
@Serializable
enum class MessageKind { HUMAN, AGENT, MODEL, EXECUTIVE, ERROR, AGENT_QUESTION_PREVIEW }

/**
 * A quick-chat turn is either the user's or the assistant's; there is no third role.
 */
@Serializable
enum class ConversationMessageRole { USER, ASSISTANT }

/** Token counts exactly as the provider reported them; never estimated from text or chunks. */
@Serializable
data class ModelUsageDto(
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val totalTokens: Long? = null,
)

/**
 * The settings a quick chat owns instead of an agent: the [persona] the model acts as, its
 * instructions and styles, the assistant's display [name], and an optional preferred model (a
 * provider is only valid together with a model).
 */
@Serializable
data class QuickChatConfigurationDto(
    val persona: String? = null,
    val responsibility: String? = null,
    val instructions: String? = null,
    val communicationStyle: String? = null,
    val answerStyle: String? = null,
    val formatInstructions: String? = null,
    val safetyInstructions: String? = null,
    val preferredModelDefinitionId: String? = null,
    val preferredProviderId: String? = null,
    val toolGroups: List<String> = emptyList(),
    val name: String? = null,
) {
    /**
     * A getter-only alias of [instructions]. It has no backing field, so kotlinx.serialization
     * neither writes nor reads it.
     */
    val instruction: String? get() = instructions
}

/** The configuration as the settings editor names it (`initialInstruction`, `preferredProviderConfigId`). */
@JvmName("quickChatConfigurationWithInitialInstruction")
fun QuickChatConfigurationDto(
    persona: String? = null,
    initialInstruction: String?,
    preferredModelDefinitionId: String? = null,
    preferredProviderConfigId: String? = null,
) = QuickChatConfigurationDto(
    persona = persona,
    instructions = initialInstruction,
    preferredModelDefinitionId = preferredModelDefinitionId,
    preferredProviderId = preferredProviderConfigId,
)

/** A model choice with the provider named as a provider config. */
@JvmName("quickChatConfigurationWithProviderConfig")
fun QuickChatConfigurationDto(preferredModelDefinitionId: String? = null, preferredProviderConfigId: String?) =
    QuickChatConfigurationDto(preferredModelDefinitionId = preferredModelDefinitionId, preferredProviderId = preferredProviderConfigId)

/** A model choice by model and provider instance. */
@JvmName("quickChatConfigurationByInstance")
fun QuickChatConfigurationDto(name: String?, instruction: String?, modelInstanceId: String, providerInstanceId: String?) =
    QuickChatConfigurationDto(name = name, instructions = instruction, preferredModelDefinitionId = modelInstanceId, preferredProviderId = providerInstanceId)

/** A bare model choice. */
@JvmName("quickChatConfigurationByModel")
fun QuickChatConfigurationDto(modelId: String, providerId: String?) =
    QuickChatConfigurationDto(preferredModelDefinitionId = modelId, preferredProviderId = providerId)

/** The settings as a role with a system prompt and a chosen model configuration. */
@JvmName("quickChatConfigurationByRole")
fun QuickChatConfigurationDto(roleName: String?, systemPrompt: String?, modelConfigurationId: String, providerId: String) =
    QuickChatConfigurationDto(persona = roleName, instructions = systemPrompt, preferredModelDefinitionId = modelConfigurationId, preferredProviderId = providerId)

/** The chat's settings and the revision an update must quote. */
@Serializable
data class QuickChatSettingsDto(val revision: Long, val configuration: QuickChatConfigurationDto)

/**
 * Without [mode] a conversation is an AGENT chat. [quickChatConfiguration] holds the chat-owned
 * settings that only a QUICK_CHAT uses. [memberAgentIds] defaults to empty, as a quick chat has no
 * agent members to list.
 */
@Serializable
data class CreateConversationRequest(
    val idempotencyKey: String,
    val type: ConversationType,
    val title: String? = null,
    val memberAgentIds: List<String> = emptyList(),
    val mode: ConversationMode = ConversationMode.AGENT,
    val quickChatConfiguration: QuickChatConfigurationDto? = null,
)

/** The create request as the chat client names it. */
@JvmName("createConversationRequestByClientKey")
fun CreateConversationRequest(
    clientRequestKey: String,
    conversationType: ConversationType,
    mode: ConversationMode,
    quickChatConfiguration: QuickChatConfigurationDto?,
) = CreateConversationRequest(clientRequestKey, conversationType, null, emptyList(), mode, quickChatConfiguration)

/** The create request keyed by the client's manifest id, without agent members. */
@JvmName("createConversationRequestByManifest")
fun CreateConversationRequest(
    manifestId: String,
    type: ConversationType,
    title: String?,
    quickChatConfiguration: QuickChatConfigurationDto?,
    mode: ConversationMode,
) = CreateConversationRequest(manifestId, type, title, emptyList(), mode, quickChatConfiguration)

/**
 * Returns only the new conversation's id.
 */
@Serializable
data class CreateConversationResponse(val conversationId: String)

/** A partial edit of a conversation: a rename, and the user's own pin, mute and archive flags. */
@Serializable
data class UpdateConversationRequest(
    val title: String? = null,
    val archived: Boolean? = null,
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
)

/** Deletion is destructive, so it needs [confirm]; the key makes a repeated delete replay its result. */
@Serializable
data class DeleteConversationRequest(val idempotencyKey: String, val confirm: Boolean = false)

/**
 * [conversationId] may be omitted because the path names the conversation, and the path always
 * wins over this field.
 */
@Serializable
data class PostMessageRequest(
    val idempotencyKey: String,
    val conversationId: String? = null,
    val content: String,
    val attachmentIds: List<String> = emptyList(),
)

/** The post request with the target given as `agentId`; the path's conversation always wins. */
@JvmName("postMessageRequestByAgent")
fun PostMessageRequest(idempotencyKey: String, agentId: String, content: String) =
    PostMessageRequest(idempotencyKey = idempotencyKey, conversationId = agentId, content = content)

/** The post request with attachments and the target given as `agentId`. */
@JvmName("postMessageRequestByAgentWithAttachments")
fun PostMessageRequest(idempotencyKey: String, agentId: String, content: String, attachmentIds: List<String>) =
    PostMessageRequest(idempotencyKey = idempotencyKey, conversationId = agentId, content = content, attachmentIds = attachmentIds)

/** The post request keyed by the client's manifest id, the text given as [body]; null [attachmentIds] sends none. */
@JvmName("postMessageRequestByManifest")
fun PostMessageRequest(manifestId: String, conversationId: String, body: String, attachmentIds: List<String>?) =
    PostMessageRequest(manifestId, conversationId, body, attachmentIds.orEmpty())

/** A user turn sent over HTTP; the conversation comes from the path. */
@Serializable
data class SendConversationMessageRequest(val idempotencyKey: String, val content: String, val attachmentIds: List<String> = emptyList())

/** The stored user message and, in a quick chat, the reply run it started. */
@Serializable
data class SendConversationMessageResponse(
    val message: MessageDto,
    val quickChatRun: QuickChatRunDto? = null,
    val workflow: String? = null,
) {
    // Derived from [message] with no backing field, so the serialized body carries the id only
    // inside message.
    val messageId: String get() = message.id
}

/** The send response under the name the message client uses. */
typealias PostMessageResponse = SendConversationMessageResponse

/**
 * Replaces the configuration under an idempotency key. Unlike UpdateQuickChatSettingsRequest, it
 * quotes no revision.
 */
@Serializable
data class UpdateQuickChatConfigurationRequest(val idempotencyKey: String, val configuration: QuickChatConfigurationDto)

/**
 * Echoes the updated conversation together with the configuration the update stored.
 */
@Serializable
data class UpdateQuickChatConfigurationResponse(val conversation: ConversationDetailDto, val configuration: QuickChatConfigurationDto)

/** An optimistic settings update: [expectedRevision] must be current; [title] renames the chat in the same save. */
@Serializable
data class UpdateQuickChatSettingsRequest(
    val expectedRevision: Long,
    val configuration: QuickChatConfigurationDto,
    val title: String? = null,
)

/**
 * [triggerMessageId] is the user message the reply answers; the run reports it as its
 * userMessageId.
 */
@Serializable
data class StartQuickChatResponseRequest(val idempotencyKey: String, val triggerMessageId: String)

/**
 * [runId] may be null, so a stop can be sent without naming a run.
 */
@Serializable
data class StopQuickChatResponseRequest(val idempotencyKey: String, val runId: String? = null)

/**
 * A member as the detail view lists it. The conversation list uses the richer
 * ConversationMemberSummaryDto instead.
 */
@Serializable
data class ConversationMemberDto(val id: String, val kind: MemberKind, val name: String)

/**
 * [quickChatSettings] is nullable, and it carries the revision a settings update must quote.
 * [executiveJoin] only affects messages from the join onward.
 */
@Serializable
data class ConversationDetailDto(
    val id: String,
    val type: ConversationType,
    val mode: ConversationMode,
    val title: String,
    val archived: Boolean,
    val members: List<ConversationMemberDto>,
    val quickChatSettings: QuickChatSettingsDto?,
    val createdAt: Instant,
    val updatedAt: Instant,
    /** The admission of the official executive taking part in this chat, if one joined. */
    val executiveJoin: ExecutiveChatJoinDto? = null,
)

/** Whether an agent member is reachable now. */
@Serializable
enum class PresenceDto { ONLINE, OFFLINE }

/** Where a chat's agents run: all on this machine, all in the cloud, both, or no agents. */
@Serializable
enum class ModelStateDto { LOCAL, CLOUD, MIXED, UNKNOWN }

/** A member as the conversation list shows it; a removed agent keeps its id as name and shows OFFLINE. */
@Serializable
data class ConversationMemberSummaryDto(
    val id: String,
    val kind: MemberKind,
    val name: String,
    val avatarColor: String?,
    val isLocal: Boolean,
    val presence: PresenceDto,
    /** An executive member's title; null for users and agents. */
    val role: String? = null,
)

/** One row of the conversation list, with the user's own view of it (pin, mute, unread count). */
@Serializable
data class ConversationDto(
    val id: String,
    val type: ConversationType,
    val mode: ConversationMode,
    val title: String,
    val archived: Boolean,
    val lastMessagePreview: String?,
    val lastMessageAt: Instant?,
    val updatedAt: Instant,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val unreadCount: Int = 0,
    val memberSummary: List<ConversationMemberSummaryDto> = emptyList(),
    val activeAgentCount: Int = 0,
    val modelState: ModelStateDto = ModelStateDto.UNKNOWN,
)

/** A page of conversations; [nextCursor] continues after its last item, null at the end. */
@Serializable
data class ConversationPageDto(val items: List<ConversationDto>, val nextCursor: String?)

/** Where a streamed model reply stands; written together with the body under one lock. */
@Serializable
data class ModelResponseStateDto(val status: AgentRunStatusDto, val chunkSeq: Long, val usage: ModelUsageDto? = null)

/** Which run, provider, model and settings revision produced a model reply. */
@Serializable
data class ModelResponseProvenanceDto(
    val runId: String,
    val providerId: String,
    val modelDefinitionId: String,
    val configurationRevision: Long,
)

/**
 * Every field after [createdAt] has a default, so a body that omits it still decodes.
 * [modelResponseState] and [modelResponseProvenance] belong to streamed model replies, and
 * [executiveProvenance] to governed executive replies.
 */
@Serializable
data class MessageDto(
    val id: String,
    val conversationId: String,
    val authorId: String,
    val authorKind: MemberKind,
    val authorName: String,
    val kind: MessageKind,
    val body: String,
    val createdAt: Instant,
    val attachmentIds: List<String> = emptyList(),
    val modelResponseState: ModelResponseStateDto? = null,
    val modelResponseProvenance: ModelResponseProvenanceDto? = null,
    /** The model an agent reply was written with. */
    val modelId: String? = null,
    /** An agent's question that holds its work until the user answers. */
    val waitingForUser: Boolean = false,
    /** Where a governed executive reply comes from; null for every other message. */
    val executiveProvenance: ExecutiveProvenanceDto? = null,
    /** The agent's avatar colour when it wrote the message, so history keeps each agent apart. */
    val authorAvatarColor: String? = null,
) {
    // A getter-only alias of [body]. It is not serialized, so clients must read the text from body
    // on the wire.
    val content: String get() = body
}

/** A message named by member rather than author. */
@JvmName("messageByMember")
fun MessageDto(
    id: String,
    conversationId: String,
    memberId: String,
    memberKind: MemberKind,
    member: String,
    kind: MessageKind,
    content: String,
    createdAt: Instant,
) = MessageDto(
    id = id, conversationId = conversationId, authorId = memberId, authorKind = memberKind, authorName = member,
    kind = kind, body = content, createdAt = createdAt,
)

/**
 * A message as a stored row lists it, every column in order; the reply, edit and moderation
 * columns a fresh message leaves empty are taken for completeness and not carried.
 */
@Suppress("UNUSED_PARAMETER")
fun MessageDto(
    id: String,
    conversationId: String,
    authorId: String,
    authorKind: MemberKind,
    authorName: String,
    authorAvatarColor: String?,
    kind: MessageKind,
    body: String,
    attachmentIds: List<String>,
    modelId: String?,
    waitingForUser: Boolean,
    replyToMessageId: String?,
    editedAt: Instant?,
    edited: Boolean,
    pinned: Boolean,
    deleted: Boolean,
    runId: String?,
    createdAt: Instant,
) = MessageDto(
    id = id, conversationId = conversationId, authorId = authorId, authorKind = authorKind, authorName = authorName,
    kind = kind, body = body, createdAt = createdAt, attachmentIds = attachmentIds, modelId = modelId,
    waitingForUser = waitingForUser, authorAvatarColor = authorAvatarColor,
)

/** A page of history, oldest first; [nextCursor] (its oldest message's id) reads further back, null at the start. */
@Serializable
data class MessageCursorPageDto(val items: List<MessageDto>, val nextCursor: String?)

/** A page of history, oldest first; [hasOlder] says whether older messages exist. */
@Serializable
data class MessagePageDto(val items: List<MessageDto>, val hasOlder: Boolean)

/** The answer to a confirmed delete; a replay of the same request returns the same body. */
@Serializable
data class DeleteConversationResponse(val conversationId: String, val deleted: Boolean)

/** A quick-chat turn as the chat view shows it. */
@Serializable
data class QuickChatMessageDto(
    val id: String,
    val sequence: Long,
    val role: ConversationMessageRole,
    val content: String,
    val createdAt: Instant,
    val runId: String? = null,
)

/**
 * [hasOlder] says whether quick-chat turns exist before the first item of this page.
 */
@Serializable
data class QuickChatMessagePage(val items: List<QuickChatMessageDto>, val hasOlder: Boolean)

/** One quick-chat reply run with the settings snapshot and prompt it really ran with. */
@Serializable
data class QuickChatRunDto(
    val id: String,
    val conversationId: String,
    val userMessageId: String,
    val responseMessageId: String,
    val status: AgentRunStatusDto,
    val modelDefinitionId: String,
    val providerId: String,
    val configurationSnapshot: QuickChatSettingsDto,
    val promptSnapshot: String,
    val chunkSeq: Long = 0,
    val finalResponse: String? = null,
    val usage: ModelUsageDto? = null,
    val failure: String? = null,
    val createdAt: Instant,
    val completedAt: Instant? = null,
    /** Set when the chat's official executive answers this run through governed execution. */
    val executiveProvenance: ExecutiveProvenanceDto? = null,
) {
    // These aliases offer the names other clients use. Being getter-only, they add nothing to the
    // serialized body.
    val failureReason: String? get() = failure
    // The assistant message this run writes its reply into.
    val assistantMessageId: String get() = responseMessageId
    // The user message that started this run.
    val triggerMessageId: String get() = userMessageId
}
