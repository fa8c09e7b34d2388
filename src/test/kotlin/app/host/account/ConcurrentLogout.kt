/*
 * Asks the coordinator to sign out under a fixed idempotency key.
 */
package app.host.account

private suspend fun concurrentLogout(coordinator: AccountAuthCoordinator): AccountAuthControlPlaneResult<Unit> {
    return coordinator.signOut(
        idempotencyKey = "concurrent-logout",
    )
}
