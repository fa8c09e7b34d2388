package app.host.delivery

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {
    @Test
    fun actual_execution_only_publications_retain_unfinished_work_without_poisoning_the_product_board() =
        runBlocking {
            val f = DeliveryFixture(temporary)
            // Each case is the run, the expected STATUS and the expected list name; none of these
            // execution-only states may reach the BLOCKED list.
            val cases = listOf(
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.FAILED_RETRYABLE,
                            "Controlled exhausted builder revision",
                        ),
                        state = DeliveryState.BLOCKED_INTERNAL,
                        currentStepType = DeliveryStep.IMPLEMENT,
                        implementationRound = f.mission().contract.budget.retryLimit,
                    ),
                    "REQUIRES_BOUNDED_REPAIR",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(DeliveryState.STATE_CONFLICT, "Controlled checkout contention"),
                        state = DeliveryState.STATE_CONFLICT,
                    ),
                    "WAITING_FOR_RESOURCE",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        nextAttemptAt = "2026-10-11T00:00:00Z",
                        state = DeliveryState.FAILED_RETRYABLE,
                    ),
                    "RETRY_BACKOFF",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        state = DeliveryState.WAITING_FOR_RESOURCE,
                    ),
                    "WAITING_FOR_RESOURCE",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        state = DeliveryState.WAITING_FOR_CI,
                    ),
                    "WAITING_FOR_CI",
                    "REVIEW",
                ),
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_EXTERNAL,
                            "Controlled unavailable CI runner",
                        ),
                        state = DeliveryState.BLOCKED_EXTERNAL,
                        currentStepType = DeliveryStep.CI,
                        ciStatus = "BLOCKED_EXTERNAL",
                    ),
                    "WAITING_FOR_CI",
                    "REVIEW",
                ),
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_EXTERNAL,
                            "Controlled temporary integration contention",
                            true,
                        ),
                        state = DeliveryState.BLOCKED_EXTERNAL,
                        currentStepType = DeliveryStep.PUSH,
                    ),
                    "WAITING_FOR_RESOURCE",
                    "IN PROGRESS",
                ),
            )

            for ((run, status, destination) in cases) {
                // A new gateway per case, so rows.single() sees only the row this case published.
                val gateway = BoardFixture(f)
                val trello = GovernedDeliveryTrello(
                    config = f.config(),
                    gateway = gateway,
                    verification = f.verification,
                )
                trello.publish(run, emptyList())
                val row = gateway.rows.single()
                val description = row.getValue("description") as String
                assertEquals("list-$destination", row.getValue("listId"))
                // The card's own description must stay as the prefix; publication fields are
                // appended after it.
                assertTrue(description.startsWith(f.card(run.mission.itemId).description))
                // Each field is matched between newlines so a longer value such as
                // STATUS=WAITING_FOR_CI_X cannot pass as a match.
                assertTrue(description.contains("\nSTATUS=$status\n"))
                assertTrue(description.contains("\nEXECUTION_STATE=${run.state}\n"))
                assertTrue(description.contains("\nPRODUCT_BLOCKED=false\n"))
                assertTrue(description.contains("\nEXECUTABLE_REMAINING=YES\n"))
                // Even an exhausted retry budget must never be reported as finished.
                assertFalse(description.contains("\nSTATUS=DONE\n"))
            }
        }

    @Test
    fun genuine_human_and_external_dependency_publications_remain_blocked_without_executable_work() =
        runBlocking {
            val f = DeliveryFixture(temporary)

            // Unlike the PUSH case in the first test, these blockers carry no third argument and
            // no current step, and must still land in BLOCKED.
            for (state in listOf(DeliveryState.BLOCKED_HUMAN, DeliveryState.BLOCKED_EXTERNAL)) {
                val run = f.run().copy(
                    state = state,
                    blocker = DeliveryBlocker(
                        state,
                        "Controlled genuine unavailable dependency",
                    ),
                )
                val gateway = BoardFixture(f)
                val trello = GovernedDeliveryTrello(
                    config = f.config(),
                    gateway = gateway,
                    verification = f.verification,
                )
                trello.publish(run, emptyList())
                assertEquals("list-BLOCKED", gateway.rows.single().getValue("listId"))
                val description = gateway.rows.single().getValue("description") as String
                // For genuine blockers the STATUS field is the state name itself.
                assertTrue(description.contains("\nSTATUS=$state\n"))
                assertTrue(description.contains("\nPRODUCT_BLOCKED=true\n"))
                assertTrue(description.contains("\nEXECUTABLE_REMAINING=NO\n"))
            }
        }

    @Test
    fun legacy_frozen_internal_blocked_destinations_refuse_without_rewriting_their_original_publication() =
        runBlocking {
            val f = DeliveryFixture(temporary)
            // Same shape as the first case above: BLOCKED_INTERNAL with a retryable blocker, which
            // now publishes to IN PROGRESS.
            val original = f.run().copy(
                blocker = DeliveryBlocker(
                    DeliveryState.FAILED_RETRYABLE,
                    "Controlled historical exhausted execution",
                ),
                state = DeliveryState.BLOCKED_INTERNAL,
            )
            // The recorded publication claims this run was already placed on list-BLOCKED, the
            // destination the first test shows such runs no longer receive.
            val publication = DeliveryTrelloPublication(
                f.config().boardId,
                original.mission.cardId,
                deliveryTrelloRunHash(original),
                deliveryHash(f.card(original.mission.itemId).description),
                f.card(original.mission.itemId).listId,
                "CONTROLLED_ORIGINAL_IMMUTABLE_PUBLICATION",
                "list-BLOCKED",
                original.state,
                original.blocker,
                original.nextAttemptAt,
                original.updatedAt,
                f.verification.evaluate(original.mission, original),
            )
            // The run is saved before the snapshot so that any rewrite during verification would
            // show up as a difference from before.
            val run = original.copy(publication = publication)
            f.store.saveRun(run)
            val before = f.store.read().runs.single()
            val gateway = BoardFixture(f)

            // The constructor sits inside the block too, so a failure from either call satisfies
            // the assertion.
            val error = assertFailsWith<IllegalArgumentException> {
                val trello = GovernedDeliveryTrello(
                    config = f.config(),
                    gateway = gateway,
                    verification = f.verification,
                )
                trello.verifyFrozenPublication(run)
            }

            assertTrue(
                (error.message ?: "").contains(
                    "Frozen execution-only publication would incorrectly block product work",
                ),
            )
            // The refusal must leave the stored run and the board untouched, so the original
            // publication stays as it was written.
            assertEquals(before, f.store.read().runs.single())
            assertTrue(gateway.writes.isEmpty())
        }
}
