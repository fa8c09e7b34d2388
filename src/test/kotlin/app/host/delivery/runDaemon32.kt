/*
 * Calls daemon() on the runner built from this harness.
 */
package app.host.delivery

internal suspend fun DeliveryOrchestratorTest.Harness.runDaemon32() {
    val orchestrator = runner()
    orchestrator.daemon()
}
