/*
 * Establish step for the billing checkout test that answers every request with the same fixed
 * second account, whatever the request holds.
 */
package app.host.account

private class BillingCheckoutEstablish : suspend (ControlPlaneEstablishRequest) -> EstablishedAccount {
    override suspend fun invoke(request: ControlPlaneEstablishRequest): EstablishedAccount {
        return EstablishedAccount(
            "account-2",
            "Grace Hopper",
            "personal-2",
            9_999_999L,
            "device-2",
            "family-2",
        )
    }
}
