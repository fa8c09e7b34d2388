/*
 * Delegates every Trello port call to the governed implementation but runs the harness's
 * beforeTrelloPublication hook ahead of each publish.
 */
package app.host.delivery

internal class DeliveryOrchestratorTestHarnessTrello(
  private val governed: GovernedDeliveryTrello,
  private val harness: DeliveryOrchestratorTest.Harness,
) : DeliveryTrelloPort by governed {
  override suspend fun publish(
    run: DeliveryRun,
    evaluations: List<AcceptanceEvaluation>,
  ) {
    harness.beforeTrelloPublication?.invoke()
    governed.publish(run, evaluations)
  }
}
