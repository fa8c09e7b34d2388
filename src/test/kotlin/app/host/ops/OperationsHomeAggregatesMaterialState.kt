/*
 * Reads the operations home summary once and checks its shape: an overall field, a non-empty
 * components array, and a DATABASE entry whose ready flag is true.
 */
package app.host.ops

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The operations home returns an overall state and per-component health with a ready database. */
suspend fun operationsHomeAggregatesMaterialState(client: HttpClient) {
    val resp = client.get("/api/hq/operations/home")
    assertEquals(HttpStatusCode.OK, resp.status)
    val obj = Json.parseToJsonElement(resp.body()).jsonObject
    // Overall state plus per-component health.
    assertNotNull(obj["overall"])
    assertNotNull(obj["components"]!!.jsonArray)
    assertTrue(obj["components"]!!.jsonArray.isNotEmpty(), "health model surfaces components")
    // first throws if no component is named DATABASE, so a missing entry fails with an exception
    // rather than an assertion message.
    val db = obj["components"]!!.jsonArray.first {
        it.jsonObject["component"]!!.jsonPrimitive.content == "DATABASE"
    }
    // toBoolean is true only for the text true in any letter case, so a value such as 1 counts as
    // not ready.
    assertTrue(db.jsonObject["ready"]!!.jsonPrimitive.content.toBoolean(), "database genuinely ready")
}
