/*
 * Returns the delivery runs produced by runWhenCheckoutAvailable on the harness runner.
 */
package app.host.delivery

private suspend fun DeliveryOrchestratorTest.Harness.awaitCheckoutAvailable(): List<DeliveryRun> {
    val orchestrator = runner()
    return orchestrator.runWhenCheckoutAvailable()
}
