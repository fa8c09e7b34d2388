@file:OptIn(ExperimentalSerializationApi::class)

package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Who an agent belongs to. Organisation agents need a governed business registry; until one is
 * available every agent is personal.
 */
@Serializable
enum class AgentScope { PERSONAL, ORGANISATION }

/**
 * All fields default, so AgentPersonaDto() is the empty persona CreateAgentRequest uses when none
 * is given. The top-level AgentPersonaDto(roleType, roleLabel, responseStyle) maps the editor's
 * names onto role, persona and communicationStyle.
 */
@Serializable
data class AgentPersonaDto(
    val role: String = "",
    val persona: String = "",
    val communicationStyle: String? = null,
    val conciseResponses: Boolean = false,
)

/** The persona as the agent editor names it. */
fun AgentPersonaDto(roleType: String, roleLabel: String, responseStyle: String?) =
    AgentPersonaDto(role = roleType, persona = roleLabel, communicationStyle = responseStyle)

/**
 * Every assignment is optional. AgentModelAssignmentsDto() assigns no model at all and is
 * CreateAgentRequest's default.
 */
@Serializable
data class AgentModelAssignmentsDto(
    val primaryModelId: String? = null,
    val fallbackModelId: String? = null,
    val summarizationModelId: String? = null,
) {
    /**
     * Lets callers name the argument localModelId. Only primaryModelId is set; fallback and
     * summarization stay null.
     */
    companion object {
        /** Assigns a local model as the agent's primary one. */
        operator fun invoke(localModelId: String?) = AgentModelAssignmentsDto(primaryModelId = localModelId)
    }
}

/** Assigns only the primary model. */
fun AgentModelAssignmentsDto(primary: String?) = AgentModelAssignmentsDto(primaryModelId = primary)

/**
 * Everything is denied by default: no tools, no repos, and no file writes, shell, network or
 * delegation. An agent gets only what the caller lists or switches on.
 */
@Serializable
data class AgentPermissionsDto(
    val allowedTools: List<String> = emptyList(),
    val allowedRepos: List<String> = emptyList(),
    val canWriteFiles: Boolean = false,
    val canExecuteShell: Boolean = false,
    val canAccessNetwork: Boolean = false,
    val canDelegate: Boolean = false,
    /** The data scopes (such as `read`) the agent's tools may reach; unset ones are not encoded. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val allowedDataScopes: List<String> = emptyList(),
)

/**
 * Defaults are no child agents, a depth limit of 1 and one concurrent run. Every create request
 * uses them unless it passes its own.
 */
@Serializable
data class AgentLimitsDto(
    val maxChildAgents: Int = 0,
    val agentDepthLimit: Int = 1,
    val concurrencyLimit: Int = 1,
) {
    // Example: invoke(maxConcurrentRuns = 4, maxDelegationDepth = 2, maxToolCallsPerRun = 50)
    // gives concurrencyLimit 4, agentDepthLimit 2 and maxChildAgents 0. The 50 is dropped.
    companion object {
        /** Limits as the orchestration layer names them; a per-run tool-call cap is not kept. */
        @Suppress("UNUSED_PARAMETER")
        operator fun invoke(maxConcurrentRuns: Int, maxDelegationDepth: Int, maxToolCallsPerRun: Int) =
            AgentLimitsDto(agentDepthLimit = maxDelegationDepth, concurrencyLimit = maxConcurrentRuns)
    }
}

/** Limits as older clients send them: only the number of concurrent tasks. */
fun AgentLimitsDto(maxConcurrentTasks: Int) = AgentLimitsDto(concurrencyLimit = maxConcurrentTasks)

/**
 * Creates an agent. [scope] and [organisationTenantId] are never encoded while unset, so the
 * idempotency fingerprints of requests from before they existed do not change.
 */
@Serializable
data class CreateAgentRequest(
    val idempotencyKey: String,
    val name: String,
    val colour: String? = null,
    val persona: AgentPersonaDto = AgentPersonaDto(),
    val models: AgentModelAssignmentsDto = AgentModelAssignmentsDto(),
    val permissions: AgentPermissionsDto = AgentPermissionsDto(),
    val limits: AgentLimitsDto = AgentLimitsDto(),
    val isLocal: Boolean = true,
    val enabled: Boolean = true,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val scope: AgentScope? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val organisationTenantId: String? = null,
)

/** The create request as the agent registry names it (`agentKey`, `color`). */
@JvmName("createAgentRequestByAgentKey")
fun CreateAgentRequest(
    agentKey: String,
    name: String,
    color: String?,
    persona: AgentPersonaDto,
    models: AgentModelAssignmentsDto,
    permissions: AgentPermissionsDto = AgentPermissionsDto(),
    limits: AgentLimitsDto = AgentLimitsDto(),
    isLocal: Boolean = true,
    enabled: Boolean = true,
): CreateAgentRequest = CreateAgentRequest(idempotencyKey = agentKey, name = name, colour = color, persona = persona, models = models, permissions = permissions, limits = limits, isLocal = isLocal, enabled = enabled)

/** The create request with a short `key`. */
@JvmName("createAgentRequestByKey")
fun CreateAgentRequest(
    key: String,
    name: String,
    color: String?,
    persona: AgentPersonaDto,
    models: AgentModelAssignmentsDto,
    permissions: AgentPermissionsDto,
    limits: AgentLimitsDto,
    enabled: Boolean,
): CreateAgentRequest = CreateAgentRequest(idempotencyKey = key, name = name, colour = color, persona = persona, models = models, permissions = permissions, limits = limits, enabled = enabled)

/**
 * The create request as the orchestration layer names it: `displayName`, `color` and whether the
 * agent may delegate (which becomes its permission). Standing in for an executive is not kept.
 */
@Suppress("UNUSED_PARAMETER")
fun CreateAgentRequest(
    idempotencyKey: String,
    displayName: String,
    color: String,
    persona: AgentPersonaDto,
    models: AgentModelAssignmentsDto,
    permissions: AgentPermissionsDto,
    limits: AgentLimitsDto,
    canBeViceExec: Boolean,
    canDelegate: Boolean,
): CreateAgentRequest = CreateAgentRequest(
    idempotencyKey = idempotencyKey, name = displayName, colour = color, persona = persona, models = models,
    permissions = permissions.copy(canDelegate = canDelegate), limits = limits,
)

/** The create request with `avatarColor`. */
@JvmName("createAgentRequestWithAvatarColor")
fun CreateAgentRequest(
    idempotencyKey: String,
    name: String,
    avatarColor: String,
    persona: AgentPersonaDto,
    models: AgentModelAssignmentsDto,
    permissions: AgentPermissionsDto,
    limits: AgentLimitsDto,
    isLocal: Boolean,
): CreateAgentRequest = CreateAgentRequest(idempotencyKey = idempotencyKey, name = name, colour = avatarColor, persona = persona, models = models, permissions = permissions, limits = limits, isLocal = isLocal)

/**
 * A partial edit: null fields are left as they are. [expectedRevision] / [expectedUpdatedAt]
 * guard against overwriting a newer revision with a stale edit.
 */
@Serializable
data class UpdateAgentRequest(
    val idempotencyKey: String? = null,
    val expectedUpdatedAt: Instant? = null,
    val expectedRevision: Long? = null,
    val name: String? = null,
    val colour: String? = null,
    val avatarPath: String? = null,
    val persona: AgentPersonaDto? = null,
    val models: AgentModelAssignmentsDto? = null,
    val permissions: AgentPermissionsDto? = null,
    val limits: AgentLimitsDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val scope: AgentScope? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val organisationTenantId: String? = null,
) {
    // Every other field stays null, so only models and permissions are touched. No idempotency
    // key, expected revision or expected time is set, so this edit carries no stale-edit guard.
    companion object {
        /** An edit of the model assignments and permissions only. */
        operator fun invoke(modelAssignments: AgentModelAssignmentsDto?, permissions: AgentPermissionsDto?) =
            UpdateAgentRequest(models = modelAssignments, permissions = permissions)
    }
}

/**
 * A duplicate of an agent under [name]. [expectedRevision] ties the request to the revision the
 * caller saw.
 */
@Serializable
data class DuplicateAgentRequest(
    val idempotencyKey: String? = null,
    val expectedRevision: Long? = null,
    val name: String,
)

/**
 * The body holds no enabled value, only the idempotency key and the expected revision.
 */
@Serializable
data class SetAgentEnabledRequest(
    val idempotencyKey: String? = null,
    val expectedRevision: Long? = null,
)

/**
 * A stored profile reports OFFLINE until its availability has been evaluated.
 */
@Serializable
enum class AgentStatusDto { AVAILABLE, DISABLED, OFFLINE }

/**
 * [available] and [status] are separate fields. The profile's default pairs false with OFFLINE and
 * the reason "not evaluated".
 */
@Serializable
data class AgentAvailabilityDto(
    val available: Boolean,
    val status: AgentStatusDto,
    val reason: String? = null,
)

/** One agent as stored, with its model assignments and current availability. */
@Serializable
data class AgentProfileDto(
    val id: String,
    val workspaceId: String,
    val name: String,
    val colour: String?,
    val avatarPath: String?,
    val persona: AgentPersonaDto,
    val models: AgentModelAssignmentsDto,
    val permissions: AgentPermissionsDto,
    val limits: AgentLimitsDto,
    val isLocal: Boolean,
    val enabled: Boolean,
    val scope: AgentScope,
    val revision: Long,
    val createdAt: Instant,
    val updatedAt: Instant,
    val availability: AgentAvailabilityDto = AgentAvailabilityDto(false, AgentStatusDto.OFFLINE, "not evaluated"),
)

/** Whether organisation agents can be published here, and what that would need. */
@Serializable
data class AgentAuthorityDto(
    val organisationPublicationAvailable: Boolean,
    val reasonCode: String?,
    val publicationRequirements: List<String>,
)

/** Outcome of one agent test run (also recorded in test history). */
@Serializable
data class AgentTestResultDto(
    val agentId: String,
    val success: Boolean,
    val modelId: String?,
    val modelName: String?,
    val executionLocation: ExecutionLocation?,
    val responsePreview: String,
    val latencyMs: Long?,
    val failureReason: String?,
)
