package app.host.governance

import app.shared.contracts.http.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

private suspend fun HttpClient.durableStorageRoutesTest8() {
    val createResponse = post("/api/storage/durability/markers")
    // Create must answer 503 with the STORAGE_NOT_READY code in the error body.
    assertEquals(HttpStatusCode.ServiceUnavailable, createResponse.status)
    val createError: ErrorResponse = createResponse.body()
    assertEquals("STORAGE_NOT_READY", createError.code)

    // This id is never created, yet the expected answer is 503, not 404, so the readiness failure
    // must win over the lookup.
    val readResponse = get("/api/storage/durability/markers/durability-missing")
    assertEquals(HttpStatusCode.ServiceUnavailable, readResponse.status)
    val readError: ErrorResponse = readResponse.body()
    assertEquals("STORAGE_NOT_READY", readError.code)
}
