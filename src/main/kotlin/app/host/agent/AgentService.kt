/*
 * Runs agent lifecycle actions against the definitions repository, scoped by the workspaceId
 * function, which is read again on every call. Each keyed write builds a fingerprint from its
 * request and, where there is one, the agent id. It checks the recorded-action store under an
 * action name and the key, validates any model ids, writes through the repository, and attaches
 * availability computed from the registry. It then stores the encoded result under the key and
 * broadcasts an agent event. A test stores its key with an empty result before calling the
 * provider and fills the result in afterwards.
 */
package app.host.agent

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentActionRejectedException
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.TestHistoryRepository
import app.host.provider.ModelCallTimeoutException
import app.host.provider.ModelRegistry
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentAuthorityDto
import app.shared.contracts.http.AgentAvailabilityDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentScope
import app.shared.contracts.http.AgentStatusDto
import app.shared.contracts.http.AgentTestResultDto
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.DuplicateAgentRequest
import app.shared.contracts.http.SetAgentEnabledRequest
import app.shared.contracts.http.UpdateAgentRequest
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Agent lifecycle for the active workspace: create, edit, duplicate, enable, delete and test.
 * Actions carrying an idempotency key replay their first outcome (also after a restart) instead
 * of applying again; reusing a key for a different request is refused. Agents of other
 * workspaces are invisible here.
 */
class AgentService(
    private val definitions: AgentDefinitionRepository,
    private val runs: AgentRunRepository,
    private val registry: ModelRegistry,
    private val assignments: ModelAssignmentRepository,
    private val testHistory: TestHistoryRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val workspaceId: () -> String,
) {
    /** A model cannot be assigned; [code] is the registry's reason. */
    class ModelAssignmentRejectedException(val code: String, message: String) : RuntimeException(message)

    /**
     * The routes map Deleted to 204, NotFound to 404, and ActiveRuns to 409, reporting its count
     * of in-progress runs.
     */
    sealed interface DeleteResult {
        data object Deleted : DeleteResult
        data object NotFound : DeleteResult
        data class ActiveRuns(val count: Int) : DeleteResult
    }

    /**
     * encodeDefaults puts omitted optional fields into fingerprints at their defaults, so a
     * request that omits a field and one that sends its default produce the same fingerprint.
     * ignoreUnknownKeys lets stored result JSON decode even when it carries fields the DTO does
     * not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /** Organisation agents need a governed business registry, which this host does not have. */
    fun authority() = AgentAuthorityDto(
        organisationPublicationAvailable = false,
        reasonCode = "GOVERNED_BUSINESS_AGENT_REGISTRY_UNAVAILABLE",
        publicationRequirements = listOf(
            "A verified BUSINESS account with organisation authority",
            "A governed business agent registry with an audit trail for publication",
        ),
    )

    /**
     * workspaceId() is evaluated once per stored definition inside the filter, not once per list.
     */
    fun list(): List<AgentProfileDto> = definitions.list().filter { it.workspaceId == workspaceId() }.map(::withAvailability)

    fun profile(id: String): AgentProfileDto? = owned(id)?.let(::withAvailability)

    fun create(request: CreateAgentRequest): AgentProfileDto {
        // This check runs before the replay, so an organisation request is refused even under a
        // key that was already recorded.
        if (request.scope == AgentScope.ORGANISATION || request.organisationTenantId != null) {
            throw AgentActionRejectedException("ORG_AGENT_AUTHORITY_UNAVAILABLE", authority().reasonCode!!)
        }
        val fingerprint = json.encodeToString(CreateAgentRequest.serializer(), request)
        // The replay comes before model validation, so a repeated request returns its first
        // outcome even if a model has become unusable since then.
        replay("CREATE", request.idempotencyKey, fingerprint)?.let { return it }
        validateModels(listOfNotNull(request.models.primaryModelId, request.models.fallbackModelId, request.models.summarizationModelId))
        // Every new agent gets a fresh id of the form "agent-" plus a random UUID.
        val created = withAvailability(definitions.create(workspaceId(), "agent-" + UUID.randomUUID(), request))
        return recorded("CREATE", request.idempotencyKey, fingerprint, created, EventType.AGENT_CREATED)
    }

    fun update(id: String, request: UpdateAgentRequest): AgentProfileDto? {
        // This check runs before the lookup, so an unknown id with a scope or tenant in the
        // request answers 409 rather than 404.
        if (request.scope != null || request.organisationTenantId != null) {
            throw AgentActionRejectedException("AGENT_SCOPE_IMMUTABLE", "An agent's scope and tenant cannot be changed")
        }
        // Ownership is checked before the replay, so a deleted agent answers null (404) even under
        // a recorded key.
        val current = owned(id) ?: return null
        // Prefixing the id binds the key to one agent; reusing the same key and body against
        // another agent is refused as a different request.
        val fingerprint = id + json.encodeToString(UpdateAgentRequest.serializer(), request)
        request.idempotencyKey?.let { key -> replay("UPDATE", key, fingerprint)?.let { return it } }
        // Both this check and the updatedAt check throw IllegalArgumentException, which the routes
        // turn into 409 CONFLICT.
        checkRevision(current, request.expectedRevision)
        require(request.expectedUpdatedAt == null || request.expectedUpdatedAt == current.updatedAt) {
            "Agent $id changed since it was read"
        }
        // Unchanged slots keep their model even when it became unavailable; new choices are checked.
        request.models?.let { models ->
            validateModels(
                listOf(
                    models.primaryModelId to current.models.primaryModelId,
                    models.fallbackModelId to current.models.fallbackModelId,
                    models.summarizationModelId to current.models.summarizationModelId,
                ).mapNotNull { (new, old) -> new?.takeIf { it != old } },
            )
        }
        // A null from the repository means the agent disappeared between the read and the write,
        // which again yields null.
        val updated = withAvailability(definitions.update(id, request) ?: return null)
        // Without a key nothing is recorded, but the event is still broadcast.
        return recorded("UPDATE", request.idempotencyKey, fingerprint, updated, EventType.AGENT_UPDATED)
    }

    /**
     * This overload carries no key and no expected revision.
     */
    fun duplicate(id: String, name: String): AgentProfileDto? = duplicate(id, DuplicateAgentRequest(name = name))

    /** Copies an agent as a new, disabled agent; the copy's models must be usable now. */
    fun duplicate(id: String, request: DuplicateAgentRequest): AgentProfileDto? {
        val fingerprint = id + json.encodeToString(DuplicateAgentRequest.serializer(), request)
        // Unlike update, the replay comes before the ownership check, so a repeated duplicate
        // returns the stored copy even after the source has been deleted.
        request.idempotencyKey?.let { key -> replay("DUPLICATE", key, fingerprint)?.let { return it } }
        val source = owned(id) ?: return null
        checkRevision(source, request.expectedRevision)
        // The source's current models are validated because the copy inherits them, so a source
        // holding an unusable model cannot be duplicated.
        validateModels(listOfNotNull(source.models.primaryModelId, source.models.fallbackModelId, source.models.summarizationModelId))
        val copy = withAvailability(definitions.duplicate(id, "agent-" + UUID.randomUUID(), request.name) ?: return null)
        return recorded("DUPLICATE", request.idempotencyKey, fingerprint, copy, EventType.AGENT_CREATED)
    }

    /**
     * A null request skips both the replay and the revision check.
     */
    fun setEnabled(id: String, enabled: Boolean, request: SetAgentEnabledRequest? = null): AgentProfileDto? {
        // The fingerprint is "agent-1:true:" when there is no body, and the body's JSON is
        // appended when there is one. Enable and disable therefore never share a fingerprint.
        val fingerprint = "$id:$enabled:" + (request?.let { json.encodeToString(SetAgentEnabledRequest.serializer(), it) } ?: "")
        // Enable and disable are both recorded as "ENABLE", so a key used to enable and then
        // reused to disable is refused.
        request?.idempotencyKey?.let { key -> replay("ENABLE", key, fingerprint)?.let { return it } }
        val current = owned(id) ?: return null
        checkRevision(current, request?.expectedRevision)
        // Nothing checks whether the state actually changes; setting the current value still
        // writes and still emits both events.
        definitions.setEnabled(id, enabled)
        // The profile is read back so the response reflects the stored state rather than the
        // profile read before the write.
        val changed = withAvailability(requireNotNull(definitions.profile(id)))
        // This availability event is emitted before the enabled or disabled event that recorded()
        // sends.
        emit(EventType.AGENT_AVAILABILITY_CHANGED, id)
        return recorded("ENABLE", request?.idempotencyKey, fingerprint, changed, if (enabled) EventType.AGENT_ENABLED else EventType.AGENT_DISABLED)
    }

    /** Deletes an agent unless it has a run in progress. */
    fun delete(id: String): DeleteResult {
        owned(id) ?: return DeleteResult.NotFound
        // A delete takes no key or revision; any in-progress run blocks it.
        val active = runs.activeRunsForAgent(id)
        if (active.isNotEmpty()) return DeleteResult.ActiveRuns(active.size)
        // A false return from the repository is reported as NotFound.
        if (!definitions.delete(id)) return DeleteResult.NotFound
        emit(EventType.AGENT_DELETED, id)
        return DeleteResult.Deleted
    }

    /** Available when enabled and its primary or fallback model can serve now. */
    fun availability(agent: AgentProfileDto): AgentAvailabilityDto {
        // Checks run in order: disabled, then no primary or fallback, then the registry. The
        // summarization model is ignored. For example, an enabled agent whose primary is
        // unavailable but whose fallback is available is AVAILABLE.
        if (!agent.enabled) return AgentAvailabilityDto(false, AgentStatusDto.DISABLED, "agent is disabled")
        val models = listOfNotNull(agent.models.primaryModelId, agent.models.fallbackModelId)
        if (models.isEmpty()) return AgentAvailabilityDto(false, AgentStatusDto.OFFLINE, "no model assigned")
        return if (models.any(registry::isAvailable)) {
            AgentAvailabilityDto(true, AgentStatusDto.AVAILABLE)
        } else {
            AgentAvailabilityDto(false, AgentStatusDto.OFFLINE, "no assigned model is available")
        }
    }

    /**
     * Sends a short test prompt to the agent's model and records the outcome. The key is marked
     * before the provider call: if that attempt never finished (cancelled, crashed), its outcome is
     * unknown and the key is refused rather than run again.
     */
    suspend fun testAgent(agentId: String, modelId: String?, idempotencyKey: String): AgentTestResultDto {
        // The key binds the agent and the model asked for: the same request replays, another is refused (409).
        val fingerprint = "$agentId:${modelId.orEmpty()}"
        // A recorded key with a null result was marked at the pre-call step but never completed,
        // so its outcome is refused rather than guessed.
        definitions.recordedAction("TEST", idempotencyKey)?.let { recorded ->
            require(recorded.fingerprint == fingerprint) { "Idempotency key $idempotencyKey was already used for a different request" }
            val result = recorded.resultJson
                ?: throw AgentActionRejectedException("TEST_OUTCOME_UNKNOWN", "The earlier test under this key did not finish")
            return json.decodeFromString(AgentTestResultDto.serializer(), result)
        }
        // Nothing is recorded or emitted for an unknown agent, and the key stays unused.
        val agent = owned(agentId)
            ?: return AgentTestResultDto(agentId, false, modelId, null, null, "", null, "agent not found")
        // An explicit modelId is used as given, whether or not it is assigned to the agent or
        // currently available. Otherwise the first available of primary and fallback is chosen. A
        // lookup that finds no model leaves model null.
        val model = when {
            !agent.enabled -> null
            modelId != null -> modelId
            else -> listOfNotNull(agent.models.primaryModelId, agent.models.fallbackModelId).firstOrNull(registry::isAvailable)
        }?.let(registry::model)
        // "disabled" takes precedence over "no available model".
        val failure = when {
            !agent.enabled -> "agent is disabled"
            model == null -> "no available model is assigned"
            else -> null
        }
        // The key is marked with a null result for failures too; those are overwritten below
        // without a provider call.
        definitions.recordAction("TEST", idempotencyKey, agentId, fingerprint, null)
        var preview = ""
        var latency: Long? = null
        // A known failure skips the provider call, leaving the preview empty and the latency null.
        val reason = failure ?: try {
            val started = System.nanoTime()
            val response = registry.generate(model!!.id, "You are ${agent.name}. Reply with a one-line acknowledgement.")
            // Integer division to milliseconds, e.g. 1_234_567_890 ns gives 1234. Latency stays
            // null if generate throws.
            latency = (System.nanoTime() - started) / 1_000_000
            preview = response.trim().take(PREVIEW_CHARS)
            if (preview.isEmpty()) "model returned no response" else null
        } catch (cancelled: CancellationException) {
            // Rethrowing leaves the key marked with no result, so a retry under it gets
            // TEST_OUTCOME_UNKNOWN.
            throw cancelled
        } catch (timeout: ModelCallTimeoutException) {
            "model test timed out"
        } catch (error: Exception) {
            "model call failed: ${error.message}"
        }
        // success is exactly reason == null; the model fields stay null when no model was
        // resolved.
        val result = AgentTestResultDto(
            agentId, reason == null, model?.id, model?.displayName, model?.locationType, preview, latency, reason,
        )
        // History is written before the key's result, so a failure here leaves the key marked as
        // unfinished.
        testHistory.recordAgentTest(
            idempotencyKey, agentId, result.modelId, result.modelName, result.executionLocation?.name,
            result.success, preview, latency, reason,
        )
        // This overwrites the pre-call marker with the encoded result, which later replays decode.
        definitions.recordAction("TEST", idempotencyKey, agentId, fingerprint, json.encodeToString(AgentTestResultDto.serializer(), result))
        emit(EventType.AGENT_TEST_COMPLETED, agentId)
        return result
    }

    /**
     * Another workspace's agent looks exactly like a missing one to every caller.
     */
    private fun owned(id: String): AgentProfileDto? = definitions.profile(id)?.takeIf { it.workspaceId == workspaceId() }

    private fun withAvailability(agent: AgentProfileDto) = agent.copy(availability = availability(agent))

    /**
     * A null expected revision skips the check; a mismatch throws IllegalArgumentException (409 in
     * the routes).
     */
    private fun checkRevision(current: AgentProfileDto, expected: Long?) =
        require(expected == null || expected == current.revision) {
            "Agent ${current.id} is at revision ${current.revision}, not $expected"
        }

    /**
     * Ids are checked in list order, and the first refused id stops validation.
     */
    private fun validateModels(modelIds: List<String>) {
        for (modelId in modelIds) {
            registry.modelAssignmentFailure(modelId)?.let { code ->
                throw ModelAssignmentRejectedException(code, "Model $modelId cannot be assigned: $code")
            }
        }
    }

    /** The stored outcome for [key]; a key reused for a different request is refused. */
    private fun replay(action: String, key: String, fingerprint: String): AgentProfileDto? {
        val recorded = definitions.recordedAction(action, key) ?: return null
        require(recorded.fingerprint == fingerprint) { "Idempotency key $key was already used for a different request" }
        // A null stored result also returns null, so the caller applies the action again.
        return recorded.resultJson?.let { json.decodeFromString(AgentProfileDto.serializer(), it) }
    }

    private fun recorded(action: String, key: String?, fingerprint: String, result: AgentProfileDto, event: EventType): AgentProfileDto {
        // The stored result is the profile with availability as it was at that moment; a replay
        // returns that snapshot, not a fresh availability.
        key?.let { definitions.recordAction(action, it, result.id, fingerprint, encode(AgentProfileDto.serializer(), result)) }
        emit(event, result.id)
        return result
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value)

    /**
     * Each event carries the current time and only the agent id.
     */
    private fun emit(type: EventType, agentId: String) =
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), EventPayload.Agent(agentId)))

    private companion object {
        // Previews are cut to this many characters after trimming.
        const val PREVIEW_CHARS = 200
    }
}
