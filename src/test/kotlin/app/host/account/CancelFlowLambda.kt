/*
 * Drives a cancellation race: it starts the token request in a child coroutine, waits until
 * `entered` completes, cancels the flow, releases the held provider call, then checks the response
 * status and body.
 */
package app.host.account

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class CancelFlowLambda(
    private val entered: CompletableDeferred<Unit>,
    private val coordinator: AccountAuthCoordinator,
    private val id: String,
    private val release: CompletableDeferred<Unit>,
    private val test: DesktopNativeAuthRoutesTest,
    private val testApplication: ApplicationTestBuilder,
) {
    suspend operator fun invoke() {
        coroutineScope {
                val result = async {
                    ResultRequestLambda(test, testApplication, id)()
                }
                // Cancelling only after `entered` completes means the request is already pending,
                // not yet unstarted, when cancellation happens.
                entered.await()
                assertIs<AccountAuthCancelResult.Cancelled>(coordinator.cancelAuthentication(id))
                // Release comes after cancelling; otherwise the provider answer could finish the
                // flow first.
                release.complete(Unit)
                val response = result.await()
                assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
                assertFalse(response.bodyAsText().contains("synthetic-access"))
            }
    }
}
