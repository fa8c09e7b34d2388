package app.host.governance

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

private suspend fun HttpClient.durableStorageRoutesTest7() {
    assertEquals(HttpStatusCode.Unauthorized, post("/api/storage/durability/markers").status)
    // The read uses an arbitrary id, so the 401 cannot depend on whether a marker exists.
    assertEquals(HttpStatusCode.Unauthorized, get("/api/storage/durability/markers/durability-any").status)
}
