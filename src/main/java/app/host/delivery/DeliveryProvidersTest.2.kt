package app.host.delivery

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {
    @Test
    fun `foreign cards unknown labels and potentially incomplete labels fail closed`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f)
        val port = GovernedDeliveryTrello(f.config(), gateway, f.verification)
        val original = gateway.rows.single()

        gateway.rows[0] = original + ("boardId" to "foreign")
        assertFailsWith<IllegalArgumentException> { port.currentCards() }

        gateway.rows[0] = original + ("labels" to "missing-label")
        assertFailsWith<IllegalStateException> { port.currentCards() }

        gateway.rows[0] = original
        gateway.labels.clear()
        // A hundred labels counts as a possibly truncated list, so reading cards must fail rather
        // than resolve labels against it.
        repeat(100) { gateway.labels.add(mapOf("id" to "label-$it", "name" to "Label $it")) }
        assertFailsWith<IllegalArgumentException> { port.currentCards() }
        // No rejected read may lead to a write.
        assertTrue(gateway.writes.isEmpty())
    }

    @Test
    fun `same card publication preserves human description and replay causes no duplicate write`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f)
        val port = GovernedDeliveryTrello(f.config(), gateway, f.verification)
        val run = f.run().copy(step = DeliveryStep.TEST)

        port.publish(run, emptyList())
        val description = gateway.rows.single()["description"] as String? ?: ""
        assertTrue(description.startsWith(f.card("COL-TEST-A").description))
        // The state marker appears once, after the human description, and is never duplicated.
        assertEquals(1, "<!-- COLTER_BUILDER_STATE -->".toRegex().findAll(description).count())
        val firstWrites = gateway.writes.toList()

        port.publish(run, emptyList())
        // Replaying the same run adds no writes.
        assertEquals(firstWrites, gateway.writes)
        assertEquals(listOf("trello.cards.update", "trello.cards.move"), gateway.writes)
    }

    @Test
    fun `fresh remote observation resolves an applied uncertain update without replaying it`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f).apply { uncertainUpdate = true }
        val port = GovernedDeliveryTrello(f.config(), gateway, f.verification)
        val run = f.run().copy(step = DeliveryStep.TEST)

        // The fixture applies the update but reports it as uncertain; the retry must read the card
        // back rather than resend the update.
        assertFailsWith<DeliveryGate> { port.publish(run, emptyList()) }
        port.publish(run, emptyList())
        assertEquals(1, gateway.writes.count { it == "trello.cards.update" })
        assertEquals(1, gateway.writes.count { it == "trello.cards.move" })
    }
}
