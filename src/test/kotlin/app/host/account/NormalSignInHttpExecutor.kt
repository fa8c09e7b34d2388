/*
 * HTTP fake that lets a test pause sign-in verification. GET requests complete one deferred, then
 * suspend until the test completes another. Form and JSON posts and puts go to a recording
 * executor that answers 200 with an empty JSON object.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

import kotlinx.coroutines.CompletableDeferred

private class NormalSignInHttpExecutor(
    private val verificationStarted: CompletableDeferred<Unit>,
    private val releaseVerification: CompletableDeferred<Unit>,
) : HttpExecutor {
    /**
     * GET never reaches this delegate, so only posts and puts pass through it.
     */
    private val delegate = AccountAuthCoordinatorTest.RecordingHttpExecutor {
        HttpResponseResult(statusCode = 200, body = "{}")
    }

    // Signals that verification began, then holds until the test releases it
    override suspend fun get(
        endpoint: TrustedEndpoint,
        extraHeaders: Map<String, String>,
    ): HttpResponseResult {
        // complete has no effect after the first call, so repeated GETs signal only once, but each
        // one waits on the same release.
        verificationStarted.complete(Unit)
        releaseVerification.await()
        return HttpResponseResult(statusCode = 200, body = "{}")
    }

    override suspend fun postForm(
        endpoint: TrustedEndpoint,
        formBody: Map<String, String>,
        extraHeaders: Map<String, String>,
    ) = delegate.postForm(endpoint, formBody, extraHeaders)

    override suspend fun postJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String>,
    ) = delegate.postJson(endpoint, jsonBody, extraHeaders)

    override suspend fun putJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String>,
    ) = delegate.putJson(endpoint, jsonBody, extraHeaders)
}
