/*
 * Turns a NativeCustomerPrincipalResolutionException into an HTTP error reply by copying its
 * status and code into an ErrorResponse body.
 */
package app.host.account

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

internal class ResolutionErrorResponder:
suspend(ApplicationCall,
NativeCustomerPrincipalResolutionException)->Unit{
override suspend fun invoke(
call:ApplicationCall,
denied:NativeCustomerPrincipalResolutionException){
// fromValue maps the raw int to an HttpStatusCode, so 403 becomes Forbidden.
val status=HttpStatusCode.fromValue(denied.status)
val code=denied.code
// A null customerMessage falls back to a fixed hint that asks the user to retry.
val customerMessage=denied.customerMessage?:
"Native Executive authority could not be verified; retry after checking the account and Control Plane"
call.response.status(status)
call.respond(ErrorResponse(code,customerMessage))
}}
