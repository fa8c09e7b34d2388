/*
 * Establish handler that ignores its request and always throws IllegalStateException through
 * error.
 */
package app.host.account

@Suppress("UNUSED_PARAMETER")
private suspend fun establishFailureCoordinator(
    request: ControlPlaneEstablishRequest,
): EstablishedAccount {
    error("control plane denied establish")
}
