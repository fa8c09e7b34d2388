package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Serialized under the constant names, so renaming a constant changes the wire value and stops
 * stored or sent records from reading back.
 */
@Serializable
enum class MentalThinkingRecordTypeDto { DECISION, ASSUMPTION, RISK, LESSON, NOTE }

/**
 * Also serialized by constant name. Of the builders below, only the user one calls this value a
 * status. The others call it a state.
 */
@Serializable
enum class MentalThinkingRecordStateDto { DRAFT, ACTIVE, SUPERSEDED, ARCHIVED }

/**
 * The by-owner and by-user builders always set CURRENT. Only the by-agent builder passes a
 * caller's STALE through.
 */
@Serializable
enum class FreshnessStateDto { CURRENT, STALE }

/**
 * One shared-memory record of an agent's thinking. [version] starts at 1 and grows by one per
 * committed edit (the optimistic lock of concurrent writers); [filePath] is the record's file
 * relative to the vault root.
 */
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
    val version: Int = 1,
    val filePath: String? = null,
    val tags: List<String> = emptyList(),
) {
    /** Who the record is attributed to. */
    val owner: String get() = ownerAgentId.orEmpty()
}

/** A record named by its owner and file path, still current. */
@JvmName("mentalThinkingRecordByOwner")
fun MentalThinkingRecordDto(
    id: String,
    recordType: MentalThinkingRecordTypeDto,
    title: String,
    summary: String,
    body: String,
    state: MentalThinkingRecordStateDto,
    owner: String,
    workspaceId: String?,
    createdAt: Instant,
    updatedAt: Instant,
    contentHash: String,
    filePath: String,
) = MentalThinkingRecordDto(
    id, recordType, title, summary, body, state, owner, workspaceId, FreshnessStateDto.CURRENT, updatedAt, createdAt,
    contentHash, filePath = filePath,
)

/** A record as the context assembler names it (`type`, `agentId`, `freshnessState`, `vaultPath`). */
@JvmName("mentalThinkingRecordByAgent")
fun MentalThinkingRecordDto(
    id: String,
    type: MentalThinkingRecordTypeDto,
    title: String,
    summary: String,
    body: String,
    state: MentalThinkingRecordStateDto,
    agentId: String?,
    workspaceId: String?,
    freshnessState: FreshnessStateDto,
    createdAt: Instant,
    updatedAt: Instant,
    contentHash: String,
    vaultPath: String,
) = MentalThinkingRecordDto(
    id, type, title, summary, body, state, agentId, workspaceId, freshnessState, updatedAt, createdAt, contentHash,
    filePath = vaultPath,
)

/** A user's own record (`type`, `status`, `ownerUserId`), deduplicated by [dedupeHash]. */
@JvmName("mentalThinkingRecordByUser")
fun MentalThinkingRecordDto(
    id: String,
    type: MentalThinkingRecordTypeDto,
    title: String,
    summary: String,
    body: String,
    status: MentalThinkingRecordStateDto,
    ownerUserId: String?,
    workspaceId: String?,
    tags: List<String>,
    createdAt: Instant,
    updatedAt: Instant,
    dedupeHash: String,
) = MentalThinkingRecordDto(
    id, type, title, summary, body, status, ownerUserId, workspaceId, FreshnessStateDto.CURRENT, updatedAt, createdAt, dedupeHash,
    tags = tags,
)

/** How the host may use the vault folder: READ_ONLY never writes a record file. */
@Serializable
enum class MentalThinkingModeDto { READ_ONLY, READ_WRITE }

/** Points shared memory at a vault folder; records are written to the first of [folders]. */
@Serializable
data class ConfigureMentalThinkingRequest(val path: String, val mode: MentalThinkingModeDto, val folders: List<String>)

/**
 * Mirrors ConfigureMentalThinkingRequest field for field. The first entry of folders is still the
 * one records are written to.
 */
@Serializable
data class MentalThinkingConfigDto(val path: String, val mode: MentalThinkingModeDto, val folders: List<String>)

/**
 * The caller sends no id, state, owner, workspace or version. Those are not taken from the request
 * body.
 */
@Serializable
data class CreateRecordRequest(
    val recordType: MentalThinkingRecordTypeDto,
    val title: String,
    val summary: String,
    val body: String,
    val tags: List<String> = emptyList(),
)

/**
 * Returns the version that a following edit is checked against, which is 1 for a new record under
 * the record's version rule.
 */
@Serializable
data class CreateRecordResponse(val id: String, val version: Int, val contentHash: String)

/** An edit of a record; null fields keep their value. */
@Serializable
data class UpdateRecordRequest(val title: String? = null, val summary: String? = null, val body: String? = null)

/**
 * A search without a limit returns at most 20 results.
 */
@Serializable
data class MentalThinkingSearchRequest(val query: String, val limit: Int = 20)

/**
 * Holds only the matched record, with no score or highlight, so result order is the only ranking a
 * client sees.
 */
@Serializable
data class MentalThinkingSearchResultDto(val record: MentalThinkingRecordDto)

/**
 * An empty list means no match, not an error.
 */
@Serializable
data class MentalThinkingSearchResponse(val items: List<MentalThinkingSearchResultDto>)

/** What a reindex did: how many records the search index now holds. */
@Serializable
data class ReindexResponse(val recordsIndexed: Int)

/**
 * What an agent may do with shared memory. NO_ACCESS overrides every other grant; SHARED_* reach
 * all records, WORKSPACE_* / PROPOSE_ONLY one workspace, AGENT_PRIVATE_* the agent's own records.
 */
@Serializable
enum class MentalThinkingPermissionCapabilityDto {
    /**
     * Because NO_ACCESS overrides every other grant, adding it to an agent that holds other grants
     * leaves that agent with none.
     */
    NO_ACCESS,
    SHARED_READ_ONLY,
    SHARED_READ_WRITE,
    WORKSPACE_READ_ONLY,
    WORKSPACE_READ_WRITE,
    AGENT_PRIVATE_READ_WRITE,
    PROPOSE_ONLY,
}

/**
 * allowedWorkspaceId defaults to null. The workspace overload below sets it and leaves
 * restrictedRecordIds empty, so that grant is not narrowed to particular records.
 */
@Serializable
data class GrantPermissionRequest(
    val agentId: String,
    val capability: MentalThinkingPermissionCapabilityDto,
    val allowedWorkspaceId: String? = null,
    /** When not empty, the grant reaches only these records. */
    val restrictedRecordIds: List<String> = emptyList(),
)

/** A grant scoped to one workspace, named as the workspace-permission editor does. */
@JvmName("grantPermissionRequestForWorkspace")
fun GrantPermissionRequest(agentId: String, capability: MentalThinkingPermissionCapabilityDto, workspaceId: String?) =
    GrantPermissionRequest(agentId, capability, allowedWorkspaceId = workspaceId)

/**
 * The issued form of a grant adds its id, who issued it and when. restrictedRecordIds is never
 * null, and an empty list restricts nothing.
 */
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
