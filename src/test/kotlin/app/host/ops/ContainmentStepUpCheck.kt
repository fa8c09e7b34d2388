/*
 * Creates a critical incident as the booted actor and reads the returned incidentId. It then asks
 * to contain that incident with a kill switch and expects a 403 response.
 */
package app.host.ops

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Asserts that containing an incident is forbidden to an owner without a fresh step-up. */
internal suspend fun containmentRequiresFreshStepUpEvenForOwner(client: HttpClient) {
    val created = client.post("/api/hq/operations/incidents") {
        contentType(ContentType.Application.Json)
        setBody("""{"severity":"CRITICAL","title":"runaway","affectedComponents":["MODEL_PROVIDERS"]}""")
    }
    // The `!!` fails the test here if the creation response has no incidentId, so the containment
    // check never runs.
    val incidentId = Json.parseToJsonElement(created.body<String>()).jsonObject["incidentId"]!!.jsonPrimitive.content
    val contain = client.post("/api/hq/operations/incidents/contain") {
        contentType(ContentType.Application.Json)
        setBody("""{"incidentId":"$incidentId","killSwitch":"MODEL_PROVIDER_DISABLE","reason":"stop"}""")
    }
    // Creation status is never checked, so only the containment response decides the outcome.
    assertEquals(HttpStatusCode.Forbidden, contain.status, "owner without fresh step-up denied (§56)")
}
