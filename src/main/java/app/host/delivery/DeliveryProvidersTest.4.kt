package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DeliveryProvidersTest {
    @Test fun `partial approved publication recovers by fresh observation without duplicating description update`() = runBlocking {
        val f = DeliveryFixture(temporary); val config = f.config().copy(authority=f.authority.copy(approvedPublicationActions=setOf("UPDATE_TRELLO")))
        val run = f.run(f.mission().copy(authority=config.authority)).copy(step=DeliveryStep.CI, ciStatus="PENDING"); f.store.saveRun(run)
        val db = Database.open(temporary.resolve("controlled-trello-partial.db").toString())
        try {
            val queue = HumanDecisionQueue(f.store, ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster()), config.authority, recipientAccountIds={config.authority.operatorId})
            val gateway = BoardFixture(f); val trello = GovernedDeliveryTrello(config, gateway, f.verification, queue)
            // Without an approved decision, publishing is gated and queues a decision for the
            // operator.
            assertFailsWith<DeliveryGate> { trello.publish(run, f.verification.evaluate(run.mission, run)) }
            val decision = f.store.read().decisions.single(); queue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
            gateway.uncertainUpdate = true
            val frozen = f.store.read().runs.single(); val publication = checkNotNull(frozen.pendingTrelloPublication)
            assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { trello.publish(frozen, publication.evaluations) }.state)
            // The update write was issued but its outcome was uncertain, so publishing stops with
            // STATE_CONFLICT before the move.
            assertEquals(listOf("trello.cards.update"), gateway.writes)
            // Drop what was recorded about the applied decision so the retry has to observe the board again.
            f.store.update { state -> state.copy(runs=state.runs.map { it.copy(appliedDecisionIds=emptySet()) }, decisions=state.decisions.map { it.copy(decisionCanonicalSha256=null, decisionSignature=null, decisionSignedAt=null) }) }
            // A new instance, so nothing held in memory from the failed attempt can stand in for
            // observing the board.
            val recovered = GovernedDeliveryTrello(config, gateway, f.verification, queue)
            recovered.publish(frozen, publication.evaluations)
            // The retry adds only the move: the board is observed again, the description update is
            // found already applied, and it is not written twice.
            assertEquals(listOf("trello.cards.update", "trello.cards.move"), gateway.writes)
            // Recovery records the approved decision as applied again.
            assertEquals(setOf(decision.id), f.store.read().runs.single().appliedDecisionIds)
        } finally { db.close() }
    }
}
