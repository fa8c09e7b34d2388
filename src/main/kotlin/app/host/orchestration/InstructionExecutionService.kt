/*
 * Admits, reads back and stops the run of an instruction by one of its target agents inside a
 * registered git worktree. execute checks the caller, instruction, agent, worktree, host and
 * model, then freezes them into an InstructionExecutionSnapshot. It hands an InstructionRunContext
 * to AgentResponseRuntime, whose prepareContext callback runs the git-status tool and returns its
 * output as evidence. readback and stop go through owned first, which compares the stored
 * snapshot's account, tenant and workspace with the current authority from owner. Git commands run
 * through one ShellExecutionBoundary built from the broadcaster.
 */
package app.host.orchestration

import app.host.agent.AgentResponseRuntime
import app.host.agent.AgentResponseRuntime.ModelResolver.ResolvedModel
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionExecutionRecord
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.host.persistence.InstructionRepository
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.WorktreeRepository
import app.host.provider.ModelRegistry
import app.host.security.PersonalWorkspaceReadAuthority
import app.host.security.ToolSecurityRegistry
import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.host.session.ToolRuntime
import app.host.skill.SkillService
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.ExecuteToolRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.InstructionExecutionResponse
import app.shared.contracts.http.InstructionWorktreeDto
import app.shared.contracts.http.ToolInputDto
import java.io.File
import kotlinx.datetime.Clock

/**
 * Runs an instruction's agent in a registered worktree, reads the execution back and stops it.
 * Every call is judged against the execution's persisted owner (account, tenant, workspace), not
 * against what the caller claims: [executionGate] gives the signed-in owner's authority, which
 * holds only while its sign-in generation is [generationActive], and [workspaceActive] says
 * whether that workspace may still be used by the account.
 *
 * The agent reads the worktree only through tools it is allowed and whose security envelope the
 * host knows ([toolSecurity]); each tool call is recorded before it runs and its redacted output is
 * the evidence the prompt is built from.
 */
@Suppress("unused")
class InstructionExecutionService(
    private val repository: InstructionExecutionRepository,
    private val instructions: InstructionRepository,
    private val messages: ConversationRepository,
    private val agents: AgentDefinitionRepository,
    private val runs: AgentRunRepository,
    private val worktrees: WorktreeRepository,
    private val repositories: RepositoryRegistryRepository,
    private val runtime: AgentResponseRuntime,
    private val models: ModelRegistry,
    private val skills: SkillService,
    private val tools: ToolRuntime,
    private val toolSecurity: ToolSecurityRegistry,
    private val gitService: GitService,
    private val broadcaster: RealtimeBroadcaster,
    private val executionGate: () -> PersonalWorkspaceReadAuthority?,
    private val generationActive: (Long) -> Boolean,
    private val workspaceActive: (workspaceId: String, accountId: String) -> Boolean,
    private val activeUserIdProvider: () -> String,
) {
    /** The service as callers that name the owner checks by what they authorize build it. */
    constructor(
        repository: InstructionExecutionRepository,
        instructions: InstructionRepository,
        messages: ConversationRepository,
        agents: AgentDefinitionRepository,
        runs: AgentRunRepository,
        worktrees: WorktreeRepository,
        repositories: RepositoryRegistryRepository,
        runtime: AgentResponseRuntime,
        models: ModelRegistry,
        skills: SkillService,
        tools: ToolRuntime,
        toolSecurity: ToolSecurityRegistry,
        gitService: GitService,
        broadcaster: RealtimeBroadcaster,
        authorizationResolver: () -> PersonalWorkspaceReadAuthority?,
        approvalAuthorizer: () -> Boolean,
        workspaceScopeAuthorizer: (workspaceId: String, accountId: String) -> Boolean,
        userIdentifierProvider: () -> String,
    ) : this(
        repository, instructions, messages, agents, runs, worktrees, repositories, runtime, models, skills, tools,
        toolSecurity, gitService, broadcaster, executionGate = authorizationResolver, generationActive = { approvalAuthorizer() },
        workspaceActive = workspaceScopeAuthorizer, activeUserIdProvider = userIdentifierProvider,
    )

    /**
     * Ok carries the value; Failure carries a code, which the routes map to an HTTP status, and a
     * message for the caller.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /**
     * Shared by execute for the common git directory and by evidence for git status.
     */
    private val shell = ShellExecutionBoundary(broadcaster)

    /**
     * Checks the request against the stored instruction, agent and worktree, then admits the
     * execution once per instruction (an identical request replays it, any other conflicts).
     * Execution needs the macOS sandbox boundary; any other host refuses with
     * EXECUTION_UNSUPPORTED before anything is written or any model is asked.
     */
    fun execute(instructionId: String, request: ExecuteInstructionRequest): Result<InstructionExecutionResponse> {
        // Authority is checked before any lookup, so a caller without it gets UNAUTHENTICATED
        // whatever the instruction id.
        val owner = owner() ?: return unauthenticated()
        if (!workspaceActive(owner.workspaceId, owner.accountId)) {
            return Result.Failure("FORBIDDEN", "The execution belongs to another owner or workspace")
        }
        val instruction = instructions.byId(instructionId) ?: return Result.Failure("NOT_FOUND", "No instruction $instructionId")
        // An existing execution is checked before the version: an identical request replays the
        // readback even if the instruction has changed since, while any different request is a
        // conflict.
        repository.find(instructionId)?.let { existing ->
            if (existing.snapshot.request != request) {
                return Result.Failure("STATE_CONFLICT", "This instruction was already executed with a different request")
            }
            return readback(instructionId)
        }
        // The request must name the instruction version it was made against; any other version is
        // a conflict.
        if (instruction.version != request.expectedInstructionVersion) {
            return Result.Failure("STATE_CONFLICT", "The instruction changed (version ${instruction.version})")
        }
        val agent = agents.profile(request.agentId)
        // Fails alike for an agent the instruction does not target and for an agent with no stored
        // profile.
        if (request.agentId !in instruction.targetAgentIds || agent == null) {
            return Result.Failure("VALIDATION", "${request.agentId} is not an agent this instruction addresses")
        }
        val worktree = worktrees.find(request.worktreeId) ?: return Result.Failure("NOT_FOUND", "No worktree ${request.worktreeId}")
        if (messages.messageById(instruction.triggerMessageId) == null) {
            return Result.Failure("NOT_FOUND", "The instruction's message no longer exists")
        }
        // Any os.name that starts with Mac passes; the check comes after the lookups but before
        // the model and git calls.
        if (!System.getProperty("os.name").startsWith("Mac")) {
            return Result.Failure(
                "EXECUTION_UNSUPPORTED",
                "Instruction execution needs the macOS sandbox boundary, which host ${System.getProperty("os.name")} lacks",
            )
        }
        // Only the agent's primary model is used; a model id the registry does not resolve counts
        // as no model.
        val model = agent.models.primaryModelId?.let(models::model)
            ?: return Result.Failure("VALIDATION", "${agent.name} has no model assigned")
        // A non-null assignment failure text from the registry is passed on, prefixed with the
        // model id.
        models.modelAssignmentFailure(model.id)?.let { return Result.Failure("MODEL_UNAVAILABLE", "Model ${model.id}: $it") }
        val directory = File(worktree.canonicalPath)
        // The trimmed HEAD becomes expectedHead; a worktree whose HEAD cannot be read is a state
        // conflict, not a missing worktree.
        val head = when (val current = gitService.currentHead(directory)) {
            is GitService.Result.Ok -> current.value.trim()
            is GitService.Result.Failure -> return Result.Failure("STATE_CONFLICT", "The worktree has no readable HEAD: ${current.message}")
        }
        // Any non-Ok result from git rev-parse leaves the common git directory as an empty string
        // instead of failing the request.
        val commonDir = (shell.runGit(directory, "rev-parse", "--path-format=absolute", "--git-common-dir") as? ShellExecutionBoundary.Result.Ok)
            ?.value?.stdout?.trim().orEmpty()
        // cacheBinding joins the registry id and provider model id: id m1 with modelId x gives
        // m1@x. tools keeps only allowed tools whose security envelope exists and is read-only,
        // since a null envelope never equals true.
        val snapshot = InstructionExecutionSnapshot(
            accountId = owner.accountId, tenantId = owner.tenantId, workspaceId = owner.workspaceId,
            instructionId = instructionId, conversationId = instruction.conversationId,
            triggerMessageId = instruction.triggerMessageId, request = request, agent = agent.revision, worktree = worktree,
            expectedWorkingDirectory = directory.canonicalPath, expectedHead = head, cacheBinding = "${model.id}@${model.modelId}",
            prompt = "${instruction.title}\n${instruction.body}",
            tools = agent.permissions.allowedTools.filter { toolSecurity.envelope(it)?.readOnly == true },
            timeoutSeconds = EXECUTION_TIMEOUT_SECONDS, commonGitDirectory = commonDir,
        )
        // The last ResolvedModel flag is true only for LOCAL models, and the stream lambda
        // forwards every chunk from models.stream to the runtime's emitter. When the runtime calls
        // validateEvidence, the stored execution is finished with the cancelled flag.
        val context = InstructionRunContext(
            repository = repository,
            snapshot = snapshot,
            model = ResolvedModel(model.modelId, model.displayName, false, model.locationType == ExecutionLocation.LOCAL) { prompt, emit ->
                models.stream(model.id, prompt).collect { emit(it) }
            },
            prepareContext = { run -> evidence(run, snapshot) },
            validateEvidence = { _, cancelled -> repository.finish(instructionId, cancelled) },
        )
        // Started and AlreadyStarted are treated alike and answer with the readback; the three
        // refusals map to STATE_CONFLICT, NOT_FOUND and FORBIDDEN.
        return when (val started = runtime.start(instruction.conversationId, instruction.triggerMessageId, request.agentId, request.idempotencyKey, context)) {
            is AgentResponseRuntime.StartResult.Started, is AgentResponseRuntime.StartResult.AlreadyStarted -> readback(instructionId)
            is AgentResponseRuntime.StartResult.Rejected -> Result.Failure("STATE_CONFLICT", started.reason)
            is AgentResponseRuntime.StartResult.NotFound -> Result.Failure("NOT_FOUND", "The instruction's conversation is gone")
            is AgentResponseRuntime.StartResult.AccessDenied -> Result.Failure("FORBIDDEN", "The instruction's conversation is not yours")
        }
    }

    /** Runs each allowed read-only tool once, recording it first, and returns its output as evidence. */
    private fun evidence(run: AgentRunDto, snapshot: InstructionExecutionSnapshot): String {
        // The execution record must already be stored when the runtime asks for context; otherwise
        // checkNotNull throws IllegalStateException.
        val sessionId = checkNotNull(repository.find(snapshot.instructionId)).sessionId
        val directory = File(snapshot.expectedWorkingDirectory)
        // Only tool.git.status is acted on, so other read-only tools in the snapshot add no
        // evidence; with no match the evidence is an empty string.
        return snapshot.tools.filter { it == GIT_STATUS }.joinToString("\n\n") { toolId ->
            val command = listOf("git", "--no-optional-locks", "status", "--porcelain")
            // The call is recorded with its command as a JSON-style array string,
            // ["git","--no-optional-locks","status","--porcelain"], before the command itself
            // runs.
            val recorded = tools.execute(
                ExecuteToolRequest(toolId, run.id, sessionId, snapshot.worktree.id, listOf(ToolInputDto("command", command.joinToString("\",\"", "[\"", "\"]")))),
            )
            // If recording fails, error throws before git runs, so git never runs without a
            // recorded call.
            val executionId = (recorded as? ToolRuntime.Result.Ok)?.value?.execution?.id ?: error("The tool call could not be recorded")
            val output = when (val result = shell.run(directory, command)) {
                is ShellExecutionBoundary.Result.Ok -> result.value
                else -> error("git status could not run in the worktree")
            }
            // The shell output is attached to the recorded call; the evidence text gives its exit
            // code and redacted stdout, empty when absent.
            tools.complete(executionId, output)
            "Persisted git-status evidence ($toolId, exit ${output.exitCode}):\n${output.stdoutRedacted.orEmpty()}"
        }
    }

    /** The admitted execution, for its owner only. */
    fun readback(instructionId: String): Result<InstructionExecutionResponse> {
        // owned both authorises the caller and loads the record; its Failure is returned
        // unchanged.
        val record = owned(instructionId).let { if (it is Result.Ok) it.value else return it as Result.Failure }
        // A record whose run is gone answers NOT_FOUND rather than a partial response.
        val run = runs.byId(record.runId) ?: return Result.Failure("NOT_FOUND", "The execution's run is missing")
        val worktree = record.snapshot.worktree
        // output is the run's partial body so far, empty when none; toolExecutions lists every
        // tool call recorded for the execution's session.
        return Result.Ok(
            InstructionExecutionResponse(
                run = run,
                sessionId = record.sessionId,
                worktree = InstructionWorktreeDto(worktree.id, worktree.canonicalPath, worktree.branch, record.snapshot.head),
                output = runs.partial(run.id)?.partialBody.orEmpty(),
                toolExecutions = tools.listForSession(record.sessionId),
            ),
        )
    }

    /** Asks the execution's run to stop; the answer shows the run as it stands after the request. */
    fun stop(instructionId: String): Result<InstructionExecutionResponse> {
        val record = owned(instructionId).let { if (it is Result.Ok) it.value else return it as Result.Failure }
        // The key ends in the current epoch milliseconds, like stop-abc-12345, so stop calls made
        // in different milliseconds send distinct keys.
        val key = "stop-$instructionId-${Clock.System.now().toEpochMilliseconds()}"
        // Stop results not named here fall to else and answer with the readback.
        return when (val stopped = runtime.stop(record.snapshot.conversationId, record.runId, key)) {
            is AgentResponseRuntime.StopResult.NotFound -> Result.Failure("NOT_FOUND", "The execution's run is missing")
            is AgentResponseRuntime.StopResult.Rejected -> Result.Failure("STATE_CONFLICT", stopped.reason)
            is AgentResponseRuntime.StopResult.AlreadyTerminal ->
                Result.Failure("STATE_CONFLICT", "The execution already ended (${stopped.status})")
            else -> readback(instructionId)
        }
    }

    private fun owned(instructionId: String): Result<InstructionExecutionRecord> {
        val owner = owner() ?: return unauthenticated()
        val record = repository.find(instructionId)
            ?: return Result.Failure("NOT_FOUND", "No execution was admitted for instruction $instructionId")
        val snapshot = record.snapshot
        // All three owner ids must equal those stored at admission, and the workspace must still
        // be active for the account; a mismatch in any answers FORBIDDEN without saying which.
        if (snapshot.accountId != owner.accountId || snapshot.tenantId != owner.tenantId ||
            snapshot.workspaceId != owner.workspaceId || !workspaceActive(snapshot.workspaceId, owner.accountId)
        ) {
            return Result.Failure("FORBIDDEN", "The execution belongs to another owner or workspace")
        }
        return Result.Ok(record)
    }

    /** The caller's authority, when it is still in force. */
    private fun owner(): PersonalWorkspaceReadAuthority? = executionGate()?.takeIf {
        // Authority counts only while it is unexpired, its sign-in generation is still active and
        // the active user id is non-blank; otherwise callers get UNAUTHENTICATED.
        it.expiresAt > Clock.System.now() && generationActive(it.sessionGeneration) && activeUserIdProvider().isNotBlank()
    }

    private fun unauthenticated() = Result.Failure("UNAUTHENTICATED", "Sign in to use instruction execution")

    private companion object {
        // The only tool id that evidence runs.
        const val GIT_STATUS = "tool.git.status"
        // Written into every snapshot as its timeoutSeconds.
        const val EXECUTION_TIMEOUT_SECONDS = 300
    }
}
