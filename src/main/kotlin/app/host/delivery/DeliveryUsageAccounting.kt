package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * RESERVED: bounds held, no call made. INVOKED: the call started and its usage is unknown, so the
 * whole bound stays charged. NO_INVOCATION: proven never called, bound released. MEASURED: the
 * provider's actual counts replaced the bound.
 */
@Serializable
enum class DeliveryInvocationUsageState { RESERVED, INVOKED, NO_INVOCATION, MEASURED }

/**
 * With no explicit state, a reservation starts as RESERVED, its whole bound charged and no actual
 * counts recorded.
 */
@Serializable
data class DeliveryInvocationReservation(
    val model: String,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val state: DeliveryInvocationUsageState = DeliveryInvocationUsageState.RESERVED,
    val actualInputTokens: Long? = null,
    val actualOutputTokens: Long? = null,
    /** A reservation an admission states by its total token bound and cash bound in cents instead. */
    val tokenLimit: Long? = null,
    val costLimitCents: Long? = null,
)

@Serializable
data class DeliveryMeasuredUsage(val model: String, val actualInputTokens: Long, val actualOutputTokens: Long)

@Serializable
data class DeliveryTokenBounds(val inputTokens: Long, val outputTokens: Long)

/**
 * Charges model calls against a run's frozen budget before they happen. A reservation is made
 * before any call, released only when the call is proven not to have started, and replaced by
 * measured counts only once; continuations also carry what their ancestors spent, so recovery
 * can never reset the budget.
 */
object DeliveryUsageAccounting {
    fun reserve(
        run: DeliveryRun,
        workerId: String,
        model: String,
        inputTokens: Long,
        outputTokens: Long,
        inherited: DeliveryTokenBounds = DeliveryTokenBounds(0, 0),
    ): DeliveryRun {
        // Calls are charged only against the mission's frozen model.
        require(model == run.mission.contract.model) { "Model $model is not the mission's frozen model" }
        require(inputTokens >= 0 && outputTokens >= 0) { "Token bounds must not be negative" }
        val existing = run.workerReservations[workerId]
        // A worker may reserve again only after its previous reservation was proven never invoked.
        require(existing == null || existing.state == DeliveryInvocationUsageState.NO_INVOCATION) {
            "Worker $workerId already holds a ${existing?.state} reservation"
        }
        val budget = run.mission.contract.budget
        // Ancestors' bounds count toward the check but are never stored here. For example, 300
        // already reserved, 200 new and 100 inherited are checked as 600 input.
        val input = run.inputTokenUpperBoundReserved + inputTokens + inherited.inputTokens
        val output = run.outputTokenUpperBoundReserved + outputTokens + inherited.outputTokens
        // Each limit is checked separately and then together: with input 600 and output 400, a
        // total limit of 1000 still admits the reservation.
        if (input > budget.maxInputTokens || output > budget.maxOutputTokens || input + output > budget.maxTotalTokens) {
            throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Frozen token budget would be exceeded: input $input, output $output")
        }
        // Only the run's own bounds grow; inherited bounds are worked out again at each reserve.
        return run.copy(
            inputTokenUpperBoundReserved = run.inputTokenUpperBoundReserved + inputTokens,
            outputTokenUpperBoundReserved = run.outputTokenUpperBoundReserved + outputTokens,
            workerReservations = run.workerReservations + (workerId to DeliveryInvocationReservation(model, inputTokens, outputTokens)),
        )
    }

    /** Marks the reserved call as started; from here on its usage is unknown until measured. */
    fun invoked(run: DeliveryRun, workerId: String): DeliveryRun {
        val reservation = reservation(run, workerId)
        // An invocation marker is never removed here, so once a worker has started a call it can
        // never return to a refundable state.
        require(reservation.state == DeliveryInvocationUsageState.RESERVED && workerId !in run.invocationMarkers) {
            "Worker $workerId cannot start a call from ${reservation.state}"
        }
        return run.copy(
            invocationMarkers = run.invocationMarkers + (workerId to reservation.model),
            workerReservations = run.workerReservations + (workerId to reservation.copy(state = DeliveryInvocationUsageState.INVOKED)),
        )
    }

    /** Releases a reservation whose call provably never started; a second release changes nothing. */
    fun noInvocation(run: DeliveryRun, workerId: String): DeliveryRun {
        val reservation = reservation(run, workerId)
        // A repeated release returns the run unchanged instead of refunding twice.
        if (reservation.state == DeliveryInvocationUsageState.NO_INVOCATION) return run
        require(reservation.state == DeliveryInvocationUsageState.RESERVED && workerId !in run.invocationMarkers) {
            "A started call of $workerId cannot be refunded"
        }
        return run.copy(
            inputTokenUpperBoundReserved = run.inputTokenUpperBoundReserved - reservation.inputTokens,
            outputTokenUpperBoundReserved = run.outputTokenUpperBoundReserved - reservation.outputTokens,
            workerReservations = run.workerReservations + (workerId to reservation.copy(state = DeliveryInvocationUsageState.NO_INVOCATION)),
        )
    }

    /** Replaces a started call's bound with its measured counts, once; the same counts again change nothing. */
    fun measured(run: DeliveryRun, workerId: String, usage: DeliveryMeasuredUsage): DeliveryRun {
        val reservation = reservation(run, workerId)
        // A repeated measurement is accepted only if it is identical, so a replayed receipt cannot
        // change the counts.
        if (reservation.state == DeliveryInvocationUsageState.MEASURED) {
            require(reservation.model == usage.model && reservation.actualInputTokens == usage.actualInputTokens &&
                reservation.actualOutputTokens == usage.actualOutputTokens) { "Worker $workerId was already measured differently" }
            return run
        }
        require(reservation.state == DeliveryInvocationUsageState.INVOKED) { "Worker $workerId has no started call to measure" }
        require(usage.model == reservation.model) { "Measured model ${usage.model} differs from the reserved model" }
        // Actual counts can never exceed the bound, so measuring only lowers the reserved totals.
        // A 500 bound measured at 320 releases 180.
        require(usage.actualInputTokens in 0..reservation.inputTokens && usage.actualOutputTokens in 0..reservation.outputTokens) {
            "Measured usage exceeds the reserved upper bound"
        }
        return run.copy(
            inputTokenUpperBoundReserved = run.inputTokenUpperBoundReserved - reservation.inputTokens + usage.actualInputTokens,
            outputTokenUpperBoundReserved = run.outputTokenUpperBoundReserved - reservation.outputTokens + usage.actualOutputTokens,
            measuredModel = usage.model,
            actualInputTokens = run.actualInputTokens + usage.actualInputTokens,
            actualOutputTokens = run.actualOutputTokens + usage.actualOutputTokens,
            workerReservations = run.workerReservations + (workerId to reservation.copy(
                state = DeliveryInvocationUsageState.MEASURED,
                actualInputTokens = usage.actualInputTokens, actualOutputTokens = usage.actualOutputTokens,
            )),
        )
    }

    /**
     * What every ancestor of a continuation still charges. Each link must be an admitted
     * continuation of the same contract, and the chain must not loop; a missing ancestor fails
     * on lookup.
     */
    fun inheritedBounds(state: DeliveryRuntimeState, run: DeliveryRun): DeliveryTokenBounds {
        var input = 0L
        var output = 0L
        val visited = mutableSetOf(run.id)
        var current = run
        while (true) {
            // The walk ends at the first run without a parent.
            val parentId = current.parentRunId ?: break
            val hash = requireNotNull(current.continuationRequestHash) { "Continuation ${current.id} has no request hash" }
            // The admission record must name this parent and this request hash for this child run.
            require(state.operations.any {
                it.id == "admission-continuation:$parentId:$hash" && it.runId == current.id && it.requestHash == hash
            }) { "Continuation ${current.id} has no admission record" }
            // first throws NoSuchElementException when the ancestor is not stored.
            val parent = state.runs.first { it.id == parentId }
            // Every ancestor is compared with the starting run's contract, not only with its
            // direct child.
            require(parent.mission.contractHash == run.mission.contractHash) { "Ancestor $parentId runs a different contract" }
            // A parent id met twice (the starting run included) means the chain loops.
            require(visited.add(parent.id)) { "Continuation ancestry of ${run.id} is cyclic" }
            // Reserved bounds already hold measured counts where calls were measured, so an
            // ancestor charges what it actually used or its open bound.
            input += parent.inputTokenUpperBoundReserved
            output += parent.outputTokenUpperBoundReserved
            current = parent
        }
        return DeliveryTokenBounds(input, output)
    }

    private fun reservation(run: DeliveryRun, workerId: String): DeliveryInvocationReservation =
        requireNotNull(run.workerReservations[workerId]) { "Worker $workerId holds no reservation" }
}
