/*
 * Wraps the coordinator's status call as a suspend function of a coroutine scope, ignoring the
 * scope.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

private class AccountStatusQuery(private val coordinator: AccountAuthCoordinator) : suspend (CoroutineScope) -> AccountAuthStatus {
    override suspend fun invoke(scope: CoroutineScope): AccountAuthStatus = coordinator.status()
}
