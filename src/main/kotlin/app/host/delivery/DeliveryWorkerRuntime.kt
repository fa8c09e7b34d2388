package app.host.delivery

/**
 * The runtime a delivery run's workers act through. Before any generated code of a run executes,
 * [prepare] freezes the run's test platform (the running host's own) and requires the isolated
 * execution the sandbox boundary demands; without it the run is refused and no worker
 * reservation is made.
 */
class DeliveryWorkerRuntime(
    configuration: DeliveryConfiguration,
    store: DeliveryStore,
    boundary: ColterPathBoundary = ColterPathBoundary(store.root),
) {
    private val sandbox = DeliveryTestSandbox(configuration, store, boundary)

    fun prepare(run: DeliveryRun) {
        sandbox.platform(run)
        sandbox.requireIsolatedExecution(run)
    }
}
