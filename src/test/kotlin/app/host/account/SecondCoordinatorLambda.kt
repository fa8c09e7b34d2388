/*
 * Increments the shared counter on each establish call and returns the test account, so the call
 * count is visible to the test.
 */
package app.host.account

import kotlin.jvm.internal.Ref

internal class SecondCoordinatorLambda(
    private val established: Ref.IntRef,
    private val test: DesktopNativeAuthRoutesTest,
) {
    suspend operator fun invoke(
            it: ControlPlaneEstablishRequest,
        ): EstablishedAccount {
            established.element++
            return test.account()
        }
}
