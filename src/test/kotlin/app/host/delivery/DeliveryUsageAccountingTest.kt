/*
 * Tests the token accounting for delivery runs. A run reserves upper bounds for each worker, is
 * marked invoked, and then either settles measured usage or refunds when no call was made.
 * Continuation runs carry their ancestors' usage through inheritedBounds. Each test builds a fresh
 * run from DeliveryFixture, moves it through these steps, and checks the reserved totals, the
 * actual counts and each worker's state. Budget breaches fail with DeliveryGate, while broken
 * ordering or ancestry rules fail with IllegalArgumentException.
 */
package app.host.delivery

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryUsageAccountingTest {
    /**
     * JUnit supplies a new directory before each test, and the fixture run is built from it.
     */
    @TempDir
    lateinit var temporary: Path

    /**
     * Each call builds a new, unreserved run, so tests never share accounting state.
     */
    private fun run(): DeliveryRun = DeliveryFixture(temporary).run()

    /**
     * Reserves 1,000 input and 500 output tokens for worker-a on fixture-model with no inherited
     * bounds. Many assertions below depend on these exact numbers.
     */
    private fun reserve(run: DeliveryRun): DeliveryRun = DeliveryUsageAccounting.reserve(
        run,
        "worker-a",
        "fixture-model",
        1_000L,
        500L,
    )

    // Builds a continuation child of the parent run with fresh usage accounting, plus its admission operation.
    private fun continuation(parent: DeliveryRun, id: String): Pair<DeliveryRun, DeliveryOperation> {
        // The hash is both the child's continuationRequestHash and part of the admission operation
        // id, which is how inheritedBounds links the child to its parent.
        val hash = deliveryHash("CONTROLLED_NATIVE_CONTINUATION:$id")
        // The child's reservations, actual counts and markers are cleared, so its own fields start
        // unspent. Ancestor usage only reaches it through inheritedBounds.
        val child = parent.copy(
            id = id,
            inputTokenUpperBoundReserved = 0L,
            outputTokenUpperBoundReserved = 0L,
            measuredModel = null,
            actualInputTokens = 0L,
            actualOutputTokens = 0L,
            invocationMarkers = emptyMap(),
            workerReservations = emptyMap(),
            parentRunId = parent.id,
            continuationRequestHash = hash,
        )
        // Without this admission operation in the state, inheritedBounds rejects the ancestry, as
        // the recovery_budget test shows.
        return child to DeliveryOperation(
            "admission-continuation:${parent.id}:$hash",
            id,
            DeliveryStep.DISCOVER,
            hash,
            "ADMITTED_NEW_CONTINUATION",
        )
    }

    @Test
    fun linked_recovery_charges_unknown_and_measured_ancestor_usage_without_rewriting_or_double_counting_history() {
        // The original run is invoked and never measured, so its whole 1,000/500 reservation stays
        // charged as unknown usage.
        val original = DeliveryUsageAccounting.invoked(reserve(run()), "worker-a")
        val (first, firstOperation) = continuation(original, "recovery-one")
        // The first recovery settles at 250 input and 125 output tokens, replacing its 1,000/500
        // bound.
        val measured = DeliveryUsageAccounting.measured(
            DeliveryUsageAccounting.invoked(reserve(first), "worker-a"),
            "worker-a",
            DeliveryMeasuredUsage(
                "fixture-model",
                actualInputTokens = 250L,
                actualOutputTokens = 125L,
            ),
        )
        val (second, secondOperation) = continuation(measured, "recovery-two")
        val state = DeliveryRuntimeState(
            runs = listOf(original, measured, second),
            operations = listOf(firstOperation, secondOperation),
        )
        val before = state

        // Input is 1,000 unknown plus 250 measured, giving 1,250. Output is 500 plus 125, giving
        // 625. The second run adds nothing yet.
        assertEquals(DeliveryTokenBounds(1_250L, 625L), DeliveryUsageAccounting.inheritedBounds(state, second))
        val nextAttempt = DeliveryUsageAccounting.reserve(
            second,
            "worker-next",
            "fixture-model",
            1_000L,
            500L,
            DeliveryUsageAccounting.inheritedBounds(state, second),
        )

        // Inherited bounds are checked against the budget, but they are not added to the new run's
        // own reserved fields.
        assertEquals(1_000L, nextAttempt.inputTokenUpperBoundReserved)
        assertEquals(500L, nextAttempt.outputTokenUpperBoundReserved)
        assertEquals(0L, nextAttempt.actualInputTokens)
        // Neither inheritedBounds nor reserve changed the state, and the ancestor runs keep their
        // recorded history.
        assertEquals(before, state)
        assertEquals(
            DeliveryInvocationUsageState.INVOKED,
            original.workerReservations.getValue("worker-a").state,
        )
    }

    @Test
    fun carried_usage_enforces_exact_input_output_and_combined_budget_boundaries() {
        val base = run()
        // The tests below show these act as limits of 1,500 input, 1,000 output and 2,500 total
        // tokens.
        val limited = base.copy(
            mission = base.mission.copy(
                contract = base.mission.contract.copy(
                    budget = base.mission.contract.budget.copy(
                        1_500L,
                        1_000L,
                        2_500L,
                    ),
                ),
            ),
        )

        // Inherited 1,000 plus 500 gives 1,500 input, and 500 plus 500 gives 1,000 output, for
        // 2,500 in total. Every limit is met exactly and the reservation is accepted.
        val exact = DeliveryUsageAccounting.reserve(
            limited,
            "worker",
            "fixture-model",
            500L,
            500L,
            DeliveryTokenBounds(1_000L, 500L),
        )
        assertEquals(500L, exact.inputTokenUpperBoundReserved)

        // One token over either the input or the output limit is rejected.
        listOf(
            DeliveryTokenBounds(1_001L, 500L),
            DeliveryTokenBounds(1_000L, 501L),
        ).forEach { inherited ->
            assertFailsWith<DeliveryGate> {
                DeliveryUsageAccounting.reserve(
                    limited,
                    "worker",
                    "fixture-model",
                    500L,
                    500L,
                    inherited,
                )
            }
        }

        // The separate input and output limits still pass, but the combined 2,500 now exceeds the
        // total of 2,499.
        val total = limited.copy(
            mission = limited.mission.copy(
                contract = limited.mission.contract.copy(
                    budget = limited.mission.contract.budget.copy(maxTotalTokens = 2_499L),
                ),
            ),
        )
        assertFailsWith<DeliveryGate> {
            DeliveryUsageAccounting.reserve(
                total,
                "worker",
                "fixture-model",
                500L,
                500L,
                DeliveryTokenBounds(1_000L, 500L),
            )
        }
    }

    @Test
    fun recovery_budget_rejects_missing_unaudited_foreign_and_cyclic_ancestry() {
        val original = DeliveryUsageAccounting.invoked(reserve(run()), "worker-a")
        val (child, operation) = continuation(original, "recovery")
        val validState = DeliveryRuntimeState(
            runs = listOf(original, child),
            operations = listOf(operation),
        )

        // There are three bad ancestries: no admission operation, a parent with a different
        // contractHash, and a parent that points back to the child, which forms a cycle.
        listOf(
            validState.copy(operations = emptyList()),
            validState.copy(
                runs = listOf(
                    original.copy(
                        mission = original.mission.copy(
                            contractHash = "foreign-card",
                        ),
                    ),
                    child,
                ),
            ),
            validState.copy(
                runs = listOf(
                    original.copy(
                        parentRunId = child.id,
                        continuationRequestHash =
                            child.continuationRequestHash,
                    ),
                    child,
                ),
            ),
        ).forEach { state ->
            assertFailsWith<IllegalArgumentException> {
                DeliveryUsageAccounting.inheritedBounds(state, child)
            }
        }
        // A parent missing from runs fails with NoSuchElementException, not
        // IllegalArgumentException.
        assertFailsWith<NoSuchElementException> {
            DeliveryUsageAccounting.inheritedBounds(
                validState.copy(runs = listOf(child)),
                child,
            )
        }
    }

    @Test
    fun proven_pre_model_denial_refunds_its_reservation_exactly_once() {
        val reserved = reserve(run())

        // This worker was reserved but never invoked, so its whole reservation is released.
        val refunded = DeliveryUsageAccounting.noInvocation(reserved, "worker-a")

        assertEquals(0L, refunded.inputTokenUpperBoundReserved)
        assertEquals(0L, refunded.outputTokenUpperBoundReserved)
        assertEquals(
            DeliveryInvocationUsageState.NO_INVOCATION,
            refunded.workerReservations.getValue("worker-a").state,
        )
        // A second refund returns an equal run, so the reservation is not subtracted twice.
        assertEquals(
            refunded,
            DeliveryUsageAccounting.noInvocation(refunded, "worker-a"),
        )
        // After the refund, the same worker can reserve again from zero.
        assertEquals(1_000L, reserve(refunded).inputTokenUpperBoundReserved)
    }

    @Test
    fun unknown_started_call_stays_conservatively_charged_and_cannot_start_again() {
        // Marking the worker invoked keeps the full upper bound charged until usage is measured.
        val invoked = DeliveryUsageAccounting.invoked(reserve(run()), "worker-a")

        assertEquals(1_000L, invoked.inputTokenUpperBoundReserved)
        assertEquals(500L, invoked.outputTokenUpperBoundReserved)
        assertEquals(
            DeliveryInvocationUsageState.INVOKED,
            invoked.workerReservations.getValue("worker-a").state,
        )
        // Once a call has started, it can no longer be refunded, reserved again or marked invoked
        // again.
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.noInvocation(invoked, "worker-a")
        }
        assertFailsWith<IllegalArgumentException> { reserve(invoked) }
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.invoked(invoked, "worker-a")
        }
    }

    @Test
    fun measured_usage_settles_actual_counts_idempotently_while_preserving_unknown_calls() {
        val invoked = DeliveryUsageAccounting.invoked(reserve(run()), "worker-a")
        // Adding worker-b's 800/400 brings the reservations to 1,800 input and 900 output.
        val second = DeliveryUsageAccounting.invoked(
            DeliveryUsageAccounting.reserve(invoked, "worker-b", "fixture-model", 800L, 400L),
            "worker-b",
        )
        val usage = DeliveryMeasuredUsage(
            model = "fixture-model",
            actualInputTokens = 250L,
            actualOutputTokens = 125L,
        )

        val settled = DeliveryUsageAccounting.measured(second, "worker-a", usage)

        // Worker-a's 1,000/500 bound is replaced by its actual 250/125. Input becomes 250 plus
        // 800, giving 1,050, and output becomes 125 plus 400, giving 525.
        assertEquals(1_050L, settled.inputTokenUpperBoundReserved)
        assertEquals(525L, settled.outputTokenUpperBoundReserved)
        assertEquals(250L, settled.actualInputTokens)
        assertEquals(125L, settled.actualOutputTokens)
        assertEquals(
            DeliveryInvocationUsageState.INVOKED,
            settled.workerReservations.getValue("worker-b").state,
        )
        // Repeating the same measurement changes nothing, but a different count for an already
        // settled worker is rejected.
        assertEquals(
            settled,
            DeliveryUsageAccounting.measured(settled, "worker-a", usage),
        )
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.measured(
                settled,
                "worker-a",
                usage.copy(actualOutputTokens = 126L),
            )
        }
    }

    @Test
    fun frozen_budget_model_usage_bounds_and_invocation_markers_are_enforced() {
        val run = run()
        val reserved = reserve(run)

        // Worker-a already holds 1,000 input tokens, so asking for the budget's full
        // maxInputTokens on top of that goes over the limit.
        assertFailsWith<DeliveryGate> {
            DeliveryUsageAccounting.reserve(
                reserved,
                "worker-b",
                "fixture-model",
                run.mission.contract.budget.maxInputTokens,
                100L,
            )
        }
        // A model other than fixture-model is rejected when reserving.
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.reserve(run, "worker-a", "foreign-model", 1_000L, 500L)
        }
        // Usage cannot be measured for a worker that has not been marked invoked.
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.measured(
                reserved,
                "worker-a",
                DeliveryMeasuredUsage("fixture-model", 250L, 125L),
            )
        }

        val invoked = DeliveryUsageAccounting.invoked(reserved, "worker-a")
        // Measured usage must name the same model that was reserved.
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.measured(
                invoked,
                "worker-a",
                DeliveryMeasuredUsage("foreign-model", 250L, 125L),
            )
        }
        // Measured input of 1,001 exceeds the 1,000 reserved upper bound and is rejected.
        assertFailsWith<IllegalArgumentException> {
            DeliveryUsageAccounting.measured(
                invoked,
                "worker-a",
                DeliveryMeasuredUsage("fixture-model", 1_001L, 125L),
            )
        }
    }
}
