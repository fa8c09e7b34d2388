/*
 * Checks that a request body which is not valid JSON gets a 400 response with a JSON error body.
 */
package app.host

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The HTTP edge that `module()` installs. */
class HttpEdgeTest {
    @Test
    fun a_malformed_body_answers_a_json_error() = testApplication {
        signedInModule()
        // A lone "{" is truncated JSON, so reading the request body fails before the route can use
        // it.
        val response = client.post("/api/conversations") { contentType(ContentType.Application.Json); setBody("{") }
        assertEquals(HttpStatusCode.BadRequest, response.status)
        // The code field is read by parsing the raw JSON rather than a typed DTO.
        assertEquals("BAD_REQUEST", Json.parseToJsonElement(response.bodyAsText()).jsonObject["code"]!!.jsonPrimitive.content)
    }
}
