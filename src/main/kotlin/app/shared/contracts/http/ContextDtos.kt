package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Where a context item may travel; shared memory lives on this host, so it is LOCAL_ONLY. */
@Serializable
enum class PrivacyClassificationDto { LOCAL_ONLY, PRIVATE_CLOUD, PUBLIC_CLOUD }

/** Builds the context of one agent run; without [contextCapacity] the model default applies. */
@Serializable
data class AssembleContextRequest(
    val agentRunId: String,
    val conversationId: String? = null,
    val modelId: String? = null,
    val contextCapacity: Int? = null,
)

/** One shared-memory record offered to the context; [exclusionReason] says why it was left out. */
@Serializable
data class ContextItemDto(
    val recordId: String,
    val title: String,
    val estimatedTokens: Int,
    val privacyClassification: PrivacyClassificationDto,
    val exclusionReason: String? = null,
)

/** What went into a run's context and what was left out, with a hash of the selection. */
@Serializable
data class ContextManifestDto(
    val id: String,
    val agentRunId: String,
    val conversationId: String?,
    val modelId: String?,
    val workspaceId: String,
    val selectedItems: List<ContextItemDto>,
    val excludedItems: List<ContextItemDto>,
    val contextCapacity: Int,
    val reservedOutput: Int,
    val estimatedUse: Int,
    val activeCompactionId: String?,
    val contentHash: String,
    val createdAt: Instant,
)

/**
 * Carries only the manifest. A client reads capacity, reserved output, estimated use and the
 * exclusions from it.
 */
@Serializable
data class AssembleContextResponse(val manifest: ContextManifestDto)

/** How full a run's context is, from its latest manifest (defaults when none exists yet). */
@Serializable
data class ContextUsageResponse(
    val agentRunId: String,
    val modelId: String?,
    val contextCapacity: Int,
    val estimatedUse: Int,
    val reservedOutput: Int,
    val selectedItemCount: Int,
    val activeCompactionId: String?,
)
