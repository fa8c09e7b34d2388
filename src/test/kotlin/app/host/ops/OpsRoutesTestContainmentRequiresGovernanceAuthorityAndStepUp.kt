/*
 * Tests that a caller without rights cannot contain an incident: it opens a CRITICAL incident,
 * reads the new incidentId from the JSON reply, requests containment with a kill switch, and
 * expects 403 Forbidden.
 */
package app.host.ops

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals

suspend fun HttpClient.containmentRequiresGovernanceAuthorityAndStepUp() {
    val create = post("/api/hq/operations/incidents") {
        contentType(ContentType.Application.Json)
        setBody("""{"severity":"CRITICAL","title":"runaway","affectedComponents":["MODEL_PROVIDERS"]}""")
    }
    // The `!!` makes the test throw here if the create reply lacks incidentId.
    val incidentId = Json.parseToJsonElement(create.body<String>()).jsonObject["incidentId"]!!.jsonPrimitive.content
    val contain = post("/api/hq/operations/incidents/contain") {
        contentType(ContentType.Application.Json)
        setBody("""{"incidentId":"$incidentId","killSwitch":"MODEL_PROVIDER_DISABLE","reason":"stop"}""")
    }
    // Only the status code is checked, not the response body.
    assertEquals(HttpStatusCode.Forbidden, contain.status, "viewer denied containment")
}
