package app.host.mentalthinking

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AssembleContextRequest
import app.shared.contracts.http.AssembleContextResponse
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.ContextItemDto
import app.shared.contracts.http.ContextManifestDto
import app.shared.contracts.http.ContextUsageResponse
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.PrivacyClassificationDto
import kotlinx.datetime.Clock
import java.security.MessageDigest
import java.util.UUID

/**
 * Chooses which shared-memory records go into an agent run's context: the workspace's active
 * records, newest first, while they fit the capacity left after the reserved output. Every
 * choice is written to a manifest (selected and excluded items with a hash), so what a run saw
 * can be shown and checked afterwards.
 *
 * With [tenantOwnership] wired, a caller that names its tenants may only assemble a workspace
 * that the check confirms is theirs; anything else fails closed before a record is read.
 */
class ContextAssemblyService(
    private val manifests: ContextManifestRepository,
    private val records: MentalThinkingRecordRepository,
    private val pointers: ActiveContextPointerRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val tenantOwnership: ((workspaceId: String, tenantKeys: Collection<String>) -> Boolean)? = null,
) {
    /**
     * Failures carry a code that callers map to a response.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure<T>(val code: String, val message: String) : Result<T>
    }

    fun assembleContext(
        request: AssembleContextRequest,
        workspaceId: String,
        tenantKeys: Collection<String>? = null,
    ): Result<AssembleContextResponse> {
        // With no tenant keys the check is skipped. With keys but no tenantOwnership, null !=
        // true, so the call fails closed.
        if (tenantKeys != null && tenantOwnership?.invoke(workspaceId, tenantKeys) != true) {
            return Result.Failure("WORKSPACE_NOT_TENANT_OWNED", "Workspace $workspaceId is not owned by the caller's tenant")
        }
        val capacity = request.contextCapacity ?: DEFAULT_CONTEXT_CAPACITY
        // With the default, 32_000 - 4_096 = 27_904 tokens are left for records. A capacity below
        // 4_096 makes remaining negative, so every record is excluded.
        var remaining = capacity - RESERVED_OUTPUT
        val selected = mutableListOf<ContextItemDto>()
        val excluded = mutableListOf<ContextItemDto>()
        for (record in records.listByWorkspace(workspaceId, MentalThinkingRecordStateDto.ACTIVE)) {
            val tokens = estimateTokens(record.title + "\n" + record.summary + "\n" + record.body)
            // Every item is classified LOCAL_ONLY, whatever the record holds.
            val item = ContextItemDto(record.id, record.title, tokens, PrivacyClassificationDto.LOCAL_ONLY)
            // Selection is greedy. A record too large is skipped, but smaller ones after it can
            // still fit, so the selection need not be a prefix of the list.
            if (tokens <= remaining) {
                selected += item
                remaining -= tokens
            } else {
                excluded += item.copy(exclusionReason = "CONTEXT_CAPACITY")
            }
        }
        // The hash covers each selected id and estimate, one per line and in order, for example
        // "mt-1:12\nmt-2:40". An edit that keeps the estimate leaves the hash unchanged.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(selected.joinToString("\n") { "${it.recordId}:${it.estimatedTokens}" }.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val manifest = ContextManifestDto(
            id = "ctx-" + UUID.randomUUID(),
            agentRunId = request.agentRunId,
            conversationId = request.conversationId,
            modelId = request.modelId,
            workspaceId = workspaceId,
            selectedItems = selected,
            excludedItems = excluded,
            contextCapacity = capacity,
            reservedOutput = RESERVED_OUTPUT,
            estimatedUse = selected.sumOf { it.estimatedTokens },
            activeCompactionId = request.conversationId?.let { activeCompaction(it) },
            contentHash = hash,
            createdAt = Clock.System.now(),
        )
        // The manifest is stored before the event goes out, so a listener can read it by id.
        manifests.insert(manifest)
        broadcaster.broadcast(
            EventEnvelope(EventType.CONTEXT_ASSEMBLED, manifest.createdAt, EventPayload.ContextAssembled(manifest.id, manifest.agentRunId)),
        )
        return Result.Ok(AssembleContextResponse(manifest))
    }

    /** The run's latest manifest as usage figures; the defaults when nothing was assembled yet. */
    fun contextUsage(agentRunId: String, modelId: String?, conversationId: String?): ContextUsageResponse {
        // The compaction id comes from the current pointer, not from the manifest, so it can
        // differ from the one the manifest recorded.
        val manifest = manifests.latestForRun(agentRunId)
        return ContextUsageResponse(
            agentRunId = agentRunId,
            modelId = manifest?.modelId ?: modelId,
            contextCapacity = manifest?.contextCapacity ?: DEFAULT_CONTEXT_CAPACITY,
            estimatedUse = manifest?.estimatedUse ?: 0,
            reservedOutput = manifest?.reservedOutput ?: RESERVED_OUTPUT,
            selectedItemCount = manifest?.selectedItems?.size ?: 0,
            activeCompactionId = conversationId?.let { activeCompaction(it) },
        )
    }

    private fun activeCompaction(conversationId: String) =
        pointers.find(CompactionTargetTypeDto.CONVERSATION.name, conversationId)?.activeCompactionId

    companion object {
        const val DEFAULT_CONTEXT_CAPACITY = 32_000
        const val RESERVED_OUTPUT = 4_096

        /** About four characters per token: a deliberately rough, model-independent estimate. */
        fun estimateTokens(text: String): Int = (text.length + 3) / 4
    }
}
