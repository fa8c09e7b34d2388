package app.host.governance

import app.shared.contracts.http.DurabilityMarkerDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private suspend fun HttpClient.durableStorageRoutesTest6() {
    val createResponse = post("/api/storage/durability/markers")
    assertEquals(HttpStatusCode.Created, createResponse.status)
    val created: DurabilityMarkerDto = createResponse.body()

    val readResponse = get("/api/storage/durability/markers/${created.markerId}")
    assertEquals(HttpStatusCode.OK, readResponse.status)
    val recovered: DurabilityMarkerDto = readResponse.body()

    // The marker read back must equal the created one field for field, so any field the store
    // drops or rewrites fails here.
    assertEquals(created, recovered)
    // The revision must be exactly this literal.
    assertEquals("revision-test", recovered.revision)
    // The logical path must end in the marker id plus ".json".
    assertTrue(recovered.logicalPath.endsWith("${created.markerId}.json"))
}
