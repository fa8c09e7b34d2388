/*
 * Start step for the billing checkout test that calls the coordinator with fixed arguments and
 * returns its control-plane result unchanged.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

private class BillingCheckoutStart(
    private val coordinator: AccountAuthCoordinator,
) : suspend (CoroutineScope) -> AccountAuthControlPlaneResult<AccountBillingCheckout> {
    override suspend fun invoke(scope: CoroutineScope): AccountAuthControlPlaneResult<AccountBillingCheckout> {
        return coordinator.startBillingCheckout("personal-1", "pro", "checkout-key")
    }
}
