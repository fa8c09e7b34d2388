/*
 * Calls daemon() on the runner of a harness passed as a parameter.
 */
package app.host.delivery

private suspend fun runDaemon33(harness: DeliveryOrchestratorTest.Harness) {
    val orchestrator = harness.runner()
    orchestrator.daemon()
}
