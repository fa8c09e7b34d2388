/*
 * Counts each establish call in a shared IntRef, which the test can read afterward, then returns
 * the test account.
 */
package app.host.account

import kotlin.jvm.internal.Ref

internal class FirstCoordinatorLambda(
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
