/*
 * Answers every establish request with one fixed EstablishedAccount and ignores the request
 * contents, so results are predictable.
 */
package app.host.account

private class FixedAccountEstablisher : suspend (ControlPlaneEstablishRequest) -> EstablishedAccount {
    override suspend fun invoke(request: ControlPlaneEstablishRequest): EstablishedAccount =
        EstablishedAccount("account-2", "Grace Hopper", "personal-2", 9_999_999L, "device-2", "family-2")
}
