package app.host.agent

import app.host.AssignedModel
import app.host.conversation.RealtimeBroadcaster
import app.host.model.ModelAdapter
import app.host.orchestration.InstructionRunContext
import app.host.persistence.AgentRunRepository
import app.host.persistence.AgentRunRepository.ResponseAdmission
import app.host.persistence.ConversationRepository
import app.host.persistence.CoordinationTurnRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.MemberKind
import java.sql.Connection
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

/**
 * Answers a user's message with an agent's reply: admits one durable run per request key, streams
 * the model's text into the run and its response message as it arrives, and ends every run with
 * one honest outcome (completed, failed with the provider's reason, or cancelled by the user).
 * A host that shuts down mid-stream writes nothing more; [recoverInterruptedRuns] on the next
 * start marks such runs INTERRUPTED and keeps their text, never resubmitting them.
 *
 * The agent's model comes from [modelResolver] when given, else [adapter] answers.
 */
class AgentResponseRuntime(
    private val repository: ConversationRepository,
    private val runRepository: AgentRunRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val adapter: ModelAdapter,
    private val currentUserIdProvider: () -> String = { "user-local" },
    private val modelResolver: ModelResolver? = null,
    private val turns: CoordinationTurnRepository? = null,
) {
    /** Finds the model an agent answers with; override the form that fits the caller. */
    interface ModelResolver {
        /**
         * The model [agentId] answers [userId] with; null when it has none. Throws when the user may
         * not use it (its message becomes the run's failure reason).
         */
        suspend fun resolve(userId: String, agentId: String, skipEntitlementAndConsent: Boolean): ResolvedModel? {
            // The default ignores the user and the entitlement flag, never reports a stub, and
            // throws rather than returning null when no lookup is supplied. The blocking adapter
            // call runs through runInterruptible, so cancelling the worker interrupts its thread.
            val assigned = resolve(agentId, null)
            return ResolvedModel(assigned.modelId, assigned.modelName, false, assigned.isLocal) { prompt, onChunk ->
                runInterruptible(Dispatchers.IO) { assigned.adapter.stream(prompt, onChunk) }
            }
        }

        /** The model a stored [run] would answer with (its agent's, for the runtime's user). */
        suspend fun resolve(run: AgentRunDto): ResolvedModel =
            resolve("", run.agentId, false) ?: throw UnsupportedOperationException("No model is assigned to ${run.agentId}")

        /** The adapter assigned to [agentId] (falling back to [defaultModelId]). */
        fun resolve(agentId: String, defaultModelId: String?): AssignedModel =
            throw UnsupportedOperationException("No model is assigned to $agentId")

        /**
         * A resolved model: [stream] writes the reply to a prompt through its callback and may return
         * a [ModelAdapter.StreamResult] to report the outcome. [stubMode] marks a synthetic model.
         */
        class ResolvedModel(
            val modelId: String,
            val modelName: String,
            val stubMode: Boolean,
            val isLocal: Boolean = true,
            val stream: suspend (String, (String) -> Unit) -> Any?,
        ) {
            // For positional callers that omit isLocal; it then defaults to true.
            constructor(modelId: String, modelName: String, stubMode: Boolean, stream: suspend (String, (String) -> Unit) -> Any?) :
                this(modelId, modelName, stubMode, true, stream)

            // reasoningSupported is accepted and dropped.
            companion object {
                /** A model fixed by its [slug] (the id runs record) and [label]; it is a real model, not a stub. */
                @Suppress("UNUSED_PARAMETER")
                operator fun invoke(
                    slug: String,
                    label: String,
                    reasoningSupported: Boolean,
                    stream: suspend (String, (String) -> Unit) -> Any?,
                ) = ResolvedModel(slug, label, false, true, stream)
            }
        }

        companion object {
            /** A resolver from the assigned-model lookup alone. */
            operator fun invoke(assign: (agentId: String, defaultModelId: String?) -> AssignedModel): ModelResolver =
                object : ModelResolver {
                    // Only the lookup is supplied, so the other resolve forms use their defaults
                    // built on it.
                    override fun resolve(agentId: String, defaultModelId: String?) = assign(agentId, defaultModelId)
                }
        }
    }

    sealed interface StartResult {
        data class Started(val runId: String) : StartResult
        /** The request key was used before for this same message: the first run stands. */
        data class AlreadyStarted(val runId: String) : StartResult
        data class NotFound(val reason: String) : StartResult
        data class Rejected(val reason: String) : StartResult
        /** The conversation exists but the signed-in user is not one of its members. */
        data class AccessDenied(val code: String) : StartResult
    }

    sealed interface StopResult {
        data class Cancelled(val runId: String) : StopResult
        /** The stop was recorded; the run becomes CANCELLED once its worker has finished. */
        data class Stopping(val runId: String) : StopResult
        data class AlreadyTerminal(val status: AgentRunStatusDto) : StopResult
        data object NotFound : StopResult
        data class Rejected(val reason: String) : StopResult
    }

    /** One streaming run owned by this host; [lock] orders its writes against a stop. */
    private class Worker(val run: AgentRunDto, val context: InstructionRunContext? = null) {
        /**
         * The lock pairs in-memory state (body, chunkSeq, stopped) with the matching database
         * write, so a stop cannot slip between them.
         */
        val lock = Any()
        val body = StringBuilder()
        var chunkSeq = 0L
        /**
         * Volatile because the worker's catch block reads it outside the lock.
         */
        @Volatile var stopped = false
        var job: Job? = null
    }

    // SupervisorJob keeps one failing worker from cancelling the others; cancelling the scope
    // still ends them all.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val workers = ConcurrentHashMap<String, Worker>()
    @Volatile private var shuttingDown = false

    /** Starts [agentId] (or the conversation's first agent) answering [triggerMessageId]. */
    fun start(conversationId: String, triggerMessageId: String, agentId: String?, idempotencyKey: String): StartResult =
        startTurn(conversationId, triggerMessageId, listOfNotNull(agentId), idempotencyKey)

    /** Starts [agentId] under the caller's own [runId], which keys the run: a repeated id replays it. */
    @JvmName("startWithRunId")
    fun start(conversationId: String, triggerMessageId: String, agentId: String, runId: String): StartResult =
        startTurn(conversationId, triggerMessageId, listOf(agentId), runId)

    /**
     * Starts the agents a message addresses, one after another: [mentionAgents] in order, or the
     * conversation's first agent. A participant that cannot run ends the turn; later ones are skipped.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startForMessage(
        conversationId: String,
        triggerMessageId: String,
        mentionAgents: List<String>,
        clientMessageId: String?,
        idempotencyKey: String,
    ): StartResult = startTurn(conversationId, triggerMessageId, mentionAgents, idempotencyKey)

    /**
     * Starts [agentId] on an admitted instruction: the run, its session and its execution record are
     * admitted together, the instruction moves to RUNNING, and the worker gathers the context's
     * evidence before the model is asked. A key used before for this instruction replays the first
     * run without reading or asking again; a key of any other work is refused. When the instruction
     * cannot be moved to RUNNING, the admission is ended FAILED and the failure is rethrown.
     */
    fun start(
        conversationId: String,
        triggerMessageId: String,
        agentId: String?,
        idempotencyKey: String,
        context: InstructionRunContext?,
    ): StartResult {
        // Without a context there is no instruction to move or settle; the plain start applies.
        if (context == null) return start(conversationId, triggerMessageId, agentId, idempotencyKey)
        val instructionId = context.snapshot.instructionId
        // The replay check runs before any lookup, so a repeated key answers even after the
        // conversation changed. A key matches here by instruction and conversation, not by trigger
        // message.
        runRepository.byKey(idempotencyKey)?.let { earlier ->
            return if (earlier.instructionId == instructionId && earlier.conversationId == conversationId) {
                StartResult.AlreadyStarted(earlier.id)
            } else {
                StartResult.Rejected("The request key belongs to another response")
            }
        }
        // A missing conversation and one the user cannot see both answer NotFound on this path.
        val conversation = repository.getConversation(conversationId, currentUserIdProvider()) ?: return StartResult.NotFound("The conversation does not exist")
        if (conversation.archived) return StartResult.Rejected("The conversation is archived")
        if (repository.messageById(triggerMessageId)?.conversationId != conversationId) return StartResult.NotFound("The trigger message is not in this conversation")
        // An explicit agentId overrides the agent the instruction asked for.
        val wanted = agentId ?: context.snapshot.request.agentId
        val agent = repository.listMembers(conversationId).firstOrNull { it.kind == MemberKind.AGENT && it.id == wanted }
            ?: return StartResult.Rejected("$wanted is not a member of this conversation")
        val (run, response) = newRun(conversationId, triggerMessageId, agent, context.model)
        return admitWithResponse(conversationId, response, { alongside ->
            context.repository.admit(run.copy(instructionId = instructionId), idempotencyKey, context.snapshot, alongside)
        }) { admitted ->
            try {
                // Activation follows the committed admission, so on failure the recorded run is
                // moved to FAILED and the instruction failed before rethrowing; no worker is
                // launched.
                context.repository.activate(instructionId)
            } catch (failure: Exception) {
                runRepository.transition(run.id, AgentRunStatusDto.FAILED, failure.message ?: "The instruction could not start")
                context.repository.fail(instructionId)
                throw failure
            }
            val worker = Worker(admitted, context)
            // The prompt is built inside the worker after the STREAMING move, so evidence
            // gathering never blocks the caller. Instruction runs never fan out to further agents.
            launch(worker, context.model, { "${context.prepareContext(worker.run)}\n\n${context.snapshot.prompt}" }, idempotencyKey, emptyList())
            StartResult.Started(run.id)
        }
    }

    private fun startTurn(conversationId: String, triggerMessageId: String, agentIds: List<String>, key: String): StartResult {
        // A replay answers before the other checks, so it returns the first run even if the
        // conversation was archived since.
        earlier(key, conversationId, triggerMessageId)?.let { return it }
        // Checking existence first separates a missing conversation (NotFound) from one the user
        // cannot see (AccessDenied).
        if (!repository.conversationExists(conversationId)) return StartResult.NotFound("The conversation does not exist")
        val conversation = repository.getConversation(conversationId, currentUserIdProvider()) ?: return StartResult.AccessDenied("FORBIDDEN")
        if (conversation.archived) return StartResult.Rejected("The conversation is archived")
        if (repository.messageById(triggerMessageId)?.conversationId != conversationId) return StartResult.NotFound("The trigger message is not in this conversation")
        val agents = repository.listMembers(conversationId).filter { it.kind == MemberKind.AGENT }
        // The return inside map leaves startTurn, so one non-member among the mentions rejects the
        // whole turn before anything starts.
        val participants = if (agentIds.isEmpty()) listOfNotNull(agents.firstOrNull()) else agentIds.map { id ->
            agents.firstOrNull { it.id == id } ?: return StartResult.Rejected("$id is not a member of this conversation")
        }
        if (participants.isEmpty()) return StartResult.Rejected("The conversation has no agent to answer")
        // A turn is recorded only when it fans out to several agents, and only when a turn
        // repository is given.
        if (participants.size > 1) turns?.record(triggerMessageId, conversationId, participants.map { it.id })
        val first = participants.first()
        // runBlocking lets the non-suspending start call the suspend resolver, holding the
        // caller's thread until resolution ends. A throw becomes the rejection reason.
        val model = try {
            runBlocking { resolve(first) }
        } catch (failure: Exception) {
            return StartResult.Rejected(failure.message ?: "The agent's model is unavailable")
        } ?: return StartResult.Rejected("No model is available for ${first.name}")
        // Resolution can take long: the conversation may have gone meanwhile.
        if (!repository.conversationExists(conversationId)) return StartResult.NotFound("The conversation does not exist")
        // Reading the saved history may fail; null means the trigger message vanished after the
        // earlier check.
        val prompt = try {
            contextPrompt(conversationId, triggerMessageId, first)
        } catch (unavailable: SQLException) {
            return StartResult.Rejected("saved conversation context is unavailable")
        } ?: return StartResult.NotFound("The trigger message is gone")
        // Only the first participant starts now; each later one starts after the previous run
        // completes.
        return admitAndLaunch(conversationId, triggerMessageId, first, key, model, prompt, participants.drop(1))
    }

    /** A request key seen before: a replay of the same message, or a key that may not be reused. */
    private fun earlier(key: String, conversationId: String, triggerMessageId: String): StartResult? {
        // A key from a deleted conversation stays unusable even when no run under it can be found.
        if (runRepository.wasKeyDeleted(key)) return StartResult.Rejected("The request key belonged to a deleted conversation")
        val run = runRepository.byKey(key) ?: return null
        return if (run.conversationId == conversationId && run.triggerMessageId == triggerMessageId) {
            StartResult.AlreadyStarted(run.id)
        } else {
            StartResult.Rejected("The request key belongs to another response")
        }
    }

    // With a resolver, its null means no model: the runtime adapter is used only when no resolver
    // is given.
    private suspend fun resolve(agent: ConversationMemberDto): ModelResolver.ResolvedModel? =
        modelResolver?.resolve(currentUserIdProvider(), agent.id, false)
            ?: if (modelResolver != null) null else ModelResolver.ResolvedModel(adapter.modelId, adapter.modelName, false, adapter.isLocal) { prompt, onChunk ->
                runInterruptible(Dispatchers.IO) { adapter.stream(prompt, onChunk) }
            }

    /** The saved conversation up to and including the trigger: later messages were never seen. */
    private fun contextPrompt(conversationId: String, triggerMessageId: String, agent: ConversationMemberDto): String? {
        // The prompt for agent "Ada" after user "hi" and Bob "hello" reads "Ada, reply to the last
        // message of this conversation.", "You: hi", "Bob: hello", "Ada:". ERROR messages and
        // blank bodies, such as empty response placeholders, are left out.
        val messages = repository.listMessages(conversationId)
        val end = messages.indexOfFirst { it.id == triggerMessageId }
        if (end < 0) return null
        return buildString {
            appendLine("${agent.name}, reply to the last message of this conversation.")
            messages.take(end + 1).filter { it.kind != MessageKind.ERROR && it.body.isNotBlank() }.forEach {
                appendLine((if (it.authorKind == MemberKind.USER) "You" else it.authorName) + ": " + it.body)
            }
            append("${agent.name}:")
        }
    }

    private fun admitAndLaunch(
        conversationId: String,
        triggerMessageId: String,
        agent: ConversationMemberDto,
        key: String,
        model: ModelResolver.ResolvedModel,
        prompt: String,
        next: List<ConversationMemberDto>,
    ): StartResult {
        val (run, response) = newRun(conversationId, triggerMessageId, agent, model)
        return admitWithResponse(conversationId, response, { alongside ->
            runRepository.admit(run, key, { it.conversationId == conversationId && it.triggerMessageId == triggerMessageId }, alongside)
        }) {
            launch(Worker(run), model, { prompt }, key, next)
            StartResult.Started(run.id)
        }
    }

    /**
     * Admits a run through [admit] with its empty [response] message written in the same
     * transaction; a chat deleted meanwhile admits nothing. A replayed key or a key conflict is
     * answered here; a newly admitted run is handed to [started].
     */
    private inline fun admitWithResponse(
        conversationId: String,
        response: MessageDto,
        admit: ((Connection) -> Unit) -> ResponseAdmission,
        started: (AgentRunDto) -> StartResult,
    ): StartResult {
        val admission = try {
            // The existence check and the response insert run on the admission's connection, with
            // the sequence number read there too; ConversationGone aborts the admission.
            admit { c ->
                if (!repository.conversationExists(conversationId)) throw ConversationGone()
                repository.insertMessage(c, response, repository.nextSeq(c, conversationId))
            }
        } catch (gone: ConversationGone) {
            return StartResult.NotFound("The conversation does not exist")
        }
        return when (admission) {
            is ResponseAdmission.Existing -> StartResult.AlreadyStarted(admission.run.id)
            is ResponseAdmission.KeyConflict -> StartResult.Rejected(admission.reason)
            is ResponseAdmission.Inserted -> started(admission.run)
        }
    }

    /** A new STARTING run of [agent] and its empty response message. */
    private fun newRun(
        conversationId: String,
        triggerMessageId: String,
        agent: ConversationMemberDto,
        model: ModelResolver.ResolvedModel,
    ): Pair<AgentRunDto, MessageDto> {
        // The run reserves its response message id, and both records share one timestamp.
        val now = Clock.System.now()
        val run = AgentRunDto(
            id = "run-" + UUID.randomUUID(), conversationId = conversationId, agentId = agent.id, agentName = agent.name,
            model = model.modelId, providerId = if (modelResolver == null) adapter.provider.name else "assigned",
            localOnly = model.isLocal, status = AgentRunStatusDto.STARTING, triggerMessageId = triggerMessageId,
            responseMessageId = "msg-" + UUID.randomUUID(), progress = 0.0, createdAt = now, modelName = model.modelName,
        )
        return run to MessageDto(
            id = run.responseMessageId!!, conversationId = conversationId, authorId = agent.id, authorKind = MemberKind.AGENT,
            authorName = agent.name, kind = MessageKind.AGENT, body = "", createdAt = now, modelId = model.modelId,
        )
    }

    private class ConversationGone : RuntimeException()

    private fun launch(
        worker: Worker,
        model: ModelResolver.ResolvedModel,
        prompt: suspend () -> String,
        key: String,
        next: List<ConversationMemberDto>,
    ) {
        /**
         * Registered before the coroutine starts, so an immediate stop finds the worker and
         * recovery skips the run.
         */
        workers[worker.run.id] = worker
        publish(EventType.AGENT_RESPONSE_STARTED, worker.run, null)
        worker.job = scope.launch {
            val completed = try {
                // Skipped when a stop came first, so STREAMING never overwrites a recorded stop.
                synchronized(worker.lock) { if (!worker.stopped) runRepository.transition(worker.run.id, AgentRunStatusDto.STREAMING) }
                // The prompt is built here; a throw while building it fails the run like a stream
                // failure.
                val outcome = model.stream(prompt()) { delta -> onDelta(worker, delta) }
                // Only an Error result fails the run; any other return value, null included,
                // completes it.
                if (outcome is ModelAdapter.StreamResult.Error) fail(worker, outcome.message) else complete(worker)
            } catch (failure: Throwable) {
                // A user stop was recorded already; a host shutdown leaves the outcome to recovery.
                if (!worker.stopped && !shuttingDown) fail(worker, failure.message ?: failure.javaClass.simpleName)
                false
            } finally {
                // Removal precedes settling; a stop arriving after it no longer finds this worker.
                workers.remove(worker.run.id)
                worker.context?.let { settle(worker, it) }
            }
            // Only a completed run hands the turn on; a failure, stop or shutdown ends it. The
            // next participant runs in this same coroutine.
            if (completed && next.isNotEmpty() && !shuttingDown) continueTurn(worker.run, key, next)
        }
    }

    /**
     * Ends an instruction once its worker has really exited: a stopped run becomes CANCELLED only
     * now, then the context's hook settles the instruction with the final output. A failed run
     * fails the instruction; a host shutdown leaves everything to recovery.
     */
    private fun settle(worker: Worker, context: InstructionRunContext) {
        // Outcomes are read back from the stored status, not from the worker, since a stop may
        // have moved the run.
        if (shuttingDown) return
        val output = synchronized(worker.lock) { worker.body.toString() }
        when (runRepository.byId(worker.run.id)?.status) {
            // A false transition means the run had already left STOPPING; then nothing is
            // published or validated.
            AgentRunStatusDto.STOPPING -> if (runRepository.transition(worker.run.id, AgentRunStatusDto.CANCELLED, finalBody = output)) {
                publish(EventType.AGENT_RESPONSE_FAILED, worker.run, "Stopped by the user")
                context.validateEvidence(output, true)
            }
            AgentRunStatusDto.COMPLETED -> context.validateEvidence(output, false)
            AgentRunStatusDto.FAILED -> context.repository.fail(context.snapshot.instructionId)
            else -> Unit
        }
    }

    /** The next participant of a fanned-out turn; a failure to resolve its model ends the turn. */
    private suspend fun continueTurn(previous: AgentRunDto, key: String, next: List<ConversationMemberDto>) {
        val agent = next.first()
        val conversationId = previous.conversationId ?: return
        val triggerMessageId = previous.triggerMessageId ?: return
        // Each participant gets its own key, e.g. "k1" and agent "a2" give "k1:a2", so replaying
        // the turn finds each participant's run.
        val participantKey = "$key:${agent.id}"
        val model = try {
            resolve(agent) ?: error("No model is available for ${agent.name}")
        } catch (failure: Exception) {
            // A model that cannot be resolved is still recorded, as a FAILED run with no response
            // message; the remaining participants are skipped.
            runRepository.insert(
                previous.copy(
                    id = "run-" + UUID.randomUUID(), agentId = agent.id, agentName = agent.name, status = AgentRunStatusDto.FAILED,
                    responseMessageId = null, progress = 0.0, createdAt = Clock.System.now(),
                    failureReason = failure.message ?: "The agent's model is unavailable", completedAt = Clock.System.now(),
                ),
                participantKey,
            ).also { publish(EventType.AGENT_RESPONSE_FAILED, it, it.failureReason) }
            return
        }
        // A trigger message deleted mid-turn ends the turn silently.
        val prompt = contextPrompt(conversationId, triggerMessageId, agent) ?: return
        admitAndLaunch(conversationId, triggerMessageId, agent, participantKey, model, prompt, next.drop(1))
    }

    private fun onDelta(worker: Worker, delta: String) = synchronized(worker.lock) {
        if (worker.stopped || shuttingDown) return
        worker.body.append(delta)
        // When the save is refused the text stays in body for the next save, but nothing is
        // broadcast. chunkSeq advances only with a saved chunk, so clients see no gaps.
        if (!runRepository.savePartial(worker.run.id, worker.body.toString())) return
        worker.chunkSeq++
        broadcaster.broadcast(
            EventEnvelope(
                EventType.AGENT_RESPONSE_CHUNK, Clock.System.now(),
                EventPayload.AgentResponseChunk(worker.run.conversationId.orEmpty(), worker.run.id, worker.chunkSeq, delta),
            ),
        )
    }

    private fun complete(worker: Worker): Boolean = synchronized(worker.lock) {
        if (worker.stopped || shuttingDown) return false
        // A run already moved by someone else does not complete, and so does not hand the turn on.
        val moved = runRepository.transition(worker.run.id, AgentRunStatusDto.COMPLETED, finalBody = worker.body.toString())
        if (moved) publish(EventType.AGENT_RESPONSE_COMPLETED, worker.run, null)
        moved
    }

    /** Records the failure in the provider's words and tells the conversation so in an ERROR message. */
    private fun fail(worker: Worker, reason: String): Boolean = synchronized(worker.lock) {
        if (worker.stopped || shuttingDown) return false
        // The message and the event go out inside the status change, so whoever sees FAILED sees both.
        runRepository.transition(worker.run.id, AgentRunStatusDto.FAILED, reason, worker.body.toString()) {
            val conversationId = worker.run.conversationId
            if (conversationId != null) {
                // A failed ERROR message must not keep the run from FAILED; the event is published
                // either way.
                runCatching {
                    repository.appendMessage(
                        MessageDto(
                            id = "msg-" + UUID.randomUUID(), conversationId = conversationId, authorId = worker.run.agentId,
                            authorKind = MemberKind.AGENT, authorName = worker.run.agentName, kind = MessageKind.ERROR,
                            body = "${worker.run.agentName} could not answer: $reason", createdAt = Clock.System.now(),
                        ),
                        repository.nextSeq(conversationId),
                    )
                }
                publish(EventType.AGENT_RESPONSE_FAILED, worker.run, reason)
            }
        }
        // Always false: a failed run never hands the turn on.
        false
    }

    /**
     * Stops a run of [conversationId]: the run is CANCELLED at once with the text received so far,
     * and its worker is cancelled. A run of another conversation is refused.
     */
    @Suppress("UNUSED_PARAMETER")
    fun stop(conversationId: String, runId: String, idempotencyKey: String): StopResult {
        val run = runRepository.byId(runId) ?: return StopResult.NotFound
        if (run.conversationId != conversationId) return StopResult.Rejected("The run belongs to another conversation")
        if (run.status !in AgentRunRepository.ACTIVE) return StopResult.AlreadyTerminal(run.status)
        val worker = workers[runId]
        // Instruction runs cannot be CANCELLED here, because their worker must exit first so
        // settle can finish the instruction with the final output.
        if (worker?.context != null || (worker == null && run.instructionId != null)) {
            // An instruction's worker may still be cleaning up: the run stays STOPPING until it has exited.
            val recorded = if (worker == null) {
                runRepository.transition(runId, AgentRunStatusDto.STOPPING)
            } else {
                // Setting stopped and writing STOPPING under the lock keeps onDelta, complete and
                // fail from writing after the stop.
                synchronized(worker.lock) {
                    worker.stopped = true
                    runRepository.transition(runId, AgentRunStatusDto.STOPPING)
                }
            }
            // The run moved on meanwhile; the freshly read status is reported.
            if (!recorded) return StopResult.AlreadyTerminal(runRepository.byId(runId)?.status ?: run.status)
            // Cancelling after the stop is recorded means the worker's catch sees stopped and
            // records no failure.
            worker?.job?.cancel()
            return StopResult.Stopping(runId)
        }
        val moved = if (worker == null) {
            // Without a live worker here, no body is passed.
            runRepository.transition(runId, AgentRunStatusDto.CANCELLED)
        } else {
            synchronized(worker.lock) {
                worker.stopped = true
                // The text received so far becomes the final body.
                runRepository.transition(runId, AgentRunStatusDto.CANCELLED, finalBody = worker.body.toString())
            }
        }
        if (!moved) return StopResult.AlreadyTerminal(runRepository.byId(runId)?.status ?: run.status)
        publish(EventType.AGENT_RESPONSE_FAILED, run, "Stopped by the user")
        worker?.job?.cancel()
        return StopResult.Cancelled(runId)
    }

    /** The run answering in [conversationId] right now, for the typing indicator. */
    fun activeRun(conversationId: String): AgentRunDto? = runRepository.activeForConversation(conversationId)

    /**
     * Marks runs left unfinished by an earlier host INTERRUPTED, keeping the text they had
     * streamed. Nothing is resubmitted: the user decides whether to ask again.
     */
    fun recoverInterruptedRuns() {
        // Runs owned by a live worker in this host are left alone. A run with no saved partial
        // gets a null body.
        runRepository.allActive().filter { !workers.containsKey(it.id) }.forEach { run ->
            runRepository.transition(run.id, AgentRunStatusDto.INTERRUPTED, finalBody = runRepository.partial(run.id)?.partialBody)
        }
    }

    /** Stops all workers without recording outcomes: the host is leaving, recovery decides later. */
    fun shutdown() {
        // The flag is set before cancelling, so catch blocks, onDelta, complete and fail all see
        // it and record nothing.
        shuttingDown = true
        scope.cancel()
    }

    /** [shutdown], then waits up to [timeoutMs] for every worker to exit. */
    fun shutdownAndJoin(timeoutMs: Long = 10_000) {
        shutdown()
        // On timeout the wait ends without error and workers may still be exiting.
        runBlocking { withTimeoutOrNull(timeoutMs) { scope.coroutineContext[Job]?.join() } }
    }

    private fun publish(type: EventType, run: AgentRunDto, reason: String?) = broadcaster.broadcast(
        EventEnvelope(type, Clock.System.now(), EventPayload.AgentResponse(run.conversationId.orEmpty(), run.id, run.agentId, reason)),
    )

    // Each overload forwards to the constructor by position; the last takes the first non-null
    // user provider and falls back to "user-local".
    companion object {
        /** The runtime as callers that name its parts by role construct it. */
        operator fun invoke(
            repo: ConversationRepository,
            runRepo: AgentRunRepository,
            broadcaster: RealtimeBroadcaster,
            provider: ModelAdapter,
            tokenForUser: () -> String,
            modelResolver: ModelResolver?,
            turns: CoordinationTurnRepository? = null,
        ) = AgentResponseRuntime(repo, runRepo, broadcaster, provider, tokenForUser, modelResolver, turns)

        /** The runtime as the restart-recovery pass names its parts. */
        operator fun invoke(
            repository: ConversationRepository,
            runRepository: AgentRunRepository,
            broadcaster: RealtimeBroadcaster,
            modelAdapter: ModelAdapter,
            currentUserId: () -> String,
        ) = AgentResponseRuntime(repository, runRepository, broadcaster, modelAdapter, currentUserId)

        /**
         * The runtime as the reliability harnesses name its parts; each names the signed-in user
         * its own way, and the local user acts when none is given.
         */
        operator fun invoke(
            repo: ConversationRepository,
            agentRunRepository: AgentRunRepository,
            broadcaster: RealtimeBroadcaster,
            modelAdapter: ModelAdapter,
            currentUserId: (() -> String)? = null,
            getActor: (() -> String)? = null,
            userProvider: (() -> String)? = null,
        ) = AgentResponseRuntime(repo, agentRunRepository, broadcaster, modelAdapter, currentUserId ?: getActor ?: userProvider ?: { "user-local" })
    }
}
