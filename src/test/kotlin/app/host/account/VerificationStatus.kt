/*
 * Returns the coordinator's current authentication status, for use from tests.
 */
package app.host.account

private suspend fun verificationStatus(coordinator: AccountAuthCoordinator): AccountAuthStatus {
    return coordinator.status()
}
