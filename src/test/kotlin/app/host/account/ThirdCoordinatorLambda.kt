/*
 * When `rejectStorage` is false, `check` throws IllegalStateException with the rejection message;
 * when true, the callback returns the test account.
 */
package app.host.account

internal class ThirdCoordinatorLambda(
    private val rejectStorage: Boolean,
    private val test: DesktopNativeAuthRoutesTest,
) {
    suspend operator fun invoke(
            it: ControlPlaneEstablishRequest,
        ): EstablishedAccount {
            check(rejectStorage) { "Synthetic control-plane identity rejection" }
            return test.account()
        }
}
