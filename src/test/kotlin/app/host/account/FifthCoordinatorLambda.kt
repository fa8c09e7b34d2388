/*
 * Account-establish callback that checks the request's ID token, counts the call in the shared
 * counter, then returns the test account.
 */
package app.host.account

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals

internal class FifthCoordinatorLambda(
    private val established: Ref.IntRef,
    private val test: DesktopNativeAuthRoutesTest,
) {
    suspend operator fun invoke(
            it: ControlPlaneEstablishRequest,
        ): EstablishedAccount {
            assertEquals("synthetic-id", it.idToken)
            established.element++
            return test.account()
        }
}
