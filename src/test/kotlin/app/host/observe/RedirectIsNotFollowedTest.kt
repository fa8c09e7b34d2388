package app.host.observe

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals

/** Runs [redirectIsNotFollowed] under JUnit. */
class RedirectIsNotFollowedTest {
    @Test
    fun redirect_is_not_followed() = runBlocking { redirectIsNotFollowed() }
}

suspend fun redirectIsNotFollowed() {
    // Given a source that tries an off-profile redirect.
    val paths = mutableListOf<String>()
    // Every request answers with a 302 to a different host and records the full URL.
    val client = HttpClient(MockEngine { request ->
        paths += request.url.toString()
        respond("", HttpStatusCode.Found, headersOf(HttpHeaders.Location, "https://evil.example.test/capture"))
    })
    // Retries are off, so each endpoint is requested exactly once.
    val connector = NettstayObserveConnector(client, NettstayConnectorConfig(observationToken = null, maxRetries = 0))

    // When collecting through the mock client.
    val bundle = connector.collect("corr-redirect")
    client.close()

    // Then the redirect response becomes a failure and never reaches its target.
    assertEquals(NettstaySourceFailure.UNEXPECTED_STATUS, bundle.results.getValue(NettstayEndpoint.HEALTH).failure)
    // Only the health URL was requested; the redirect target never appears.
    assertEquals(listOf("https://api.stayhost.example/health"), paths)
}
