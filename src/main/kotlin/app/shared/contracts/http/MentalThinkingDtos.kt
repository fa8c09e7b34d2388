package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class MentalThinkingRecordTypeDto { DECISION, ASSUMPTION, RISK, LESSON, NOTE }

@Serializable
enum class MentalThinkingRecordStateDto { DRAFT, ACTIVE, SUPERSEDED, ARCHIVED }

@Serializable
enum class FreshnessStateDto { CURRENT, STALE }

/** One shared-memory record of an agent's thinking. */
@Serializable
data class MentalThinkingRecordDto(
    val id: String,
    val recordType: MentalThinkingRecordTypeDto,
    val title: String,
    val summary: String,
    val body: String,
    val state: MentalThinkingRecordStateDto,
    val ownerAgentId: String?,
    val workspaceId: String?,
    val freshness: FreshnessStateDto,
    val updatedAt: Instant,
    val createdAt: Instant,
    val contentHash: String,
)

/**
 * What an agent may do with shared memory. NO_ACCESS overrides every other grant; SHARED_* reach
 * all records, WORKSPACE_* / PROPOSE_ONLY one workspace, AGENT_PRIVATE_* the agent's own records.
 */
@Serializable
enum class MentalThinkingPermissionCapabilityDto {
    NO_ACCESS,
    SHARED_READ_ONLY,
    SHARED_READ_WRITE,
    WORKSPACE_READ_ONLY,
    WORKSPACE_READ_WRITE,
    AGENT_PRIVATE_READ_WRITE,
    PROPOSE_ONLY,
}

@Serializable
data class GrantPermissionRequest(
    val agentId: String,
    val capability: MentalThinkingPermissionCapabilityDto,
    val allowedWorkspaceId: String? = null,
    /** When not empty, the grant reaches only these records. */
    val restrictedRecordIds: List<String> = emptyList(),
)

@Serializable
data class MentalThinkingPermissionDto(
    val id: String,
    val agentId: String,
    val capability: MentalThinkingPermissionCapabilityDto,
    val allowedWorkspaceId: String?,
    val restrictedRecordIds: List<String>,
    val issuedByUserId: String,
    val issuedAt: Instant,
)
