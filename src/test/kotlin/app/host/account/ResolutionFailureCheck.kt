/*
 * Resolves the test's session expecting failure and returns the thrown exception.
 */
package app.host.account

import kotlin.test.assertFailsWith

internal class ResolutionFailureCheck(
    private val resolver: NativeCustomerPrincipalResolver,
    private val test: NativeCustomerPrincipalBindingTest,
) {
    suspend fun run(): NativeCustomerPrincipalResolutionException =
        assertFailsWith<NativeCustomerPrincipalResolutionException> {
            resolver.resolve(test.session)
        }
}
