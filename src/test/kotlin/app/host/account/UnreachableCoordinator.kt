/*
 * HTTP fetch function for tests that ignores its endpoint and headers and throws IOException on
 * every call, so the network looks unreachable.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

import java.io.IOException

internal class UnreachableCoordinator:
suspend(TrustedEndpoint,Map<String,String>)->HttpResponseResult{
override suspend fun invoke(
endpoint:TrustedEndpoint,
headers:Map<String,String>):HttpResponseResult{
throw IOException("Network is unreachable")}}
