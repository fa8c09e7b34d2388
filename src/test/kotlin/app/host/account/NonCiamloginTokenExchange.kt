/*
 * Fake token exchange that counts each call, then always fails the test.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun nonCiamloginTokenExchange(exchanges: Ref.IntRef): EntraTokenSet {
    exchanges.element++
    error("untrusted authority must not reach token exchange")
}
