/*
 * Holds every GET until the test releases it, while POST and PUT calls pass straight through to a
 * delegate. A GET completes validationStarted, then suspends on releaseValidation before answering
 * 200 with an empty JSON object. The delegate is a recording executor that answers each write the
 * same way. Until releaseValidation is completed, every GET stays suspended.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import kotlinx.coroutines.CompletableDeferred

private class InFlightVerificationHttpExecutor(
    private val validationStarted: CompletableDeferred<Unit>,
    private val releaseValidation: CompletableDeferred<Unit>,
) : HttpExecutor {
    private val delegate = AccountAuthCoordinatorTest.RecordingHttpExecutor { _ ->
        HttpResponseResult(statusCode = 200, body = "{}")
    }

    override suspend fun get(
        endpoint: TrustedEndpoint,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult {
        // Later GETs find this already completed, so only the first GET sends the signal.
        validationStarted.complete(Unit)
        releaseValidation.await()
        return HttpResponseResult(statusCode = 200, body = "{}")
    }

    override suspend fun postForm(
        endpoint: TrustedEndpoint,
        formBody: Map<String, String>,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult = delegate.postForm(endpoint, formBody, extraHeaders)

    override suspend fun postJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult = delegate.postJson(endpoint, jsonBody, extraHeaders)

    override suspend fun putJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult = delegate.putJson(endpoint, jsonBody, extraHeaders)
}
