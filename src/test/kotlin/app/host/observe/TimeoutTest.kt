/*
 * Checks that a request timeout thrown by the engine ends up as a TIMEOUT failure with no data on
 * the health result. The connector is built with no credential and maxRetries set to zero.
 */
package app.host.observe

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.plugins.HttpRequestTimeoutException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlin.test.assertNull

/** Runs [timeoutTest] under JUnit. */
class TimeoutTest {
    @Test
    fun engine_timeout_is_a_timeout_failure() = runBlocking { timeoutTest() }
}

/** An engine timeout is reported as a TIMEOUT failure without data. */
suspend fun timeoutTest() {
    val engine = MockEngine { throw HttpRequestTimeoutException(it) }
    val client = HttpClient(engine)
    val connector = NettstayObserveConnector(client, NettstayConnectorConfig(credential = null, maxRetries = 0))
    val bundle = connector.collect("corr-timeout")
    // The bundle is already collected, so the client can be closed before the assertions.
    client.close()

    // getValue throws if HEALTH is absent, so the bundle must hold a health entry even when that
    // call failed.
    val health = bundle.results.getValue(NettstayEndpoint.HEALTH)
    assertEquals(NettstaySourceFailure.TIMEOUT, health.failure)
    assertNull(health.data)
}
