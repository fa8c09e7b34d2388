package app.host.conversation

import app.host.persistence.ConversationRepository
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ExecutiveProvenanceDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelResponseProvenanceDto
import app.shared.contracts.http.ModelResponseStateDto
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.ProviderType
import app.shared.domain.MemberKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Produces quick-chat replies: the model answers directly from the chat's own persisted settings
 * and history, with no agent. A start is fully checked (chat, trigger, model, budget) before a run
 * or reply placeholder is written; the reply then streams into its message, each chunk written
 * with the run state in one transaction that only succeeds while the run is active, so a stop,
 * shutdown or failure is final and later provider output is dropped.
 */
class QuickChatResponseRuntime(
    private val conversations: ConversationRepository,
    private val runs: QuickChatRunRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val modelResolver: (modelId: String, providerId: String?) -> ModelResolution,
    private val budget: () -> String? = { null },
    private val userId: () -> String,
    private val defaultModelIdProvider: () -> String? = { null },
    private val titleService: ((conversationId: String, triggerMessageId: String, responseMessageId: String) -> Unit)? = null,
    /** The text a user message stands for in the prompt when it differs from its body; null keeps the body. */
    private val loadMessageContent: (messageId: String) -> String? = { null },
    /** Adjusts a run's resolved model once the run is stored (e.g. grounds a local model on the chat's files). */
    private val runStreamTransform: ((conversationId: String, runId: String, model: ModelResolution) -> ModelResolution)? = null,
    /**
     * The governed execution hook: for a chat an official executive joined it returns the model the
     * executive answers through (one whose [ModelResolution.Available.executive] is set). Without
     * it, or when it hands the chat's own model back, such a chat is refused rather than answered
     * by the model directly.
     */
    private val safeguard: ((conversationId: String, run: QuickChatRunDto, model: ModelResolution.Available) -> ModelResolution)? = null,
    /** Settles the governed work of runs that a stopped process left active, once they are INTERRUPTED. */
    private val recoverInterrupted: ((runs: List<QuickChatRunDto>) -> Unit)? = null,
) {
    /** The runtime as the live grounding run builds it: no budget, no default model, a per-run model transform. */
    constructor(
        conversations: ConversationRepository,
        runs: QuickChatRunRepository,
        realtime: RealtimeBroadcaster,
        resolveModel: (String, String?) -> ModelResolution,
        loadMessageContent: (String) -> String?,
        singleUserId: () -> String,
        runStreamTransform: (String, String, ModelResolution) -> ModelResolution,
    ) : this(conversations, runs, realtime, resolveModel, { null }, singleUserId, { null }, null, loadMessageContent, runStreamTransform)

    /** The runtime as the chat routes build it (`chatRuns`). */
    constructor(
        conversations: ConversationRepository,
        chatRuns: QuickChatRunRepository,
        broadcaster: RealtimeBroadcaster,
        modelResolver: (String, String?) -> ModelResolution,
        budget: () -> String?,
        userId: () -> String,
    ) : this(conversations, chatRuns, broadcaster, modelResolver, budget, userId, { null }, null)

    /** The runtime with the resolver named `resolver`. */
    constructor(
        conversations: ConversationRepository,
        runs: QuickChatRunRepository,
        broadcaster: RealtimeBroadcaster,
        resolver: (String, String?) -> ModelResolution,
        budget: () -> String?,
        userId: () -> String,
        defaultModelIdProvider: () -> String? = { null },
    ) : this(conversations, runs, broadcaster, resolver, budget, userId, defaultModelIdProvider, null)

    /** What a provider call returns: the text chunks and the usage it reported. */
    class ProviderOutput(val text: Flow<String>, val usage: ModelUsageDto? = null)

    sealed interface ModelResolution {
        data class Unavailable(val reason: String) : ModelResolution

        /** A usable model: [output] sends a prompt to it. */
        class Available(
            val modelId: String,
            val identifier: String,
            val displayName: String,
            val providerId: String,
            val provider: String,
            val executionLocation: ExecutionLocation,
            val output: suspend (String) -> ProviderOutput,
        ) : ModelResolution {
            val location: ExecutionLocation get() = executionLocation

            /** The kind of provider, when the resolver named it. */
            var providerType: ProviderType? = null
                private set

            /** Set on the model a joined executive answers through: who answers and from which admission. */
            var executive: ExecutiveAnswer? = null

            private var streamOverride: (suspend (String) -> Flow<ModelStreamEvent>)? = null

            /** Sends a prompt; the reply as stream events, usage last. */
            val stream: suspend (String) -> Flow<ModelStreamEvent>
                get() = streamOverride ?: { prompt ->
                    val result = output(prompt)
                    flow {
                        result.text.collect { emit(ModelStreamEvent.Text(it)) }
                        result.usage?.let { emit(ModelStreamEvent.Usage(it)) }
                    }
                }

            /** The same model with its prompts sent through [stream]. */
            fun copy(stream: suspend (String) -> Flow<ModelStreamEvent> = this.stream): Available =
                Available(modelId, identifier, displayName, providerId, provider, executionLocation, output)
                    .also { it.streamOverride = stream; it.providerType = providerType }

            companion object {
                /** A model whose provider streams events. */
                operator fun invoke(
                    modelId: String,
                    identifier: String,
                    displayName: String,
                    providerId: String,
                    provider: String,
                    executionLocation: ExecutionLocation,
                    stream: suspend (String) -> Flow<ModelStreamEvent>,
                ) = Available(modelId, identifier, displayName, providerId, provider, executionLocation) { error("streamed") }
                    .also { it.streamOverride = stream }

                /** A model named by its configuration and deployment, with the provider's kind. */
                @JvmName("byConfiguration")
                operator fun invoke(
                    modelConfigurationId: String,
                    deploymentName: String,
                    modelLabel: String,
                    providerId: String,
                    providerLabel: String,
                    location: ExecutionLocation,
                    providerType: ProviderType,
                    stream: suspend (String) -> Flow<ModelStreamEvent>,
                ) = invoke(modelConfigurationId, deploymentName, modelLabel, providerId, providerLabel, location, stream)
                    .also { it.providerType = providerType }

                /** A model named by instance, with a plain streaming call. */
                @JvmName("byInstance")
                operator fun invoke(
                    instanceId: String,
                    modelId: String,
                    name: String,
                    providerInstanceId: String,
                    providerName: String,
                    executionLocation: ExecutionLocation,
                    streamChat: (String) -> Flow<ModelStreamEvent>,
                ) = invoke(instanceId, modelId, name, providerInstanceId, providerName, executionLocation, stream = { streamChat(it) })
            }
        }
    }

    /** The official executive answering a governed run, and where its reply comes from. */
    class ExecutiveAnswer(val executiveId: String, val name: String, val provenance: ExecutiveProvenanceDto)

    // SupervisorJob keeps one failing reply or title job from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val startLock = Any()
    @Volatile
    private var closed = false

    /** Why a reply in [conversationId] could not start now (no model, or it is unavailable), or null; spends no budget. */
    fun availability(conversationId: String): String? {
        if (closed) return "The response runtime has shut down"
        // The chat's settings are read fresh on each call, so a changed preferred model is seen at
        // once.
        val configuration = runs.chat(conversationId)?.configuration ?: return "Quick chat $conversationId does not exist"
        val modelId = configuration.preferredModelDefinitionId ?: defaultModelIdProvider()
            ?: return "No model is selected for this chat and no default model is set"
        // Only the chat, the model choice and its resolution are checked. The budget, an active
        // run and an executive join can still make start refuse.
        return (modelResolver(modelId, configuration.preferredProviderId) as? ModelResolution.Unavailable)?.reason
    }

    // The whole start runs under startLock, and so does whileInactive. Two starts for one chat
    // therefore cannot both pass the active-run check. A chat cannot be deleted between the checks
    // and runs.create either.
    fun start(conversationId: String, triggerMessageId: String, idempotencyKey: String): ServiceResult<QuickChatRunDto> = synchronized(startLock) {
        if (closed) return unavailable("The response runtime has shut down")
        val settings = runs.chat(conversationId) ?: return ServiceResult.Failure("NOT_FOUND", "Quick chat $conversationId does not exist")
        // A reused key replays the stored run only when the chat, the trigger and the stored run
        // all match. The key is checked before the trigger is validated, so a retry gets the first
        // answer even if the chat has changed since.
        conversations.request(ConversationRepository.RUN, idempotencyKey)?.let { stored ->
            val replay = stored.resultId?.let(runs::byId)
            return if (stored.conversationId == conversationId && stored.fingerprint == triggerMessageId && replay != null) ServiceResult.Ok(replay)
            else ServiceResult.Failure("CONFLICT", "This request key already started another response")
        }
        val trigger = conversations.messageById(triggerMessageId)
        if (trigger == null || trigger.conversationId != conversationId || trigger.authorKind != MemberKind.USER) {
            return ServiceResult.Failure("VALIDATION", "The trigger must be a user message of this chat")
        }
        // Only one streaming run per chat is allowed. This check counts only because it runs under
        // startLock together with runs.create below.
        if (runs.activeForConversation(conversationId)) return ServiceResult.Failure("STATE_CONFLICT", "A response is already streaming in this chat")
        val modelId = settings.configuration.preferredModelDefinitionId ?: defaultModelIdProvider()
            ?: return unavailable("No model is selected for this chat and no default model is set")
        var model = when (val resolution = modelResolver(modelId, settings.configuration.preferredProviderId)) {
            is ModelResolution.Unavailable -> return unavailable(resolution.reason)
            is ModelResolution.Available -> resolution
        }
        // A non-null budget result is the refusal reason. It is checked last, after every cheaper
        // refusal, so a rejected start never reaches the budget.
        budget()?.let { return unavailable(it) }

        // The snapshot pins the model and provider that actually resolved. For example, a chat
        // with no preferred model records the default model's id here.
        val snapshot = settings.copy(
            configuration = settings.configuration.copy(preferredModelDefinitionId = modelId, preferredProviderId = model.providerId),
        )
        // Only the instructions and turns are stored as the run's prompt snapshot. The profile
        // lines are added to the sent prompt only.
        val context = promptSnapshot(settings.configuration, conversationId, trigger)
        val prompt = listOfNotNull(profile(settings.configuration), context).joinToString("\n\n")
        val runId = "qrun-" + UUID.randomUUID()
        val now = Clock.System.now()
        var run = QuickChatRunDto(
            id = runId, conversationId = conversationId, userMessageId = triggerMessageId, responseMessageId = "msg-" + UUID.randomUUID(),
            status = AgentRunStatusDto.STREAMING, modelDefinitionId = modelId, providerId = model.providerId,
            configurationSnapshot = snapshot, promptSnapshot = context, createdAt = now,
        )
        var executive: ExecutiveAnswer? = null
        if (conversations.executiveJoin(conversationId) != null) {
            // A joined executive answers only through governed execution; the chat's own model is
            // never a fallback.
            val governed = safeguard?.invoke(conversationId, run, model) as? ModelResolution.Available
            // A governed model without an executive counts as no governed answer. An executive
            // chat with a missing hook, or with a hook that returns the plain model, is refused
            // before anything is written.
            executive = governed?.executive
                ?: return unavailable("This chat's executive answers only through the governed execution hook, which this runtime lacks; nothing was sent to a model")
            model = governed
            run = run.copy(executiveProvenance = executive.provenance)
        }
        val reply = MessageDto(
            id = run.responseMessageId, conversationId = conversationId, authorId = executive?.executiveId ?: modelId,
            authorKind = if (executive != null) MemberKind.EXECUTIVE else MemberKind.MODEL,
            authorName = executive?.name ?: model.displayName, kind = if (executive != null) MessageKind.EXECUTIVE else MessageKind.MODEL,
            body = "", createdAt = now,
            modelResponseState = ModelResponseStateDto(AgentRunStatusDto.STREAMING, 0),
            modelResponseProvenance = ModelResponseProvenanceDto(runId, model.providerId, modelId, settings.revision),
            executiveProvenance = executive?.provenance,
        )
        // The run and its empty reply are stored before the job starts. Without this, the job's
        // first updateIfActive would find no active run and drop the output.
        runs.create(run, reply, idempotencyKey)
        val started = run
        val answering = model
        // A model's reply runs here up to its first suspension, so its stream is subscribed before
        // the start is answered and no chunk emitted right after it is lost. A governed reply does
        // blocking governed work first and keeps its text private until it completed, so it starts
        // on the runtime's own threads. A job that ends meanwhile is removed again by its completion
        // handler, which runs at once for an ended job.
        val start = if (executive == null) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT
        val job = scope.launch(start = start) { execute(started, answering, prompt) }
        jobs[runId] = job
        job.invokeOnCompletion { jobs.remove(runId) }
        ServiceResult.Ok(run)
    }

    private suspend fun execute(run: QuickChatRunDto, model: ModelResolution.Available, prompt: String) {
        var body = ""
        var chunks = 0L
        var usage: ModelUsageDto? = null
        var current = run
        // An empty chunk is skipped without a write and does not advance chunkSeq. A false return
        // means the run is no longer active, so the chunk's text was not stored.
        fun append(text: String): Boolean {
            if (text.isEmpty()) return true
            body += text
            chunks++
            current = current.copy(chunkSeq = chunks, usage = usage)
            return runs.updateIfActive(current, body)
        }
        try {
            // A governed executive reply streams only through its own governed model.
            val resolved = if (model.executive != null) model
            else runStreamTransform?.invoke(run.conversationId, run.id, model) as? ModelResolution.Available ?: model
            val events = resolved.stream(prompt)
            var open = true
            events.collect { event ->
                if (!open) return@collect
                open = when (event) {
                    is ModelStreamEvent.Text -> append(event.text)
                    is ModelStreamEvent.Delta -> append(event.text)
                    is ModelStreamEvent.Completed -> if (body.isEmpty()) append(event.text) else true
                    is ModelStreamEvent.Usage -> { usage = event.usage; true }
                    is ModelStreamEvent.Started, is ModelStreamEvent.Finished -> true
                }
                // Throwing here aborts the provider's flow, so a stopped run stops consuming
                // output at once.
                if (!open) throw StoppedOutput()
            }
            // Whitespace alone counts as no reply and ends the run as FAILED.
            val completed = body.isNotBlank()
            val finished = current.copy(
                status = if (completed) AgentRunStatusDto.COMPLETED else AgentRunStatusDto.FAILED,
                usage = usage, finalResponse = body, completedAt = Clock.System.now(),
                failure = if (completed) null else "The model returned no text",
            )
            // The slot is freed before the terminal state is stored, so whoever sees the run ended
            // can start the next one at once.
            jobs.remove(run.id)
            // A title is made only when this run's own terminal write succeeded. It runs in its
            // own coroutine, and a failure there never affects the run.
            if (runs.updateIfActive(finished, body) && completed) {
                titleService?.let { title -> scope.launch { runCatching { title(run.conversationId, run.userMessageId, run.responseMessageId) } } }
            }
        } catch (_: StoppedOutput) {
            // Stopped or interrupted meanwhile: that state is final and already stored.
        } catch (cancelled: CancellationException) {
            // Our own stop or shutdown cancels the job; a provider that cancels by itself has failed.
            if (!currentCoroutineContext().isActive) throw cancelled
            jobs.remove(run.id)
            runs.finishIfActive(run.id, AgentRunStatusDto.FAILED, cancelled.message ?: "The provider cancelled the response")
        } catch (failure: Exception) {
            jobs.remove(run.id)
            runs.finishIfActive(run.id, AgentRunStatusDto.FAILED, failure.message ?: failure.javaClass.simpleName)
        }
    }

    // This is a control-flow exception with no stack trace and no suppression, so it costs little
    // to throw. It is caught before the generic handlers, which would otherwise mark the run
    // FAILED.
    private class StoppedOutput : RuntimeException(null, null, false, false)

    /**
     * Stops a streaming reply of [conversationId]: the text so far is kept and the run ends as
     * [status] before this returns. Stopping an ended run succeeds without change.
     */
    fun stop(conversationId: String, runId: String, idempotencyKey: String, status: AgentRunStatusDto = AgentRunStatusDto.CANCELLED): ServiceResult<Unit> {
        val run = runs.byId(runId) ?: return ServiceResult.Failure("NOT_FOUND", "Response run $runId does not exist")
        if (run.conversationId != conversationId) return ServiceResult.Failure("VALIDATION", "Response run $runId belongs to another chat")
        /**
         * The requested status is stored before the job is cancelled. The job's later writes then
         * fail their active check, and the cancellation cannot overwrite the status with FAILED.
         * For a run that has already ended, this changes nothing.
         */
        runs.finishIfActive(runId, status)
        jobs[runId]?.cancel()
        return ServiceResult.Ok(Unit)
    }

    fun getRun(conversationId: String, runId: String): ServiceResult<QuickChatRunDto> {
        val run = runs.byId(runId)
        return if (run == null || run.conversationId != conversationId) ServiceResult.Failure("NOT_FOUND", "Response run $runId does not exist in this chat")
        else ServiceResult.Ok(run)
    }

    /** Runs [block] while no reply can start, e.g. to delete a chat without racing a new run. */
    fun <T> whileInactive(conversationId: String, block: () -> T): T = synchronized(startLock) { block() }

    fun activeRunCount(): Int = jobs.size

    /** The reply still being produced in [conversationId], or null when none is. */
    fun activeRun(conversationId: String): QuickChatRunDto? =
        runs.latestForConversation(conversationId)?.takeIf { jobs.containsKey(it.id) }

    /** Ends runs a stopped process left active as INTERRUPTED, keeping their partial text; never re-sends them. */
    fun recoverInterruptedRuns() {
        // Runs with a job in this process are still live and are skipped. The second filter keeps
        // only runs this call actually ended, so a run finished concurrently is not handed to
        // recoverInterrupted.
        val interrupted = runs.activeRuns().filter { !jobs.containsKey(it.id) }
            .filter { runs.finishIfActive(it.id, AgentRunStatusDto.INTERRUPTED, "The host stopped during the response") }
        // The runs are read again so the hook sees their stored INTERRUPTED state, not the active
        // copies.
        if (interrupted.isNotEmpty()) recoverInterrupted?.invoke(interrupted.mapNotNull { runs.byId(it.id) })
    }

    /** Refuses new starts, stores active runs as INTERRUPTED and waits (bounded) for their jobs. */
    suspend fun shutdownAndJoin() {
        // The flag is set under startLock. Every start that got past its closed check has
        // therefore already put its job in jobs before the copy below is taken.
        synchronized(startLock) { closed = true }
        val active = HashMap(jobs)  // a weakly consistent copy: jobs end and leave the map meanwhile
        // The runs are marked INTERRUPTED before cancelling, for the same reason as in stop.
        active.keys.forEach { runs.finishIfActive(it, AgentRunStatusDto.INTERRUPTED, "The host shut down during the response") }
        active.values.forEach { it.cancel() }
        // Jobs still running after SHUTDOWN_MILLIS are no longer awaited, and scope.cancel then
        // cancels whatever remains.
        withTimeoutOrNull(SHUTDOWN_MILLIS) { active.values.joinAll() }
        scope.cancel()
    }

    private fun unavailable(message: String) = ServiceResult.Failure("UNAVAILABLE", message)

    /** The chat's own settings that shape every reply; null when none are set. */
    private fun profile(configuration: QuickChatConfigurationDto): String? = listOfNotNull(
        configuration.name?.let { "Name: $it" },
        configuration.persona?.let { "Act as: $it" },
        configuration.responsibility?.let { "Responsibility: $it" },
        configuration.communicationStyle?.let { "Communication style: $it" },
        configuration.answerStyle?.let { "Answer style: $it" },
        configuration.formatInstructions?.let { "Format: $it" },
        configuration.safetyInstructions?.let { "Safety: $it" },
    ).takeIf { it.isNotEmpty() }?.joinToString("\n")

    /** The instruction, then this chat's turns up to the trigger, blocks separated by a blank line. */
    private fun promptSnapshot(configuration: QuickChatConfigurationDto, conversationId: String, trigger: MessageDto): String {
        val history = conversations.listMessages(conversationId)
        // If the trigger is missing from the history, upTo is -1 and take(0) leaves no turns.
        val upTo = history.indexOfFirst { it.id == trigger.id }
        // User turns are always kept. Model and executive turns with a blank body, such as a reply
        // still streaming, are dropped. Only after that filtering are the last 40 turns kept, for
        // example turns 21–60 of 60.
        val turns = history.take(upTo + 1).mapNotNull { message ->
            when (message.authorKind) {
                MemberKind.USER -> "USER: ${loadMessageContent(message.id) ?: message.body}"
                MemberKind.MODEL, MemberKind.EXECUTIVE -> message.body.takeIf { it.isNotBlank() }?.let { "ASSISTANT: $it" }
                else -> null
            }
        }.takeLast(MAX_TURNS)
        // Blank instructions are left out. Set instructions are always kept, however many turns
        // were cut.
        return (listOfNotNull(configuration.instructions?.takeIf { it.isNotBlank() }) + turns).joinToString("\n\n")
    }

    companion object {
        private const val SHUTDOWN_MILLIS = 500L
        private const val MAX_TURNS = 40
    }
}
