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
    fun approved_publication_cannot_overwrite_another_managed_observation_or_a_changed_destination() = runBlocking {
        val f = DeliveryFixture(temporary)
        val config = f.config().copy(authority = f.authority.copy(approvedClosedOptionFamilies = setOf("UPDATE_TRELLO")))
        val run = f.run(f.mission().copy(followingClientSnapshot = config.authority)).copy(step = DeliveryStep.CI, status = "PENDING")
        f.store.saveRun(run)
        val database = Database.open(temporary.resolve("controlled-trello-drift.db").toString())
        try {
            val queue = HumanDecisionQueue(f.store, ApprovalService(ApprovalRequestRepository(database), RealtimeBroadcaster()), config.authority) { config.authority.operatorId }
            val gateway = BoardFixture(f)
            val port = GovernedDeliveryTrello(config, gateway, f.verification, queue)
            // Without an approval the first publish is gated and leaves exactly one pending
            // decision in the store.
            assertFailsWith<DeliveryGate> { port.publish(run, f.verification.evaluate(run.mission, run)) }
            val decision = f.store.read().decisions.single()
            queue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
            val frozen = f.store.read().runs.single()
            // Approving freezes the exact publication on the run; both retries below pass its
            // stored evaluations.
            val publication = checkNotNull(frozen.pendingTrelloPublication)
            val original = gateway.rows.single()
            // Only the description changes, by gaining a second managed state block; every other
            // field stays as approved.
            gateway.rows[0] = original + ("description" to original["description"] +
                "\n\n<!-- COLTER_BUILDER_STATE -->\nANOTHER_MANAGED_OBSERVATION\n<!-- /COLTER_BUILDER_STATE -->")
            // The card as read back still hashes to the mission's recorded card hash
            assertEquals(run.mission.cardHash, ProductTruthService.cardHash(port.card(run.mission.cardId)))
            assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { port.publish(frozen, publication.evaluations) }.state)
            // Starts again from the original row, so only the destination list differs.
            gateway.rows[0] = original + ("listId" to "list-IN PROGRESS")
            assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { port.publish(frozen, publication.evaluations) }.state)
            // Both rejections happen before any write, and the approval is left unconsumed.
            assertTrue(gateway.writes.isEmpty())
            assertEquals(null, f.store.read().decisions.single().consumedBy)
        } finally {
            database.close()
        }
    }

}
