package app.host.orchestration

import app.host.agent.AgentResponseRuntime.ModelResolver.ResolvedModel
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.shared.contracts.http.AgentRunDto

/**
 * What the response runtime needs to run an agent on an admitted instruction instead of a chat
 * message: where the execution is recorded ([repository]), what it was admitted with ([snapshot]),
 * the model fixed at admission, the read that gathers the evidence the prompt is built from
 * ([prepareContext], run inside the worker so a stop cancels it), and the hook that settles the
 * instruction once the worker has really ended ([validateEvidence]: final output, cancelled).
 */
class InstructionRunContext(
    val repository: InstructionExecutionRepository,
    val snapshot: InstructionExecutionSnapshot,
    val model: ResolvedModel,
    val prepareContext: suspend (AgentRunDto) -> String,
    val validateEvidence: (String, Boolean) -> Unit,
) {
    /** The same context as callers that name the read and the hook `prepare` and `finish` build it. */
    constructor(
        repository: InstructionExecutionRepository,
        snapshot: InstructionExecutionSnapshot,
        prepare: suspend (AgentRunDto) -> String,
        model: ResolvedModel,
        finish: (String, Boolean) -> Unit,
    ) : this(repository, snapshot, model, prepare, finish)

    /**
     * These aliases expose the same two functions under the names the secondary constructor takes,
     * so callers of either naming read the same values.
     */
    val prepare: suspend (AgentRunDto) -> String get() = prepareContext
    /**
     * This is the evidence hook under its other name. Its arguments are the final output and
     * whether the worker was cancelled.
     */
    val finish: (String, Boolean) -> Unit get() = validateEvidence
}
