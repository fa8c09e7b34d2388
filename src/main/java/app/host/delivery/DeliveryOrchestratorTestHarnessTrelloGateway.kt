/*
 * Answers Trello capability strings for orchestrator tests from the shared harness. Reads build
 * rows from fixed board and list data or from harness.cards. Move and update rewrite a card in
 * place and log the call to harness.actions. Harness fields inject a refused move and an update
 * that is applied but reported as uncertain.
 */
package app.host.delivery

private class DeliveryOrchestratorTestHarnessTrelloGateway(
  private val harness: DeliveryOrchestratorTest.Harness,
) : DeliveryCapabilityGateway {
  override suspend fun invoke(
    capability: String,
    input: Map<String, String>,
    idempotencyKey: String,
  ): DeliveryProviderPage {
    val items = when (capability) {
      "trello.boards.read" -> listOf(
        mapOf(
          "id" to harness.config.boardId,
          "shortLink" to harness.config.boardShortLink,
          "closed" to "false",
        ),
      )
      "trello.lists.read" -> listOf(
        "READY",
        "IN PROGRESS",
        "REVIEW",
        "DONE",
        "BLOCKED",
        "RUNTIME / EVIDENCE PROOF",
      ).map {
        // List ids are "list-" plus the name; the move branch strips that prefix back off to
        // rename the card.
        mapOf("id" to "list-$it", "name" to it, "boardId" to harness.config.boardId)
      }
      "trello.labels.read" -> emptyList()
      "trello.cards.read" -> harness.cards.filter {
        // With no cardId input every card is returned; otherwise only the card with that id is
        // returned.
        input["cardId"] == null || it.id == input["cardId"]
      }.map {
        mapOf(
          "id" to it.id,
          "boardId" to it.boardId,
          "listId" to it.listId,
          "name" to it.name,
          "description" to it.description,
          "labels" to "",
          "closed" to "false",
        )
      }
      "trello.cards.move", "trello.cards.update" -> {
        // Thrown before any card or log change, and each failure uses up one unit, so a count of 2
        // fails the next two moves.
        if (capability == "trello.cards.move" && harness.failTrelloMoves > 0) {
          harness.failTrelloMoves -= 1
          throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL,
            "CONTROLLED_TRANSPORT_UNAVAILABLE",
            false,
          )
        }
        val index = harness.cards.indexOfFirst { it.id == input["cardId"] }
        val current = harness.cards[index]
        harness.actions += "$capability:${current.id}"
        harness.cards[index] = if (capability == "trello.cards.update") {
          current.copy(
            description = checkNotNull(input["description"]),
          )
        } else {
          current.copy(
            listId = checkNotNull(input["listId"]),
            name = input.getValue("listId").removePrefix("list-"),
          )
        }
        // Raised only after the card was rewritten and logged, so the update took effect even
        // though the caller sees a conflict; clearing the flag makes it fire once.
        if (capability == "trello.cards.update" &&
          harness.uncertainTrelloUpdate
        ) {
          harness.uncertainTrelloUpdate = false
          throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "CONTROLLED_APPLIED_UPDATE_OUTCOME_UNKNOWN",
            false,
          )
        }
        emptyList()
      }
      else -> error("Unexpected controlled Trello capability")
    }
    return DeliveryProviderPage(items, null, false)
  }
}
