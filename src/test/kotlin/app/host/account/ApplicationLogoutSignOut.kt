/*
 * Signs out through the coordinator with reason "application-logout", returning its result
 * unchanged.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.applicationLogoutSignOut(
    coordinator: AccountAuthCoordinator,
): AccountAuthControlPlaneResult<Unit> = coordinator.signOut(reason = "application-logout")
