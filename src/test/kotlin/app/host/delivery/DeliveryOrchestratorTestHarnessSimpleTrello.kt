/*
 * Simplified Trello port for orchestrator tests, backed directly by harness.cards. It logs each
 * publication and moves the mission's card to DONE when a finished run is published.
 */
package app.host.delivery

import kotlin.test.assertTrue

internal class DeliveryOrchestratorTestHarnessSimpleTrello(
  private val harness: DeliveryOrchestratorTest.Harness,
) : DeliveryTrelloPort {
  override suspend fun currentCards(): List<TrelloDeliveryCard> =
    harness.cards.toList().also { harness.providerGate?.let { throw it } }

  override suspend fun card(cardId: String): TrelloDeliveryCard =
    harness.cards.single { it.id == cardId }

  override suspend fun publish(
    run: DeliveryRun,
    evaluations: List<AcceptanceEvaluation>,
  ) {
    harness.actions += "publish:${run.mission.itemId}:${run.state}"
    if (run.state == DeliveryState.DONE) {
      assertTrue(harness.fixture.verification.complete(evaluations))
      val index = harness.cards.indexOfFirst { it.id == run.mission.cardId }
      harness.cards[index] = harness.cards[index].copy(
        listId = "list-DONE",
        name = "DONE",
      )
    }
  }
}
