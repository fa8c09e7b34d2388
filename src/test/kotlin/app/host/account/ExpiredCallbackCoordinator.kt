/*
 * Counts each token exchange call in the shared IntRef, then always throws IllegalStateException.
 */
package app.host.account

import kotlin.jvm.internal.Ref

@Suppress("UNUSED_PARAMETER")
private suspend fun expiredCallbackCoordinator(
    request: TokenExchangeRequest,
    exchanges: Ref.IntRef,
): EntraTokenSet {
    exchanges.element += 1
    error("expired attempt must not exchange a code")
}
