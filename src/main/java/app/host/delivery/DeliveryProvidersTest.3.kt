package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {

    @Test
    fun changed_acceptance_and_unproven_DONE_cannot_write_the_canonical_card() = runBlocking {
        val holder = DeliveryFixture(temporary)
        val trello = BoardFixture(holder)
        val port = GovernedDeliveryTrello(holder.config(), trello, holder.verification)
        val run = holder.run().copy(state = DeliveryState.DONE)

        // A DONE run with no evaluations is unproven and must be refused.
        assertFailsWith<IllegalArgumentException> { port.publish(run, emptyList()) }
        // Changing the card's acceptance text after the run must also block publishing.
        trello.rows[0] = trello.rows[0] + ("description" to "ITEM_ID=COL-TEST-A\nAcceptance changed")
        assertFailsWith<IllegalArgumentException> { port.publish(holder.run(), emptyList()) }
        assertTrue(trello.writes.isEmpty())
    }

    @Test
    fun cyclic_or_contradictory_provider_pagination_is_rejected_rather_than_reported_complete() =
        runBlocking {
            val holder = DeliveryFixture(temporary)
            val forward = BoardFixture(holder)
            val cyclic = ProviderMission(
                operationKey = "delivery:trello:cycle",
                provider = "trello",
                snapshotId = "trello:public:cycle",
                sourcePageId = "NEXT_PAGE",
                pager = "next_page",
            )

            assertFailsWith<IllegalArgumentException> {
                forward.pollAll(cyclic, "board;cycle")
            }
        }

    @Test
    fun required_exact_publication_is_queued_before_any_description_or_move_write() = runBlocking {
        val holder = DeliveryFixture(temporary)
        val authority = holder.authority.copy(capabilities = setOf("UPDATE_TRELLO"))
        val config = holder.config().copy(authority = authority)
        val run = holder.run(holder.mission().copy(authority = authority)).copy(
            step = DeliveryStep.CI,
            status = "PENDING",
        )
        holder.store.saveRun(run)
        val db = Database.open(temporary.resolve("controlled-trello-approval.db").toString())
        try {
            val queue = HumanDecisionQueue(
                holder.store,
                ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster()),
                authority,
                publish = { decision ->
                    authority.operatorId
                },
            )
            val trello = BoardFixture(holder)
            val port = GovernedDeliveryTrello(config, trello, holder.verification, queue)

            // With only the UPDATE_TRELLO capability, the publish must stop at a human gate before
            // any write is made.
            val blocked = assertFailsWith<DeliveryGate> {
                port.publish(run, holder.verification.evaluate(run.mission, run))
            }
            assertEquals(DeliveryState.BLOCKED_HUMAN, blocked.state)
            assertTrue(trello.writes.isEmpty())

            // The stored run is used because the pending publication is kept there, not on the
            // local run.
            val frozen = holder.store.read().runs.single()
            val publication = checkNotNull(frozen.pendingTrelloPublication)
            val decision = holder.store.read().decisions.single()
            // The frozen description must start with the card's current description, so the
            // approval covers the exact text that will be written.
            assertTrue(publication.description.startsWith(holder.card(run.mission.itemId).description))

            queue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
            // Publishing again after approval must not repeat the writes.
            port.publish(frozen, publication.evaluations)
            port.publish(frozen, publication.evaluations)
            // Only one update and one move appear, in that order, even though publish ran twice
            // after approval, so the card's description is written before it moves.
            assertEquals(
                listOf("trello.cards.update", "trello.cards.move"),
                trello.writes,
            )
            assertEquals(publication.description, trello.rows.single()["description"])
            assertEquals(publication.destinationListId, trello.rows.single()["listId"])
            assertEquals(run.id, holder.store.read().decisions.single().consumedBy)
            // The set holds one id, so the approved decision is applied once.
            assertEquals(
                setOf(decision.id),
                holder.store.read().runs.single().appliedDecisionIds,
            )
        } finally {
            // The approval database is closed even when an assertion fails.
            db.close()
        }
    }
}
