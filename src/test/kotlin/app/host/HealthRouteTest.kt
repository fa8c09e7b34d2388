/*
 * Boots the app module in Ktor's in-memory test host, calls GET /api/health, then checks the 200
 * status and decoded JSON body.
 */
package app.host

import app.shared.contracts.http.HealthResponse
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HealthRouteTest {

    @Test
    fun health_endpoint_reports_ok() = testApplication {
        application { module() }
        val response = client.get("/api/health")
        assertEquals(200, response.status.value)
        // ignoreUnknownKeys lets decoding succeed even when the response carries fields
        // HealthResponse lacks.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val body = json.decodeFromString<HealthResponse>(HealthResponse.serializer(), response.bodyAsText())
        assertEquals("ok", body.status)
        // Only the prefix is checked, so any session id value passes.
        assertTrue(body.sessionId.startsWith("sess-"))
    }
}
