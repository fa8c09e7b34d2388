package app.host.delivery

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {

    @Test fun `plain and RTF owned credential inputs parse without exposing values on failure`() {
        val key = "K".repeat(32)
        val token = "T".repeat(64)

        assertEquals("$key:$token", parseOwnedTrelloCredential("TRELLO_API_KEY=$key\nTRELLO_TOKEN=$token".toByteArray()))
        val rtf = "{\\rtf1\\ansi TRELLO_API_KEY=$key\\par TRELLO_TOKEN=$token\\par}"
        // RTF control words and \par separators must parse to the same key:token pair as plain
        // lines.
        assertEquals("$key:$token", parseOwnedTrelloCredential(rtf.toByteArray()))
        val failure = assertFailsWith<IllegalArgumentException> {
            // A repeated TRELLO_API_KEY line must be rejected even when both values are well
            // formed.
            parseOwnedTrelloCredential(
                "TRELLO_API_KEY=$key\nTRELLO_API_KEY=${"X".repeat(32)}\nTRELLO_TOKEN=$token".toByteArray()
            )
        }
        // The error message must not leak either credential value.
        assertFalse(failure.message.orEmpty().contains(key))
        assertFalse(failure.message.orEmpty().contains(token))
    }

    // Copies the run with a fixed Trello publication record that observed a controlled failure
    // while moving the card from the in-progress list to the blocked list.
    private fun frozen(f: DeliveryFixture, run: DeliveryRun): DeliveryRun = run.copy(
        trelloPublication = DeliveryTrelloPublication(
            f.config().boardId,
            run.mission.cardId,
            deliveryTrelloRunHash(run),
            deliveryHash("controlled-before"),
            "list-IN PROGRESS",
            "CONTROLLED_FAILURE_OBSERVATION",
            "list-BLOCKED",
            run.state,
            run.blocker,
            run.nextAttemptAt,
            run.updatedAt,
            emptyList()
        )
    )

    private class BoardFixture(private val fixture: DeliveryFixture) : DeliveryCapabilityGateway {
        val writes = mutableListOf<String>()
        val rows = mutableListOf(
            fixture.card("COL-TEST-A").let { card ->
                mapOf(
                    "id" to card.id, "boardId" to card.boardId,
                    "listId" to card.listId, "name" to card.name,
                    "description" to card.description, "labels" to "", "closed" to "false"
                )
            }
        )
        val labels = mutableListOf(mapOf("id" to "label-core", "name" to "Domain: Core"))
        var uncertainUpdate = false

        override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
            val items = when (capability) {
                "trello.lists.read" -> listOf("READY", "IN PROGRESS", "REVIEW", "DONE", "BLOCKED", "RUNTIME / EVIDENCE PROOF")
                    .map { mapOf("id" to "list-$it", "name" to it, "boardId" to fixture.config().boardId) }
                "trello.boards.read" -> listOf(mapOf("id" to fixture.config().boardId, "shortLink" to fixture.config().boardShortLink, "closed" to "false"))
                "trello.cards.read" -> {
                    // Any input key other than cardId fails the test, so callers must not send
                    // paging parameters.
                    assertTrue(input.keys.all { it == "cardId" }, "The full-collection endpoint does not accept invented pagination")
                    val requestedId = input["cardId"]
                    if (requestedId != null) rows.filter { it["id"] == requestedId } else rows.toList()
                }
                "trello.labels.read" -> labels.toList()
                "trello.cards.move", "trello.cards.update" -> {
                    // Every move or update must carry a non-blank idempotency key.
                    assertTrue(!idempotencyKey.isNullOrBlank())
                    writes += capability
                    val index = rows.indexOfFirst { it["id"] == input["cardId"] }
                    assertTrue(index >= 0)
                    // The row is changed before the controlled throw below, so an uncertain update
                    // has already taken effect on the board. Only description and listId are
                    // copied from the input.
                    rows[index] = rows[index] + input.filterKeys { it in setOf("description", "listId") }
                    if (capability == "trello.cards.update" && uncertainUpdate) {
                        // One-shot: the flag is cleared before throwing, so the next update
                        // succeeds normally.
                        uncertainUpdate = false
                        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "CONTROLLED_TEST_WRITE_OUTCOME_UNKNOWN")
                    }
                    listOf(rows[index])
                }
                else -> error("Unexpected controlled fixture capability: $capability")
            }
            // Each capability answers in one page with no next cursor.
            return DeliveryProviderPage(items, null, false)
        }
    }
}
