/*
 * Checks through the caller's HttpClient that the releases, backup, cost and security-events
 * operations endpoints each answer 200 OK, then that the backup body reports overdue as true.
 */
package app.host.ops

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals

internal suspend fun HttpClient.releasesBackupCostSecurityEndpointsReturn() {
    val releases = get("/api/hq/operations/releases")
    assertEquals(HttpStatusCode.OK, releases.status)

    val backup = get("/api/hq/operations/backup")
    assertEquals(HttpStatusCode.OK, backup.status)

    val cost = get("/api/hq/operations/cost")
    assertEquals(HttpStatusCode.OK, cost.status)

    val security = get("/api/hq/operations/security-events")
    assertEquals(HttpStatusCode.OK, security.status)

    // Backup status is fetched again so its body can be read.
    val backupJson = Json.parseToJsonElement(get("/api/hq/operations/backup").body<String>()).jsonObject
    // Compares the field's text content, so both JSON true and the string "true" pass; an absent
    // field fails with a NullPointerException from !! rather than an assertion.
    assertEquals("true", backupJson["overdue"]!!.jsonPrimitive.content)
}
