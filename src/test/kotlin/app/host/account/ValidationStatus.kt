/*
 * Reads the coordinator's application status and returns it unchanged.
 */
package app.host.account

private suspend fun validationStatus(coordinator: AccountAuthCoordinator): AccountAuthStatus {
    return coordinator.applicationStatus()
}
