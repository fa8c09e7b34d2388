/*
 * Mock HTTP handler for the native auth tests: it records each request path, checks the host, and
 * answers the initiate, challenge and token steps with canned JSON.
 */
package app.host.account

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.assertEquals

private suspend fun upstreamNativeAuthHandler(
  requests: MutableList<String>,
  test: DesktopNativeAuthRoutesTest,
  scope: MockRequestHandleScope,
  request: HttpRequestData,
): HttpResponseData {
  // Appends the encoded path, so the caller's list holds every endpoint hit in call order.
  requests += request.url.encodedPath
  assertEquals("11111111-1111-1111-1111-111111111111.ciamlogin.com", request.url.host)
  // Only the part after /oauth2/v2.0/ picks the reply: token returns whatever providerTokens
  // prints as, and any other path fails the test.
  val response =
    when (request.url.encodedPath.substringAfter("/oauth2/v2.0/")) {
      "initiate" -> """{"continuation_token":"provider-initiate"}"""
      "challenge" ->
        """{"continuation_token":"provider-challenge","challenge_type":"password"}"""
      "token" -> test.providerTokens.toString()
      else -> error("Unexpected native endpoint")
    }
  return scope.respond(response, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
}
