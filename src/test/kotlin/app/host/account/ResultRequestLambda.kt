/*
 * Posts the native token request for flow `id` through the test client, with a form body of the
 * configured client ID, password grant and a fixed continuation token.
 */
package app.host.account

import io.ktor.client.statement.HttpResponse
import io.ktor.server.testing.ApplicationTestBuilder

internal class ResultRequestLambda(
    private val test: DesktopNativeAuthRoutesTest,
    private val testApplication: ApplicationTestBuilder,
    private val id: String,
) {
    suspend operator fun invoke(): HttpResponse = test.nativePost(
        testApplication.client,
        "/api/account/auth/native/$id/oauth2/v2.0/token",
        "client_id=${test.config.clientId}&grant_type=password&continuation_token=provider-flow",
    )
}
