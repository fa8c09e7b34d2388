/*
 * Establish step for the account-switch test that records each installation id it is given and
 * counts its calls in a counter shared with the test.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class AccountSwitchEstablish(
    private val installationIds: MutableList<String>,
    private val establishCalls: Ref.IntRef,
) : suspend (ControlPlaneEstablishRequest) -> EstablishedAccount {
    override suspend fun invoke(request: ControlPlaneEstablishRequest): EstablishedAccount {
        installationIds += request.installationId
        establishCalls.element += 1
        // The counter is bumped first, so the first call sees 1 and gets account A; the second and
        // any later call get account B.
        return if (establishCalls.element == 1) {
            EstablishedAccount("account-a", "Ada", "personal-a", 9_999_999L, "device-a", "family-a")
        } else {
            EstablishedAccount("account-b", "Grace", "personal-b", 9_999_999L, "device-b", "family-b")
        }
    }
}
