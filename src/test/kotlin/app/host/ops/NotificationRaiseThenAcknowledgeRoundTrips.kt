/*
 * Drives one round trip through the operations API: a POST opens a critical incident, a GET reads
 * the notification centre, and a second POST acknowledges a notification by its id.
 */
package app.host.ops

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Opens a critical incident, finds the notification it produces in the centre,
 * and acknowledges it.
 */
suspend fun notificationRaiseThenAcknowledgeRoundTrips(client: HttpClient) {
    val create = client.post("/api/hq/operations/incidents") {
        contentType(ContentType.Application.Json)
        setBody("""{"severity":"CRITICAL","title":"provider outage","affectedComponents":["MODEL_PROVIDERS"],"evidence":"probe"}""")
    }
    // A failed incident creation stops the test here, before it can show up later as an empty
    // centre.
    assertEquals(HttpStatusCode.OK, create.status)

    val centre = client.get("/api/hq/operations/notifications")
    // If the notifications key is missing, the !! throws and fails the test before the emptiness
    // check runs.
    val notifications = Json.parseToJsonElement(centre.body()).jsonObject["notifications"]!!.jsonArray
    assertTrue(notifications.isNotEmpty(), "critical incident raised a notification")
    // Takes whichever notification the centre lists first, and its id is the only value carried
    // into the acknowledge request.
    val id = notifications[0].jsonObject["notificationId"]!!.jsonPrimitive.content

    val ack = client.post("/api/hq/operations/notifications/acknowledge") {
        contentType(ContentType.Application.Json)
        setBody("""{"notificationId":"$id"}""")
    }
    assertEquals(HttpStatusCode.OK, ack.status)
}
